// Stand-in for the billing client's response handler: it holds the one registered observer and hands
// the billing service's replies and purchase-state reports on to it. A report is stored in
// PurchaseDatabase before the observer hears of it.
package com.purchase;

import android.content.Context;

import com.purchase.BillingService.RequestPurchase;
import com.purchase.BillingService.RestoreTransactions;
import com.purchase.Consts.PurchaseState;
import com.purchase.Consts.ResponseCode;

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

	public static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	public static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId,
			String orderId, final long purchaseTime, final String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		synchronized (ResponseHandler.class) {
			final PurchaseObserver observer = sPurchaseObserver;
			if (observer != null) {
				observer.post(new Runnable() {
					public void run() {
						observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
					}
				});
			}
		}
	}
}
