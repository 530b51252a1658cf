/*
 * Runs the start screen: it shows a category list read from a raw text file, starts searches,
 * favorites, trending, settings and bonus-app screens, and re-arms a one-shot daily notification
 * alarm on each start. Category taps, the search box and keywords returned by the trending screen
 * all end in the same step: set the shared query fields in Globals, then open Results. A rating
 * prompt is driven by static fields: each resume reloads them through SettingsGlobals, may bump
 * the start count, and shows the prompt while the rating type is 0 and the count is at least 4.
 * RatingView reuses these same static fields.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.millennialmedia.MMSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.lang.WordUtils;

public class MainActivity extends Activity {
	
	//Variables
	public static final long TIME_FOR_CHECK_REOPEN = 900000; //15 minutes (milliseconds)
	/**
	 * Counts resumes spaced more than TIME_FOR_CHECK_REOPEN apart; the prompt needs at least 4,
	 * and "Maybe later" sets it to -5, so nine more counted resumes are needed (-5 to 4).
	 */
	public static int startCount = 0;
	/**
	 * 0 lets the rating prompt show; -1 ("don't ask" or one star) and 1 (five stars) keep the
	 * onResume check false from then on.
	 */
	public static int lastRatingType = 0;
	public static int lastRatingVersion = 0;
	/**
	 * Time of the last counted resume; increaseCounter compares the current time against it.
	 */
	public static long lastMilliSecond = 0;
	protected Dialog ratingDialog;
	/**
	 * Filled by readCategories, which appends without clearing, and used directly as the adapter's
	 * backing list.
	 */
	public ArrayList<String> category = new ArrayList<String>();

	
@Override
protected void onCreate(Bundle savedInstanceState) {
	// The layout must be set before displayCategoryList and the findViewById calls below, which
	// would otherwise find no views.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);
	
	//Set the density
	Globals.density = getResources().getDisplayMetrics().density;

	//Display the category list
	displayCategoryList();
	
	//Set main title to Bold-Italic
	Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf");
	((TextView) findViewById(R.id.mainTitle)).setTypeface(tf, Typeface.BOLD);
	
	//Change the Main Title if app_title is not empty
	String appTitle = getResources().getString(R.string.app_title);
    // An empty app_title keeps the title text from the layout.
    if( appTitle.length() > 0 ) ((TextView) findViewById(R.id.mainTitle)).setText(appTitle);

    //Change the search box hint
  	String searchKeyword = getResources().getString(R.string.search_keyword);
  	// Needs at least two characters; e.g. "sports cars" becomes the hint "Sports Cars Search",
  	// since WordUtils.capitalize upper-cases the first letter of each space-separated word.
  	if( searchKeyword.length() > 1) {
  		String hintStr = WordUtils.capitalize(searchKeyword) + " Search";
  		((EditText) findViewById(R.id.searchQueryInput)).setHint(hintStr);
  	}
    
	//Read stored filtering options
    SettingsGlobals.readFilteringOptions(this);
    
    //Read the favorites list
    SettingsGlobals.readFavorites(this);
    
    //Read the search counter
    SettingsGlobals.readSearchCounter(this);
    
    //Define the buttons
    defineButtons();
    
    MMSDK.initialize(this);
	
}


@Override
protected void onStart() {
	super.onStart();
	
	// Runs on every start, so the alarm always ends up one day after the latest start rather than
	// after the first.
	restartNotify();
}


/***************************************************************************/
private void restartNotify() {
	
	AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	Intent intent = new Intent(this, BroadcastReceiverDailyNotifications.class);
	// The same class, request code 0 and intent on every call give a PendingIntent that matches
	// the previously set one, so the cancel below removes the old alarm before the new one is set.
	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	// Cancel alarms
	am.cancel(pendingIntent);

	// Set alarms
	long shiftTime = 1 * 24 * 60 * 60 * 1000;
	// shiftTime is 24*60*60*1000 = 86,400,000 ms; set() fires once, and restartNotify arms it
	// again on the next start.
	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + shiftTime, pendingIntent);

}


/***************************************************************************/
private void defineButtons() {

	//Define the share button
	findViewById(R.id.giftButton).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			shareTheApp();

		}
	});
	
	
	//Define the search button
	findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			//Get the entered search
			EditText textField = ((EditText) findViewById(R.id.searchQueryInput));
			// Only a completely empty box is ignored; spaces alone still start a search.
			if( false == textField.getText().toString().equals("") ) {
				
				// The escaped character and every backslash are turned into "|" before the query
				// is stored for Results.
				Globals.currentQueryString = textField.getText().toString().replace("\u00a6", "|").replace("\\", "|");
				Globals.displayAsFavorites = false;
				
				Intent intent = new Intent(MainActivity.this, Results.class);
				// With CLEAR_TOP and SINGLE_TOP, an existing Results instance in the task is
				// brought back with the screens above it removed, instead of a second copy being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// SEARCH_REQUEST marks the results screen; onActivityResult ignores it.
				startActivityForResult(intent, Globals.SEARCH_REQUEST);
			}
				
			
		}
	});
	
	
	//Define the settings button
	findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			settingsSelector();
			
		}
	});
	
	
	//Define the favorites button
	findViewById(R.id.favoritesButton).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			openFavorites();
			
		}
	});
	
	
	//Define the trending button
	findViewById(R.id.trendingButton).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(MainActivity.this, Trending.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// TRENDING_REQUEST is the only request code whose result onActivityResult handles.
			startActivityForResult( intent, Globals.TRENDING_REQUEST );
			
		}
	});
	
	
	//Define the plus button
	findViewById(R.id.plusButton).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			plusButton();
			
		}
	});
	
	
	
}

    
    
