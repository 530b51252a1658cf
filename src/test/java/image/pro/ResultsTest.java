/*
 * Runs searches through home's search field and checks what Results lists. It covers the items
 * parsed from the fetched results page, the status label when nothing matches, the effect of a
 * Settings filter, and the order of the favorites and what a tap hands to Zoomable. search()
 * returns once the status label no longer starts with "Searching", which happens after showItems
 * has run.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;

public class ResultsTest extends AppTestSupport {

	@Test
	public void searchListsTheImagesFoundWithTheirThumbnails() {
		MainActivity home = home();
		final Results results = search(home, "Monarch");
		assertEquals("Monarch", ((TextView) results.findViewById(R.id.mainTitle)).getText().toString());
		// The catalog's three large monarch images, the query refined by search_keyword
		assertEquals(3, results.imageItems.size());
		assertEquals(View.GONE, results.findViewById(R.id.statusLabel).getVisibility());
		// Results.onCreate adds one to the counter and saves it, so one search from zero gives 1,
		// in Globals and in storage.
		assertEquals(1, Globals.searchCounter);
		assertEquals("1", SettingsGlobals.readSettings(SettingsGlobals.SettingsCategory.SEARCH_COUNTER, home).get("searchCounter"));

		ImageItem first = results.imageItems.get(0);
		assertTrue(first.originalImageURL.endsWith("/monarch-butterfly-on-milkweed.png"));
		assertEquals(1920, first.origW);
		assertEquals(1280, first.origH);
		// Thumbnails download on the thread pool, so the test waits until all three are cached.
		waitFor(() -> results.imageCache.size() == 3);
		GridView grid = (GridView) results.findViewById(R.id.resultsGrid);
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		// The cell's bitmap is as wide as the thumbnail width taken from the result's mimg tag,
		// which shows the cell holds the downloaded thumbnail.
		assertEquals(first.w, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
		assertTrue(first.finishedLoadingThumbnailBitmap);
	}

	@Test
	public void searchThatMatchesNothingSaysSo() {
		Results results = search(home(), "unicorn");
		assertEquals(0, results.imageItems.size());
		TextView status = (TextView) results.findViewById(R.id.statusLabel);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals("No images found", status.getText().toString());
	}

	@Test
	public void settingsFiltersChangeWhatComesBack() {
		MainActivity home = home();
		assertEquals(2, search(home, "Swallowtail").imageItems.size());

		// Settings: color tab, black and white
		click(home, R.id.settingsButton);
		Settings settings = next(home, Settings.class);
		click(settings, R.id.topButton3);
		ListView options = (ListView) settings.findViewById(R.id.filteringList);
		options.performItemClick(null, 1, 1);
		// searchUrl builds the next query from Globals.filteringOptions, so the chosen filter must
		// be there by the time of the second search.
		click(settings, R.id.doneButton);

		Results results = search(home, "Swallowtail");
		assertEquals(1, results.imageItems.size());
		assertTrue(results.imageItems.get(0).originalImageURL.contains("black-and-white"));
	}

	@Test
	public void favoritesAreListedNewestFirstAndOpenTheViewer() {
		MainActivity home = home();
		HashMap<String, String> saved = new HashMap<String, String>();
		saved.put("http://www.butterfly-photos.example/img/1/old.png", "http://p.example/old.html~###~http://tse1.mm.bing.net/th?id=1&w=240&h=160~###~1000~###~1920~###~1280");
		// listFavorites sorts on the time field in descending order, so new.png (2000) comes
		// before old.png (1000).
		saved.put("http://www.butterfly-photos.example/img/9/new.png", "http://p.example/new.html~###~http://tse1.mm.bing.net/th?id=9&w=160&h=160~###~2000~###~1400~###~1400");
		SettingsGlobals.writeSettings(SettingsGlobals.SettingsCategory.FAVORITES, saved, home);
		home = home();
		click(home, R.id.favoritesButton);
		final Results results = next(home, Results.class);
		assertEquals("Favorites", ((TextView) results.findViewById(R.id.mainTitle)).getText().toString());
		assertEquals(2, results.imageItems.size());
		assertTrue(results.imageItems.get(0).originalImageURL.endsWith("new.png"));
		assertTrue(results.imageItems.get(1).originalImageURL.endsWith("old.png"));
		// openImage writes tempImageFile only when the thumbnail is cached, so the test waits for
		// both.
		waitFor(() -> results.imageCache.size() == 2);

		results.openImage(0);
		// Peeking leaves the intent queued, so next() can still start Zoomable from it.
		Intent intent = shadowOf(results).peekNextStartedActivity();
		assertEquals("http://www.butterfly-photos.example/img/9/new.png", intent.getStringExtra("originalImageURL"));
		assertEquals("http://p.example/new.html", intent.getStringExtra("originalPageURL"));
		assertEquals("http://tse1.mm.bing.net/th?id=9&w=160&h=160", intent.getStringExtra("thumbnailUrl"));
		assertEquals(1400, intent.getIntExtra("origW", 0));
		assertEquals(1400, intent.getIntExtra("origH", 0));
		assertNotNull(intent.getStringExtra("tempImageFile"));

		// Removed in the viewer, it is gone when the list comes back
		Zoomable viewer = next(results, Zoomable.class);
		click(viewer, R.id.minusButton);
		// Calling onResume directly lists the favorites again from Globals.favorites, which no
		// longer holds the entry the viewer removed.
		results.onResume();
		assertEquals(1, results.imageItems.size());
		assertTrue(results.imageItems.get(0).originalImageURL.endsWith("old.png"));
	}
}
