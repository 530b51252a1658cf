/*
 * Checks the rating prompt that home shows on a fourth spaced visit, and the RatingView screen.
 * Each answer button must store its own startCount and lastRatingType. A resume must not stack a
 * second prompt, and back in RatingView must store nothing. threeVisits writes the counters
 * through SettingsGlobals, so that the next home() starts from them.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RatingTest extends AppTestSupport {

	/** Stores a count of three visits, the last one 16 minutes ago. */
	private static void threeVisits() {
		MainActivity.startCount = 3;
		MainActivity.lastRatingType = 0;
		// The last visit is placed 16 minutes back, so that the next start counts as spaced.
		MainActivity.lastMilliSecond = System.currentTimeMillis() - 16 * 60 * 1000;
		SettingsGlobals.saveRatingParameters(RuntimeEnvironment.getApplication());
	}

	private static HashMap<String, String> stored() {
		return SettingsGlobals.readSettings(SettingsGlobals.SettingsCategory.RATING_PARAMETERS, RuntimeEnvironment.getApplication());
	}

	@Test
	public void fourthSpacedVisitShowsThePromptAndEachAnswerIsStored() {
		int[] buttons = { R.id.dontAskAgainBtn, R.id.rate1StarBtn, R.id.maybeLaterBtn, R.id.rate5StarBtn };
		// Don't ask again and 1 star store 4 and -1. Maybe later stores -5 and 0. 5 stars stores 4
		// and 1 and opens the market page.
		String[][] expected = { { "4", "-1" }, { "4", "-1" }, { "-5", "0" }, { "4", "1" } };
		for (int i = 0; i < buttons.length; i++) {
			// The counters are reset before each button, so each home() is again the fourth visit.
			threeVisits();
			MainActivity home = home();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			String app_name = home.getString(R.string.app_name);
			assertTrue(((TextView) dialog.findViewById(R.id.ratingTitleText)).getText().toString().contains("like " + app_name));

			dialog.findViewById(buttons[i]).performClick();
			assertFalse(dialog.isShowing());
			assertEquals(expected[i][0], stored().get("startCount"));
			assertEquals(expected[i][1], stored().get("lastRatingType"));
			if (buttons[i] == R.id.rate5StarBtn) {
				assertEquals("market://details?id=imagepro.hdbutterflycatalog", shadowOf(home).getNextStartedActivity().getDataString());
			}
		}

		// Answered: no longer shown, however many visits
		ShadowDialog.reset();
		// lastRatingType is left at 1 by the 5-star answer, so even ten visits with the oldest
		// possible last visit show no prompt.
		MainActivity.startCount = 10;
		MainActivity.lastMilliSecond = 0;
		SettingsGlobals.saveRatingParameters(RuntimeEnvironment.getApplication());
		home();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aReturnWhileThePromptIsOpenStacksNoSecondOne() {
		threeVisits();
		// pause().resume() runs onResume a second time while the first prompt is still up.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
		ShadowDialog.getLatestDialog().findViewById(R.id.maybeLaterBtn).performClick();
		// One answer closes every dialog that was shown, so no second prompt is left open.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void ratingViewStoresTheAnswerButNotBack() {
		int[] buttons = { R.id.dontAskAgainBtn, R.id.rate1StarBtn, R.id.maybeLaterBtn, R.id.rate5StarBtn };
		String[] expected = { "-1", "-1", "0", "1" };
		for (int i = 0; i < buttons.length; i++) {
			RatingView rating = Robolectric.setupActivity(RatingView.class);
			click(rating, buttons[i]);
			assertEquals(expected[i], stored().get("lastRatingType"));
			assertTrue(rating.isFinishing());
		}
		// Only the 5-star button started an activity, and it went through the application.
		assertEquals("market://details?id=imagepro.hdbutterflycatalog",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		threeVisits();
		// Only create() runs, so RatingView has not resumed when back is pressed.
		RatingView rating = Robolectric.buildActivity(RatingView.class).create().get();
		rating.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rating.isFinishing());
		// Back leaves the values that threeVisits stored, 3 and 0.
		assertEquals("3", stored().get("startCount"));
		assertEquals("0", stored().get("lastRatingType"));
	}
}