/***************************************************************************/
@SuppressLint("NewApi") 
public void displayCategoryList() {
	
	// Must run before the adapter is built so the list has entries; a repeat call would append the
	// file's lines again.
	readCategories();

	//Update the category list
	ListView categoryList = (ListView)findViewById(R.id.categoryList);
	
	categoryList.setFastScrollEnabled(true);
	categoryList.setFastScrollAlwaysVisible(true);
	categoryList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
	
	ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, category);
	categoryList.setAdapter(categoryAdapter);

	categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long item_id) {
			// Guards the index so a position outside the category list starts no search.
			if (position >= category.size()) return;
			keywordSearch( category.get(position) );
		}
	});
	categoryList.setClickable(true);
}


protected void onPrepareList(ListView list) {
	
}


public void readCategories() {
	// Splits on "\n" only; trim then removes a trailing "\r" from CRLF lines, while fully empty
	// lines are skipped by the length check.
	String[] cat_list = readTxt(R.raw.category_list).split("\n");
	for(String s: cat_list) if(s.length() > 0) category.add( s.trim() );
}


/**
 * Copies the raw resource byte by byte into memory; any exception stops the loop and returns
 * whatever was read so far, and toString decodes with the platform default charset.
 */
private String readTxt(int fileName) {
	InputStream inputStream = getResources().openRawResource(fileName);

	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
	try {
	    int i = inputStream.read();
	    while(i != -1)
	    {
	        byteArrayOutputStream.write(i);
	        i = inputStream.read();
	    }
	    inputStream.close();
	} catch(Exception e) {
	}
	return byteArrayOutputStream.toString();
}


/***************************************************************************/
private void shareTheApp() {
	
	//Share the app 
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    // The text/plain type with subject and text extras lets any app that accepts plain shared text
    // appear in the chooser.
    sharingIntent.setType("text/plain");
    
    String appName = getResources().getString(R.string.app_name);
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
    sharingIntent.putExtra(Intent.EXTRA_TEXT, 
    		"I'm using a great app to find Wallpapers for my Android phone.\n\n" +
    		"Download it for free:\n\n" +
    		getResources().getString(R.string.app_url));
    startActivity(Intent.createChooser(sharingIntent, "Share via"));
	
}


/***************************************************************************/
private void settingsSelector() {
	 
	Intent intent = new Intent(MainActivity.this, Settings.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	startActivity(intent);
			
}


private void plusButton() {
	 
	Intent intent = new Intent(MainActivity.this, BonusApps.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	startActivity(intent);
			
}
 

/***************************************************************************/
private void keywordSearch(String keyword) {
	Globals.currentQueryString = keyword;
	Globals.displayAsFavorites = false;
	
	Intent intent = new Intent(MainActivity.this, Results.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	startActivityForResult(intent, Globals.SEARCH_REQUEST);
	
}


/***************************************************************************/
private void openFavorites() {
	
	//Open the favorites if favorites.size > 0 
	if( Globals.favorites.size() > 0 ) {
		// An empty query with displayAsFavorites true tells Results to list favorites; with no
		// favorites, managed dialog 1 from onCreateDialog is shown instead.
		Globals.currentQueryString = "";
		Globals.displayAsFavorites = true;
		
		Intent intent = new Intent(MainActivity.this, Results.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, Globals.SEARCH_REQUEST);
		
	} else {
		
		//Display the favorites list is empty message
		showDialog(1);
		
	}
			
}


/***************************************************************************/
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	// Only trending results carry a "codeLine" extra; results from other request codes, or without
	// RESULT_OK, data or extras, are dropped.
	if (requestCode==Globals.TRENDING_REQUEST) { // Trending
		if (resultCode==RESULT_OK) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String codeLine = extras.getString("codeLine");
					if (codeLine.equalsIgnoreCase("favorites")) {
						openFavorites();
					} else if (codeLine.equalsIgnoreCase("settings")) {
						settingsSelector();
					} else if (codeLine.equalsIgnoreCase("plus")) {
						plusButton();
					} else if (codeLine.contains("trendingKeyword:")) {
						// E.g. "trendingKeyword:beach" becomes "beach"; contains and replaceAll
						// match the marker anywhere, and all occurrences are removed.
						String kw = codeLine.replaceAll("trendingKeyword:", "");
						keywordSearch(kw);
					}
				}
			}
		}
	}
	
}


