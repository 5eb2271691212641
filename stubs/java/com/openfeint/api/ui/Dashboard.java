// Stand-in for OpenFeint's dashboard screen: opening it logs one line under the tag "OpenFeint".
package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;

public class Dashboard {
	public static void open() {
		Log.i(OpenFeint.TAG, "dashboard opened");
	}
}
