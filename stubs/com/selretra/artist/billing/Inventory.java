/*
 * Stand-in for Google Play billing's inventory (see IabHelper): the owned purchases by SKU.
 * Google Play's prices can't be had here, so it holds no SKU details.
 */
package com.selretra.artist.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
