// Stand-in for the Android support library's ActivityCompat (not served by the registries here):
// hands on to the framework's own runtime permission request.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// This always asks the framework, which needs API 23, while the library answers older
		// versions itself without asking.
		activity.requestPermissions(permissions, requestCode);
	}
}
