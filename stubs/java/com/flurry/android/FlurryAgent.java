// Stand-in for the Flurry analytics agent and its AppCircle ad catalogue, which are not rebuilt:
// each call logs one line with its values under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static final String TAG = "FlurryAgent";

	public static class AppCircle {
		public void openCatalog(Context context, String hook) {
			Log.i(TAG, "catalog opened: " + hook);
		}
	}

	private static final AppCircle appCircle = new AppCircle();

	public static void setCatalogIntentName(String name) {
		Log.i(TAG, "setCatalogIntentName " + name);
	}

	public static void setUseHttps(boolean useHttps) {
		Log.i(TAG, "setUseHttps " + useHttps);
	}

	public static void enableAppCircle() {
		Log.i(TAG, "enableAppCircle");
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled " + enabled);
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "logEvent " + event);
	}

	public static AppCircle getAppCircle() {
		return appCircle;
	}
}
