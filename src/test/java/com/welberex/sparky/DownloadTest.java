/*
 * Drives the first-run data download of ZunaActivity against the local test server. It covers the
 * question dialog, fetching the list and the packs it names, and failure and retry on a later
 * start. It also covers refusal without Wi-Fi and cancelling mid-download. Each case starts
 * without data files, so the activity opens on the question. tap presses a button of the latest
 * alert dialog and then runs the main looper.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DownloadTest extends GameTestBase {
    /** Starts with no game data, so the download question shows. */
    private static ActivityController<ZunaActivity> askToDownload(boolean wifi) {
        ActivityController<ZunaActivity> controller = Robolectric.buildActivity(ZunaActivity.class).setup();
        ZunaActivity activity = controller.get();
        if (wifi) {
            // Without this, the connectivity manager reports no Wi-Fi connection, which
            // withoutWifiNothingIsDownloaded relies on to reach the cellular warning.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                    ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        return controller;
    }

    private static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs what the click posted, so the next dialog or state change is
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void putGameData() {
        // packages_sd.xml is the list the downloader asks for; PACKAGES names a.pak and b.pak, so
        // both must be served for a full download.
        served.put("/packages_sd.xml", PACKAGES);
        served.put("/a.pak", "pack a");
        served.put("/b.pak", "pack b");
    }

    @Test
    public void okDownloadsTheListedPacksAndStartsTheGame() throws Exception {
        putGameData();
        serve();
        ZunaActivity activity = askToDownload(true).get();

        tap(DialogInterface.BUTTON_POSITIVE);
        until("the game", () -> inGame(activity));
        assertEquals(PACKAGES, new String(Files.readAllBytes(new File(dataDir(), "packages.xml").toPath()), "UTF-8"));
        assertEquals("pack b", new String(Files.readAllBytes(new File(dataDir(), "b.pak").toPath()), "UTF-8"));
    }

    @Test
    public void aPackThatFailedIsAskedForAgainOnTheNextStart() throws Exception {
        putGameData();
        served.remove("/b.pak");
        serve();
        askToDownload(true);
        tap(DialogInterface.BUTTON_POSITIVE);
        until("the failure", () -> message().equals("Fail download game packages."));

        // A fresh start after the partial download must ask again instead of entering the game.
        resetSingletons();
        assertFalse(inGame(askToDownload(true).get()));
        assertEquals(ASK, message());
    }

    @Test
    public void withoutWifiNothingIsDownloaded() throws Exception {
        askToDownload(false);

        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith("You are connected to the internet over cellular data network."));
    }

    @Test
    public void aServerWithoutTheListFailsTheDownloadAndReopeningAsksAgain() throws Exception {
        serve();
        ActivityController<ZunaActivity> failed = askToDownload(true);
        tap(DialogInterface.BUTTON_POSITIVE);
        until("the failure", () -> message().equals("Fail download game packages."));
        // Dismisses the failure dialog and tears the activity down before a new one is built with
        // the data now served.
        tap(DialogInterface.BUTTON_POSITIVE);
        failed.pause().stop().destroy();

        putGameData();
        ZunaActivity activity = askToDownload(true).get();
        assertEquals(ASK, message());
        tap(DialogInterface.BUTTON_POSITIVE);
        until("the game", () -> inGame(activity));
    }

    @Test
    public void laterCloses() throws Exception {
        ZunaActivity activity = askToDownload(true).get();

        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /** Holds the server until the progress dialog is cancelled and the question shows. */
    private ZunaActivity cancelDownload() throws Exception {
        // A closed gate makes the server hold each request after reading it, so the download stays
        // in progress while its dialog is cancelled.
        gate = new CountDownLatch(1);
        putGameData();
        serve();
        ZunaActivity activity = askToDownload(true).get();
        tap(DialogInterface.BUTTON_POSITIVE);
        until("the progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());

        // Cancelling the progress dialog brings up the confirmation question; the gate opens only
        // after that, so the held request for the list can then complete.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Do you want to cancel download?", message());
        gate.countDown();
        return activity;
    }

    @Test
    public void noContinuesASuspendedDownload() throws Exception {
        ZunaActivity activity = cancelDownload();
        until("the list", () -> requested.contains("/packages_sd.xml"));
        // The pause gives a running download time to ask for a.pak; none arrives, so the download
        // is held while the question is open.
        Thread.sleep(1500);
        assertFalse(requested.contains("/a.pak"));

        // Answering No to the cancel question carries the download on through to the game.
        tap(DialogInterface.BUTTON_NEGATIVE);
        until("the game", () -> inGame(activity));
    }

    @Test
    public void yesCloses() throws Exception {
        ZunaActivity activity = cancelDownload();

        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
