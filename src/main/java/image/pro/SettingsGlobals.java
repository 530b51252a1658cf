/*
 * Persists small groups of settings, one private app file per SettingsCategory, as flat text of
 * name/value pairs. writeSettings serializes a map and readSettings parses it back. The save/read
 * pairs below move values between those files and static fields in Globals and MainActivity, using
 * fixed key names that must match on both sides. readSettings catches its own errors, so a missing
 * or unreadable file yields an empty map and the readers fall back to defaults.
 */
package image.pro;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class SettingsGlobals {

	/**
	 * Each constant's name forms the file-name suffix, e.g. FILTERING is stored in
	 * settingsdata.FILTERING, so renaming a constant leaves its saved file unread.
	 */
	public enum SettingsCategory {
		FILTERING,
		FAVORITES,
		TRENDING_TIME_STAMP,
		TRENDING_KEYWORDS,
		RATING_PARAMETERS,
		SEARCH_COUNTER;
	}
	
	/**
	 * Newlines in values are swapped for this token on write and restored on read, because
	 * readSettings joins input lines without line breaks.
	 */
	public static final String EOL_replacement = "_~EOL~_";
	/**
	 * Keys and values must not contain these separators, or reading splits them apart. None of the
	 * three tokens contains regex metacharacters, so split and replaceAll match them literally.
	 */
	public static String recordSeparator = "#~!~#";
	public static String fieldSeparator = "-:#:-";
	
	/**
	 * Builds name-value pairs joined by the separators, e.g. {a=1, b=2} becomes
	 * "a-:#:-1#~!~#b-:#:-2", with pair order following the HashMap. It then overwrites the
	 * category's file in private mode and returns true only if the open, write and close all
	 * succeed; errors are swallowed.
	 */
	public static boolean writeSettings(SettingsCategory category,
			HashMap<String, String> parametersValues, Context context) {

		String outputStr = "";
		String[] allKeys = 
				parametersValues.keySet().toArray(new String[parametersValues.keySet().size()]);
		for(int i = 0; i < allKeys.length; i++) {
			String key = allKeys[i];
			String value = parametersValues.get(key);
			value = value.replaceAll("\n", EOL_replacement);
			if(outputStr.length() != 0) {
				outputStr += recordSeparator;
			}
			outputStr += key + fieldSeparator + value;
		}
		
		boolean result = false;
		FileOutputStream outputFile;
		try {
			outputFile = context.getApplicationContext().openFileOutput("settingsdata." + category, Context.MODE_PRIVATE);
			outputFile.write(outputStr.getBytes());
			outputFile.close();
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	public static HashMap<String, String> readSettings(SettingsCategory category,
			Context context) {

		HashMap<String, String> parametersValues = new HashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        FileInputStream inputStream;
		try {
			inputStream = context.getApplicationContext().openFileInput("settingsdata." + category);
	        InputStreamReader inputReader = new InputStreamReader(inputStream);
	        BufferedReader buffReader = new BufferedReader(inputReader);
	         
	        String line;
	        // readLine drops line breaks, which is why stored newlines were encoded.
	        while (( line = buffReader.readLine()) != null) {
	            sb.append(line);
	        }
	        inputStream.close();
	         
	        String readStr = sb.toString();
	        String[] records = readStr.split(recordSeparator);
	        for(String record : records) {
	        	// Pairs that do not split into exactly two parts are skipped, so an entry stored
	        	// with an empty value is not read back.
	        	String[] name_value = record.split(fieldSeparator);
	        	if( name_value.length == 2) {
	        		parametersValues.put(name_value[0], name_value[1].replaceAll(EOL_replacement, "\n"));
	        	}
	        }
		} catch (Exception e) {
		}

		return parametersValues;
	}

	/**
	 * Stores the whole Globals.filteringOptions string under a single key.
	 */
	public static void saveFilteringOptions(Context context) {
		SettingsGlobals.writeSettings(
				SettingsCategory.FILTERING,
				new HashMap<String, String>(){
					private static final long serialVersionUID = 1L;
					{
						put("filteringOptions", Globals.filteringOptions);
					}
				},
				context);
	}
	
	public static void readFilteringOptions(Context context) {
		HashMap<String, String> nameValue = 
				SettingsGlobals.readSettings(SettingsCategory.FILTERING, context);

		// With no saved entry, a built-in default string is used instead.
		Globals.filteringOptions = nameValue.containsKey("filteringOptions") ?
				nameValue.get("filteringOptions") : "size=imagesize-large~shape=~color=~style=~people=~filter=strict";
	}

	public static void saveFavorites(Context context) {
		SettingsGlobals.writeSettings(
				SettingsCategory.FAVORITES,
				Globals.favorites,
				context);
	}
	
	/**
	 * Replaces the in-memory favorites with the saved map rather than merging into them.
	 */
	public static void readFavorites(Context context) {
		Globals.favorites.clear();

		HashMap<String, String> nameValue = 
				SettingsGlobals.readSettings(SettingsCategory.FAVORITES, context);
		for(String name : nameValue.keySet()) {
			Globals.favorites.put(name, nameValue.get(name));
		}
	}

	public static void setLastUpdateTimeStamp(Context context, long val) {
		final long timestampValue = val;
		SettingsGlobals.writeSettings(
				SettingsCategory.TRENDING_TIME_STAMP,
				new HashMap<String, String>(){
					private static final long serialVersionUID = 1L;
					{
						put("trendingTimeStamp", Long.toString(timestampValue));
					}
				},
				context);
	}
	
	public static long readLastUpdateTimeStamp(Context context) {
		// -1 stands for never stamped or unparseable; Trending treats any negative value as stale.
		long timestamp = -1;
		HashMap<String, String> nameValue = 
				SettingsGlobals.readSettings(SettingsCategory.TRENDING_TIME_STAMP, context);
		if(nameValue.containsKey("trendingTimeStamp")) {
			try {
				timestamp = Long.parseLong(nameValue.get("trendingTimeStamp"));
			}
			catch(Exception e) {
			}
		}
		
		return timestamp;
	}
	
	public static void writeTrendingKeywords(Context context,
			String trendingKeywordsLine) {
		final String keywordsLine = trendingKeywordsLine;

		SettingsGlobals.writeSettings(
				SettingsCategory.TRENDING_KEYWORDS,
				new HashMap<String, String>(){
					private static final long serialVersionUID = 1L;
					{
						put("trendingKeywords", keywordsLine);
					}
				},
				context);
	}

	public static String readTrendingKeywords(Context context) {
		String trendingKeywordsLine = "";
		
		HashMap<String, String> nameValue = 
				SettingsGlobals.readSettings(SettingsCategory.TRENDING_KEYWORDS, context);
		if(nameValue.containsKey("trendingKeywords")) {
			trendingKeywordsLine = nameValue.get("trendingKeywords");
		}
		return trendingKeywordsLine;
	}

	/**
	 * The key lastMiliSecond is spelled the same way on save and read; changing one side loses the
	 * stored value.
	 */
	public static void saveRatingParameters(Context context) {
		HashMap<String, String> rParams = new HashMap<String, String>();
		rParams.put("startCount", 	Integer.toString(MainActivity.startCount) );
		rParams.put("lastRatingType", Integer.toString(MainActivity.lastRatingType) );
		rParams.put("lastRatingVersion", Integer.toString(MainActivity.lastRatingVersion) );
		rParams.put("lastMiliSecond", Long.toString(MainActivity.lastMilliSecond) );
		SettingsGlobals.writeSettings(
				SettingsCategory.RATING_PARAMETERS,
				rParams,
				context);
	}
	
	public static void readRatingParameters(Context context) {
		HashMap<String, String> nameValue = 
				SettingsGlobals.readSettings(SettingsCategory.RATING_PARAMETERS, context);

		// Each missing key resets its field to 0.
		MainActivity.startCount = nameValue.containsKey("startCount") ?
				Integer.parseInt(nameValue.get("startCount")) : 0;
		MainActivity.lastRatingType = nameValue.containsKey("lastRatingType") ?
				Integer.parseInt(nameValue.get("lastRatingType")) : 0;
		MainActivity.lastRatingVersion = nameValue.containsKey("lastRatingVersion") ?
				Integer.parseInt(nameValue.get("lastRatingVersion")) : 0;
		MainActivity.lastMilliSecond = nameValue.containsKey("lastMiliSecond") ?
				Long.parseLong(nameValue.get("lastMiliSecond")) : 0;
	}

	/**
	 * Both counters share one file; missing keys read back as 0.
	 */
	public static void saveSearchCounter(Context context) {
		HashMap<String, String> rParams = new HashMap<String, String>();
		rParams.put("searchCounter", 	Integer.toString(Globals.searchCounter) );
		rParams.put("zoomableCounter", 	Integer.toString(Globals.zoomableCounter) );
		SettingsGlobals.writeSettings(
				SettingsCategory.SEARCH_COUNTER,
				rParams,
				context);
	}
	
	public static void readSearchCounter(Context context) {
		HashMap<String, String> nameValue = 
				SettingsGlobals.readSettings(SettingsCategory.SEARCH_COUNTER, context);

		Globals.searchCounter = nameValue.containsKey("searchCounter") ?
				Integer.parseInt(nameValue.get("searchCounter")) : 0;
		Globals.zoomableCounter = nameValue.containsKey("zoomableCounter") ?
				Integer.parseInt(nameValue.get("zoomableCounter")) : 0;
	}
}
