// Stand-in for the OpenFeint game network's client, which is not rebuilt: each call logs one line
// under the tag "OpenFeint".
package com.openfeint.api;

import android.app.Activity;
import android.util.Log;

public class OpenFeint {
	public static final String TAG = "OpenFeint";

	public static void initialize(Activity activity, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		Log.i(TAG, "initialize " + settings.name);
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onExit() {
		Log.i(TAG, "onExit");
	}
}
