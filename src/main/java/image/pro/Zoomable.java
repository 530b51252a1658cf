/*
 * Shows one image full screen in a zoomable view. onCreate reads the thumbnail URL, original image
 * URL, page URL and dimensions from the intent extras, shows any temporary thumbnail file at once,
 * then starts ImageDownloadTask. That task streams the original into a working file and a memory
 * buffer, decodes a downsampled bitmap and posts it to the view on the UI thread. Until
 * finishedDownloadingOriginalImage is set, the wallpaper and download buttons show a wait dialog
 * instead. The decoded bitmap stays in imageCache so setWallpaper can crop it. Other buttons
 * toggle the shared favorites map, share the URL, and show the page the image came from, while
 * banner and interstitial ads come from one of two ad libraries chosen by package name.
 */
package image.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.InlineAd;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Implements the Millennial Media interstitial listener so showMMediaInterstitial can pass this
 * activity as the listener; only onLoaded acts, by showing the ad.
 */
public class Zoomable extends Activity implements InterstitialAd.InterstitialListener {
	private AdView adView;
	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
	
	/**
	 * Intent values are held as empty strings, never null, so the length checks and string joins
	 * below need no null tests; originalImageName is filled in by displayImageNameDimensions.
	 */
	String thumbnailURL = "";
	String originalImageURL = "";
	String originalPageURL = "";
	String originalImageName = "";
	/**
	 * Original pixel size from the extras, 0 when unknown; the subtitle shows it only when both
	 * are positive, and favorites records store it as is.
	 */
	int origW = 0;
	int origH = 0;

	TouchImageView touchImageView = null;			
	ProgressBar progressBar = null;
	
	/**
	 * Set on the download thread once the scaled bitmap has been handed to the view; button
	 * handlers read it to decide whether IMG_FILE and imageCache may be used.
	 */
	private boolean finishedDownloadingOriginalImage = false;

	/**
	 * IMG_DIR is resolved in onCreate; IMG_FILE is the working copy named _image.<extension>
	 * inside it, assigned by loadPhoto and null until then.
	 */
	private File IMG_DIR = null;
	private File IMG_FILE = null;

	private boolean isInFavorites = false;
	
	/**
	 * One toast is reused so a new message cancels the one still showing instead of queueing
	 * behind it.
	 */
	private Toast xToast = null;
 	private WallpaperManager wallpaperManager = null;
    private Display display = null;
	/**
	 * Target wallpaper size, refreshed by setDesiredWallpaperDimensions, which leaves both at
	 * least 1; setWallpaper divides by them and loadPhoto sizes its decode from them.
	 */
	private int wallpaperW = 1;
	private int wallpaperH = 1;
	private int displayW = 0;
	private int displayH = 0;

	/**
	 * Set only when the AdMob banner was requested, so onDestroy destroys a banner only in that
	 * case.
	 */
	private boolean requestedAdView = false;
	/**
	 * Downscaled original shared by the image view and setWallpaper; assigned on the download
	 * thread, shown and recycled on the UI thread.
	 */
	private Bitmap imageCache = null;
	
	/**
	 * Taken in onCreate; the ad callbacks measure from it to delay revealing the ad holder.
	 */
	long timeMilli = 0;
	
