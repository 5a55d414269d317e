/*
 * Shows a splash layout and, through a delayed task on a main-thread Handler, starts
 * CustomPDFViewerActivity and finishes itself after six seconds; onDestroy removes that task, so
 * leaving the splash first cancels the launch.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.selretra.artist.constants.Constants;
import com.selretra.artist.util.OneComAppPrefs;
import com.selretra.artist.util.ResponseParser;

import java.io.File;
import java.net.URL;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds before the viewer starts.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 6000; /* 6 seconds */
	URL url;
	File file;
	public static String key;
	SharedPreferences apazinePref;
	/**
	 * Created along with the activity on the main thread, so the posted Runnable runs there too.
	 */
	private final Handler handler = new Handler();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			setContentView(com.selretra.artist.R.layout.splash);
		
		CustomPDFViewerActivity.LOG.debug("Enter in splash");
				
		/* Handler to start the Menu-Activity and close this Splash-Screen after some seconds; leaving the splash first cancels it.*/
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(SplashActivity.this, CustomPDFViewerActivity.class);
				CustomPDFViewerActivity.LOG.debug("Exit from splash");
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();

			}
		}, SPLASH_DISPLAY_LENGTH);

	}
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Clean up.
	 */
	private void doCleanUp() {
		// Sets the preferences context before fetching the shared instance. On the first run, when
		// isUserComingFirstTime is absent, deletes the app's pdfreader subdirectory if it exists
		// and then records the flag, so later runs only log.
		OneComAppPrefs.setContext(SplashActivity.this);
		apazinePref = OneComAppPrefs.getSingleInstance().getAppPrefs();
		if (apazinePref.contains("isUserComingFirstTime")) {
			Log.i("SplashActivity.doCleanUp", "UserAlreadySubscribed");
		} else {
			Log.i("SplashActivity.doCleanUp", "UserSubscribedFirstTime");
			File pdfReaderFile = new File(Constants.EXTERNAL_STORAGE_DIRECTORY + "/pdfreader/" + "45f0df33f4d0d51cd23cae6a07faa5b4");
			if (pdfReaderFile.exists() && pdfReaderFile.isDirectory()) {
				ResponseParser.deleteDirectory(pdfReaderFile);
			}

			apazinePref.edit().putBoolean("isUserComingFirstTime", true).commit();
		}
	}
}
