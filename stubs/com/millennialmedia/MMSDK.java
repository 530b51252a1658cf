// Stand-in for the Millennial Media SDK entry point: there is nothing to set up, as no ad is served.
package com.millennialmedia;

import android.content.Context;

public class MMSDK {

	public static void initialize(Context context) {
	}
}
