/*
 * Opens the trending screen from home and checks what it lists and what it returns. With a recent
 * update stamp it shows the stored keywords, or its built-in list of 19 when none are stored. A
 * row or a bottom button ends it with a codeLine result. Without a recent stamp it fetches
 * keywords from the web and stores them with a new stamp, and a later open reuses them without
 * fetching.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

public class TrendingTest extends AppTestSupport {

	private static Trending trending() {
		MainActivity home = home();
		click(home, R.id.trendingButton);
		return next(home, Trending.class);
	}

	@Test
	public void listsTheDefaultsThenTheSavedKeywordsAndReturnsTheChoice() {
		MainActivity home = home();
		// A stamp of now means no refresh is due, so the screen shows only what is stored.
		SettingsGlobals.setLastUpdateTimeStamp(home, System.currentTimeMillis());
		Trending trending = trending();
		assertEquals("Kate Middleton", trending.trendingKeywords.get(0));
		assertEquals(19, ((ListView) trending.findViewById(R.id.categoryList)).getAdapter().getCount());

		// Stored keywords are one string split on ':!:', with their order kept.
		SettingsGlobals.writeTrendingKeywords(home, "Monarch:!:Owl butterfly");
		trending = trending();
		assertEquals(Arrays.asList("Monarch", "Owl butterfly"), trending.trendingKeywords);
		((ListView) trending.findViewById(R.id.categoryList)).performItemClick(null, 1, 1);
		// A row tap returns 'trendingKeyword:' followed by that row's text, in the codeLine extra.
		assertEquals("trendingKeyword:Owl butterfly", shadowOf(trending).getResultIntent().getStringExtra("codeLine"));

		// Each bottom button is tried on a newly opened screen and must return its own code word
		// as codeLine.
		int[] buttons = { R.id.settingsButton, R.id.favoritesButton, R.id.plusButton };
		String[] codes = { "settings", "favorites", "plus" };
		for (int i = 0; i < buttons.length; i++) {
			trending = trending();
			click(trending, buttons[i]);
			assertEquals(codes[i], shadowOf(trending).getResultIntent().getStringExtra("codeLine"));
		}
	}

	@Test
	public void refreshesFromTheWebAtMostEveryTwelveHours() {
		final Trending trending = trending();
		// The label that shows while it updates goes when the update is done
		waitFor(() -> trending.findViewById(R.id.updatingLabel).getVisibility() == View.GONE);

		// The related searches of the keyword that hold it
		assertTrue(trending.trendingKeywords.contains("Monarch butterfly on milkweed"));
		assertTrue(!trending.trendingKeywords.contains("Goliath birdwing"));
		// Every kept keyword must contain 'butterfly' in any letter case.
		for (String kw : trending.trendingKeywords) {
			assertTrue(kw, kw.toLowerCase().contains("butterfly"));
		}
		// The fetched list is stored joined by ':!:', with a stamp taken within the last minute.
		assertEquals(String.join(":!:", trending.trendingKeywords), SettingsGlobals.readTrendingKeywords(trending));
		long stamp = SettingsGlobals.readLastUpdateTimeStamp(trending);
		assertTrue(System.currentTimeMillis() - stamp < 60000);

		// Overwriting the keywords shows that the second open reads storage: the label stays
		// hidden, only 'Saved' is listed, and the stamp is unchanged.
		SettingsGlobals.writeTrendingKeywords(trending, "Saved");
		Trending again = trending();
		assertEquals(View.GONE, again.findViewById(R.id.updatingLabel).getVisibility());
		assertEquals(Arrays.asList("Saved"), again.trendingKeywords);
		assertEquals(stamp, SettingsGlobals.readLastUpdateTimeStamp(again));
	}
}
