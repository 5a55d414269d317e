/*
 * Collects a user name and password, sizes the input fields and labels by screen width and device
 * type, and fills its texts and the forgot-password link from intent extras supplied by the
 * caller. Pressing login trims the inputs and reads a stored guid; when both inputs are non-empty
 * and the network is up it runs AuthenticUser, which sends the credentials off the UI thread and
 * handles the reply back on it. A successful reply sets result code 1, stores an isLogin
 * preference, clears a viewer cache and closes the screen.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.selretra.artist.AppDelegate;
import com.selretra.artist.util.OneComAppPrefs;
import com.selretra.artist.util.PdfServerRequest;
import com.selretra.artist.util.ResponseParser;

/**
 * The Class LoginScreen.
 * 
 */
public class LoginScreen extends Activity implements View.OnClickListener {

	/** The login. */
	private Button login;

	/** The back. */
	private Button back;

	/** The user name. */
	private EditText userName;

	/** The password. */
	private EditText password;

	/** The uname. */
	private String uname;

	/** The pass. */
	private String pass;

	/**
	 * Preferences wrapper; its guid entry is sent along with the credentials.
	 */
	private OneComAppPrefs appPrefs;

	/** The guid. */
	private String guid;

	/**
	 * Kept as an activity field so both AuthenticUser callbacks can dismiss it; a new dialog is
	 * created for each request.
	 */
	private ProgressDialog authenticating;
	private TextView loginTextView1;
	private TextView loginTextView2;
	private TextView userNameTextLabel;
	private TextView passwordTextLabel;
	private Button forgotPassword;
	String forgotPasswordUrl;
	String loginText1;
	String loginText2;
	String userNameLabel;
	String passwordLabel;

	private boolean isTablet;
	int width;
	int height;

	public final static String SERVER_ERROR_TITLE = "Server error";
	public final static String SERVER_ERROR_MESSAGE = "Fault error at server.";
	public final static String CONNECTION_ERROR_TITLE = "Connection error";
	public final static String CONNECTION_ERROR_MESSAGE = "Error occured while connecting to server. \nPlease try again.";
	public final static String MSG_OK_TEXT = "OK";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(com.selretra.artist.R.layout.loginscreen);

		/** Check whether the device is a tablet **/
		isTablet = getResources().getBoolean(com.selretra.artist.R.bool.isTablet);

		appPrefs = OneComAppPrefs.getSingleInstance();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		CustomPDFViewerActivity.LOG.debug("\nEntered in login screen");
		initUI();

