package com.tallanix.savethispage;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a saved page offline. The "starturl" extra is the file URI of the page's 1.html.
 */
public class SavedPageViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(getIntent().getStringExtra("starturl"));
	}

}
