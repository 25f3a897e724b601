// Stand-in for Facebook's AppEventsLogger (not served by any registry): app events are not sent anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
