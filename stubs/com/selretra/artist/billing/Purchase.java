/*
 * Stand-in for a Google Play purchase (see IabHelper); its JSON form is what the server is sent.
 */
package com.selretra.artist.billing;

import com.google.gson.Gson;

public class Purchase {

	String mItemType;
	String mOrderId;
	String mSku;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
