// Stand-in for an OpenFeint achievement: unlocking it logs its id under the tag "OpenFeint".
package com.openfeint.api.resource;

import android.util.Log;

import com.openfeint.api.OpenFeint;

public class Achievement {
	public final String resourceID;

	public Achievement(String id) {
		resourceID = id;
	}

	public void unlock(Object callback) {
		Log.i(OpenFeint.TAG, "unlock achievement " + resourceID);
	}
}
