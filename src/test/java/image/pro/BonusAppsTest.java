/*
 * Checks the bonus-apps screen that home's plus button opens. The first test waits until the app
 * list has been fetched and every icon has downloaded, then checks the rows' order, names, icons
 * and one description, and that a tap starts a market link. The second test holds the background
 * work on a paused executor, to show that the list view's count changes only after the main looper
 * has run.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class BonusAppsTest extends AppTestSupport {

	@Test
	public void listsTheFreeAppsWithIconsAndOpensTheChosenOne() {
		MainActivity home = home();
		click(home, R.id.plusButton);
		final BonusApps apps = next(home, BonusApps.class);
		// waitFor idles the main looper between polls; once imageCache and appLinks have equal
		// sizes, each listed app has its icon.
		waitFor(() -> apps.appLinks.size() > 0 && apps.imageCache.size() == apps.appLinks.size());

		// Not the paid ones, not this app; the tattoo and wallpaper apps first
		ListView list = (ListView) apps.findViewById(R.id.appList);
		String[] names = { "Tattoo Designs", "HD Wallpapers", "HD Flower Catalog", "HD Dog Catalog" };
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.appName)).getText().toString());
			assertEquals(View.VISIBLE, row.findViewById(R.id.appIcon).getVisibility());
		}
		assertEquals("Tattoo ideas & designs, updated daily.", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.appDescription)).getText().toString());

		// Position 1 is "HD Wallpapers", so its market id is the one expected.
		list.performItemClick(null, 1, 1);
		assertEquals("market://details?id=imagepro.hdwallpapers", shadowOf(apps).getNextStartedActivity().getDataString());
	}

	@Test
	public void theListChangesOnlyWhenItIsToldOnTheUiThread() {
		PausedExecutorService background = new PausedExecutorService();
		// From here on, AsyncTask background work is queued on this executor and runs only when
		// runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainActivity home = home();
		click(home, R.id.plusButton);
		BonusApps apps = next(home, BonusApps.class);
		ListView list = (ListView) apps.findViewById(R.id.appList);

		// The fetch has ended; its notice has not yet reached the UI thread
		background.runAll();
		// The view's count still matches the adapter's, so the finished fetch has not changed the
		// adapter from the background thread.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Idling delivers the posted result, which gives the same four rows as the first test.
		idle();
		assertEquals(4, list.getCount());
	}
}
