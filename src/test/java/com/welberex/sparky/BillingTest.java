/*
 * Checks the in-app purchase flow through ZunaPublisherDelegate and the purchase database. It
 * covers a purchase answered as cancelled and owned items surviving a simulated restart. It also
 * covers the db_initialized preference, which keeps a later start from restoring transactions
 * again.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.purchase.Consts.PurchaseState;
import com.purchase.ResponseHandler;

import java.util.Set;

import org.junit.Test;

public class BillingTest extends GameTestBase {
    private static ZunaPublisherDelegate delegate() {
        return ZunaPublisherDelegate.getInstance();
    }

    /** How many restores the billing stand-in answered. */
    private static long restores() {
        return logged("BillingService").stream().filter(m -> m.startsWith("restoreTransactions")).count();
    }

    @Test
    public void aPurchaseIsAnsweredCancelled() throws Exception {
        startGame();
        delegate().purchasePuzzleArcade();

        until("the purchase answer", () -> engineOutput().contains("puzzlearcade: dismissed purchase dialog"));
        assertFalse(delegate().checkPuzzleArcadePurchased());
    }

    @Test
    public void purchasedAndRegisteredItemsSurviveARestart() throws Exception {
        ZunaActivity first = startGame().get();
        // Delivers a PURCHASED answer for puzzlearcade directly to ResponseHandler, with no
        // purchase dialog involved.
        ResponseHandler.purchaseResponse(first, PurchaseState.PURCHASED, "puzzlearcade", "order-1", 1L, null);
        until("the report", () -> delegate().checkPuzzleArcadePurchased());
        ZunaInAppPurchase.getInstance().register("survivalinfinity");
        until("register() stores the item", () -> owned().contains("survivalinfinity"));

        // Clearing the singletons and starting again leaves only the purchase database to carry
        // ownership across.
        resetSingletons();
        startGame();
        until("the owned items are loaded", () -> engineOutput().contains("addAll: "));
        assertTrue(delegate().checkPuzzleArcadePurchased());
        assertTrue(delegate().checkSurvivalInfinityPurchased());
        assertFalse(delegate().checkJourneyGuttlersPurchased());
        assertEquals(Set.of("puzzlearcade", "survivalinfinity"), owned());
    }

    @Test
    public void restoringIsRecordedSoALaterStartSkipsIt() throws Exception {
        SharedPreferences prefs = startGame().get().getPreferences(Context.MODE_PRIVATE);
        until("the first start restores", () -> prefs.getBoolean("db_initialized", false));
        // Clearing the flag after the first start's restore lets the explicit restore below set it
        // again, making two restores in all.
        prefs.edit().putBoolean("db_initialized", false).commit();

        delegate().restoreTransactions();
        until("restoring is answered", () -> prefs.getBoolean("db_initialized", false));
        assertEquals(2, restores());

        resetSingletons();
        startGame();
        // Waiting for the second start's billing-supported line and then finding the count still
        // at 2 shows that the set flag stopped this start from restoring.
        until("billing is supported", () -> timesSaid("Billing supported. Restoring database. -----------------------") == 2);
        assertEquals(2, restores());
    }
}
