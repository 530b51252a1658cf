/*
 * Exercises the full-image viewer reached from search results or favorites. It shows the thumbnail
 * at once and swaps in the original when its download ends. It sets the image as wallpaper sized
 * to the display and saves it under its file name. It stores favorites as '~###~'-joined records
 * and offers info and share dialogs. Pinch zoom stops at four times the fit scale, and a drag is
 * held at the edge. Buttons wait while the download is unfinished, and an original that arrives
 * after the screen closed is ignored.
 */
package image.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ZoomableTest extends AppTestSupport {

	/** Searches "Monarch" from the home screen and taps the first image. */
	private Zoomable viewer(boolean waitForOriginal) {
		final Results results = search(home(), "Monarch");
		waitFor(() -> results.imageCache.size() == results.imageItems.size());
		results.openImage(0);
		final Zoomable viewer = next(results, Zoomable.class);
		// With waitForOriginal false the viewer may still show the thumbnail; true waits until the
		// progress bar turns INVISIBLE, after which the original is shown.
		if (waitForOriginal) {
			waitFor(() -> viewer.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		}
		return viewer;
	}

	private static Bitmap shown(Zoomable viewer) {
		// The cast requires the view to hold a BitmapDrawable at that moment.
		return ((BitmapDrawable) ((TouchImageView) viewer.findViewById(R.id.touchImageView)).getDrawable()).getBitmap();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsTheOriginalSetsItAsWallpaperSavesItAndCleansUp() {
		Zoomable viewer = viewer(false);
		// The thumbnail at once, from the temporary file, which is then deleted
		assertEquals(240, shown(viewer).getWidth());
		assertTrue(new File(viewer.getCacheDir().getPath()).list().length == 0);

		// A second viewer, this time waited on until the original has arrived.
		viewer = viewer(true);
		// The file name is 33 characters, and the subtitle keeps its first 24 and last 5 around
		// '...', then adds the pixel size.
		assertEquals("monarch-butterfly-on-mil...d.png ~ 1920 x 1280", ((TextView) viewer.findViewById(R.id.subTitle)).getText().toString());
		// Only the aspect ratio is compared, 1920/1280 = 1.5 within 0.01, so the bitmap may be
		// scaled, but it is no longer the 240-wide thumbnail.
		assertEquals(1920 / (float) 1280, shown(viewer).getWidth() / (float) shown(viewer).getHeight(), 0.01);

		click(viewer, R.id.setWallpaperButton);
		assertEquals("New wallpaper", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The wallpaper must match the default display exactly in width and in height.
		WallpaperManager wm = WallpaperManager.getInstance(viewer);
		Bitmap wallpaper = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		android.view.Display display = viewer.getWindowManager().getDefaultDisplay();
		assertEquals(display.getWidth(), wallpaper.getWidth());
		assertEquals(display.getHeight(), wallpaper.getHeight());

		File dir = Globals.getImageStorageDirectory(viewer);
		// Saving names the file after the original's address and reports that name in a toast.
		click(viewer, R.id.downloadButton);
		assertTrue(new File(dir, "monarch-butterfly-on-milkweed.png").exists());
		assertEquals("Image saved in Gallery as:\nmonarch-butterfly-on-milkweed.png", ShadowToast.getTextOfLatestToast());

		// _image.png is present while the viewer is open, and the X button deletes it and finishes
		// the screen.
		File download = new File(dir, "_image.png");
		assertTrue(download.exists());
		click(viewer, R.id.xButton);
		assertFalse(download.exists());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void favoritesOriginAndSharing() {
		Zoomable viewer = viewer(true);
		String image = viewer.originalImageURL;

		click(viewer, R.id.heartButton);
		HashMap<String, String> saved = SettingsGlobals.readSettings(SettingsGlobals.SettingsCategory.FAVORITES, viewer);
		// Only both ends of the favorite record are checked: page address, then thumbnail address
		// at the start, and width then height (1920, 1280) at the end.
		assertTrue(saved.get(image).startsWith(viewer.originalPageURL + "~###~" + viewer.thumbnailURL + "~###~"));
		assertTrue(saved.get(image).endsWith("~###~1920~###~1280"));
		// The heart hides once the image is a favorite, and the minus button removes the record
		// and shows the heart again.
		assertEquals(View.GONE, viewer.findViewById(R.id.heartButton).getVisibility());
		click(viewer, R.id.minusButton);
		assertFalse(SettingsGlobals.readSettings(SettingsGlobals.SettingsCategory.FAVORITES, viewer).containsKey(image));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.heartButton).getVisibility());

		click(viewer, R.id.infoButton);
		// The info message ends with the page address, and confirming opens that address with
		// ACTION_VIEW.
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(viewer.originalPageURL));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent page = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(viewer.originalPageURL, page.getDataString());

		// Share item 0 starts an intent that wraps a message/rfc822 email, and item 1 starts an
		// sms: intent; each carries the image address in its text.
		click(viewer, R.id.shareButton);
		shadowOf(dialog()).clickOnItem(0);
		Intent email = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(image));
		click(viewer, R.id.shareButton);
		shadowOf(dialog()).clickOnItem(1);
		Intent text = shadowOf(viewer).getNextStartedActivity();
		assertEquals("sms:", text.getDataString());
		assertTrue(text.getStringExtra("sms_body").contains(image));
	}

	/**
	 * One finger per x,y pair, with pointer ids 0, 1 and so on; an odd trailing value is ignored.
	 * For example, touch(10, ACTION_MOVE, 1, 2, 3, 4) holds two fingers at (1,2) and (3,4).
	 */
	private static MotionEvent touch(long time, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * The horizontal scale of the image matrix, which is the zoom factor while scaling is uniform.
	 */
	private static float scale(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void pinchZoomsNoFurtherThanTheMaximumAndDragKeepsTheImageOnScreen() {
		TouchImageView view = (TouchImageView) viewer(true).findViewById(R.id.touchImageView);
		float fit = scale(view);
		// Fingers start 40 px apart and move 20 px further out on each side in each of 40 steps,
		// ending 1640 px apart, 41 times the start, so the 4x result is the cap and not the
		// spread.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		view.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, cx - 20, cy));
		// The pointer index 1 shifted into the action marks the second finger going down.
		view.onTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy));
		for (int i = 1; i <= 40; i++) {
			view.onTouchEvent(touch(10 + 10 * i, MotionEvent.ACTION_MOVE, cx - 20 - 20 * i, cy, cx + 20 + 20 * i, cy));
		}
		assertEquals(fit * 4, scale(view), 0.001);
		view.onTouchEvent(touch(500, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 820, cy, cx + 820, cy));
		view.onTouchEvent(touch(510, MotionEvent.ACTION_UP, cx - 820, cy));

		// Dragged far right, the image's left edge stops at the view's
		view.onTouchEvent(touch(600, MotionEvent.ACTION_DOWN, 10, cy));
		// A jump of about 5000 px to the right leaves the horizontal translation clamped at
		// exactly 0.
		view.onTouchEvent(touch(610, MotionEvent.ACTION_MOVE, 5000, cy));
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		assertEquals(0, values[Matrix.MTRANS_X], 0.001);
	}

	@Test
	public void buttonsWaitForTheDownload() {
		MainActivity home = home();
		// This record's first field, the page address, is empty, and home is opened again after
		// the write so its favorites start from this record.
		HashMap<String, String> saved = new HashMap<String, String>();
		// The stand-in has no image 99, so its download never ends
		saved.put("http://www.butterfly-photos.example/img/99/gone.png", "~###~http://tse1.mm.bing.net/th?id=1&w=240&h=160~###~1000~###~640~###~480");
		SettingsGlobals.writeSettings(SettingsGlobals.SettingsCategory.FAVORITES, saved, home);
		home = home();
		click(home, R.id.favoritesButton);
		Results results = next(home, Results.class);
		results.openImage(0);
		Zoomable viewer = next(results, Zoomable.class);
		assertNotNull(viewer);

		click(viewer, R.id.setWallpaperButton);
		// While the original is still downloading, the wallpaper button only shows this dialog and
		// sets nothing.
		assertEquals("Download in progress...", shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM) == null);

		// This favorite has no page address, which nothing opens
		shadowOf(viewer.getApplication()).checkActivities(true);
		// checkActivities(true) makes starting an activity that nothing handles throw, yet
		// confirming with an empty page address neither throws nor closes the viewer.
		click(viewer, R.id.infoButton);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void anOriginalThatArrivesAfterTheScreenClosedIsNotShown() {
		Zoomable viewer = viewer(true);
		Bitmap shown = shown(viewer);
		click(viewer, R.id.xButton);
		// The download that was still running when the screen closed ends now
		viewer.loadPhoto(viewer.originalImageURL);
		// The very same Bitmap object must remain, not merely equal pixels.
		assertSame(shown, shown(viewer));
	}
}
