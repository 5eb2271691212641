// Stand-in for an OpenFeint score: submitting it logs the score and the leaderboard id under the
// tag "OpenFeint".
package com.openfeint.api.resource;

import android.util.Log;

import com.openfeint.api.OpenFeint;

public class Score {
	public final long score;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, Object callback) {
		Log.i(OpenFeint.TAG, "submit score " + score + " to leaderboard " + leaderboard.resourceID);
	}
}
