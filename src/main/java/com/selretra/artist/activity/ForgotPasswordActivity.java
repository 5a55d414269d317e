/*
 * A plain WebViewClient keeps links tapped on the page inside this screen's web view instead of
 * handing them to another app. The address is read once, when the screen is created.
 */
package com.selretra.artist.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selretra.artist.R;

/**
 * Shows the forgot password page given in the "url" extra.
 */
public class ForgotPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_website);

		WebView webView = (WebView) findViewById(R.id.preview_website_webView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
