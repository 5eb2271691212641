// Stand-in for the constants of Android Market's in-app billing client: the purchase states and
// the response codes that the game and the billing stand-in use.
package com.purchase;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
