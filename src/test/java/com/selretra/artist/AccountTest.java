/*
 * Runs the subscription, login and logout flows under Robolectric, starting from the main screen.
 * Robolectric doesn't launch the activities that screens start, so each step builds the next
 * activity from the intent the previous one tried to start. The waitFor, row, preview, edition and
 * server helpers come from AppTestSupport. Account state is read from two preference files: the
 * guid in OneComAppPrefs and the isLogin flag in the package's own file.
 */
package com.selretra.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.activity.ForgotPasswordActivity;
import com.selretra.artist.activity.LoginScreen;
import com.selretra.artist.activity.SubscriptionScreen;
import com.selretra.artist.billing.IabHelper;
import com.selretra.artist.billing.Owned;
import com.selretra.artist.util.PdfServerRequest;
import com.selretra.artist.util.ResponseParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestSupport {

	private ActivityController<CustomPDFViewerActivity> main;

	private CustomPDFViewerActivity startMain() throws Exception {
		// setup runs the lifecycle through resume, so onResume starts the catalogue load, and the
		// wait lasts until row 0 exists.
		main = Robolectric.buildActivity(CustomPDFViewerActivity.class).setup();
		waitFor(() -> row(main.get(), 0) != null);
		return main.get();
	}

	/** The subscription screen as the preview dialog's Subscribe button opens it. */
	private SubscriptionScreen openSubscriptionScreen() throws Exception {
		// Uses the preview for row 0's list_image2 slot and taps its Subscribe button.
		preview(startMain(), 0, R.id.list_image2).findViewById(R.id.subscribe).performClick();
		// Pausing saves the catalogue as leaving the screen would, and lets a later main.resume
		// act as a return to it.
		main.pause();
		// getNextStartedActivity answers the intent that the main screen tried to start, and the
		// test builds that activity itself.
		return Robolectric.buildActivity(SubscriptionScreen.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	/** The login screen as the subscription screen's Admin button opens it. */
	private LoginScreen openLoginScreen() throws Exception {
		SubscriptionScreen subscription = openSubscriptionScreen();
		Button admin = subscription.findViewById(R.id.loginBtn);
		assertEquals("Admin", admin.getText());
		admin.performClick();
		return Robolectric.buildActivity(LoginScreen.class, shadowOf(subscription).getNextStartedActivity()).setup().get();
	}

	private static void login(LoginScreen login, String user, String password) {
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String guid() {
		// An empty string means no guid was stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("OneComAppPrefs", Context.MODE_PRIVATE).getString("guid", "");
	}

	private static int isLogin() {
		// Answers 0 when the key is absent, so a fresh install counts as logged out.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.selretra.artist", Context.MODE_PRIVATE).getInt("isLogin", 0);
	}

	/** The main screen comes back and reloads; the subscriber-only edition then opens. */
	private void mainReloadsWithSubscriberEditionOpen() throws Exception {
		// onResume reloads only because the cache was cleared or the refresh flag set, so this
		// wait also proves that one of them happened.
		main.resume();
		waitFor(() -> CustomPDFViewerActivity.pdfInfoCache != null && "0".equals(edition("104").getIsSubscribeOnly()));
	}

	@Test
	public void unpaidSubscriptionFails() throws Exception {
		SubscriptionScreen subscription = openSubscriptionScreen();
		assertEquals("Subscribe and read every edition.", ((TextView) subscription.findViewById(R.id.subscriptionText1)).getText());
		subscription.findViewById(R.id.monthlySubscriptionPrice).performClick();
		// With no purchase recorded, the billing flow reports the monthly product as not bought,
		// and the screen shows that error in an alert.
		assertEquals("Error: Error purchasing: IabResult: Google Play can't be reached: com.italia.monthly was not bought", latestAlert());
	}

	@Test
	public void restoreSendsOwnedSubscriptionsAndOpensSubscriberEditions() throws Exception {
		// Marks a yearly subscription as owned in the inventory AppDelegate holds, before any
		// screen opens.
		Owned.own(((AppDelegate) RuntimeEnvironment.getApplication()).getPurchasedInventory(), "com.italia.yearly", IabHelper.ITEM_TYPE_SUBS);
		SubscriptionScreen subscription = openSubscriptionScreen();
		subscription.findViewById(R.id.monthlySubscriptionPrice).performClick();
		// An owned subscription stops the monthly one from being bought.
		assertEquals("You're currently subscribed to Yearly Subscription!", latestAlert());

		subscription.findViewById(R.id.restoreBtn).performClick();
		waitFor(subscription::isFinishing);
		// The last subscription the server received must be this device's guid, a space and a JSON
		// array naming the yearly SKU. The guid goes into the pattern unescaped, which works
		// because a UUID's hex digits and hyphens are literal in a regex.
		assertTrue(server.subscriptions().get(server.subscriptions().size() - 1).matches(guid() + " \\[.*\"mSku\":\"com.italia.yearly\".*\\]"));
		mainReloadsWithSubscriberEditionOpen();
	}

	@Test
	public void restoreWithoutSubscription() throws Exception {
		openSubscriptionScreen().findViewById(R.id.restoreBtn).performClick();
		// Restoring without an owned subscription shows this error.
		assertEquals("Error: No subscription linked to your account!", latestAlert());
	}

	@Test
	public void acceptedLoginOpensSubscriberEditionsAndLogoutClosesThem() throws Exception {
		LoginScreen login = openLoginScreen();
		assertEquals("Sign in", ((TextView) login.findViewById(R.id.loginText1)).getText());
		login(login, "reader", "artist2026");
		waitFor(login::isFinishing);
		// A successful login stores isLogin 1 and clears the phone cache, and the cleared cache is
		// what makes the resume below reload.
		assertEquals(1, isLogin());
		assertNull(CustomPDFViewerActivity.pdfInfoCache);
		mainReloadsWithSubscriberEditionOpen();

		main.pause();
		// Built without an intent, as a fresh visit, so the button label comes from the stored
		// login state alone.
		SubscriptionScreen subscription = Robolectric.buildActivity(SubscriptionScreen.class).setup().get();
		Button logout = subscription.findViewById(R.id.loginBtn);
		assertEquals("Disconnettersi", logout.getText());
		// The label and flag change at once, while the catalogue change is checked on the server
		// below.
		logout.performClick();
		assertEquals("Admin", logout.getText());
		assertEquals(0, isLogin());
		assertNull(CustomPDFViewerActivity.pdfInfoCache);
		// Asks the server directly rather than through the main screen, and waits until the
		// edition at index 3 is subscriber-only again.
		waitFor(() -> "1".equals(ResponseParser.parseMagazines(PdfServerRequest.getMagazines(guid())).get(3).getIsSubscribeOnly()));
	}

	@Test
	public void refusedLogin() throws Exception {
		LoginScreen login = openLoginScreen();
		login(login, "reader", "wrong");
		// The alert may not exist yet, so the wait first checks for a dialog and then compares its
		// title.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Invalid Credentials".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// A refused login leaves the screen open and isLogin at 0.
		assertFalse(login.isFinishing());
		assertEquals(0, isLogin());
	}

	@Test
	public void loginChecksFieldsAndNetwork() throws Exception {
		LoginScreen login = openLoginScreen();
		// An empty password gets the credentials alert; the network alert is tested next, with
		// both fields filled.
		login(login, "reader", "");
		assertEquals("Please provide valid credentials.", latestAlert());

		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo answers null, which is the offline case.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		login(login, "reader", "artist2026");
		assertEquals("Network connection not available.", latestAlert());
	}

	@Test
	public void forgotPasswordOpensItsPage() throws Exception {
		LoginScreen login = openLoginScreen();
		login.findViewById(R.id.forgotPassword).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, page).setup().get();
		// The address has to reach ForgotPasswordActivity through LoginScreen's intent and equal
		// the test server's forgot-password file.
		assertEquals(server.baseUrl() + "files/ForgotPassword.html", shadowOf((WebView) forgot.findViewById(R.id.preview_website_webView)).getLastLoadedUrl());

		// An empty ForgotPasswordUrl extra must hide the link altogether.
		Intent withoutPage = new Intent(RuntimeEnvironment.getApplication(), LoginScreen.class).putExtra("ForgotPasswordUrl", "");
		Activity hidden = Robolectric.buildActivity(LoginScreen.class, withoutPage).setup().get();
		assertEquals(View.GONE, hidden.findViewById(R.id.forgotPassword).getVisibility());
	}
}
