/*
 * Tests the rewards and analytics bookkeeping kept in default SharedPreferences. An earned mode
 * becomes owned once the rewards server's install count rises above the count saved when the offer
 * opened. The first start records FIRST_START, REWARDS_VALUE and Integer.MAX_VALUE for each of the
 * three modes, and a later start leaves the stored values alone.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FlurryTest extends GameTestBase {
    /**
     * A rewards answer holding a single incentivized install, served at /rewards/Installs.
     */
    private static final String ONE_INSTALL = "<incentivizedInstalls><incentivizedInstall>"
            + "<installTimestamp>1</installTimestamp><referralTimestamp>2</referralTimestamp><udid>x</udid>"
            + "</incentivizedInstall></incentivizedInstalls>";

    @Test
    public void anEarnedModeIsOwnedOnceTheRewardsServerCountsOneInstallMore() throws Exception {
        ActivityController<ZunaActivity> game = startGame();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game.get());
        // Nothing is served yet, so the first rewards request fails to parse.
        until("the first rewards request", () -> timesSaid("Rewards NOT parsed.") == 1);
        ZunaPublisherDelegate delegate = ZunaPublisherDelegate.getInstance();

        delegate.earnPuzzleArcade();
        frame();
        assertTrue(logged("FlurryAgent").contains("catalog opened: default"));
        // Earning saves the install count of the moment, 0, as the mode's baseline.
        until("the reward count is saved", () -> prefs.getInt("puzzlearcade", -1) == 0);

        // Each resume asks the rewards server again; with still no answer the mode stays unowned.
        game.pause().resume();
        until("the server is asked again", () -> timesSaid("Rewards NOT parsed.") == 2);
        assertFalse(delegate.checkPuzzleArcadePurchased());

        served.put("/rewards/Installs", ONE_INSTALL);
        serve();
        game.pause().resume();
        until("the mode is earned", () -> delegate.checkPuzzleArcadePurchased());
        assertFalse(delegate.checkJourneyGuttlersPurchased());
        assertFalse(delegate.checkSurvivalInfinityPurchased());
        until("the mode is stored", () -> owned().contains("puzzlearcade"));
    }

    @Test
    public void firstStartBookkeepingSessionsAndEvents() throws Exception {
        ActivityController<ZunaActivity> game = startGame();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game.get());
        assertEquals(1, prefs.getInt("FIRST_START", 0));
        assertEquals(0, prefs.getInt("REWARDS_VALUE", -1));
        for (String item : new String[] { "journeyandgutters", "puzzlearcade", "survivalinfinity" }) {
            assertEquals(Integer.MAX_VALUE, prefs.getInt(item, 0));
        }

        // A value set before a second start must survive it, showing that the first-start setup
        // runs only once.
        prefs.edit().putInt("REWARDS_VALUE", 5).commit();
        resetSingletons();
        startGame();
        assertEquals(5, prefs.getInt("REWARDS_VALUE", -1));

        ZunaPublisherDelegate.getInstance().trackEvent("level_done");
        until("the event is logged", () -> logged("FlurryAgent").contains("logEvent level_done"));
    }
}
