/*
 * Shows a remote translations page in a WebView with JavaScript and DOM storage turned on, keeping
 * link navigation inside the view. MyWebViewClient shows the progress bar when a page starts
 * loading and hides it when loading finishes. The back key steps through the WebView's history
 * before closing the activity.
 */
package com.alreza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class TranslationWebContainer extends Activity {

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load each link itself instead of handing it to
			// another app.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			View progressBar = findViewById(R.id.progressBar1);
			// The bar is looked up on each call and skipped if the layout lacks it.
			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(findViewById(R.id.progressBar1) != null){
				findViewById(R.id.progressBar1).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Assigned in onCreate; onBackPressed reads it, so it is set before any back press can reach
	 * it.
	 */
	private WebView webview; 
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_translation_web_container);

		webview = findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setWebViewClient(new MyWebViewClient());
		webview.loadUrl("http://www.game-server.example/Admin/translations.php");

		Button closeButton = findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	
	@Override
	public void onBackPressed() {
		//If the user hits the back button within the web view we want it to go
		//back through the web history; with none left, the activity closes.
		if (webview.canGoBack()) webview.goBack();
		else super.onBackPressed();
	}
	
	
}
