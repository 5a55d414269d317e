/*
 * Shows a bundled HTML user guide in a WebView with JavaScript enabled, and exposes a bridge
 * object through which the page can zip the app's log file and open a mail chooser with it
 * attached, along with device and app details. Leaving by back or by the close handler returns to
 * CustomPDFViewerActivity with CLEAR_TOP. The static isAddDisplayed flag on that activity is
 * shared state: it is set true on creation and on exit and cleared in onPause, and onResume shows
 * a full-screen advertisement dialog only when it is false and further conditions hold.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.selretra.artist.AppDelegate;
import com.selretra.artist.constants.Constants;
import com.selretra.artist.util.AppWebViewClient;
import com.selretra.artist.util.FullScreenDialog;
import com.selretra.artist.util.LazyListAdapter;
import com.selretra.artist.util.OneComAppPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class InstructionsScreen used for showing user guide . in webview
 * and send emails
 * 
 */
public class InstructionsScreen extends Activity {
	/** The close view. */
	private ImageView closeView;

	/** The app prefs. */
	private OneComAppPrefs appPrefs;
	/**
	 * Push registration id read once in onCreate and placed in the mail body by sendLogs.
	 */
	String regId;

	/** The deletezip. */
	private boolean isDelete = false;
    
	/** The version name. */
	private String versionName;
	String deviceType;
	private boolean isTablet=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		 isTablet=getResources().getBoolean(com.selretra.artist.R.bool.isTablet);
		
		// Tablets follow the sensor orientation while phones stay portrait; deviceType records the
		// same choice as text for the mail body.
		if(isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			deviceType="Android Tablet";
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			deviceType="Android Phone";
		}
		setContentView(com.selretra.artist.R.layout.more_info);
		
		appPrefs = OneComAppPrefs.getSingleInstance();
		regId = GCMRegistrar.getRegistrationId(this);

		closeView = (ImageView) findViewById(com.selretra.artist.R.id.close_button);

		final WebView infoWebView = (WebView) findViewById(com.selretra.artist.R.id.webView1);
		
		// Page scripts reach MyJavaScriptInterface under the name AndroidFunction; only methods
		// marked with JavascriptInterface are callable from them.
		infoWebView.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");

		
		// Set true here so the onResume that follows creation does not show the advertisement;
		// only onPause clears it.
		CustomPDFViewerActivity.isAddDisplayed = true;
		infoWebView.getSettings().setJavaScriptEnabled(true);
		infoWebView.setWebViewClient(new AppWebViewClient(this));
		
		CustomPDFViewerActivity.LOG.debug("\nEntered in instruction screen");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(true); // --Flurry reports the app's location

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		final WebView infoWebView = (WebView) findViewById(com.selretra.artist.R.id.webView1);
		
