// Stand-in for the billing client's response handler: it holds the one registered observer and hands
// the billing service's replies and purchase-state reports on to it. A report is stored in
// PurchaseDatabase before the observer hears of it.
package com.purchase;

import android.content.Context;

import com.purchase.BillingService.RequestPurchase;
import com.purchase.BillingService.RestoreTransactions;
import com.purchase.Consts.PurchaseState;
import com.purchase.Consts.ResponseCode;

import java.util.function.Consumer;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/** Delivers a reply to the registered observer on its Handler; with none registered, drops it. */
	private static synchronized void reply(Consumer<PurchaseObserver> call) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> call.accept(observer));
		}
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		reply(observer -> observer.onBillingSupported(supported));
	}

	public static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		reply(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	public static void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		reply(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	public static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		reply(observer -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
	}
}
