package com.selretra.artist.billing;

/**
 * Test code alone makes the billing stand-in paid: it puts an owned purchase in the inventory the app queried.
 */
public class Owned {

	public static void own(Inventory inventory, String sku, String itemType) {
		Purchase purchase = new Purchase();
		purchase.mItemType = itemType;
		purchase.mOrderId = "order-" + sku;
		purchase.mSku = sku;
		inventory.mPurchaseMap.put(sku, purchase);
	}
}