		infoWebView.getSettings().setPluginState(WebSettings.PluginState.ON); 
		infoWebView.setBackgroundColor(0);
		// Loaded in onStart rather than onCreate, so the guide page reloads each time the screen
		// becomes visible again.
		infoWebView.loadUrl("file:///android_asset/Instructions.html");
	}
	
	/**
	 * The class MyJavaScriptInterface 
	 * is used to call the native code function for implementation 
	 * of file attachment and sending mails 
	 * 
	 */
	public class MyJavaScriptInterface {

		/** The m context. */
		Context mContext;

		/**
		 * Instantiates a new my java script interface.
		 * 
		 * @param c
		 *            the c
		 */
		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * Send logs function open mail screen after creating the zip file of all logs.
		 */
		@JavascriptInterface
		public void sendLogs() {
			// WebView calls bridge methods on a background thread, not the UI thread. Deletes any
			// old Logs.zip, writes a new one holding Logs.log as its single entry, then builds the
			// mail intent; an IOException while zipping is only printed, and the chooser still
			// opens with whatever file is at the path.
			try {
				CustomPDFViewerActivity.LOG.debug("In SendLogs");
				
				String tmpDir=Environment.getExternalStorageDirectory().toString();
			
				File localFile = new File(tmpDir + "/pdfreader/" +  "45f0df33f4d0d51cd23cae6a07faa5b4" + "/Logs.zip");
				if (localFile.exists()) {
					isDelete = localFile.delete();
				}

				CustomPDFViewerActivity.LOG.debug("Send Logs Zip Deleted" + isDelete);

				byte[] buffer = new byte[1024];

				try {
					FileOutputStream fos = new FileOutputStream(tmpDir + "/pdfreader/" + "45f0df33f4d0d51cd23cae6a07faa5b4" + "/Logs.zip");
					ZipOutputStream zos = new ZipOutputStream(fos);
					ZipEntry ze = new ZipEntry("Logs.log");
					zos.putNextEntry(ze);
					FileInputStream in = new FileInputStream(tmpDir + "/pdfreader/" + "45f0df33f4d0d51cd23cae6a07faa5b4" + "/Logs.log");

					int len;
					// Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
					// loop.
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}

					in.close();
					zos.closeEntry();
					zos.close();

					CustomPDFViewerActivity.LOG.debug("New zip Attachment created...");

				} catch (IOException ex) {
					ex.printStackTrace();
				}

				try {
					// If the package lookup fails, versionName keeps its earlier value, which is
					// null on the first call.
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Encoding leaves letters and the dot unchanged, so the name stays Logs.zip and
				// the path matches the file written above.
				String fileName = URLEncoder.encode("Logs.zip", "UTF-8");
				String path = Environment.getExternalStorageDirectory() + "/pdfreader/" +  "45f0df33f4d0d51cd23cae6a07faa5b4" + "/" + fileName.trim();
				Uri uri = Uri.parse("file://" + path);

				// Retrieve the guid from preferences
				String guid = appPrefs.getAppPrefs().getString("guid", "");

				String androidVersion = System.getProperty("os.version"); 
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				CustomPDFViewerActivity.isAddDisplayed=true;
				i.setType("text/plain");
				
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mailhost.example" });
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "3D Artist Italia" + " - Logs Attachment");
				// The Android version line carries the SDK level number; guid is an empty string
				// when the preference is unset.
				i.putExtra(android.content.Intent.EXTRA_TEXT, "Device Type:" + deviceType +"\nAndroid Version:" + Build.VERSION.SDK_INT + "\nAppVersion:" + versionName + "\nGUID:" + guid + "\nPush Token:" + regId);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				mContext.startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Relaunches the viewer with a flag extra holding the string true; CLEAR_TOP removes
		// activities above an existing viewer instance in the task.
		Intent intent = new Intent();
		intent.putExtra("flag", "true");
		intent.setClass(this, CustomPDFViewerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		CustomPDFViewerActivity.isAddDisplayed = true;
		CustomPDFViewerActivity.LOG.debug("\nExit from instruction screen");
		
		startActivity(intent);
		this.finish();
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag lets the next onResume show the advertisement, for example after the
		// user returns from the mail chooser or another app.
		CustomPDFViewerActivity.isAddDisplayed = false;
		CustomPDFViewerActivity.isFullAdd = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		File dirLocation = new File(Constants.BIG_IMAGE_PATH + "/");
		File directory =null;
		// The advertisement appears only when BIG_IMAGE_PATH exists and lists at least one file,
		// the shared flag is false, no list download is running and the network is available.
		if (dirLocation.exists()) {
			directory = dirLocation;
		}
		if (directory != null) {
			File[] files = directory.listFiles();
			if (files != null && files.length > 0) {
				if (CustomPDFViewerActivity.isAddDisplayed == false && LazyListAdapter.isDownloading == false && ((AppDelegate) getApplication()).isNetworkAvailable(getApplicationContext()))
					FullScreenDialog.displayFullScreenAdvertisement(InstructionsScreen.this).show();
			}
		}
	}

	/**
	 * On close click.
	 * 
	 * @param v
	 *            the v
	 */
	public void onCloseClick(View v) {
		
		// Has the public single-View signature that layout onClick attributes call, and repeats
		// onBackPressed's steps: base back handling, relaunching the viewer with CLEAR_TOP, then
		// finishing.
		super.onBackPressed();
		
		Intent intent = new Intent();
		intent.putExtra("flag", "true");
		intent.setClass(this, CustomPDFViewerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		CustomPDFViewerActivity.isAddDisplayed = true;
		
		CustomPDFViewerActivity.LOG.debug("\nExit from instruction screen");
		
		startActivity(intent);
		this.finish();
		
	}

}
