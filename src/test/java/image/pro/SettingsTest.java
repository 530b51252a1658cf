/*
 * Drives the filter settings screen opened from home. Its six tabs are titled in order, and a
 * coloured strip marks the chosen tab. The list row checked comes from the stored option string. A
 * row tap rewrites that string at once and stores it, so a freshly opened home screen reads it
 * back.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

public class SettingsTest extends AppTestSupport {

	/**
	 * Background colour of a highlight view, or 0 when it has none, which is how an unselected tab
	 * shows.
	 */
	private static int highlight(Settings settings, int id) {
		ColorDrawable d = (ColorDrawable) settings.findViewById(id).getBackground();
		return d == null ? 0 : d.getColor();
	}

	@Test
	public void tabsShowTheStoredOptionAndATapStoresItAtOnce() {
		MainActivity home = home();
		click(home, R.id.settingsButton);
		Settings settings = next(home, Settings.class);
		int[] tabs = { R.id.topButton1, R.id.topButton2, R.id.topButton3, R.id.topButton4, R.id.topButton5, R.id.topButton6 };
		String[] titles = { "size", "shape", "color", "style", "people", "filter" };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(titles[i], ((Button) settings.findViewById(tabs[i])).getText().toString());
		}
		ListView options = (ListView) settings.findViewById(R.id.filteringList);
		assertEquals(Color.rgb(51, 181, 229), highlight(settings, R.id.highlight1));
		// size=imagesize-large is the fourth option
		assertEquals(3, options.getCheckedItemPosition());

		click(settings, R.id.topButton6);
		assertEquals(0, highlight(settings, R.id.highlight1));
		assertEquals(Color.rgb(51, 181, 229), highlight(settings, R.id.highlight6));
		// The filter tab lists three rows, and the stored value checks row 2.
		assertEquals(3, options.getAdapter().getCount());
		assertEquals(2, options.getCheckedItemPosition());

		options.performItemClick(null, 0, 0);
		assertEquals("size=imagesize-large~shape=~color=~style=~people=~filter=off", Globals.filteringOptions);
		// Clearing the field and opening home again proves the choice was stored, not only held in
		// memory.
		Globals.filteringOptions = "";
		home();
		assertEquals("size=imagesize-large~shape=~color=~style=~people=~filter=off", Globals.filteringOptions);

		click(settings, R.id.doneButton);
		assertTrue(settings.isFinishing());
	}
}
