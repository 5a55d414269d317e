/*
 * Runs the subscription screen. It shows yearly and monthly purchase buttons, priced from the
 * inventory that AppDelegate holds, plus a restore button and a login/logout button. A purchase
 * goes through the IabHelper flow to mPurchaseFinishedListener, which stores the purchase and
 * starts updateSubscription to report it to the server through PdfServerRequest. Restore collects
 * owned purchases into purchaseList and uploads them as JSON. The background task reads the fields
 * isRestore, guid, subscriptionPurchase and purchaseList, so they must be set before it is
 * executed. onActivityResult has to hand results to mHelper for the purchase flow to finish.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.selretra.artist.AppDelegate;
import com.selretra.artist.R;
import com.selretra.artist.billing.IabHelper;
import com.selretra.artist.billing.IabResult;
import com.selretra.artist.billing.Inventory;
import com.selretra.artist.billing.Purchase;
import com.selretra.artist.billing.SkuDetails;
import com.selretra.artist.util.OneComAppPrefs;
import com.selretra.artist.util.PdfServerRequest;
import com.selretra.artist.util.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class SubscriptionScreen extends Activity implements View.OnClickListener {

	private Button btnMonthly;
	private Button btnYearly;
	private Button btnLogin;
	private Button btnRestore;
	private OneComAppPrefs appPrefs;
	private String guid;
	// added for authentication
	private ProgressDialog authenticating;
	/**
	 * Chooses what updateSubscription sends: true sends purchaseList as JSON, false sends
	 * subscriptionPurchase.toString().
	 */
	private boolean isRestore;
	// used to display requesting data title
	private TextView subscriptionTextView1;
	private TextView subscriptionTextView2;
	// login/logout
	String forgotPasswordUrl;
	String subscriptionText1;
	String subscriptionText2;
	String loginText1;
	String loginText2;
	int height;
	int width;

	/**
	 * Set by initUI from the purchased inventory; onClick checks both so a user holding either
	 * plan cannot buy the other.
	 */
	Boolean isMonthly = false;
	Boolean isYearly = false;

	public static final String CONNECTION_ERROR_TITLE = "Connection error";
	public static final String CONNECTION_ERROR_MESSAGE = "Error occured while connecting to server. \nPlease try again.";
	public static final String SERVER_ERROR_TITLE = "Server error";
	public static final String MSG_OK_TEXT = "OK";
	public static final String SERVER_ERROR_MESSAGE = "Fault error at server.";
	String userNameLabel;
	String passwordLabel;
	private String TAG = "SubscriptionScreen";
	boolean isTablet = false;
	ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe);
		// Also decides which viewer cache is cleared on logout in onClick.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		appPrefs = OneComAppPrefs.getSingleInstance();
		// Screen right aligned adjust
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;

		// Must run before anything below touches btnLogin, the text views or the price buttons,
		// because initUI is where they are assigned.
		initUI();
		// Admin or Logout
		SharedPreferences preferences = getSharedPreferences("com.selretra.artist", MODE_PRIVATE);

		// A stored value of 1 means logged in; any button text other than "Admin" sends onClick
		// down the logout branch.
		int isLogin = preferences.getInt("isLogin", 0);
		if (isLogin == 1) {

			btnLogin.setText("Disconnettersi");
		}

		Intent data = getIntent();
		if (data != null) {
			// All these extras are passed on unchanged to LoginScreen when the login button is
			// used.
			subscriptionText1 = data.getStringExtra("SubscriptionText1");
			subscriptionText2 = data.getStringExtra("SubscriptionText2");

			loginText1 = data.getStringExtra("LoginText1");
			loginText2 = data.getStringExtra("LoginText2");
			forgotPasswordUrl = data.getStringExtra("ForgotPasswordUrl");
			userNameLabel = data.getStringExtra("UserName");

			passwordLabel = data.getStringExtra("Password");

			subscriptionTextView1.setText(subscriptionText1);
			subscriptionTextView2.setText(subscriptionText2);

		}

		/** INAPP Purchases */
		mHelper = ((AppDelegate) getApplication()).getmHelper();
		ArrayList<String> myskuList = new ArrayList<String>();

		// Prices come from the inventory that AppDelegate loaded; if there is none, or a SKU has
		// no details, the button keeps its layout text.
		if (((AppDelegate) getApplication()).getInventory() != null) {
			Inventory inv = ((AppDelegate) getApplication()).getInventory();
			if (btnMonthly != null) {
				myskuList.add("com.italia.monthly");
				SkuDetails details = inv.getSkuDetails("com.italia.monthly");

				if (details != null) {
					btnMonthly.setText(details.getPrice());
				}

			}

			if (btnYearly != null) {
				myskuList.add("com.italia.yearly");
				SkuDetails details = inv.getSkuDetails("com.italia.yearly");
				if (details != null) {
					btnYearly.setText(details.getPrice());
				}

			}

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, so the two calls stay paired per
		// visible period.
		FlurryAgent.setReportLocation(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		isTablet = getResources().getBoolean(R.bool.isTablet);

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/** INAPP functions */
	IabHelper mHelper;
	/**
	 * Written by the purchase listener or by restore; updateSubscription reads it only when
	 * isRestore is false.
	 */
	Purchase subscriptionPurchase;
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure it shows a complaint and stops; on success it only logs, without changing any
		// field.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			CustomPDFViewerActivity.LOG.debug("\n SuscriptionScreen....Query inventory finished.");

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Query inventory was successful.");

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Initial inventory query finished; enabling main UI.");
		}

	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Purchase finished: " + result + ", purchase: " + purchase);

			// Each failure path returns early, so subscriptionPurchase changes only for a
			// successful, verified purchase.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			subscriptionPurchase = purchase;

			// Without a network the purchase stays stored locally but is not reported, and a
			// dismiss-only dialog is shown instead.
			if (((AppDelegate) SubscriptionScreen.this.getApplication()).isNetworkAvailable(SubscriptionScreen.this.getApplicationContext())) {

				// Set before execute because doInBackground reads it on the worker thread to pick
				// the single-purchase payload.
				isRestore = false;
				new updateSubscription().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionScreen.this);
				builder.setMessage("Network connection not available.").setTitle("Connection error").setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								/**
								 * When user hits ok button, close not
								 * available dialog
								 */
								dialog.dismiss();

							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}

			// Logged on both network branches, after the upload has only been started, not
			// completed.
			Log.d(TAG, "Purchase successful.");
			CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Purchase successful.");

		}

	};

	/**
	 * Writes to both logs first, then shows the message to the user in a dialog.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		CustomPDFViewerActivity.LOG.error("\nSubscriptionScreen**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * The neutral button has no listener, so tapping OK just closes the dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen....Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Accepts every purchase; the developer payload is not checked.
	 */
	boolean verifyDeveloperPayload(Purchase p) {

		return true;
	}

	/**
	 * Finds the views, registers this activity as the click listener, hides the second text line
	 * when logged in, and works out which plans are already owned.
	 */
	private void initUI() {

		btnLogin = (Button) findViewById(R.id.loginBtn);
		btnLogin.setOnClickListener(this);

		btnRestore = (Button) findViewById(R.id.restoreBtn);
		btnRestore.setOnClickListener(this);

		subscriptionTextView1 = (TextView) findViewById(R.id.subscriptionText1);
		subscriptionTextView2 = (TextView) findViewById(R.id.subscriptionText2);

		LinearLayout layout2 = (LinearLayout) findViewById(R.id.yearlySubscription);

		LinearLayout layout3 = (LinearLayout) findViewById(R.id.monthlySubscription);
		SharedPreferences preferences = getSharedPreferences("com.selretra.artist", MODE_PRIVATE);

		int isLogin = preferences.getInt("isLogin", 0);
		if (isLogin == 1) {

			subscriptionTextView2.setVisibility(View.GONE);
		}

		if (!"com.italia.yearly".equals("")) {
			layout2.setVisibility(View.VISIBLE);
			btnYearly = (Button) findViewById(R.id.yearlySubscriptionPrice);
			btnYearly.setOnClickListener(this);
			// A plan counts as owned only when the purchased inventory exists and holds a purchase
			// for that SKU that passes verifyDeveloperPayload; with no inventory the flag is
			// false.
			if (((AppDelegate) getApplication()).getPurchasedInventory() != null) {
				Purchase premiumPurchase = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("com.italia.yearly");
				isYearly = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			} else {
				isYearly = false;
			}

		} else {
			layout2.setVisibility(View.GONE);
		}

		if (!"com.italia.monthly".equals("")) {
			layout3.setVisibility(View.VISIBLE);
			btnMonthly = (Button) findViewById(R.id.monthlySubscriptionPrice);
			btnMonthly.setOnClickListener(this);

			if (((AppDelegate) getApplication()).getPurchasedInventory() != null) {
				Purchase premiumPurchase = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("com.italia.monthly");
				isMonthly = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			} else {
				isMonthly = false;
			}

		} else {
			layout3.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the invalid-credentials dialog without showing it; the caller decides whether to call
	 * show().
	 */
	private AlertDialog displayErrorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invalid Credentials").setMessage("Please provide correct username and password.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onClick(View v) {
		// This check gates every button, login included: where subscriptions are unsupported, any
		// click only produces the complaint.
		if (mHelper.subscriptionsSupported()) {

			// Refreshed on each click so the background upload or logout uses the current stored
			// id.
			guid = appPrefs.getAppPrefs().getString("guid", "");
			String payload = "";

			Map<String, String> event = new HashMap<String, String>();

			// If either plan is already owned, only an alert is shown; otherwise the purchase flow
			// starts and an analytics event is logged at launch, before the outcome is known.
			if (v == btnYearly) {

				if (isMonthly) {
					alert("You're currently subscribed to Monthly Subscription!");
				} else if (isYearly) {
					alert("You're currently subscribed to Yearly Subscription!");
				} else {

					mHelper.launchPurchaseFlow(SubscriptionScreen.this, "com.italia.yearly", IabHelper.ITEM_TYPE_SUBS, RC_REQUEST, mPurchaseFinishedListener,
							payload);
					event.put("yearly_identifier", "com.italia.yearly");
					FlurryAgent.logEvent("SubscriptionPurchase", event);
				}
			} else if (v == btnMonthly) {
				if (isMonthly) {
					alert("You're currently subscribed to Monthly Subscription!");
				} else if (isYearly) {
					alert("You're currently subscribed to Yearly Subscription!");
				} else {

					mHelper.launchPurchaseFlow(SubscriptionScreen.this, "com.italia.monthly", IabHelper.ITEM_TYPE_SUBS, RC_REQUEST, mPurchaseFinishedListener,
							payload);
					event.put("monthly_identifier", "com.italia.monthly");
					FlurryAgent.logEvent("SubscriptionPurchase", event);
				}
			} else if (v == btnRestore) {
				Purchase yearlyPurchases = null;
				Purchase monthlyPurchases = null;

				Purchase oldPurchases1 = null;
				Purchase oldPurchases2 = null;
				Purchase oldPurchases3 = null;

				Map<String, String> event1 = new HashMap<String, String>();

				if (!"com.italia.yearly".equals("") && ((AppDelegate) getApplication()).getPurchasedInventory() != null) {
					event1.put("SKU_YEARLY", "com.italia.yearly");
					yearlyPurchases = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("com.italia.yearly");

				}

				if (!"com.italia.monthly".equals("") && ((AppDelegate) getApplication()).getPurchasedInventory() != null) {
					event1.put("SKU_MONTHLY", "com.italia.monthly");
					monthlyPurchases = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("com.italia.monthly");
				}

				if (!("").equals("") && ((AppDelegate) getApplication()).getPurchasedInventory() != null) {
					event1.put("OLD_SKU1", "");
					oldPurchases1 = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("");
				}

				if (!("").equals("") && ((AppDelegate) getApplication()).getPurchasedInventory() != null) {
					event1.put("OLD_SKU2", "");
					oldPurchases2 = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("");
				}
				if (!("").equals("") && ((AppDelegate) getApplication()).getPurchasedInventory() != null) {
					event1.put("OLD_SKU3", "");
					oldPurchases3 = ((AppDelegate) getApplication()).getPurchasedInventory().getPurchase("");
				}

				FlurryAgent.logEvent("RestorePurchase", event1);

				// When both plans are found, the monthly purchase overwrites subscriptionPurchase
				// because it is assigned second, while purchaseList keeps both.
				if (yearlyPurchases != null) {
					// Add yearly subscription.
					subscriptionPurchase = yearlyPurchases;
					purchaseList.add(yearlyPurchases);
					Log.d("SubscriptionScreen yearly", yearlyPurchases.toString());
					CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen yearly" + yearlyPurchases.toString());
				}
				if (monthlyPurchases != null) {
					subscriptionPurchase = monthlyPurchases;
					purchaseList.add(monthlyPurchases);
					Log.d("SubscriptionScreen monthly", monthlyPurchases.toString());
					CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen monthly" + monthlyPurchases.toString());
				}

				if (oldPurchases1 != null) {
					purchaseList.add(oldPurchases1);
					CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen Old1" + oldPurchases1.toString());
				}

				if (oldPurchases2 != null) {
					purchaseList.add(oldPurchases2);
					CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen Old1" + oldPurchases2.toString());
				}

				if (oldPurchases3 != null) {
					purchaseList.add(oldPurchases3);
					CustomPDFViewerActivity.LOG.debug("\nSubscriptionScreen Old1" + oldPurchases3.toString());
				}

				if (yearlyPurchases != null || monthlyPurchases != null || oldPurchases1 != null || oldPurchases2 != null || oldPurchases3 != null) {

					// isRestore is set before execute so the task sends the whole JSON list rather
					// than a single purchase.
					if (((AppDelegate) this.getApplication()).isNetworkAvailable(getApplicationContext())) {
						isRestore = true;

						new updateSubscription().execute();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionScreen.this);
						builder.setMessage("Network connection not available.").setTitle(CONNECTION_ERROR_TITLE).setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										/**
										 * When user hits ok button, close not
										 * available dialog
										 */
										dialog.dismiss();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}

				} else {

					// Reached only when no lookup found a purchase, including when the purchased
					// inventory is null.
					complain("No subscription linked to your account!");
				}
			} else if (v == btnLogin) {

				// The button text is the login state: "Admin" means logged out, so tapping it
				// opens LoginScreen with the labels this screen received.
				if (btnLogin.getText().equals("Admin")) {
					Intent intent1 = new Intent();

					intent1.setClassName(this, LoginScreen.class.getName());
					intent1.putExtra("LoginText1", loginText1);
					intent1.putExtra("LoginText2", loginText2);
					intent1.putExtra("UserName", userNameLabel);
					intent1.putExtra("Password", passwordLabel);
					intent1.putExtra("ForgotPasswordUrl", forgotPasswordUrl);
					startActivityForResult(intent1, 0);

					finish();
				} else {

					// The logout request runs off the UI thread because it does network I/O; its
					// failures are only printed.
					Thread th = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								guid = appPrefs.getAppPrefs().getString("guid", "");
								PdfServerRequest.logout(guid);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					th.start();

					// Local state is cleared at once, without waiting for the server logout, so
					// the UI shows logged out whatever the request returns.
					SharedPreferences preferences = getSharedPreferences("com.selretra.artist", MODE_PRIVATE);
					SharedPreferences.Editor e = preferences.edit();
					e.putInt("isLogin", 0);
					e.commit();

					// Tablets and phones keep separate viewer caches, and only the one for this
					// device type is cleared.
					if(isTablet){
						CustomPDFViewerActivity.pdfInfoArrayCache=null;
					} else {
						CustomPDFViewerActivity.pdfInfoCache=null;
					}
					
					btnLogin.setText("Admin");

				}

			}

		} else {
			complain("Subscriptions not supported on your device yet. Sorry!");
		}

	}

	@Override
	public void onBackPressed() {
		// After the default handling finishes this screen, the viewer is brought forward;
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing viewer instance.
		super.onBackPressed();
		Intent i = new Intent();
		i.putExtra("flag", "true");
		i.setClass(this, CustomPDFViewerActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// handleActivityResult returns true when the result belongs to the purchase flow, and then
		// delivers it to mPurchaseFinishedListener; any other result goes to the default handling.
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {

		} else {

			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Shows a progress dialog, sends the purchase data to the server on a worker thread, then
	 * dismisses the dialog and closes the screen.
	 */
	private class updateSubscription extends AsyncTask<Void, Integer, Void> {

		String response;

		@Override
		protected void onPreExecute() {
			authenticating = new ProgressDialog(SubscriptionScreen.this);

			authenticating.requestWindowFeature(Window.FEATURE_NO_TITLE);
			authenticating.setMessage("Please wait while we process your request..");

			authenticating.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String jSub = null;
			try {
				Gson gson = new Gson();

				if (purchaseList != null) {
					// Gson turns the collected Purchase objects into one JSON array for the
					// restore upload.
					jSub = gson.toJson(purchaseList);
				}

				Log.d("SubscriptionScreen", "isRestoreValue is" + isRestore);
				CustomPDFViewerActivity.LOG.debug("SubscriptionScreen.....isRestoreValue is" + isRestore);

				// On restore the whole list is sent; after a new purchase only
				// subscriptionPurchase is sent, as its string form.
				if (isRestore) {
					if (jSub != null) {
						PdfServerRequest.updateSubscription(jSub, guid, isRestore);
					}
				} else {
					PdfServerRequest.updateSubscription(subscriptionPurchase.toString(), guid, isRestore);
				}

			} catch (Exception e) {
				// Any exception is logged, and execution still goes on to onPostExecute.
				if (authenticating != null) {

					authenticating.dismiss();

				}
				e.printStackTrace();
				CustomPDFViewerActivity.LOG.error("\nSubscriptionScreen....Exception Occured while updateSubscription" + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (authenticating != null) {

				authenticating.dismiss();

			}

			// An "invalid" response only builds the error dialog; any other response is parsed,
			// and a successful authentication sets result 1 and finishes.
			if (response != null) {
				if (response.equals("invalid")) {
					displayErrorAlert();
				} else {
					// Parse response
					boolean isAuth = ResponseParser.parseAuthenticateUserResponse(response);
					if (isAuth == true) {
						SubscriptionScreen.this.setResult(1);
						finish();
					}
				}
			}

			Log.d("SubscriptionScreen", "Response is = " + response);
			((AppDelegate) SubscriptionScreen.this.getApplication()).setRefresh(true);
			SubscriptionScreen.this.finish();
		}
	}

}
