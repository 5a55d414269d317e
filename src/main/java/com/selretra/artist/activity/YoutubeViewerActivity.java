/*
 * Plays a YouTube video inside a WebView. On every start it reads the "url" extra, turns the watch
 * link into an embed link taken from its "v" query parameter, wraps that link in a full-page
 * iframe, and loads the HTML with AppWebViewClient handling navigation. The analytics session is
 * opened in onStart and closed in onStop.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.selretra.artist.R;
import com.selretra.artist.util.AppWebViewClient;

public class YoutubeViewerActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_website);

		final WebView v = (WebView) YoutubeViewerActivity.this.findViewById(R.id.preview_website_webView);
		// The client is set once here, while the page itself is rebuilt in onStart, so returning
		// to the screen reloads the video.
		v.setWebViewClient(new AppWebViewClient(YoutubeViewerActivity.this));

		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.setReportLocation(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		final WebView v = (WebView) YoutubeViewerActivity.this.findViewById(R.id.preview_website_webView);

		// The launching intent must carry the extras bundle with a "url" string.
		String baseUrl = getIntent().getExtras().getString("url");
		v.getSettings().setPluginState(WebSettings.PluginState.ON);

		String mimeType = "text/html";
		String encoding = "utf-8";
		
		// loadData treats this text as URL-encoded, so "%25" becomes "%", giving a 100% wide and
		// 95% high player.
		String playVideo ="<html><body  style=\"background: black;\"><iframe class=\"youtube-player\" width=\"100%25\" height=\"95%25\" type=\"text/html\"  src=\"" + getEmbedYouTubeUrl(baseUrl)+ "\" frameborder=\"0\"></body></html>";

		
		
		v.loadData(playVideo, mimeType, encoding);

		Log.i("YoutubeViewerActivity ", "In Started " + baseUrl + ", " + playVideo);
		
		
	}

	@Override
	protected void onStop() {

		super.onStop();
		FlurryAgent.onEndSession(this);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private String getEmbedYouTubeUrl(String youtubeWatchUrl) {
		Uri uri = Uri.parse(youtubeWatchUrl);
		// encoded so the id cannot break out of the iframe's src attribute
		String videoId = Uri.encode(uri.getQueryParameter("v"));
		return "http://www.youtube.com/embed/" + videoId;

	}

}
