// Stand-in for the client of Android Market's in-app billing service, which is not rebuilt. It
// answers unpaid: billing is supported, every purchase request is cancelled by the user and
// restoring finds nothing bought. Replies reach the observer through ResponseHandler, and each
// request logs one line under the tag "BillingService".
package com.purchase;

import android.content.Context;
import android.util.Log;

import com.purchase.Consts.ResponseCode;

public class BillingService {
	public static final String TAG = "BillingService";

	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		Log.i(TAG, "checkBillingSupported: supported");
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		Log.i(TAG, "requestPurchase " + productId + ": " + ResponseCode.RESULT_USER_CANCELED);
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		Log.i(TAG, "restoreTransactions: nothing bought");
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
