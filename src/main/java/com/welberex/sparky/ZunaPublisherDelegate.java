/*
 * Collects game-side requests for leaderboards, achievements, store pages, catalogues and
 * purchases, and carries them out on the right thread. Most requests are wrapped in a Command and
 * appended to one static queue; update, which ZunaRenderer.onDrawFrame calls on the GL thread,
 * removes and dispatches the oldest one. Purchases, restores and event tracking skip the queue and
 * each run on a new background thread, while the check methods answer at once on the caller's
 * thread. initialize must run before any activity-based command is dispatched, because those
 * commands read the stored activity, which starts out null.
 */
package com.welberex.sparky;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.welberex.tankobox.hd.lite.SubscriberActivity;

import java.util.List;
import java.util.Vector;

public class ZunaPublisherDelegate
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ZunaPublisherDelegate instance = null;

    private ZunaActivity activity = null;

    /**
     * A Handler built with no Looper binds to the Looper of the thread that constructs the
     * delegate, which is the first getInstance caller. The runnables posted to it from update run
     * on that thread, not on the render thread.
     */
    private Handler mainThreadHandler = new Handler();

    private enum Cmd
    {
        CMD_OPEN_DASHBOARD,

        CMD_POST_LEADERBOARD,
        CMD_POST_ACHIEVEMENT,

        CMD_OPEN_MOREGAMES,
        CMD_OPEN_RSS,

        CMD_PURCHASE_JOURNEYGUTTLERS,
        CMD_PURCHASE_PUZZLEARCADE,
        CMD_PURCHASE_SURVIVALINFINITY,

        CMD_EARN_JOURNEYGUTTLERS,
        CMD_EARN_PUZZLEARCADE,
        CMD_EARN_SURVIVALINFINITY
    }

    /**
     * Holds up to two int arguments. Fields a command does not use stay 0. A leaderboard post puts
     * the result in lvalue and the board id in hvalue; an achievement uses only hvalue.
     */
    private class Command
    {
        public Cmd id;

        public int lvalue;
        public int hvalue;
    }

    /**
     * FIFO queue shared by every caller. Vector synchronizes each single add, get and remove, so
     * commands can be added from other threads while the GL thread drains it.
     */
    private static List<Command> commands = new Vector<Command>();

    public static ZunaPublisherDelegate getInstance()
    {
        if (instance == null)
        {
            instance = new ZunaPublisherDelegate();
        }

        return instance;
    }

    private native void instantiate();

    /**
     * Stores the activity first so that later commands can launch intents from it. It then runs
     * native setup and starts the purchase helper.
     */
    public void initialize(ZunaActivity activity)
    {
        this.activity = activity;
        instantiate();
        ZunaInAppPurchase.getInstance().initialize(activity);
    }

    /**
     * Only the purchase helper is shut down; the stored activity and any queued commands stay in
     * place.
     */
    public void uninitialize()
    {
        ZunaInAppPurchase.getInstance().uninitialize();
    }

    /**
     * Only queues the request. The dashboard opens during a later update call, on the thread that
     * calls update.
     */
    public void openDashboard()
    {
        Command cmd = new Command();
        cmd.id = Cmd.CMD_OPEN_DASHBOARD;
        commands.add(cmd);
    }

    public void postLeaderboardResult(int result, int id)
    {
        Command cmd = new Command();
        cmd.id = Cmd.CMD_POST_LEADERBOARD;
        cmd.lvalue = result;
        cmd.hvalue = id;
        commands.add(cmd);
    }

    public void postAchievement(int id)
    {
        Command cmd = new Command();
        cmd.id = Cmd.CMD_POST_ACHIEVEMENT;
        cmd.hvalue = id;
        commands.add(cmd);
    }

    public void openRSS()
    {
        Command cmd = new Command();
        cmd.id = Cmd.CMD_OPEN_RSS;
        commands.add(cmd);

    }

    public void openMoreGames()
    {
        Command cmd = new Command();
        cmd.id = Cmd.CMD_OPEN_MOREGAMES;
        commands.add(cmd);
    }

    /**
     * Every call starts its own thread, so repeated taps run several purchases at once. The
     * product key is the same one used by the check and earn paths.
     */
    public void purchaseJourneyGuttlers()
    {
        new Thread() 
        { 
            public void run() 
            { 
                ZunaInAppPurchase.getInstance().purchase("journeyandgutters"); 
            } 
        }.start();
    }

    public void purchasePuzzleArcade()
    {
        new Thread() 
        { 
            public void run() 
            { 
                ZunaInAppPurchase.getInstance().purchase("puzzlearcade"); 
            } 
        }.start();
    }

    public void purchaseSurvivalInfinity()
    {
        new Thread() 
        { 
            public void run() 
            { 
                ZunaInAppPurchase.getInstance().purchase("survivalinfinity"); 
            } 
        }.start();
    }

    /**
     * Logs and queues the request. The catalogue opens in a later update call, using the stored
     * activity.
     */
    public void earnJourneyGuttlers()
    {
        ZunaActivity.Log("push command");
        Command cmd = new Command();
        cmd.id = Cmd.CMD_EARN_JOURNEYGUTTLERS;
        commands.add(cmd);
    }

    public void earnPuzzleArcade()
    {
        ZunaActivity.Log("push command");
        Command cmd = new Command();
        cmd.id = Cmd.CMD_EARN_PUZZLEARCADE;
        commands.add(cmd);
    }

    public void earnSurvivalInfinity()
    {
        ZunaActivity.Log("push command");
        Command cmd = new Command();
        cmd.id = Cmd.CMD_EARN_SURVIVALINFINITY;
        commands.add(cmd);
    }

    /**
     * Runs on the caller's thread and returns the helper's answer directly.
     */
    public boolean checkJourneyGuttlersPurchased()
    {
        return ZunaInAppPurchase.getInstance().check("journeyandgutters");
    }

    public boolean checkPuzzleArcadePurchased()
    {
        return ZunaInAppPurchase.getInstance().check("puzzlearcade");
    }

    public boolean checkSurvivalInfinityPurchased()
    {
        return ZunaInAppPurchase.getInstance().check("survivalinfinity");
    }

    public void restoreTransactions()
    {
        new Thread() 
        { 
            public void run() 
            { 
                ZunaActivity.Log("Started restoring transactions.");
                ZunaInAppPurchase.getInstance().restoreTransactions();
            } 
        }.start();
    }

    /**
     * id is final so the anonymous thread can capture it.
     */
    public void trackEvent(final String id)
    {
        new Thread() 
        { 
            public void run() 
            { 
                ZunaFlurry.getInstance().trackEvent(id);
            } 
        }.start();
    }

    // Runs at most one queued command per call; called once per rendered frame
    public void update()
    {
        // Example: three calls queued in one frame are dispatched over the next three frames,
        // oldest first.
        if (commands.size() > 0)
        {
            Command cmd = commands.get(0);
            // Removing the head after reading it keeps the queue in FIFO order.
            commands.remove(0);

            switch (cmd.id)
            {
                case CMD_OPEN_DASHBOARD:
                    ZunaOpenFeint.getInstance().openDashboard();
                    break;

                case CMD_POST_LEADERBOARD:
                    ZunaOpenFeint.getInstance().postLeaderboardResult(cmd.lvalue, cmd.hvalue);
                    break;

                case CMD_POST_ACHIEVEMENT:
                    ZunaOpenFeint.getInstance().postAchievement(cmd.hvalue);
                    break;

                case CMD_OPEN_MOREGAMES:
                    // Posted so that startActivity runs on the handler's thread instead of the GL
                    // thread that runs update. FLAG_ACTIVITY_NEW_TASK is added to the market
                    // search intent before it is started.
                    mainThreadHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("market://search?q=welberex"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });
                    
                    break;

                case CMD_OPEN_RSS:
                    mainThreadHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            activity.startActivity(new Intent(activity, SubscriberActivity.class));
                        }
                    });
                    
                    break;

                // These cases call purchase directly on the update thread, unlike the public
                // purchase methods, which start threads.
                case CMD_PURCHASE_JOURNEYGUTTLERS:
                    ZunaInAppPurchase.getInstance().purchase("journeyandgutters");
                    break;

                case CMD_PURCHASE_PUZZLEARCADE:
                    ZunaInAppPurchase.getInstance().purchase("puzzlearcade");
                    break;

                case CMD_PURCHASE_SURVIVALINFINITY:
                    ZunaInAppPurchase.getInstance().purchase("survivalinfinity");
                    break;

                // Called directly on the update thread with the stored activity, with no handler
                // post.
                case CMD_EARN_JOURNEYGUTTLERS:
                    ZunaFlurry.getInstance().openCatalogue(activity, "journeyandgutters");
                    break;

                case CMD_EARN_PUZZLEARCADE:
                    ZunaFlurry.getInstance().openCatalogue(activity, "puzzlearcade");
                    break;

                case CMD_EARN_SURVIVALINFINITY:
                    ZunaFlurry.getInstance().openCatalogue(activity, "survivalinfinity");
                    break;
            }
        }
    }
}
