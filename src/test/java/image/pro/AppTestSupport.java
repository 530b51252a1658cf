package image.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric as a user does: screens start from the intents that the app
 * itself sends, and the web stand-in answers its fetches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	static MainActivity home() {
		// Runs the home screen through create, start and resume.
		return Robolectric.setupActivity(MainActivity.class);
	}

	/** Starts the screen that from sent last, which must be of class c. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails when the screen sent last is of another class. The intent is taken off the queue.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Types the query into the home screen's field and taps Search. */
	static Results search(MainActivity home, String query) {
		((EditText) home.findViewById(R.id.searchQueryInput)).setText(query);
		click(home, R.id.searchButton);
		final Results results = next(home, Results.class);
		// The status label leaves "Searching..." only when the background search has been shown.
		waitFor(() -> !((android.widget.TextView) results.findViewById(R.id.statusLabel)).getText().toString().startsWith("Searching"));
		return results;
	}

	static void idle() {
		// Runs what is posted to the main looper, such as AsyncTask results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background tasks run, and the main looper after them, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 30 s. The 20 ms sleeps let the pool threads progress between idles.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
