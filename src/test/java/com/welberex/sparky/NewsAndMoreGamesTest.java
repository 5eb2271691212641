/*
 * Tests the delegate's openRSS and openMoreGames, each checked by the activity started after one
 * frame. It also tests SubscriberActivity filling its list from the feed served at /news.xml, and
 * showing its unavailable message when nothing answers.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welberex.tankobox.hd.lite.SubscriberActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsAndMoreGamesTest extends GameTestBase {
    /**
     * Two items under a channel that has its own title; only the item titles, in order, may reach
     * the list.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Welberex</title>"
            + "<item><title>New levels</title></item><item><title>Sale</title></item></channel></rss>";

    private static Intent afterOneFrame(ZunaActivity activity) {
        // Draws a frame, runs the main looper, then returns the next intent the activity started,
        // or null if there is none.
        frame();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openRssStartsTheNewsScreen() throws Exception {
        ZunaActivity activity = startGame().get();
        ZunaPublisherDelegate.getInstance().openRSS();

        assertEquals(SubscriberActivity.class.getName(), afterOneFrame(activity).getComponent().getClassName());
    }

    @Test
    public void theNewsScreenListsTheItemTitles() throws Exception {
        // The feed address in the string resource reaches this local server.
        served.put("/news.xml", FEED);
        serve();
        SubscriberActivity news = Robolectric.buildActivity(SubscriberActivity.class).setup().get();
        ListView list = (ListView) shadowOf(news).getContentView();

        // The adapter is set only once the background load posts its result back.
        until("the feed", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New levels", list.getAdapter().getItem(0));
        assertEquals("Sale", list.getAdapter().getItem(1));
    }

    @Test
    public void withoutTheFeedTheNewsScreenSaysSo() throws Exception {
        // No server is started here, so the connection fails and readTitles returns null.
        SubscriberActivity news = Robolectric.buildActivity(SubscriberActivity.class).setup().get();

        until("the message", () -> shadowOf(news).getContentView() instanceof TextView);
        TextView message = (TextView) shadowOf(news).getContentView();
        assertEquals(news.getString(R.string.news_unavailable), message.getText().toString());
    }

    @Test
    public void moreGamesOpensTheMarketSearch() throws Exception {
        ZunaActivity activity = startGame().get();
        ZunaPublisherDelegate.getInstance().openMoreGames();

        Intent intent = afterOneFrame(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=welberex", intent.getDataString());
    }
}
