package image.pro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a grid of the images that the web search finds for Globals.currentQueryString, refined by
 * search_keyword and the Settings filters, or the saved favorites, newest first, when
 * Globals.displayAsFavorites is set. A tap opens the image in Zoomable.
 */
public class Results extends MainActivity {

	/**
	 * Replaced as a whole by each search result or favorites listing, on the UI thread only. The
	 * adapter's count is its size.
	 */
	public ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
	
	/**
	 * Thumbnails keyed by their URL; only the UI thread reads and writes it.
	 */
	HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	ResultsAdapter resultsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Cochin-LT-Bold-Italic.ttf");
		TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setTypeface(tf, Typeface.BOLD);
		mainTitle.setText(Globals.displayAsFavorites ? "Favorites" : Globals.currentQueryString);

		resultsAdapter = new ResultsAdapter();
		GridView resultsGrid = (GridView) findViewById(R.id.resultsGrid);
		resultsGrid.setAdapter(resultsAdapter);
		resultsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openImage(position);
			}
		});

		findViewById(R.id.mainPageButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Results.this.finish();
			}
		});

		// The favorites are listed in onResume, each time the screen comes back.
		if (!Globals.displayAsFavorites) {
			((TextView) findViewById(R.id.statusLabel)).setText("Searching...");
			// Counted and stored before the search starts, so a search that finds nothing or fails
			// still counts.
			Globals.searchCounter++;
			SettingsGlobals.saveSearchCounter(this);
			new SearchTask().execute(searchUrl());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lists them afresh, so that a favorite removed in the viewer is gone.
		if (Globals.displayAsFavorites) {
			listFavorites();
		}
	}

	/**
	 * The query gets search_keyword unless it holds it already; each non-empty Settings value
	 * becomes a "+filterui:" filter of qft, except "filter", which is the adult filter adlt.
	 */
	public String searchUrl() {
		String query = Globals.currentQueryString;
		String refining_keyword = getResources().getString(R.string.search_keyword);
		// A keyword of fewer than two characters is never added. The containment test ignores
		// case, so "Monarch" already holding the keyword in any case stays as it is.
		if (refining_keyword.length() > 1 && !query.toLowerCase().contains(refining_keyword.toLowerCase())) {
			query += " " + refining_keyword;
		}

		String qft = "";
		String adlt = "";
		// Records are "name=value" joined by "~". One that does not split into exactly two parts
		// is skipped. "a=x~filter=y" gives qft "+filterui:x" and adlt "y". Only the value of a
		// non-filter record is used.
		for (String record : Globals.filteringOptions.split("~")) {
			String[] nv = record.split("=");
			if (nv.length == 2 && nv[0].equals("filter")) {
				adlt = nv[1];
			} else if (nv.length == 2) {
				qft += "+filterui:" + nv[1];
			}
		}

		// Only the query is URI-encoded. qft and adlt go into the URL as they stand.
		return "http://www.bing.com/images/search?q=" + Uri.encode(query) + "&qft=" + qft + "&adlt=" + adlt;
	}

	/**
	 * Blocking network call; run it only off the UI thread. Each result's "m" attribute holds the
	 * original image (murl), thumbnail (turl) and page (purl) URLs, its image tag the thumbnail
	 * size and its info line the original size.
	 */
	public ArrayList<ImageItem> fetchResults(String url) {
		String html = FetchHttpData.fetch2(url);

		ArrayList<ImageItem> found = new ArrayList<ImageItem>();
		// Groups 2 and 3 are the thumbnail width and height, 4 and 5 the original size. Without
		// DOTALL, ".+?" stops at line ends, so one result's parts must share a line. A result
		// missing any part is skipped.
		Pattern p = Pattern.compile("class=\"iusc\"[^>]*? m=\"([^\"]+)\".+?class=\"mimg\"[^>]*? width=\"(\\d+)\" height=\"(\\d+)\".+?class=\"nowrap\">(\\d+) x (\\d+)");
		Matcher m = p.matcher(html);
		while (m.find()) {
			// Unescapes the attribute's HTML entities, so the quoted keys that metaValue looks for
			// become plain quotes.
			String meta = Html.fromHtml(m.group(1)).toString();
			found.add(new ImageItem(metaValue(meta, "turl"), metaValue(meta, "murl"), metaValue(meta, "purl"),
					Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))));
		}
		return found;
	}

	/**
	 * Gives "" when the key is absent. The key is put into the regex unquoted.
	 */
	private static String metaValue(String meta, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(meta);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Each favorite is the original image URL and Zoomable's record: page URL, thumbnail URL,
	 * time in ms, width, height.
	 */
	public void listFavorites() {
		ArrayList<String[]> records = new ArrayList<String[]>();
		for (String originalImageURL : Globals.favorites.keySet()) {
			// The key is put in front so that the split gives six fields: 0 original URL, 1 page,
			// 2 thumbnail, 3 time, 4 width, 5 height. Any other count is dropped. split reads the
			// separator as a regex.
			String[] f = (originalImageURL + Globals.favoritesSeparator + Globals.favorites.get(originalImageURL)).split(Globals.favoritesSeparator);
			if (f.length == 6) {
				records.add(f);
			}
		}
		Collections.sort(records, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				// b before a puts the newest first. The time, width and height fields must be
				// numeric, or Long.valueOf and parseInt throw.
				return Long.valueOf(b[3]).compareTo(Long.valueOf(a[3]));
			}
		});

		imageItems.clear();
		for (String[] f : records) {
			// A favorite keeps no thumbnail size, so w and h are 0.
			imageItems.add(new ImageItem(f[2], f[0], f[1], 0, 0, Integer.parseInt(f[4]), Integer.parseInt(f[5])));
		}
		showItems();
	}

	private void showItems() {
		TextView statusLabel = (TextView) findViewById(R.id.statusLabel);
		statusLabel.setText("No images found");
		// The text is always set, but it shows only for an empty list.
		statusLabel.setVisibility(imageItems.size() > 0 ? View.GONE : View.VISIBLE);
		resultsAdapter.notifyDataSetChanged();

		// One download per thumbnail that is neither cached nor on its way
		for (ImageItem item : imageItems) {
			// The flag keeps a later showItems, as in each onResume, from starting a second
			// download of the same thumbnail. The thread pool runs the downloads side by side
			// instead of one after another.
			if (!item.loadingThumbnailBitmap && !imageCache.containsKey(item.thumbnailURL)) {
				item.loadingThumbnailBitmap = true;
				new ThumbnailDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
			}
		}
	}

	/**
	 * Hands the URLs and size to Zoomable, and the thumbnail in a temporary file that Zoomable shows
	 * at once and deletes.
	 */
	public void openImage(int position) {
		// A click can name a position the current list no longer has.
		if (position >= imageItems.size()) return;
		ImageItem item = imageItems.get(position);

		Intent intent = new Intent(this, Zoomable.class);
		intent.putExtra("thumbnailUrl", item.thumbnailURL);
		intent.putExtra("originalImageURL", item.originalImageURL);
		intent.putExtra("originalPageURL", item.originalPageURL);
		intent.putExtra("origW", item.origW);
		intent.putExtra("origH", item.origH);

		Bitmap thumbnail = imageCache.get(item.thumbnailURL);
		if (thumbnail != null) {
			try {
				// If writing fails, the exception is dropped and Zoomable starts without
				// tempImageFile.
				File tempImageFile = File.createTempFile("thumbnail", ".png", getCacheDir());
				FileOutputStream out = new FileOutputStream(tempImageFile);
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				intent.putExtra("tempImageFile", tempImageFile.getPath());
			} catch (Exception e) {
			}
		}
		startActivity(intent);
	}

	private class SearchTask extends AsyncTask<String, Void, ArrayList<ImageItem>> {

		@Override
		public ArrayList<ImageItem> doInBackground(String... params) {
			return fetchResults(params[0]);
		}

		@Override
		public void onPostExecute(ArrayList<ImageItem> found) {
			// onPostExecute runs on the UI thread, so the list and the adapter change together
			// there.
			imageItems.clear();
			imageItems.addAll(found);
			showItems();
		}
	}

	/**
	 * A failed download leaves no cache entry, and the cell keeps its placeholder.
	 */
	private class ThumbnailDownloadTask extends AsyncTask<ImageItem, Void, Bitmap> {

		private ImageItem item;

		@Override
		public Bitmap doInBackground(ImageItem... params) {
			// Kept for onPostExecute, which gets only the bitmap.
			item = params[0];
			InputStream input = null;
			try {
				input = new BufferedInputStream(new URL(item.thumbnailURL).openStream(), Globals.IO_BUFFER_SIZE);
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				Globals.copy(input, dataStream);
				byte[] data = dataStream.toByteArray();
				// Undecodable data gives null, handled the same as a failed download.
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				return null;
			} finally {
				Globals.closeStream(input);
			}
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			// Both flags change even on failure. finishedLoadingThumbnailBitmap does not mean a
			// bitmap exists. With loading false and no cache entry, a later showItems tries again.
			item.loadingThumbnailBitmap = false;
			item.finishedLoadingThumbnailBitmap = true;
			if (bitmap != null) {
				imageCache.put(item.thumbnailURL, bitmap);
				resultsAdapter.notifyDataSetChanged();
			}
		}
	}

	public class ResultsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Clicks go by position through openImage, so no item or id is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView cell = (ImageView) convertView;
			if (cell == null) {
				// Square cells 100 dp on a side.
				int side = (int) (100 * Globals.density);
				cell = new ImageView(Results.this);
				cell.setLayoutParams(new GridView.LayoutParams(side, side));
				cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The placeholder shows until the thumbnail is in.
				cell.setBackgroundColor(Color.rgb(176, 190, 197));
			}
			if (position < imageItems.size()) {
				// An uncached thumbnail gives null, which clears a reused cell back to its
				// placeholder color.
				cell.setImageBitmap(imageCache.get(imageItems.get(position).thumbnailURL));
			}
			return cell;
		}
	}
}
