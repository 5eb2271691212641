/*
 * Singleton wrapper around the OpenFeint SDK: initialize registers the game with its settings and
 * an empty delegate, the lifecycle methods forward pause, resume and exit, and scores and
 * achievements are posted by index into fixed ID tables.
 */
package com.welberex.sparky;

import android.app.Activity;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.HashMap;
import java.util.Map;

public class ZunaOpenFeint {
	
	private static ZunaOpenFeint instance = null;
	
	public static ZunaOpenFeint getInstance() {
		if (instance == null) {
			instance = new ZunaOpenFeint();
		}
		
		return instance;
	}

    /**
     * Indexed by level number, so levelN must be 0 to 3; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static final String[] LEADERBOARD_IDS = { "1030817", "1030807", "1030837", "1030827" };
    /**
     * postAchievement accepts indexes 0 to 10, one per entry here.
     */
    static final String[] ACHIEVEMENT_IDS = { "1440962", "1440972", "1440982", "1440992", "1441002", "1441012", "1441022", "1441032", "1441042", "1441052", "1441062" };

	private ZunaOpenFeint() {
	}

	public boolean initialize(Activity activity) {

        // Cloud storage compression setting.
        Map<String, Object> advancedSettings = new HashMap<String, Object>();
        advancedSettings.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");

		OpenFeintSettings settings = new OpenFeintSettings( "Sparky vs. Glutters",
														   "YOUR_OPENFEINT_PRODUCT_KEY",
														   "YOUR_OPENFEINT_PRODUCT_SECRET",
														   "YOUR_OPENFEINT_APP_ID",
														   advancedSettings);
		
		OpenFeint.initialize(activity, settings, new OpenFeintDelegate() {
		});
		
		// Always returns true; nothing from the initialize call feeds this value.
		return true;
	}

	public void onPause() {
		OpenFeint.onPause();
	}
	
	public void onResume() {
		OpenFeint.onResume();
	}
	
	public void onDestroy() {
		OpenFeint.onExit();
	}
	
	public void openDashboard() {
		Dashboard.open();
	}
	
	public void postLeaderboardResult( int keyCount , int levelN ) {
		Score score = new Score(keyCount);
		// The key count becomes the score value; with a null callback the submit result is not
		// observed here.
		score.submitTo(new Leaderboard( LEADERBOARD_IDS[levelN] ), null);
	}
	
	public void postAchievement(int achId) {
		Achievement ach = new Achievement(ACHIEVEMENT_IDS[achId]);
		ach.unlock(null);
	}
}
