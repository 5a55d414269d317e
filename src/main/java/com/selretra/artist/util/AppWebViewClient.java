/*
 * Set on a web view, it checks every link the page follows. An address containing
 * youtube.com/watch starts YoutubeViewerActivity with the full address as the "url" extra, and
 * returning true stops the web view from loading it.
 */
package com.selretra.artist.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selretra.artist.activity.YoutubeViewerActivity;

/**
 * Plays YouTube links in YoutubeViewerActivity; other links load in the web view.
 */
public class AppWebViewClient extends WebViewClient {

	private Activity activity;

	public AppWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.contains("youtube.com/watch")) {
			Intent intent = new Intent(activity, YoutubeViewerActivity.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
			return true;
		}
		return false;
	}
}
