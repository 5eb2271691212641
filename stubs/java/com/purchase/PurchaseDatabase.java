// Stand-in for the billing client's purchase database, kept for real in SQLite in the app's private
// storage: every order in the history table, and the products owned now in the purchased table.
package com.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.purchase.Consts.PurchaseState;

public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String HISTORY_TABLE = "history";
	private static final String PURCHASED_TABLE = "purchased";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Records the order, and keeps the product among the owned items while its latest state is
	 * PURCHASED.
	 */
	public void updatePurchase(String orderId, String productId, PurchaseState purchaseState,
			long purchaseTime, String developerPayload) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues order = new ContentValues();
		order.put("_id", orderId);
		order.put("productId", productId);
		order.put("state", purchaseState.name());
		order.put("purchaseTime", purchaseTime);
		order.put("developerPayload", developerPayload);
		db.replace(HISTORY_TABLE, null, order);

		if (purchaseState == PurchaseState.PURCHASED) {
			ContentValues item = new ContentValues();
			item.put("_id", productId);
			db.replace(PURCHASED_TABLE, null, item);
		} else {
			db.delete(PURCHASED_TABLE, "_id = ?", new String[] { productId });
		}
	}

	public Cursor queryAllPurchasedItems() {
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_TABLE, new String[] { "_id" },
				null, null, null, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (_id TEXT PRIMARY KEY, productId TEXT, state TEXT,"
					+ " purchaseTime INTEGER, developerPayload TEXT)");
			db.execSQL("CREATE TABLE " + PURCHASED_TABLE + " (_id TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
