/*
 * Shows a list of other apps scraped from a store developer page, each with its icon, name and
 * description, and opens an app's store page when its row is tapped. onCreate calls
 * defineAppLinks, which starts ReadAppLinksTask; that task parses the page off the UI thread into
 * fetchedLinks, then on the UI thread copies the result into appLinks, refreshes the list and
 * starts one IconDownloadTask per entry. Each icon task runs loadPhoto in the background, stores
 * the bitmap in imageCache under "img" plus the entry's index, and refreshes the list again. Every
 * entry is one string of app id, icon URL, name and description joined by "*##*", split again
 * wherever it is read.
 */
package image.pro;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BonusApps extends MainActivity {

	AppLinksAdapter appLinksAdapter;
	private ProgressDialog loadingDialog;
	/**
	 * Entries have the form "id*##*iconUrl*##*name*##*description"; the adapter's row count and
	 * each row's text come from this list.
	 */
	public ArrayList<String> appLinks = new ArrayList<String>();
	/** Filled off the UI thread by fetchAppLinks, then copied into appLinks in onPostExecute. */
	private ArrayList<String> fetchedLinks = new ArrayList<String>();
	
	/**
	 * Keyed by "img" plus the list position; synchronized because icon tasks write it from worker
	 * threads while populateCell reads it on the UI thread.
	 */
	Map<String, Bitmap> imageCache=Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonus_apps);
		
		defineAppLinks();
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf");
		((TextView)findViewById(R.id.mainTitle)).setTypeface(tf, Typeface.BOLD);

	    defineButtons();
	}
	
    private void defineButtons()
    {
    	View backButton = findViewById(R.id.backButton);
	    backButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v ) {
        	  BonusApps.this.finish();
          }
        });
 
    }	


	@Override
	protected void onPrepareList(ListView list) {
	}
	
    
    @SuppressLint("NewApi")
	public void defineAppLinks()
    {
    	// The task starts before the adapter exists; this works only because onPostExecute, which
    	// uses the adapter, runs later on this same UI thread, after onCreate has returned.
    	readAppLinks();

    	appLinksAdapter = new AppLinksAdapter();

    	ListView appListView = (ListView)this.findViewById(R.id.appList);

    	appListView.setFastScrollEnabled(true);
    	appListView.setFastScrollAlwaysVisible(true);
    	appListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
    	appListView.setAdapter(appLinksAdapter);

    	appListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long item_id)
    		{
    			openApp(position);
    		}
    	});

    	appListView.setClickable(true);
    }
    
    public void readAppLinks()
    {
		// Indeterminate and not cancelable; onPostExecute dismisses it once the list is filled.
		loadingDialog = ProgressDialog.show(this, "Please wait...", "Retrieving available apps", true);

        new ReadAppLinksTask().execute();
    }
    
    private class ReadAppLinksTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Void doInBackground(Void... params)
        {
        	// Fills fetchedLinks; appLinks, which the adapter reads, changes only on the UI thread.
        	fetchAppLinks();

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
        	// The adapter's list is replaced and the adapter notified in the same UI-thread step,
        	// so the list view never sees a count that differs from appLinks.
        	appLinks.clear();
        	appLinks.addAll(fetchedLinks);
        	appLinksAdapter.notifyDataSetChanged();

        	if (loadingDialog != null)
        		loadingDialog.dismiss();
        	
            // Start one icon download per listed app
            for (int iApp=0; iApp < appLinks.size(); iApp++)
            {
            	final int i = iApp;
            	// onPostExecute already runs on the UI thread, so each Runnable runs at once; the
            	// loop index is copied to the final local i for the anonymous class.
            	runOnUiThread(new Runnable()
                {
                    @SuppressLint("NewApi")
					public void run()
                    {
                        // From Honeycomb on, plain execute() runs tasks one at a time, so the
                        // thread pool executor is used to let the icon downloads run in parallel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        	new IconDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
                        else
                        	new IconDownloadTask().execute(i);
                    }
                });
            }
        }
    }
    
    public void loadPhoto(int iApp)
    {
    	if (iApp < appLinks.size())
    	{
        	// The delimiter is escaped because split takes a regex; parts[1] is the icon URL.
        	String[] parts = appLinks.get(iApp).split("\\*##\\*");
        	
        	if (parts.length >= 3)
        	{
        		String url=parts[1];
        		
        		Bitmap bitmap = null;
        		InputStream input = null;
        		BufferedOutputStream output = null;
        		
        		try
                {
                    // The whole image is read into memory and then decoded; any failure is
                    // swallowed, leaving bitmap null so no cache entry is made and the row keeps
                    // its icon hidden.
                    input = new BufferedInputStream(new URL(url).openStream(), Globals.IO_BUFFER_SIZE);
                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    output = new BufferedOutputStream(dataStream, Globals.IO_BUFFER_SIZE);
                    Globals.copy(input, output);
                    output.flush();
                    byte[] data = dataStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
                catch (Exception e)
                {
                }
                finally
                {
                	Globals.closeStream(input);
                	Globals.closeStream(output);
                }

        		if (bitmap != null)
        		{
        			// Must match the key populateCell builds from the row position, e.g. entry 2
        			// is stored and looked up as "img2".
        			String imgKey = "img" + iApp;
                	
        			// Written from worker threads into a synchronized map that the UI thread reads
        			// in populateCell.
        			imageCache.put(imgKey, bitmap);
        		}
        	}
    	}
    }
    
    private class IconDownloadTask extends AsyncTask<Integer, Void, Void>
    {
        @Override
        public Void doInBackground(Integer... params)
        {
        	int iApp = params[0];
        	
        	loadPhoto(iApp);
        	
    		return null;
        }
    	
        @Override
        public void onPostExecute(Void result)
        {
        	// Runs on the UI thread after each download so visible rows rebind and pick up the new
        	// icon.
        	appLinksAdapter.notifyDataSetChanged();
        }
    }
    
    public void fetchAppLinks()
    {    	
		String url="https://play.google.com/store/apps/developer?id=Sample+Developer";
		// fetch2 sends a desktop user agent and joins lines with no separator; on failure it
		// returns "exception", which the pattern below never matches, so the list ends up empty.
		String html = FetchHttpData.fetch2(url);

		String self_url = getResources().getString(R.string.app_url);
		// Drops everything up to the first "id=", e.g. a URL ending "details?id=a.b" gives "a.b",
		// so this app can be left out of its own list.
		String self_id = self_url.replaceAll("^\\S+?id=", "");

		ArrayList<String> a_list = new ArrayList<String>();
		
		// Groups are 1 icon src, 2 app id from the title link, 3 title text, 4 description, 5
		// price text; because fetch2 joined the page into one line, "." spans what were separate
		// lines and no DOTALL flag is needed.
		Pattern p = Pattern.compile("img[^>]+?class=\"cover-image\".+?src=\"([^\"]+?)\".+?class=\"title.+?href=\".+?id=([^\"]+?)\"[^>]*?>([^<]+?)<.+?class=\"description\"[^>]*?>([^<]+?)<.+?class=\"price buy[^>]*?>([^<]+?)<");
		Matcher m = p.matcher(html);
		while (m.find())
		{
			String img = m.group(1);
			String id = m.group(2);
			String name = m.group(3);
			String desc = Html.fromHtml(m.group(4)).toString();
			String price = m.group(5);
			
			img=img.replaceAll("-rw$","");
			
			// Keeps only entries whose price text has neither ".99" nor "Buy", drops one app by
			// name, and drops this app by a case-insensitive id match.
			if (    (price.contains(".99") == false)
			     && (price.contains("Buy") == false)
			     && (name.contains("PRO+ craigslist") == false)
			     && (id.compareToIgnoreCase(self_id) != 0)
				)
			{
				if (name.contains("Mobile"))
					name="Craigslist Mobile";
				
				desc=desc.replace("c\u2022Mobile", " Search \u2022 Post \u2022 Photo Previews \u2022 Notifications \u2022 Photo Wall \u2022 Map Browser...");
				name=name.replace(" \\S+ ImagePro", "");
				name=name.replace(" ImagePro", "");
				desc=Html.fromHtml(desc).toString();
				
				// Consumers read only indices 0 to 3, so text containing the delimiter would shift
				// the fields.
				String s = id + "*##*" + img + "*##*" + name + "*##*" + desc;
	            a_list.add(s);
	        }
        }
        
        fetchedLinks.clear();
        
        // Move the preferred apps to the top of the list, in this order
        for (int ii=0; ii<3; ii++)
        {
        	int k=-1;
        	for (int j=0; j<a_list.size(); j++)
        	{
        		if (ii==0 && a_list.get(j).contains("raigslist Mobile"))
        			k=j;
        		if (ii==1 && a_list.get(j).contains("attoo"))
        			k=j;
        		if (ii==2 && a_list.get(j).contains("allpaper"))
        			k=j;
        	}
        	if (k != -1)
        	{
        		fetchedLinks.add(a_list.get(k));
        		a_list.remove(k);
        	}
        }

        for (String s : a_list)
        {
	         fetchedLinks.add(s);
	    }
    }
    
    public void openApp(int iApp)
    {
    	if (iApp < appLinks.size())
    	{
        	String[] parts = appLinks.get(iApp).split("\\*##\\*");
        	
        	if (parts.length >= 4)
        	{
        		String appId=parts[0];
        		
        		try
        		{
        		    startActivity(new Intent(Intent.ACTION_VIEW, 
        		        Uri.parse("market://details?id="+appId)));
        		}
        		catch (ActivityNotFoundException anfe)
        		{
        		    startActivity(new Intent(Intent.ACTION_VIEW, 
        		        Uri.parse("http://play.google.com/store/apps/details?id="+appId)));
        		}
    		}
    	}
    }

    public class AppLinksAdapter extends BaseAdapter
    {
    	@Override
    	public int getCount()
    	{
    		return appLinks.size();
    	}

    	@Override
    	public Object getItem(int position)
    	{
    		// No item object or stable id is used; the click listener works from the position
    		// alone.
    		return null;
    	}

    	@Override
    	public long getItemId(int position)
    	{
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		ViewHolder holder;

    		// Rows are recycled; the ViewHolder caches the four child views so findViewById runs
    		// only when a row is first inflated.
    		if (convertView == null)
    		{
    			convertView = getLayoutInflater().inflate(R.layout.bonus_app_row, parent, false);

    			holder = new ViewHolder();

    			holder.appIcon = (ImageView)convertView.findViewById(R.id.appIcon);
    			holder.appName = (TextView)convertView.findViewById(R.id.appName);
    			holder.appDescription = (TextView)convertView.findViewById(R.id.appDescription);
    			holder.appStars = (TextView)convertView.findViewById(R.id.appStars);

    			convertView.setTag(holder);
    		}
    		else
    		{
    			holder = (ViewHolder)convertView.getTag();
    		}

    		populateCell(position, convertView, holder);

    		return convertView;
    	}

    	class ViewHolder
    	{
    		ImageView appIcon;
    		TextView appName;
    		TextView appDescription;
    		TextView appStars;
    	}

    	private void populateCell(int position, View convertView, ViewHolder holder)
    	{
    		// A position past the end of the list leaves the row as is.
    		if (position < appLinks.size())
    		{
        		String appInfo = appLinks.get(position);
        		
        		String imgKey = "img" + position;
        		
        		if (imageCache.containsKey(imgKey) == true)
        		{        			
    	    		holder.appIcon.setImageBitmap(imageCache.get(imgKey));
    	    		holder.appIcon.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			// Hiding the icon matters for recycled rows, which would otherwise keep
        			// showing the previous entry's bitmap until this one downloads.
        			holder.appIcon.setVisibility(View.GONE);
        		}
        		
            	String[] parts = appInfo.split("\\*##\\*");
            	
            	if (parts.length >= 4)
            	{
            		holder.appName.setText(parts[2]);
            		holder.appDescription.setText(parts[3]);
                	// The same five-star string is shown for every app.
                	holder.appStars.setText("\u2605\u2605\u2605\u2605\u2605");
            	}

    		}
    	}
    }
    
}
