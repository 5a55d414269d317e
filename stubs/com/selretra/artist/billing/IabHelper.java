/*
 * Stand-in for Google Play's in-app billing helper, as Google Play can't be reached here.
 * It answers unpaid: a purchase flow ends in a failed IabResult and the inventory it queries
 * holds no purchase and no price.
 */
package com.selretra.artist.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/** Google Play's response code where billing is unavailable. */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final Inventory inventory = new Inventory();

	public IabHelper(Context context) {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Google Play can't be reached: " + sku + " was not bought"), null);
	}

	/** No purchase screen is ever started, so no result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
