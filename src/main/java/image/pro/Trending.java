/*
 * Shows a tappable list of trending search keywords and hands the user's choice back to the
 * launching activity as a result string. The list starts from built-in defaults and is replaced by
 * any saved list. It is refreshed in the background from an image-search web page when the saved
 * timestamp is missing or over 12 hours old. The background task fills trendingKeywords, saves
 * them and the timestamp through SettingsGlobals, and then rebinds the list on the UI thread.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Trending extends MainActivity {
	
	/**
	 * Shared by the list adapter and the background task; the task replaces its contents inside
	 * synchronized blocks and the list is rebound afterwards.
	 */
	public ArrayList<String> trendingKeywords = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trending);
		
		// Loads the keywords and may start the refresh task before the rest of the screen is set
		// up.
		displayTrendingKeywords();
		
		Typeface tf = 
		Typeface.createFromAsset(Trending.this.getAssets(),
				"fonts/Cochin-LT-Bold-Italic.ttf");
		
		TextView mainTitle = (TextView) this.findViewById(R.id.mainTitle);
		mainTitle.setTypeface(tf, Typeface.BOLD);
		
		defineButtons();
	}

	/**
	 * Each button ends this screen with a code for the caller to act on, except the main-page
	 * button, which finishes without setting a result.
	 */
	private void defineButtons() {
		View v;
		
		v = findViewById(R.id.settingsButton);
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				returnToFront("settings");
			} 
		});

		v = findViewById(R.id.favoritesButton);
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				returnToFront("favorites");
			} 
		});

		v = findViewById(R.id.plusButton);
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				returnToFront("plus");
			}
		});

		v = findViewById(R.id.mainPageButton);
		v.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Trending.this.finish();
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void displayTrendingKeywords() {
		readTrendingKeywords();

		ListView categoryList = (ListView) this.findViewById(R.id.categoryList);
		categoryList.setFastScrollEnabled(true);
		categoryList.setFastScrollAlwaysVisible(true);

		categoryList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1, 
				trendingKeywords);
		categoryList.setAdapter(categoryAdapter);
	    categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	// Ignores a position past the list's current end.
	        	if(position < trendingKeywords.size()) {
	        		// The result looks like trendingKeyword:<text>, e.g. trendingKeyword:Roses.
	        		returnToFront("trendingKeyword:" + trendingKeywords.get(position));
	        	}
	        }
	    });
	    categoryList.setClickable(true);
	}

	@Override
	protected void onPrepareList(final ListView categoryList) {
	}

	public void readTrendingKeywords() {
		
		// Fallback shown until a saved or fetched list exists.
		String[] defaultTrendingKeywords = {
				"Kate Middleton", "Charles Durning", "New York", "Wissam Al Mana", 
				"Japanese Art", "Bar Refaeli", "Roses", "Zooey Deschanel",
				"Harry Carey Jr.", "Whales", "Randi Zuckerberg", "London",
				"Lucy Liu", "Circus", "Zach Gilford", "Baby pandas", 
				"Robert Griffin III", "Central Park", "Frank Calabrese"
		};
		trendingKeywords.clear();
		for (String kw : defaultTrendingKeywords) {
			trendingKeywords.add(kw);
		}
		
		String savedTrendingKeywords = SettingsGlobals.readTrendingKeywords(this);
		if (savedTrendingKeywords.length() > 0) {
			trendingKeywords.clear();
			// Saved lists are joined with ":!:", the same token the fetch methods write.
			for (String kw : savedTrendingKeywords.split(":!:")) {
				trendingKeywords.add(kw);
			}
		}
		
		long lastUpdateMilliSeconds = SettingsGlobals.readLastUpdateTimeStamp(this);
		long currentMilliSec = System.currentTimeMillis();
		// Refresh when never stamped (-1) or when the stamp is older than 12 × 3600 × 1000 =
		// 43,200,000 ms.
		if(lastUpdateMilliSeconds < 0 ||
			currentMilliSec - lastUpdateMilliSeconds > 12 * 3600 * 1000) {
			
			updatingLabelShow(true);
			new TrendingKeywordsUpdateTask().execute();
		}
	}
	
	private void updatingLabelShow(boolean shouldShow) {
		final boolean showLabel = shouldShow;
		// Posted to the UI thread so that it can be called from any thread.
		runOnUiThread(new Runnable() {
			  public void run() {
				TextView updatingLabel = (TextView) findViewById(R.id.updatingLabel);
				updatingLabel.setVisibility(showLabel ? View.VISIBLE : View.GONE);
			  }
		});
	}
	
	private class TrendingKeywordsUpdateTask extends AsyncTask<Void, Void, Void> {

		public void onPreExecute() {
		}

		public Void doInBackground(Void... params) {
			// A search_keyword resource of at most one character selects the general trending
			// page; a longer one selects keyword-refined searches.
			String refining_keyword = getResources().getString(R.string.search_keyword);
			if (refining_keyword.length() <= 1) {
				fetchTrendingKeywords();
			} else {
				semiTrendingKeywords();
			}
			
			return null;
		}

		/**
		 * Runs on the UI thread after the fetch, hides the label and binds a fresh adapter so that
		 * the new keywords appear.
		 */
		public void onPostExecute(Void result) {
			updatingLabelShow(false);
			
			ListView categoryList = (ListView) Trending.this.findViewById(R.id.categoryList);
			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(Trending.this,
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					trendingKeywords);
			categoryList.setAdapter(categoryAdapter);
		}
	}
	
	/**
	 * Collects the text of each element whose class starts with sg_txt and strips a leading list
	 * number, e.g. "3. Roses" becomes "Roses". The list and its saved copy change only when
	 * something was found, but the timestamp is written either way, so a fetch that finds nothing
	 * is not retried for 12 hours.
	 */
	public void fetchTrendingKeywords() {
		String url = "http://www.bing.com/images/";
		String html = FetchHttpData.fetch2(url);
		
		ArrayList<String> readKw = new ArrayList<String>();

		Pattern keywordPattern = Pattern.compile("class=\"sg_txt[^>]+?>([^<]+)<");
		Matcher keywordMatcher = keywordPattern.matcher(html);
		while (keywordMatcher.find()) {
			String kwLine = keywordMatcher.group(1);
			kwLine = kwLine.replaceAll("^\\d+\\. ", "");
			readKw.add(kwLine);
		}
		
		if (readKw.size() > 0) {
			synchronized(trendingKeywords) {
				trendingKeywords.clear();
				for (String kw : readKw) {
					trendingKeywords.add(kw);
				}
			}

			String trendingKeywordsLine = StringUtils.join(trendingKeywords, ":!:");
			SettingsGlobals.writeTrendingKeywords(this, trendingKeywordsLine);
		}
		        
		long currentMilliSec = System.currentTimeMillis();
		SettingsGlobals.setLastUpdateTimeStamp(this, currentMilliSec);
	}

	/**
	 * Runs two searches for the refining keyword, first with "%20trending" appended and then
	 * without. It keeps each "Search for:" suggestion that contains the keyword case-insensitively
	 * and does not mention trending indicators. Results of both passes are concatenated in order,
	 * duplicates included, and saved as in fetchTrendingKeywords; the timestamp is always updated.
	 */
	public void semiTrendingKeywords() {
		ArrayList<String> tempKwList = new ArrayList<String>();
		
		String refining_keyword = getResources().getString(R.string.search_keyword);
		for(int iSearch = 0; iSearch < 2; iSearch++) {
			String url = "http://www.bing.com/images/search?q=" + refining_keyword;
			if(iSearch == 0) {
				url += "%20trending";
			}
			String html = FetchHttpData.fetch2(url);
			
			ArrayList<String> readKw = new ArrayList<String>();
	
			Pattern keywordPattern = Pattern.compile("class=\"iol_rsc.+?Search for:([^\\\"]+)\\\"");
			Matcher keywordMatcher = keywordPattern.matcher(html);
			while (keywordMatcher.find()) {
				String kwLine = keywordMatcher.group(1);
				kwLine = kwLine.trim();
				
				String lowerKw = kwLine.toLowerCase();
				String lowerRefining = refining_keyword.toLowerCase();
				if (lowerKw.contains(lowerRefining) && !lowerKw.contains("trending indicators")) {
					readKw.add(kwLine);
				}
			}
			
			if (readKw.size() > 0) {
				for (String kw : readKw) {
					tempKwList.add(kw);
				}
			}
		}
		
		if(tempKwList.size() > 0) {
			synchronized(trendingKeywords) {
				trendingKeywords.clear();
				for (String kw : tempKwList) {
					trendingKeywords.add(kw);
				}
			}
	
			String trendingKeywordsLine = StringUtils.join(trendingKeywords, ":!:");
			SettingsGlobals.writeTrendingKeywords(this, trendingKeywordsLine);
		}

		long currentMilliSec = System.currentTimeMillis();
		SettingsGlobals.setLastUpdateTimeStamp(this, currentMilliSec);
	}

	/**
	 * Passes codeLine back under the extra "codeLine" with RESULT_OK, then closes this screen.
	 */
	private void returnToFront(String codeLine) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("codeLine",codeLine);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
