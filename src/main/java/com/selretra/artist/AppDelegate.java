/*
 * Holds the app-wide state that screens reach through getApplication(): the in-app billing helper,
 * the inventory it reports, and a flag that asks the main screen to reload. On creation it gives
 * itself to OneComAppPrefs and then starts billing setup. The asynchronous inventory query runs
 * only after a successful setup, and its listener stores the result. Until that query succeeds,
 * getInventory and getPurchasedInventory answer null, and a failed setup or query leaves them
 * null.
 */
package com.selretra.artist;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selretra.artist.billing.IabHelper;
import com.selretra.artist.billing.IabResult;
import com.selretra.artist.billing.Inventory;
import com.selretra.artist.util.OneComAppPrefs;

public class AppDelegate extends Application {

	private static final String TAG = "AppDelegate";

	private IabHelper mHelper;
	/** Google Play's answer to the inventory query: the SKU details and the owned purchases. */
	private Inventory inventory;
	/** Set where the main screen has to load the catalogue again when it resumes. */
	private boolean refresh = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first, so the preferences helper has this context before any screen uses it.
		OneComAppPrefs.setContext(this);

		mHelper = new IabHelper(this);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} else {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
				}
			}
		});
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}
			// Only a successful query replaces the stored inventory, and the failure branch above
			// returns before this line.
			inventory = inv;
		}
	};

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// Without an active network getActiveNetworkInfo answers null, so this is false both then
		// and for a network that exists but isn't connected.
		return info != null && info.isConnected();
	}

	public IabHelper getmHelper() {
		return mHelper;
	}

	public Inventory getInventory() {
		return inventory;
	}

	/**
	 * Answers the same object as getInventory, because the owned purchases are held inside it.
	 */
	public Inventory getPurchasedInventory() {
		return inventory;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
}
