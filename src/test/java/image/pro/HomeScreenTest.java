/*
 * Drives the home screen through each of its buttons and checks what each one starts or stores.
 * The category list and the search field set Globals.currentQueryString and open Results.
 * Favorites leads to Results only when some are saved. Trending's choices come back to home as an
 * activity result. Gift shares the app URL, back opens the bonus apps, and the daily alarm is
 * armed and its broadcast posts a notification. State passes between steps through Globals and the
 * stored settings, so a test starts home() again after writing settings.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeScreenTest extends AppTestSupport {

	@Test
	public void listsTheCategoriesAndATapSearchesOne() {
		MainActivity home = home();
		ListView list = (ListView) home.findViewById(R.id.categoryList);
		// The "\\A" delimiter makes next() return the whole raw resource, and the text is split
		// into lines, so the list must show the file's lines in their order.
		List<String> categories = Arrays.asList(new Scanner(home.getResources().openRawResource(R.raw.category_list)).useDelimiter("\\A").next().trim().split("\n"));
		assertEquals(categories.size(), list.getAdapter().getCount());
		for (int i = 0; i < categories.size(); i++) {
			assertEquals(categories.get(i), list.getAdapter().getItem(i));
		}

		// The third line of category_list must be "Blue Morpho", as the assertion below shows.
		list.performItemClick(null, 2, 2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Results.class.getName(), intent.getComponent().getClassName());
		// The intent carries exactly these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
		assertEquals("Blue Morpho", Globals.currentQueryString);
		assertFalse(Globals.displayAsFavorites);
	}

	@Test
	public void searchButtonStartsNothingForAnEmptyField() {
		MainActivity home = home();
		click(home, R.id.searchButton);
		assertNull(shadowOf(home).getNextStartedActivity());

		((EditText) home.findViewById(R.id.searchQueryInput)).setText("red\\admiral");
		click(home, R.id.searchButton);
		assertEquals(Results.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("red|admiral", Globals.currentQueryString);
	}

	@Test
	public void favoritesButtonSaysWhenThereAreNone() {
		MainActivity home = home();
		click(home, R.id.favoritesButton);
		assertEquals("Empty favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(home).getNextStartedActivity());

		HashMap<String, String> saved = new HashMap<String, String>();
		// The value is the record that Results.listFavorites splits on "~###~": page URL,
		// thumbnail URL, time in ms, width and height.
		saved.put("http://h.example/a.png", "http://h.example/a.html~###~http://h.example/t?a~###~1000~###~640~###~480");
		SettingsGlobals.writeSettings(SettingsGlobals.SettingsCategory.FAVORITES, saved, home);
		// Home is started again after the write, so that its favorites button acts on the stored
		// entry.
		home = home();
		click(home, R.id.favoritesButton);
		next(home, Results.class);
		assertTrue(Globals.displayAsFavorites);
	}

	/** Opens Trending from home, lets choose act on it, and hands its result back to home. */
	private static Intent trendingChoice(MainActivity home, java.util.function.Consumer<Trending> choose) {
		// Sends Trending's result code and data to home through receiveResult, then returns the
		// intent that home starts in answer, or null if it starts none.
		click(home, R.id.trendingButton);
		Intent request = shadowOf(home).getNextStartedActivity();
		Trending trending = Robolectric.buildActivity(Trending.class, request).setup().get();
		choose.accept(trending);
		assertTrue(trending.isFinishing());
		shadowOf(home).receiveResult(request, shadowOf(trending).getResultCode(), shadowOf(trending).getResultIntent());
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void trendingChoicesComeBackToTheHomeScreen() {
		MainActivity home = home();
		SettingsGlobals.setLastUpdateTimeStamp(home, System.currentTimeMillis());
		// Trending's third row must be "New York", as the assertion below shows.
		Intent next = trendingChoice(home, t -> ((ListView) t.findViewById(R.id.categoryList)).performItemClick(null, 2, 2));
		assertEquals(Results.class.getName(), next.getComponent().getClassName());
		assertEquals("New York", Globals.currentQueryString);
		assertFalse(Globals.displayAsFavorites);

		assertEquals(Settings.class.getName(), trendingChoice(home, t -> click(t, R.id.settingsButton)).getComponent().getClassName());
		assertEquals(BonusApps.class.getName(), trendingChoice(home, t -> click(t, R.id.plusButton)).getComponent().getClassName());
		// The favorites choice needs a saved entry; with none, home shows "Empty favorites" and
		// starts nothing.
		Globals.favorites.put("http://h.example/a.png", "http://h.example/a.html~###~http://h.example/t?a~###~1000~###~640~###~480");
		SettingsGlobals.saveFavorites(home);
		assertEquals(Results.class.getName(), trendingChoice(home, t -> click(t, R.id.favoritesButton)).getComponent().getClassName());
		assertTrue(Globals.displayAsFavorites);

		// Its main-page button only closes it
		assertNull(trendingChoice(home, t -> click(t, R.id.mainPageButton)));
	}

	@Test
	public void giftButtonSharesTheAppUrl() {
		MainActivity home = home();
		click(home, R.id.giftButton);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.app_url)));
	}

	@Test
	public void backOpensTheOtherAppsAndClosesHome() {
		MainActivity home = home();
		// The key event goes straight to onKeyDown, so it does not pass through the view tree.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(BonusApps.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void dailyNotificationIsArmedAndPosted() {
		// A second start replaces the first start's alarm
		home();
		MainActivity home = home();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		// The second start leaves one alarm, not two.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm fires about 24 hours from now, within one minute.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 24 * 3600 * 1000L) < 60000);

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BroadcastReceiverDailyNotifications.class.getName(), fired.getComponent().getClassName());
		// The saved intent is handed straight to the receiver, as the alarm would deliver it.
		new BroadcastReceiverDailyNotifications().onReceive(home, fired);
		Notification n = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("New Trending Photos!", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Check out our daily updates in the Trending section!", n.extras.getString(Notification.EXTRA_TEXT));
		// A device refuses a notification with no small icon
		assertNotNull(n.getSmallIcon());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, alarms.getScheduledAlarms().size());
		// After onReceive there is still a single alarm, and it fires no earlier than the first
		// one did.
		assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime - 1);
	}
}
