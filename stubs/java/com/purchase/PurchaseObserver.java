// Stand-in for the billing client's observer base: the game extends it, and ResponseHandler
// delivers each reply to it on the Handler it was built with, as the billing service's would be.
package com.purchase;

import android.app.Activity;
import android.os.Handler;

import com.purchase.BillingService.RequestPurchase;
import com.purchase.BillingService.RestoreTransactions;
import com.purchase.Consts.PurchaseState;
import com.purchase.Consts.ResponseCode;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void post(Runnable reply) {
		mHandler.post(reply);
	}
}