/***************************************************************************/
@Override
protected Dialog onCreateDialog(int id) {
	
    Dialog dialog;
    
    // Only id 1 is built; any other id returns null and no dialog is shown.
    switch(id) {
    
    case 1:
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Empty favorites")
			.setMessage("Your favorites are currently empty. To add an image to your Favorites, tap the \"Add to Favorites\" button from an image view page.")
			.setCancelable(false)
			.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The id passed in is the clicked button's; the dialog to remove is 1.
					MainActivity.this.removeDialog(1);
				}
			});
		
		dialog = builder.create();
		
	    break;
	    
    default:
	    	dialog = null;
    }
	
	return dialog;
}



/***************************************/
@Override
public void onResume() {
	
	super.onResume();
	
	// Runs before the prompt check, so this resume can be the one that lifts startCount to 4.
	increaseCounter();
	
    // Checked on every resume while the conditions hold, so the prompt can appear again on each
    // return until a button changes the stored state; one still open is not stacked on.
    if( lastRatingType == 0 && startCount >= 4 && (ratingDialog == null || !ratingDialog.isShowing()) ) {
       
    	// Not cancelable, so back or an outside tap cannot close it; only the four buttons dismiss
    	// it, each after saving the rating state.
    	ratingDialog = new Dialog(this, R.style.RatingScreen);
    	ratingDialog.setContentView(R.layout.rating_view);
    	ratingDialog.setCancelable(false);
    	ratingDialog.show();
    
    	//Modify the "like the app" text to "like [app_name]"
    	TextView title = (TextView) ratingDialog.findViewById(R.id.ratingTitleText);
    	String app_name = getResources().getString(R.string.app_name);
    	// Changes the title only if the layout text contains the exact phrase "like the app".
    	title.setText( title.getText().toString().replace("like the app", "like "+app_name) );
    	
        //Add listeners
        
        //Don't ask
        Button btn1 = (Button) ratingDialog.findViewById(R.id.dontAskAgainBtn);
        btn1.setOnClickListener(new Button.OnClickListener() {          
	         @Override
	         public void onClick(View v) {
	        	 lastRatingType = -1;
	        	 SettingsGlobals.saveRatingParameters(MainActivity.this);
	        	 ratingDialog.dismiss();
	         }
        });
       
        //Rate 1 star
        Button btn2 = (Button) ratingDialog.findViewById(R.id.rate1StarBtn);
        btn2.setOnClickListener(new Button.OnClickListener() {          
	         @Override
	         public void onClick(View v) {
	        	 lastRatingType = -1;
	        	 SettingsGlobals.saveRatingParameters(MainActivity.this);
	        	 ratingDialog.dismiss();
	         }
        });
        
        //Maybe later
        Button btn3 = (Button) ratingDialog.findViewById(R.id.maybeLaterBtn);
        btn3.setOnClickListener(new Button.OnClickListener() {          
	         @Override
	         public void onClick(View v) {
	        	 startCount = -5;
	        	 lastRatingType = 0;
	        	 SettingsGlobals.saveRatingParameters(MainActivity.this);
	        	 ratingDialog.dismiss();
	         }
        });
        
        //Rate 5 stars
        Button btn4 = (Button) ratingDialog.findViewById(R.id.rate5StarBtn);
        btn4.setOnClickListener(new Button.OnClickListener() {          
	         @Override
	         public void onClick(View v) {
	        	 
	        	lastRatingType = 1;
	        	SettingsGlobals.saveRatingParameters(MainActivity.this);
	        	
	        	// The non-greedy pattern removes everything up to the first "id=" in a run of
	        	// non-space characters, so "prefix?id=abc" yields "abc"; without "id=" the string
	        	// is unchanged.
	        	String self_id = getResources().getString(R.string.app_url).replaceAll("^\\S+?id=", "");
	        	
	     		//Go to the Google Play Store
	     		try{
	     			//Go to the Google Play Store through the market app
	 	        	MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+self_id)));
	 	        } catch( ActivityNotFoundException anfe ) {
	 	        	//Go to the Google Play Store through the web browser
	 	        	MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+self_id)));
	 	        }
		        
	        	// Dismissed after startActivity returns, so the store opens over this screen with
	        	// the prompt already gone.
	        	ratingDialog.dismiss();
	         }
       });

	}
	    
}


/**
 * Reloads the stored values first so the comparison uses saved state; e.g. a resume 600,000 ms
 * after the last counted one is not counted, but one after 960,000 ms raises startCount and saves
 * the new time.
 */
public void increaseCounter() {
	
	SettingsGlobals.readRatingParameters(this); //Refresh variables
	
	long currentMilliSecond = System.currentTimeMillis();
	if( (currentMilliSecond - lastMilliSecond) > TIME_FOR_CHECK_REOPEN ) {
		startCount++;
		lastMilliSecond = currentMilliSecond;
		SettingsGlobals.saveRatingParameters(this);
	}
}


/*****************************/
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	// Back opens BonusApps and closes this screen; the key is still passed to the
    	// superclass afterwards.
    	Intent intent = new Intent(this, BonusApps.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(intent);
    	this.finish();
    }
    // The superclass still receives every key, including back after finish().
    return super.onKeyDown(keyCode, event);
}


}
