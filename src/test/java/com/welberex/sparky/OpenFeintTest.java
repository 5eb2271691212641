/*
 * Checks that the publisher delegate's OpenFeint calls are queued rather than run at once, and
 * that each later frame runs one of them, in the order they were posted.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class OpenFeintTest extends GameTestBase {
    @Test
    public void queuedCommandsRunOnePerFrameInOrder() throws Exception {
        startGame();
        ZunaPublisherDelegate delegate = ZunaPublisherDelegate.getInstance();
        List<String> started = logged("OpenFeint");

        delegate.postLeaderboardResult(120, 1);
        delegate.postAchievement(3);
        delegate.openDashboard();
        // No new OpenFeint line appears before a frame, so the three calls are only queued.
        assertEquals(started, logged("OpenFeint"));

        frame();
        assertEquals("submit score 120 to leaderboard 1030807", logged("OpenFeint").get(started.size()));
        frame();
        assertEquals("unlock achievement 1440992", logged("OpenFeint").get(started.size() + 1));
        frame();
        // The fourth frame has nothing left to run, and the size check shows that no extra line
        // was logged.
        frame();
        assertEquals(started.size() + 3, logged("OpenFeint").size());
        assertEquals("dashboard opened", logged("OpenFeint").get(started.size() + 2));
    }
}
