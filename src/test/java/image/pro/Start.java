package image.pro;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what its home screen shows.
 * Not part of the plain test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * It makes no assertions, so it fails only if the screen can't be built.
	 */
	@Test
	public void start() {
		// setupActivity takes the screen through create, start and resume, so the views are as
		// they stand after launch.
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView categories = (ListView) home.findViewById(R.id.categoryList);
		System.out.println("Title: " + ((TextView) home.findViewById(R.id.mainTitle)).getText());
		System.out.println("Search hint: " + ((EditText) home.findViewById(R.id.searchQueryInput)).getHint());
		System.out.println("Categories:");
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			System.out.println("  " + categories.getAdapter().getItem(i));
		}
	}
}
