/*
 * Stand-in for Google Play's details of a SKU (see IabHelper).
 */
package com.selretra.artist.billing;

public class SkuDetails {

	String mPrice;

	public String getPrice() {
		return mPrice;
	}
}
