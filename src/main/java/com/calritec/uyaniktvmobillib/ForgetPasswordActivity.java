/*
 * Opens a WebView on the URL that the starting intent passes.
 */
package com.calritec.uyaniktvmobillib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the forgot-password page given in the extra "com.calritec.uyaniktvlib.BASE_HELP_URL".
 */
public class ForgetPasswordActivity extends Activity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_helpview);

		mWebView = (WebView) findViewById(R.id.helpView);
		// A plain WebViewClient keeps followed links inside this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The intent must carry extras, since getExtras() is null without them.
		mWebView.loadUrl(getIntent().getExtras().getString("com.calritec.uyaniktvlib.BASE_HELP_URL"));
	}
}
