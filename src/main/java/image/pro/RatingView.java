package image.pro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Stand-alone rating screen that stores the same static rating fields as the dialog in
 * MainActivity. Because it extends MainActivity, its onCreate first runs the whole main setup and
 * then replaces the layout.
 */
public class RatingView extends MainActivity implements View.OnClickListener {
	
    Typeface typeFace;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.rating_view);
		
		//Modify the "like the app" text to "like [app_name]"
    	TextView title = (TextView) findViewById(R.id.ratingTitleText);
    	String app_name = getResources().getString(R.string.app_name);
    	title.setText( title.getText().toString().replace("like the app", "like "+app_name) );
		
		//Add listeners
        Button btn = (Button) findViewById(R.id.dontAskAgainBtn);
       	btn.setOnClickListener(this);
       
        Button btn1 = (Button) findViewById(R.id.rate1StarBtn);
       	btn1.setOnClickListener(this);
       
        Button btn2 = (Button) findViewById(R.id.rate5StarBtn);
       	btn2.setOnClickListener(this);
       	
       	Button btn3 = (Button) findViewById(R.id.maybeLaterBtn);
       	btn3.setOnClickListener(this);
	  
    }

	
	@Override
   public void onClick(View v) {
	
	   // Declining and a 1-star rating are stored the same way, so the user is never asked again.
	   if( v.getId() == R.id.dontAskAgainBtn || v.getId() == R.id.rate1StarBtn ) {
		   lastRatingType = -1;
	   } else if( v.getId() == R.id.maybeLaterBtn ) {
		   startCount = -5;
 		   lastRatingType = 0;
 	   } else if( v.getId() == R.id.rate5StarBtn ) {
       	   lastRatingType = 1;
 	   }
	   
	   //Save rating parameters for future reference
	   SettingsGlobals.saveRatingParameters(RatingView.this);
	   
	   //Go to the Google Play Store if the user rated 5 stars
	   if( v.getId() == R.id.rate5StarBtn ) {
	  	    	
	     	String self_id = getResources().getString(R.string.app_url).replaceAll("^\\S+?id=", "");
	     		
	     	// Tries the market: scheme first and falls back to the web store URL when no app
	     	// handles it.
	     	try{
	     		//Go to the Google Play Store through the market app
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+self_id)));
	        }catch(ActivityNotFoundException anfe){
	        	//Go to the Google Play Store through the web browser
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+self_id)));
	        }
		        
	   }

	   finish();
	   
	}
	
	
	/*****************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back counts as "maybe later". The change is not saved here, so increaseCounter
	    	// reloads the stored values on the next resume and drops it.
	    	startCount = -5;
	    	lastRatingType = 0;
	    	
	    	finish();
			// Returning true stops MainActivity's back handling, which would otherwise open
			// BonusApps.
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	
}
