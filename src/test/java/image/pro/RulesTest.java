/*
 * Checks the rules beneath the screens under Robolectric. Settings keep values across a write and
 * read but drop empty ones. A start counts only when the last counted one is older than the reopen
 * gap. A filter choice rewrites only its own category in the '~'-joined option string. A
 * permission check that is not granted leaves a runtime request behind.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The rules that the screens rest on. */
public class RulesTest extends AppTestSupport {

	@Test
	public void settingsSurviveAWriteAndRead() {
		HashMap<String, String> values = new HashMap<String, String>();
		// A value holding a line break must come back whole, so the round trip may not split
		// entries on newlines.
		values.put("lines", "one\ntwo");
		values.put("empty", "");
		values.put("plain", "value");
		SettingsGlobals.writeSettings(SettingsGlobals.SettingsCategory.TRENDING_KEYWORDS, values, RuntimeEnvironment.getApplication());
		HashMap<String, String> read = SettingsGlobals.readSettings(SettingsGlobals.SettingsCategory.TRENDING_KEYWORDS, RuntimeEnvironment.getApplication());
		assertEquals("one\ntwo", read.get("lines"));
		assertEquals("value", read.get("plain"));
		// The empty value does not come back even as a key, so readers see an empty value and a
		// missing key alike.
		assertFalse(read.containsKey("empty"));
	}

	@Test
	public void aVisitCountsOnlyFifteenMinutesAfterTheLastCounted() {
		MainActivity home = home();
		// Opening home has already counted one start, and an immediate second increaseCounter
		// falls inside the gap.
		assertEquals(1, MainActivity.startCount);
		home.increaseCounter();
		assertEquals(1, MainActivity.startCount);

		// The last counted time is one minute short of TIME_FOR_CHECK_REOPEN ago, so the count
		// stays at 1.
		MainActivity.lastMilliSecond = System.currentTimeMillis() - MainActivity.TIME_FOR_CHECK_REOPEN + 60000;
		SettingsGlobals.saveRatingParameters(home);
		home.increaseCounter();
		assertEquals(1, MainActivity.startCount);

		// One minute past the gap, this call counts and the total becomes 2.
		MainActivity.lastMilliSecond = System.currentTimeMillis() - MainActivity.TIME_FOR_CHECK_REOPEN - 60000;
		SettingsGlobals.saveRatingParameters(home);
		home.increaseCounter();
		assertEquals(2, MainActivity.startCount);
	}

	@Test
	public void anOptionChangesOnlyItsCategory() {
		// Six category=value pairs in tab order, joined by '~', with color and style left empty.
		Globals.filteringOptions = "size=imagesize-large~shape=aspect-wide~color=~style=~people=face-face~filter=strict";
		SettingsGlobals.saveFilteringOptions(RuntimeEnvironment.getApplication());
		Settings settings = Robolectric.setupActivity(Settings.class);
		// topButton2 is the shape tab; row 3 of its list is aspect-tall, and the other five pairs
		// must stay as they were.
		click(settings, R.id.topButton2);
		((ListView) settings.findViewById(R.id.filteringList)).performItemClick(null, 3, 3);
		assertEquals("size=imagesize-large~shape=aspect-tall~color=~style=~people=face-face~filter=strict", Globals.filteringOptions);
	}

	@Test
	public void permissionIsAskedForWhenNotGranted() {
		MainActivity home = home();
		// With code 99 the check reports granted.
		assertTrue(Globals.permissionGranted(home, 99));

		// Code 6 reports not granted and leaves a request that the shadow records, with request
		// code 29 for the camera permission.
		assertFalse(Globals.permissionGranted(home, 6));
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		assertEquals(29, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
	}
}