	//Millennial Media
	private InlineAd inlineAd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zoomable);
		
		wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
		display = getWindowManager().getDefaultDisplay();
		// Must run before the download starts, since loadPhoto sizes the decoded bitmap from
		// wallpaperW and wallpaperH.
		setDesiredWallpaperDimensions();
		
		Bundle extras = getIntent().getExtras();
		// Without extras there is no image to show, so the activity closes before touching any
		// view.
		if (extras == null) {
			finish();
			return;
		}
				
		thumbnailURL = extras.getString("thumbnailUrl") != null ? extras.getString("thumbnailUrl") : "";
		if (thumbnailURL.length() == 0) finish();
		originalImageURL = extras.getString("originalImageURL") != null ? extras.getString("originalImageURL") : "";
		// With no separate original, the thumbnail is downloaded instead and its URL also serves
		// as the favorites key.
		if (originalImageURL.length() == 0) originalImageURL = thumbnailURL;
		originalPageURL = extras.getString("originalPageURL") != null ? extras.getString("originalPageURL") : "";		
		origW = extras.getInt("origW", 0);
		origH = extras.getInt("origH", 0);

		
		touchImageView = (TouchImageView)findViewById(R.id.touchImageView);

		
		// if a temporary thumbnail file was passed along,
		// then display it in the TouchImageView as soon as possible
		
		String tempImgFilePath;
		if(getIntent().hasExtra("tempImageFile")) {
			tempImgFilePath = extras.getString("tempImageFile");
		} else {
			tempImgFilePath = "";
		}
		// The whole temp file is read into memory and decoded; any failure is ignored and the view
		// stays empty until the original arrives. An existing temp file is deleted either way, so
		// it is shown once.
		if (tempImgFilePath.length() > 0) {
			File tempImgFile = new File(tempImgFilePath);
			if (tempImgFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(tempImgFile);
					BufferedInputStream in = new BufferedInputStream(fis);
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					BufferedOutputStream out = new BufferedOutputStream(dataStream, Globals.IO_BUFFER_SIZE);
					
					Globals.copy(in, out);
					out.flush();
					
					Globals.closeStream(fis);
					
					final byte[] data = dataStream.toByteArray();
					final Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
					touchImageView.setImageBitmap(b);
				} catch (Exception e) { }

				// delete the temp file
				tempImgFile.delete();
			}			
		}
		
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		// Load fancy font and apply to elements that I choose
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf");
        ((TextView) findViewById(R.id.title)).setTypeface(tf, Typeface.ITALIC);
        ((TextView) findViewById(R.id.subTitle)).setTypeface(tf, Typeface.ITALIC);        
        ((Button) findViewById(R.id.infoButton)).setTypeface(tf, Typeface.ITALIC);


		// Both calls look views up by id, so they must follow setContentView.
		semiTransparentBottomBar();
		defineButtons();

		// Set the image name/dimensions in the bottom bar:
		displayImageNameDimensions();		
		
		// Determine if the current image is in the favorites hashmap
		isInFavorites = Globals.favorites.containsKey(originalImageURL);
		// isInFavorites decides whether the heart or the minus button is visible.
		adjustFavoritesButton();

		// One specific package gets Millennial Media banners and interstitials; every other
		// package uses AdMob.
		if (getPackageName().equals("imagepro.hdtattoodesignspro")) {
	        insertMMedia();
		} else {		
	        insertAdMob();  // inserts AdMob banner ad
		}		


		// Resolved before the download starts so loadPhoto can place IMG_FILE in it.
		IMG_DIR = Globals.getImageStorageDirectory(this);

		timeMilli = System.currentTimeMillis();
		
		// display an ad-supported interstitial every 5th image viewed
		Globals.zoomableCounter++;
		SettingsGlobals.saveSearchCounter(this);
		// The counter is incremented and saved first, then an interstitial is requested when it
		// leaves remainder 4 modulo 5, as at 4, 9 and 14, which is one view in every five.
		if ( (Globals.zoomableCounter % 5 ) == 4) {
			if (getPackageName().equals("imagepro.hdtattoodesignspro")) {
				showMMediaInterstitial();
			} else {
				showAdMobInterstitial();
			}
		}

		// Started last so every field the download thread reads, such as originalImageName,
		// IMG_DIR and the wallpaper size, is already set.
		downloadOriginalImage(originalImageURL);
	}
	
	
	/**
	 * Builds an AdMob interstitial request in which the emulator and one listed device receive
	 * test ads.
	 */
	private void showAdMobInterstitial() {
	    // Create the interstitial.
	    mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
	    mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

	    // Create ad request.
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    .addTestDevice("YOUR_TEST_DEVICE_ID")
		.build();
	    
	    // The ad is shown from onAdLoaded, so it appears whenever loading completes; if loading
	    // fails nothing is shown.
	    mInterstitialAd.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdLoaded() {
	    		mInterstitialAd.show();
	    	}
	    	@Override
	    	public void onAdClosed() {
	    	}
	    });

	    // Begin loading your interstitial.
	    mInterstitialAd.loadAd(adRequest);		
	}

	
	
	
	/**
	 * Creates a Millennial Media interstitial with this activity as listener, and onLoaded shows
	 * it; creation and load errors are swallowed, so a failed ad never appears.
	 */
	public void showMMediaInterstitial() {
		try {
		    InterstitialAd mmInterstitial = InterstitialAd.createInstance("YOUR_MMEDIA_INTERSTITIAL_ID");

		    mmInterstitial.setListener(this);

		    if (mmInterstitial != null) {
		        mmInterstitial.load(this, null);
		    }
		}
		catch (MMException exception) {
		}	
	}


	@Override
	public void onLoaded(InterstitialAd interstitial) {
		try {
		    // Show the ad
		    interstitial.show(this);
		}
		catch (MMException exception) {
		}
	}
	
	/**
	 * The remaining interstitial callbacks need no action.
	 */
	@Override
	public void onAdLeftApplication(InterstitialAd interstitialAd) {
	}
	@Override
	public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
	}
	@Override
	public void onShown(InterstitialAd interstitialAd) {
	}
	@Override
	public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
	}
	@Override
	public void onClosed(InterstitialAd interstitialAd) {
	}
	@Override
	public void onClicked(InterstitialAd interstitialAd) {
	}
	@Override
	public void onExpired(InterstitialAd interstitialAd) {
	}
	
	
	
	/**
	 * Takes originalImageName from the last path segment of originalImageURL, falling back to
	 * image.png, and shows it in the subtitle. loadPhoto later takes the file extension from this
	 * name, and copyImageFile saves under it, so it must run before the download.
	 */
	private void displayImageNameDimensions() {
		// Determine image name:
		
		String[] parts = originalImageURL.split("/");
		if (parts.length > 0) {
			originalImageName = parts[parts.length-1];
		}

		if (originalImageName.length() == 0) originalImageName = "image.png";

		String subTitle = originalImageName;
		// Long names keep their first 24 and last 5 characters around "...", so a 40-character
		// name is shown as 32 characters and keeps its extension visible.
		if (subTitle.length() > 30) {
			String suffix = subTitle.substring(subTitle.length()-5);
			subTitle = subTitle.substring(0, 24) + "..." + suffix;
		}

		// Add dimensions:
		
		if (origH > 0 && origW > 0) {
			// Appended only when both dimensions are known, e.g. " ~ 1920 x 1080".
			subTitle+= " ~ " + origW + " x " + origH;
		}

		// Display subtitle:
		
		TextView st = (TextView)findViewById(R.id.subTitle);
		if (st != null) st.setText(subTitle);
	}
	
	
	private void defineButtons() {

		// Dismiss button:
		findViewById(R.id.xButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletes the working file before closing so it does not remain in the storage
				// directory; IMG_FILE is assigned by the time the download flag is set.
				if (finishedDownloadingOriginalImage) {
					if ( IMG_FILE.exists() ) IMG_FILE.delete();
				}
				
				finish();
			}
		});
		
		
		// WALLPAPER BUTTON:
		findViewById(R.id.setWallpaperButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (finishedDownloadingOriginalImage) {
					// Dialog ids used here are 1 for the wait notice, 2 for image origin, 3 for
					// the wallpaper confirmation and 4 for the share choice; see onCreateDialog.
					showDialog(3);  //are you sure check
				} else {
					notReadyMessage();
				}
			}
		});
		
		// DOWNLOAD BUTTON:
		findViewById(R.id.downloadButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (finishedDownloadingOriginalImage) {

					// Copies the working file to the image's own name and hands it to the media
					// scanner only when copyImageFile returns a file.
					File imageFileName = copyImageFile();
					if (imageFileName != null) {
						galleryAddPic(imageFileName);
					}
					
				} else {
					notReadyMessage();
				}

			}
		});

		
		// SHOW IMAGE ORIGIN BUTTON:
		findViewById(R.id.infoButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(2);
			}
		});

		
		// ADD TO FAVORITE BUTTON:
		findViewById(R.id.heartButton).setOnClickListener(new View.OnClickListener() {
			// The heart and minus buttons both toggle; adjustFavoritesButton shows only one at a
			// time, so one acts as add and the other as remove.
			public void onClick(View v) {
				toggleFavorites();
			}
		});
		
		// MINUS BUTTON:
		findViewById(R.id.minusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleFavorites();
			}
		});
		
		
		// TEXT AND EMAIL FUNCTION:
		

		findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(4);
			}
		});
		
	}
	
	private void notReadyMessage() {
		showDialog(1);
	}	
	
	/**
	 * Crops imageCache around its center to the wallpaper aspect ratio, scales the crop to exactly
	 * wallpaperW by wallpaperH and sets it as wallpaper. Every failure is swallowed, and nothing
	 * happens before the download has filled imageCache.
	 */
	private void setWallpaper() {
		boolean shouldRecycleBackgroundBitmap = true;
		// Reads the field once so the whole method works on one bitmap even if the field is
		// reassigned meanwhile.
		Bitmap imageCache = this.imageCache;
		
		try {
			if (imageCache == null) return;
			
		   	Bitmap backgroundBitmap;
		   	
		   	int width = imageCache.getWidth();
		   	int height = imageCache.getHeight();
		   	
		   	if (width > 0 && height > 0) {
			   	float aspect_ratio = width/ (float) height;
			   	float WALLPAPER_ASPECT_RATIO = wallpaperW / (float) wallpaperH;

			   	// These cookie cutter values tell us the portion of pixels to be kept within the original
			   	// image to make it THE SAME aspect ratio as the wallpaper dimensions, scaling on the fly.
			   	
			   	int cutoutX = 0;
			   	int cutoutY = 0;
			   	int cutoutWidth = width;
			   	int cutoutHeight = height;
			   	
			   	// Example: a 2000x1000 image with a 1080x1920 wallpaper has ratios 2.0 and 0.5625,
			   	// so it is too wide. cutoutWidth is 1000*0.5625+0.5 = 563 and cutoutX is 718, and
			   	// the 563x1000 strip is scaled by about 1.92 to 1080x1920.
			   	if ( aspect_ratio > WALLPAPER_ASPECT_RATIO) {
			   		// The original image is too wide. Determine what width to use.
			   		// by multiplying image height with desired wallpaper aspect ratio
			   		cutoutWidth = (int) (height * WALLPAPER_ASPECT_RATIO + .5f);
			   		// Clamped to the range 1 to width so the crop rectangle stays inside the
			   		// bitmap, as createBitmap requires.
			   		if (cutoutWidth > width) cutoutWidth = width;
			   		if (cutoutWidth < 1) cutoutWidth = 1;
			   		
			   		cutoutX = (width - cutoutWidth) / 2; // center the width-spread

			   		// Keeps the crop from running one pixel past the right edge after rounding.
			   		if (cutoutX + cutoutWidth > width) cutoutX--;
			   		if (cutoutX < 0) cutoutX = 0;			   		
			   	} else {
			   		// The original image is too tall. Determine what height to use
			   		// by dividing image width with desired wallpaper aspect ratio
			   		cutoutHeight = (int) (width / WALLPAPER_ASPECT_RATIO + .5f);
			   		// This branch also takes equal ratios, where the computed height rounds to the
			   		// full height and cutoutY is 0.
			   		if (cutoutHeight > height) cutoutHeight = height;
			   		if (cutoutHeight < 1) cutoutHeight = 1;
			   		
			   		cutoutY = (height - cutoutHeight) / 2; // center the height-spread
			   		
			   		if (cutoutY + cutoutHeight > height) cutoutY--;
			   		if (cutoutY  < 0) cutoutY = 0;			   		
			   	}

		        Matrix matrix = new Matrix();
		        matrix.postScale(wallpaperW / (float) cutoutWidth, wallpaperH / (float) cutoutHeight);
		        backgroundBitmap = Bitmap.createBitmap(imageCache, cutoutX, cutoutY, cutoutWidth, cutoutHeight, matrix, true);

		        // createBitmap can return the source itself when nothing changes; that bitmap
		        // still belongs to imageCache and the view, so it must not be recycled.
		        if (imageCache == backgroundBitmap) shouldRecycleBackgroundBitmap = false;		        
			
				try {
					// A failure to set the wallpaper is ignored, and the scaled copy is recycled
					// after the call either way.
					wallpaperManager.setBitmap(backgroundBitmap);
				} catch ( Exception e ) { }
		
				if (shouldRecycleBackgroundBitmap) backgroundBitmap.recycle();
		   	}
		} catch (Exception e) { }
	}	

	/**
	 * Copies IMG_FILE in 1 KB chunks to a file named originalImageName in IMG_DIR, overwriting any
	 * file of that name. It returns that file only if it exists afterwards, which includes a file
	 * saved earlier when IMG_FILE is null or missing.
	 */
	private File copyImageFile() {
		// Copies the temp image file to the image directory under the original image name.
		
		File galleryPictureName = new File(IMG_DIR, originalImageName);
		
		if (IMG_FILE != null) {		
			if ( IMG_FILE.exists() ) {
				
				InputStream is = null;
				OutputStream os = null;
				try {
				    is = new FileInputStream(IMG_FILE);
				    os = new FileOutputStream(galleryPictureName);
			
				    byte[] buffer = new byte[1024];
				    int length;
				    while ((length = is.read(buffer)) > 0) {
				        os.write(buffer, 0, length);
				    }
					    
				} catch (Exception e) {
					// A copy that failed midway is not left behind as if it were saved.
					if (os != null) galleryPictureName.delete();
				}
				finally{
					try{
						if (is != null) is.close();
						if (os != null) os.close();
					} catch(Exception e){}
				}
				
			}
		}
		
		if (galleryPictureName.exists()) {
			return galleryPictureName;
		} else {
			return null;
		}
	}
	
	/**
	 * Asks the media scanner to index the saved file so gallery apps list it, then names it in a
	 * toast; the scan runs asynchronously and its callback does nothing.
	 */
	private void galleryAddPic(final File imageFileName) {
		if (IMG_DIR == null) return;
		
		MediaScannerConnection.scanFile(this, new String[] { imageFileName.toString() }, null,
	            new MediaScannerConnection.OnScanCompletedListener() {
	        public void onScanCompleted(String path, Uri uri) {
	        }
		});
		
		Context context = getBaseContext();
		if(xToast != null) xToast.cancel();
		xToast = Toast.makeText(context, "Image saved in Gallery as:\n" + originalImageName, Toast.LENGTH_LONG);
		xToast.show();	
	}

	
	/**
	 * Holds the bottom bar at half opacity with a zero-length alpha animation from 0.5 to 0.5
	 * whose end state is kept.
	 */
	private void semiTransparentBottomBar() {
		AlphaAnimation alpha = new AlphaAnimation(.5f, .5f);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        RelativeLayout bottomBarBg = (RelativeLayout)findViewById(R.id.bottomBarBg);
        bottomBarBg.startAnimation(alpha);
	}	

	
	/**
	 * Recomputes the wallpaper target so a later setWallpaper crops for the new orientation; the
	 * decoded bitmap keeps the size it was sampled at.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setDesiredWallpaperDimensions();
		
		touchImageView.requestLayout();
		adView = (AdView) this.findViewById(R.id.adMobView);
		if (adView != null) {
			adView.requestLayout();
		}		
	}

	
	
	/**
	 * Prefers the desired minimum wallpaper size. It falls back to the display size when either
	 * value is below 1, and finally to 320x480, so both values are at least 1 on return.
	 */
	private void setDesiredWallpaperDimensions() {
		wallpaperW = wallpaperManager.getDesiredMinimumWidth();
		wallpaperH = wallpaperManager.getDesiredMinimumHeight();
		
		displayW = display.getWidth();
		displayH = display.getHeight();		
		
		if (wallpaperW < 1 || wallpaperH < 1) {
			wallpaperW = displayW;
			wallpaperH = displayH;
		}
		if (wallpaperW < 1 || wallpaperH < 1) {
			wallpaperW = 320;
			wallpaperH = 480;
		}
	}
	
	
	/**
	 * Loads the banner in adMobView and reveals the holder no earlier than 2.5 s after timeMilli.
	 * If the ad loads after 900 ms, the reveal is delayed 1600 ms; after 3 s, or with a negative
	 * delta, it is revealed at once.
	 */
	private void insertAdMob() {
		adView = (AdView) this.findViewById(R.id.adMobView);
		adView.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	        	long deltaMilli = System.currentTimeMillis() - timeMilli;
	        	long delayMilli = 0;
	        	if (deltaMilli >= 0 && deltaMilli <= 2500) delayMilli = 2500 - deltaMilli;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
				    	revealAdViewsHolder();
				    }
				}, delayMilli); 
	        }
	    });
		
		
		AdRequest adRequest = new AdRequest.Builder()
	       .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	       .addTestDevice("YOUR_TEST_DEVICE_ID")
	       .build();

		// Lets onDestroy know a banner request was made and must be destroyed.
		requestedAdView = true;
		adView.loadAd(adRequest);		
	}



	/**
	 * Creates a Millennial Media inline ad inside mMediaView, with an id chosen by package name,
	 * and requests a full banner off the UI thread through LoadMMediaAdTask. Creation errors are
	 * swallowed, leaving no inline ad.
	 */
	private void insertMMedia() {
		String mMediaId = "";
		if (getPackageName().equals("imagepro.hdtattoodesignspro")) {
			mMediaId = "YOUR_MMEDIA_INLINE_ID";
		} else {
			mMediaId = "YOUR_MMEDIA_INLINE_ID_2";
		}

		RelativeLayout mMediaView = (RelativeLayout)findViewById(R.id.mMediaView); 
	    try {                
	    	inlineAd = InlineAd.createInstance(mMediaId, mMediaView);
	        
	        inlineAd.setListener(new InlineAd.InlineListener() {
	            @Override
	            public void onRequestSucceeded(InlineAd ad) {
	            	// Ad has dimensions. Display now...
	            	
	            	runOnUiThread(new Runnable() {
	            	     public void run() {
	            	    	 ((RelativeLayout)findViewById(R.id.mMediaView)).setVisibility(View.VISIBLE);

	            	    	 long deltaMilli = System.currentTimeMillis() - timeMilli;
	            	    	 long delayMilli = 0;
	            	    	 if (deltaMilli >= 0 && deltaMilli <= 2000) delayMilli = 2000 - deltaMilli;
	            	    	 Handler handler = new Handler();
	            	    	 handler.postDelayed(new Runnable() {
	            	    		 public void run() {
	            	    			 revealAdViewsHolder();
	            	    		 }
	            	    	 }, delayMilli); 
	            	     }
	            	});
	            }

	            // Failures and the other inline events need no action.
	            @Override
	            public void onRequestFailed(InlineAd ad, InlineAd.InlineErrorStatus errorStatus) {
	            }

				@Override
				public void onClicked(InlineAd ad) {
				}

				@Override
				public void onResize(InlineAd ad, int width, int height) {
				}

				@Override
				public void onResized(InlineAd ad, int width, int height,
						boolean toOriginalSize) {
				}

				@Override
				public void onAdLeftApplication(InlineAd ad) {
				}

				@Override
				public void onCollapsed(InlineAd ad) {
				}

				@Override
				public void onExpanded(InlineAd ad) {
				}
	        });
	        
	        if (inlineAd != null) new LoadMMediaAdTask().execute();

	    } catch (MMException e) {
	    }
	}

    /**
     * Reads the inlineAd field when it runs, so no request is made once onDestroy has set it to
     * null.
     */
    private class LoadMMediaAdTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... v) {
    		if (inlineAd != null) {
    			InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(InlineAd.AdSize.FULL_BANNER);
    			inlineAd.request(inlineAdMetadata);
    		}
    		return "";
        }

        @Override
        public void onPostExecute(String results) {

         }
    }
    
    
    /**
     * Replaces the ad holder's layout params with a wrap-content box centered at the bottom of its
     * parent with zero margins; both ad paths call it only after a load and the delay.
     */
    private void revealAdViewsHolder() {
		RelativeLayout adViewsHolder = (RelativeLayout)findViewById(R.id.adViewsHolder);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.setMargins(0, 0, 0, 0);
		adViewsHolder.setLayoutParams(layoutParams);
		adViewsHolder.requestLayout();
    }
    
    /**
     * Called once, from onCreate, to start the background download.
     */
    private void downloadOriginalImage(String url) {
    	new ImageDownloadTask().execute(url);
    }

	/**
	 * All work happens in the background; loadPhoto posts its own UI update, so onPostExecute is
	 * empty.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {
        	loadPhoto(params[0]);
        	return null;
        }

        @Override
        public void onPostExecute(Void result) {

         }
    }
	
	
    /**
     * Runs on the download thread. It opens url and passes it to Globals.copy with a memory buffer
     * and the working file as outputs, decodes a downsampled bitmap from the buffer, and posts it
     * to the view. An empty url does nothing.
     */
    public void loadPhoto(String url)  {
    	if (url.length() == 0) return;
    	
        InputStream in = null;
        OutputStream out = null;
        OutputStream out2 = null;
        
		try {
			in = new BufferedInputStream(new URL(url).openStream(), Globals.IO_BUFFER_SIZE);
			
	        // The extension is the text after the last dot of originalImageName, or png when there
	        // is no dot, so photo.large.jpg gives the working file _image.jpg.
	        String extension = "png";
	        if (originalImageName.contains(".")) {
		        String[] parts = originalImageName.split("\\.");
		        if (parts.length > 0) {
		        	extension = parts[parts.length-1];
		        }
		        
		        if (extension.length() == 0) extension = "png";
	        }
	        
	        // A fixed name means every image overwrites the same working file, which the close
	        // button deletes.
	        final String IMG_FILE_NAME = "_image." + extension;

			IMG_FILE = new File(IMG_DIR, IMG_FILE_NAME);
			if(!IMG_FILE.exists()) IMG_FILE.createNewFile();
			FileOutputStream fos = new FileOutputStream(IMG_FILE);
			out2 = new BufferedOutputStream(fos);

	        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        out = new BufferedOutputStream(dataStream, Globals.IO_BUFFER_SIZE);
	        
	        Globals.copy(in, out, out2);
	        out.flush();
	        out2.flush();
	        Globals.closeStream(out2);
	        fos.flush();
	        Globals.closeStream(fos);

			final byte[] data = dataStream.toByteArray();

	        Bitmap originalBitmap = null;

	        boolean shouldRecycleOriginalBitmap = false;
	        
	        // Calculate inSampleSize
	        final int MAX_L = Math.max(wallpaperW, wallpaperH) * 2; //a little bit larger for extra pixels for stretching
	        int scale = 1;


	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        	// The first decode reads only the bounds, and scale doubles while both sides would
        	// still reach MAX_L after another halving. With MAX_L 1600, an 8000x6000 image gets
        	// scale 2 and decodes at 4000x3000.
        	while (options.outWidth / scale / 2 >= MAX_L  && options.outHeight / scale / 2 >= MAX_L) {
        	    scale *= 2;
        	}

        	options = new BitmapFactory.Options();
        	// inPurgeable only matters on older Android versions, which may purge the pixels under
        	// memory pressure; newer versions ignore it.
        	options.inSampleSize = scale;
        	options.inPurgeable = true;
        	originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        	Bitmap resizedBitmap = null;

        	if (originalBitmap != null) {
	        	int width = originalBitmap.getWidth();
	        	int height = originalBitmap.getHeight();

	        	if (width > 0 && height > 0) {
		        	int dstWidth = width;
		        	int dstHeight = height;
		        	
		        	float imageScale = 1.0f;
		        	// Scales down only when both sides exceed MAX_L, fitting the longer side to
		        	// MAX_L, so 4000x3000 becomes 1600x1200; an image with one side at or below
		        	// MAX_L keeps its decoded size.
		        	if (width > MAX_L && height > MAX_L)  {
		        		imageScale = (MAX_L / (float)Math.max(width, height));
		        	}
			       	dstWidth = (int)(width * imageScale);
			       	dstHeight = (int)(height * imageScale);

		        	shouldRecycleOriginalBitmap = true;
		        	try {
			        	resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, dstWidth, dstHeight, true);
			        	// createScaledBitmap returns the source when the size is unchanged, and
			        	// recycling it then would free the bitmap just stored in imageCache.
			        	if (resizedBitmap == originalBitmap) {
			        		shouldRecycleOriginalBitmap = false;
			        	}

			        	imageCache = resizedBitmap;

				        runOnUiThread(new Runnable() {
						     public void run() {
						        // Closed while downloading: onDestroy recycles or has recycled the
						        // view's bitmap, so this one is freed here and not shown.
						        if (isFinishing()) {
						        	if (imageCache != null) imageCache.recycle();
						        	imageCache = null;
						        	return;
						        }
					        	touchImageView.setImageBitmap(imageCache);
					        	touchImageView.setMaxZoom(4f);
					        	progressBar.setVisibility( View.INVISIBLE );
					        }
					    });

				        // Set right after posting the view update, once imageCache has been
				        // assigned; the buttons rely on both.
				        finishedDownloadingOriginalImage = true;
		        	} catch (Exception e) { }
	        	
	        		// Frees the full-size decode once the scaled copy exists; the flag is set
	        		// before the try, so the original is also recycled if scaling throws.
	        		if (shouldRecycleOriginalBitmap) {
	        			originalBitmap.recycle();
	        		}
	        	}
        	}
        	
		} catch (Exception e) { 
			// Any exception ends the load with the flag still false and the progress bar visible;
			// gc is requested to release the partial buffers.
			System.gc();
		} finally {
			// Closes whatever streams an exception may have left open; on the normal path out2 has
			// already been closed above.
			Globals.closeStream(in);
			Globals.closeStream(out);
			Globals.closeStream(out2);
		}

    }
    
    
    
    
    
    @Override
    public void onPause() {
        // The banner is paused and resumed with the activity so it does not run while the activity
        // is in the background.
        if (adView != null) adView.pause();
        super.onPause();
    }    

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onDestroy() {
        // Destroys the banner only if it was requested. It detaches and aborts the inline ad so
        // its callbacks no longer reach this activity, then recycles imageCache; loadPhoto checks
        // isFinishing so that a bitmap arriving later is not shown.
        if (requestedAdView && adView != null) adView.destroy();
        if (inlineAd != null) {
        	inlineAd.setListener(null);
            inlineAd.abort(null);
        }
        inlineAd = null;
        
        if (imageCache != null) {
        	imageCache.recycle();
        }
        imageCache = null;
        System.gc();
        
        super.onDestroy();
    }
    
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

	    switch (id) {
	    case 1:
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("Download in progress...")
                   .setMessage("Please wait until the wallpaper download is complete.")
                   .setCancelable(false)
                   .setNegativeButton("Ok",
                       new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                removeDialog(1);
			           }
			       }
                   );
            dialog = builder1.create();
	    	break;
	    case 2:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle("Image origin")
                   .setMessage("Image found using Bing Image Search. Original location:\n" + originalPageURL)
                   .setCancelable(false)
                   .setPositiveButton("Original Page",                		   		   		   		   
	                   new DialogInterface.OnClickListener() {
	 	           				public void onClick(DialogInterface dialog, int id) {
		 	           				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(originalPageURL));
		 	           				// An empty or unknown address has no activity to open it.
		 	           				try {
		 	           					startActivity(browserIntent);
		 	           				} catch (ActivityNotFoundException e) { }

		 	           				removeDialog(2);
			 	           		}
                   }
	               )
                   .setNegativeButton("Ok",
	                   new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                removeDialog(2);
				           }
				       }
	                   );
            dialog = builder2.create();
	    	break;
	    case 3:
	    	// Put up an "Are you sure you want to use this as wallpaper?" check
	    	
            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setTitle("New wallpaper")
                   .setMessage("Would you like to use this image as wallpaper?")
                   .setCancelable(false)
                   .setPositiveButton("Ok",                		   		   		   		   
	                   new DialogInterface.OnClickListener() {
	 	           				public void onClick(DialogInterface dialog, int id) {
			 	           			setWallpaper();
			 	           			removeDialog(3);
			 	           		}
                   }
	               )
                   .setNegativeButton("Cancel",
	                   new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                removeDialog(3);
				           }
				       }
	                   );
            dialog = builder3.create();
	    	break;
	    case 4:
	    	// Item index 0 sends email and index 1 opens the SMS app, matching the order of items.
	    	final CharSequence[] items = {"Email", "Text"};

	           AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
	           builder4.setTitle("Share Wallpaper")
	           .setItems(items, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int item) {
	                   if (item == 0) {
	                	   email();
	                   }
	                   if (item == 1) {
	                	   text();
	                   }
	               }
	           })
	           .setCancelable(false)
	           .setNegativeButton("Cancel",
		           new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   removeDialog(4);
		               }
		           }
		       );
	           dialog = builder4.create();
	    	break;	    	
		}		
        
        return dialog;
    }
	

	
	/**
	 * Keeps default key handling, so Back closes the activity without the IMG_FILE deletion the
	 * close button does.
	 */
	@Override	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	

	
	/**
	 * Removes or adds originalImageURL in Globals.favorites and saves the map, then reads
	 * isInFavorites back from the map instead of flipping the flag.
	 */
	private void toggleFavorites() {
		if (Globals.favorites.containsKey(originalImageURL)) {
			// Remove item from the Favorites hashmap
			Globals.favorites.remove(originalImageURL);
			
			// Save the new list of favorites
			SettingsGlobals.saveFavorites(this);
			if (xToast != null) xToast.cancel();
			xToast = Toast.makeText(this, "Removed from favorites", Toast.LENGTH_LONG);
			xToast.show();
		} else {
			// add new record to favorites hashmap
			long currentMilliSec = System.currentTimeMillis();
			// The record joins the page URL, thumbnail URL, time added in ms, width and height
			// with Globals.favoritesSeparator; unknown dimensions are stored as 0.
			String favoritesRecord = originalPageURL + Globals.favoritesSeparator + thumbnailURL + Globals.favoritesSeparator + Long.toString(currentMilliSec) + Globals.favoritesSeparator + Integer.toString(origW) + Globals.favoritesSeparator + Integer.toString(origH);
			Globals.favorites.put(originalImageURL, favoritesRecord);
			
			// Save the new list of favorites
			SettingsGlobals.saveFavorites(this);
			if (xToast != null) xToast.cancel();
			xToast = Toast.makeText(this, "Added to favorites", Toast.LENGTH_LONG);
			xToast.show();
		}
		isInFavorites = Globals.favorites.containsKey(originalImageURL);
		adjustFavoritesButton();
	}
	
	

	
	
	/**
	 * Shows exactly one of heart (add) and minus (remove), matching isInFavorites.
	 */
	private void adjustFavoritesButton() {
		Button heartButton = (Button)findViewById(R.id.heartButton);
		Button minusButton = (Button)findViewById(R.id.minusButton);
		
		if (isInFavorites) {
			heartButton.setVisibility(View.GONE);
			minusButton.setVisibility(View.VISIBLE);
		} else {
			heartButton.setVisibility(View.VISIBLE);
			minusButton.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Opens an SMS composer with the image URL. The app signature is added only when the body is
	 * under 100 characters: a 60-character URL gives an 89-character body and keeps it, while a
	 * URL of 71 or more characters drops it.
	 */
	public void text() {
		try {
			String appUrl = getResources().getString(R.string.app_url);
			String appName = getResources().getString(R.string.app_name);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")); 
			String smsBody = "\n\nTake a look at this image:\n" + originalImageURL;
			String signatureLine = "\n\nFound using FREE Android \"" + appName + "\" app [ " + appUrl + " ]";
			if (smsBody.length() < 100) smsBody += signatureLine;
			intent.putExtra("sms_body", smsBody);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a message/rfc822 intent through a chooser, with an empty recipient, a fixed subject
	 * and the image URL plus the app signature as text.
	 */
	public void email() {
		String appUrl = getResources().getString(R.string.app_url);
		String appName = getResources().getString(R.string.app_name);
		String emailAddress = "";
		String subject = "Beautiful image";
		String msg = "\n\nTake a look at this image:\n" + originalImageURL;
		msg += "\n\nFound using the FREE Android \"" + appName + "\" app [ " + appUrl + " ]";
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		     
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		
		try { startActivity(Intent.createChooser(emailIntent, "Send email...")); }
		catch (ActivityNotFoundException e) {
			// Creates the toast only when none exists, then reuses it with the new text.
			if(xToast == null) xToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			xToast.cancel();
			xToast.setText("Email not supported");
		    xToast.show();
		}
	}	
}
