package com.welberex.sparky;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.purchase.BillingService;
import com.purchase.BillingService.RequestPurchase;
import com.purchase.BillingService.RestoreTransactions;
import com.purchase.Consts;
import com.purchase.Consts.PurchaseState;
import com.purchase.Consts.ResponseCode;
import com.purchase.PurchaseDatabase;
import com.purchase.PurchaseObserver;
import com.purchase.ResponseHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * This class manages in-app purchases
 */
class ZunaInAppPurchase {
	static private final String TAG = "ZunaInAppPurchase";
	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * Each product in the catalog is either MANAGED or UNMANAGED. MANAGED means that the product can
	 * be purchased only once per user (such as a new level in a game). The purchase is remembered by
	 * Android Market and can be restored if this application is uninstalled and then re-installed.
	 * UNMANAGED means that the product can be purchased a multiple times (such as a undo a move in a
	 * game). The purchase is not remembered by Android Market and cannot be restored if this
	 * application is uninstalled and then re-installed.
	 */
	private enum Managed {
		MANAGED, UNMANAGED
	};

	public enum Item {
		JourneyGuttlers,
		PuzzleArcade,
		SurvivalInfinity
	};	

	private static class CatalogEntry {
		String item;
		public Managed managed;

		public CatalogEntry(String skuItem, Managed managed) {
			this.item = skuItem;
			this.managed = managed;
		}
	}

	private Handler mHandler;
	private ZunaPurchaseObserver mZunaPurchaseObserver;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private Cursor mOwnedItemsCursor;
	private Set<String> mOwnedItems = new HashSet<String>();

	/**
	 * The list of managed products in the catalog, by SKU product ID.
	 */
	private static final CatalogEntry[] CATALOG = {
		new CatalogEntry( "journeyandgutters", Managed.MANAGED),
		new CatalogEntry( "puzzlearcade", Managed.MANAGED),
		new CatalogEntry( "survivalinfinity", Managed.MANAGED)
	};

	private Activity mContext;
	
	private static ZunaInAppPurchase instance = null;
	
	private ZunaInAppPurchase() {
		
	}
	
	public static ZunaInAppPurchase getInstance() {
		if (instance == null) {
			instance = new ZunaInAppPurchase();
		}
		
		return instance;
	}
	
	public void initialize(Activity context) {
		mContext = context;
		mHandler = new Handler();
		mZunaPurchaseObserver = new ZunaPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(mContext);
		mPurchaseDatabase = new PurchaseDatabase(mContext);
		mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
		
		// Check if billing is supported.
		ResponseHandler.register(mZunaPurchaseObserver);
		ZunaActivity.Log("Check billing supported. --------------------------------------");
		mBillingService.checkBillingSupported();
		
		initializeOwnedItems();
	}

	public void uninitialize() {
		ResponseHandler.unregister(mZunaPurchaseObserver);
		mOwnedItemsCursor.close();
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

	public void purchase(String item) {
		ResponseHandler.register(mZunaPurchaseObserver);
		if (!mBillingService.checkBillingSupported()) {
			ZunaActivity.Log("Cannot connect to billing service.");
		} else if (!mBillingService.requestPurchase(item, "REQUEST_PURCHASE")) {
			ZunaActivity.Log("Billing not supported.");
		}
	}

	public void restoreTransactions() {
		mBillingService.restoreTransactions();
	}
		
	/**
	 * Checks the itemId to be purchased
	 * @param itemId
	 * @return true if item IS purchased, false otherwise
	 */
	public boolean check(String itemId) {
		ZunaActivity.Log("check: " + mOwnedItems);
		return mOwnedItems.contains(itemId);
	}
	
	public void register(final String itemId) {
		ZunaActivity.Log("[register] add: " + itemId);
		mOwnedItems.add(itemId);
		
		String orderId = itemId;
		String productId = itemId;
		Consts.PurchaseState purchaseState = Consts.PurchaseState.PURCHASED;
		long purchaseTime = System.currentTimeMillis(); 
		String developerPayload = itemId;
		
		new Thread(new Runnable() {
	
			@Override
			public void run() {
				PurchaseDatabase pudb = new PurchaseDatabase(mContext);
				pudb.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
				pudb.close();
			}
		}).start();
	}
	
	private void restoreDatabase() {
		SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

	private void initializeOwnedItems() {
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		if (cursor == null) {
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			int col = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(col);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}

		// Add the collected owned items in a single task on the handler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				ZunaActivity.Log("addAll: " + ownedItems);
				mOwnedItems.addAll(ownedItems);
			}
		});
	}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market
	 * sends messages to this application.
	 */
	private class ZunaPurchaseObserver extends PurchaseObserver {

		public ZunaPurchaseObserver(Handler handler) {
			super(mContext, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (supported) {
				ZunaActivity.Log("Billing supported. Restoring database. -----------------------");
				restoreDatabase();
			} else {
				ZunaActivity.Log("Billing not supported.-----------------------");
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}

			if (purchaseState == PurchaseState.PURCHASED) {
				ZunaActivity.Log("add: " + itemId);
				mOwnedItems.add(itemId);
			}
			mOwnedItemsCursor.requery();
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				logProductActivity(request.mProductId, "sending purchase request");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				logProductActivity(request.mProductId, "dismissed purchase dialog");
			} else {
				logProductActivity(request.mProductId, "request purchase returned " + responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}

	private void logProductActivity(String product, String activity) {
		SpannableStringBuilder contents = new SpannableStringBuilder();
		contents.append(Html.fromHtml("<b>" + product + "</b>: "));
		contents.append(activity);
		logEntry(contents);
	}

	private void logEntry(CharSequence cs) {
		SpannableStringBuilder contents = new SpannableStringBuilder(cs);
		contents.append('\n');
		ZunaActivity.Log(contents.toString());
	}
}