		// The caller supplies the label texts and ForgotPasswordUrl as extras; that URL must be
		// present, since equals is called on it, and an empty value hides the forgot-password
		// button.
		Intent intent = getIntent();
		if (intent != null) {
			loginText1 = intent.getStringExtra("LoginText1");
			loginText2 = intent.getStringExtra("LoginText2");
			userNameLabel = intent.getStringExtra("UserName");
			passwordLabel = intent.getStringExtra("Password");

			loginTextView1.setText(loginText1);
			loginTextView2.setText(loginText2);
			userNameTextLabel.setText(userNameLabel);
			passwordTextLabel.setText(passwordLabel);

			forgotPasswordUrl = intent.getStringExtra("ForgotPasswordUrl");
			if (forgotPasswordUrl.equals("")) {
				forgotPassword.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.setReportLocation(true); // --Flurry reports the app's location
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Inits the ui.
	 */
	private void initUI() {

		login = (Button) findViewById(com.selretra.artist.R.id.btn_login);
		login.setOnClickListener(this);
		back = (Button) findViewById(com.selretra.artist.R.id.btn_cancel);
		back.setOnClickListener(this);
		forgotPassword = (Button) findViewById(com.selretra.artist.R.id.forgotPassword);
		forgotPassword.setOnClickListener(this);

		loginTextView1 = (TextView) findViewById(com.selretra.artist.R.id.loginText1);
		loginTextView2 = (TextView) findViewById(com.selretra.artist.R.id.loginText2);

		userNameTextLabel = (TextView) findViewById(com.selretra.artist.R.id.lbl_username1);
		passwordTextLabel = (TextView) findViewById(com.selretra.artist.R.id.lbl_password1);

		userName = (EditText) findViewById(com.selretra.artist.R.id.edit_username);
		password = (EditText) findViewById(com.selretra.artist.R.id.edit_password);

		/** Dynamic view creation, get window size **/
		if (isTablet) {
			// Tablets give the fields half the width and indent labels by a quarter; phones use 80
			// percent and a tenth. On a 1200 px tablet fields are 600 px with a 300 px label
			// margin; on a 720 px phone, 576 px and 72 px.
			userName.getLayoutParams().width = (int) (width * 0.5);
			password.getLayoutParams().width = (int) (width * 0.5);

			// The cast requires the labels' parent layout to use margin-capable layout params;
			// setLayoutParams is called so the new margin takes effect on the next layout pass.
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) userNameTextLabel.getLayoutParams();
			margins.setMargins((int) (width * 0.25), 0, 0, 0);
			userNameTextLabel.setLayoutParams(margins);
			ViewGroup.MarginLayoutParams margins1 = (ViewGroup.MarginLayoutParams) passwordTextLabel.getLayoutParams();
			margins1.setMargins((int) (width * 0.25), 0, 0, 0);
			passwordTextLabel.setLayoutParams(margins1);
		} else {
			userName.getLayoutParams().width = (int) (width * 0.8);
			password.getLayoutParams().width = (int) (width * 0.8);

			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) userNameTextLabel.getLayoutParams();
			margins.setMargins((int) (width * 0.1), 0, 0, 0);
			userNameTextLabel.setLayoutParams(margins);
			ViewGroup.MarginLayoutParams margins1 = (ViewGroup.MarginLayoutParams) passwordTextLabel.getLayoutParams();
			margins1.setMargins((int) (width * 0.1), 0, 0, 0);
			passwordTextLabel.setLayoutParams(margins1);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the viewer's shared advertisement flag before leaving, as the cancel button also
		// does.
		CustomPDFViewerActivity.isAddDisplayed = true;

		this.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		if (v == login) {
			Log.d("In Login", "");
			// Inputs are trimmed, so entries made only of spaces count as empty and bring up the
			// valid-credentials alert.
			uname = userName.getText().toString().trim();
			pass = password.getText().toString().trim();
			// fetching guid from preference
			guid = appPrefs.getAppPrefs().getString("guid", "");
			if ((uname.length() <= 0 || pass.length() <= 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Please provide valid credentials.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			} else {

				// AuthenticUser reads the uname, pass and guid fields set just above from its
				// background thread.
				if (((AppDelegate) getApplication()).isNetworkAvailable(getApplicationContext())) {

					CustomPDFViewerActivity.LOG.debug("\nAfter entering username and password webservice call is made to server to authenticateuser");
					new AuthenticUser().execute();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Network connection not available.").setTitle(CONNECTION_ERROR_TITLE).setCancelable(false).setPositiveButton(MSG_OK_TEXT, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		}
		else if (v == back) {
			CustomPDFViewerActivity.isAddDisplayed = true;
			finish();

		} else if (v == forgotPassword) {
			// Passes on the URL read from the intent in onCreate, under the extra key url.
			Intent intent = new Intent(this, ForgotPasswordActivity.class);
			intent.putExtra("url", forgotPasswordUrl);
			startActivity(intent);
		}
	}

	/**
	 * Display error alert.
	 * 
	 * @return the alert dialog
	 */
	private AlertDialog displayErrorAlert() {
		// Returns the dialog without showing it; onPostExecute shows it when the server answers
		// invalid.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Invalid Credentials").setMessage("Please provide correct username and password.");

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * The Class AuthenticUser class is handeled as AsyncTask to run thread in background to send authenticateuser request
	 * to server
	 */
	private class AuthenticUser extends AsyncTask<Void, Integer, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute; stays null when the request throws.
		 */
		String response;

		/**
		 * Runs on the UI thread before the request, so the dialog is visible while doInBackground
		 * works.
		 */
		protected void onPreExecute() {
			authenticating = new ProgressDialog(LoginScreen.this);
			authenticating.requestWindowFeature(Window.FEATURE_NO_TITLE);
			authenticating.setMessage("Authenticating......");
			authenticating.show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception is logged and leaves response null, so onPostExecute then only
				// dismisses the dialog.
				response = PdfServerRequest.authenticateUser(uname, pass, guid);
			} catch (Exception e) {
				if (authenticating != null) {
					authenticating.dismiss();
				}
				e.printStackTrace();
				CustomPDFViewerActivity.LOG.debug(e.getMessage());
				CustomPDFViewerActivity.LOG.debug("Exception occured while getting the response of authenticateUser in Login Screen ");
			}

			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			if (authenticating != null) {
				authenticating.dismiss();
			}

			if (response != null) {
				// Trimmed before comparing, so invalid with surrounding whitespace still shows the
				// credentials alert; any other answer that the parser rejects leaves the screen
				// open.
				response = response.trim();
				if (response.equals("invalid")) {
					displayErrorAlert().show();
				} else if (ResponseParser.parseAuthenticateUserResponse(response)) {
					// Result code 1 reaches a caller that started this screen for a result.
					LoginScreen.this.setResult(1);

					((AppDelegate) LoginScreen.this.getApplication()).setRefresh(true);
					SharedPreferences apazinePref = LoginScreen.this.getSharedPreferences("com.selretra.artist", Context.MODE_PRIVATE);
					// Stores isLogin as 1 in the private preference file com.selretra.artist;
					// commit writes synchronously on the UI thread.
					apazinePref.edit().putInt("isLogin", 1).commit();
					CustomPDFViewerActivity.isAddDisplayed = true;
					if (isTablet) {
						// Only the cache used by this device type is cleared: pdfInfoArrayCache on
						// tablets, pdfInfoCache on phones.
						CustomPDFViewerActivity.pdfInfoArrayCache = null;
					} else {
						CustomPDFViewerActivity.pdfInfoCache = null;
					}

					LoginScreen.this.finish();
				}
			}
		}
	}

}
