/*
 * Shows the intent's data URI in a WebView that has back and forward buttons. JavaScript is
 * enabled and file access is disabled. Links the WebView judges valid stay inside it; other
 * schemes and downloads are passed to ACTION_VIEW intents. After each button click, the forward
 * button is enabled or disabled to match the WebView's history.
 */
package com.cyrarex.kakalib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.syderia.aliwearapp.R;

public class KakaLibWebActivity extends Activity {

	private WebView mWebView;

	public  static final String TAG = KakaLibWebActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(KakaLibResourceUtil.getLayoutIdByName(this, "kakalib_web", R.layout.kakalib_web));

		Intent i = getIntent();
		// init always runs when there is an intent, so mWebView is set even when the URI is null.
		if(i != null){
			Uri uri = i.getData();
			init(uri);
		}else{
			finish();
		}

      //back
		final int buttonWebViewBack = KakaLibResourceUtil.getIdByName(this,"buttonWebViewBack",R.id.buttonWebViewBack);

		final View backButton = findViewById(buttonWebViewBack);

     // forward
		final int buttonWebViewForward = KakaLibResourceUtil.getIdByName(this, "buttonWebViewForward", R.id.buttonWebViewForward);

		final View forWardButton = findViewById(buttonWebViewForward);

      // A newly opened page has no forward history.
      forWardButton.setEnabled(false);

      View.OnClickListener navButtonClickListener = new View.OnClickListener() {

		@Override public void onClick(View v) {
			if (v.getId() == buttonWebViewBack) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					// Back with no history closes the screen; returning here skips the
					// button-state update.
					finish();
					return;
				}
			} else if (v.getId() == buttonWebViewForward) {
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
			}

			// Runs after either button, so the forward button follows the history left by goBack
			// or goForward.
			if (!mWebView.canGoForward()) {//否则，如果不能前进
				forWardButton.setEnabled(false);//禁用前进按钮
			} else {
				forWardButton.setEnabled(true);
			}
		}
	};

      backButton.setOnClickListener(navButtonClickListener);
      forWardButton.setOnClickListener(navButtonClickListener);
	}


	private void init(Uri uri) {
		mWebView = (WebView)findViewById(KakaLibResourceUtil.getIdByName(this,"kakalib_webview",R.id.kakalib_webview));
		// With no URI the WebView is found but nothing is loaded.
		if(uri == null)
			return;

		String url = uri.toString();

		String userAgent = mWebView.getSettings().getUserAgentString();
		if(!TextUtils.isEmpty(userAgent)){
			// Every "Chrome" in the agent string becomes the app's package name, for example
			// "Chrome/60" becomes "<package>/60".
			userAgent = userAgent.replace("Chrome", this.getPackageName());
			mWebView.getSettings().setUserAgentString(userAgent);
		}

		mWebView.setWebViewClient(webViewClient);
		KakaLibLog.Logi(TAG, "will load url + " + url);
		
		// Downloads are opened as ACTION_VIEW intents; if nothing can handle one, the failure is
		// swallowed.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}catch(Exception e){
					//not handle
				}
			}
		});

		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);

	}

	/**
	 * URLs that URLUtil.isValidUrl accepts, such as http or https, return false and load in the
	 * WebView. Others, such as "tel:123", return true and are sent as ACTION_VIEW intents, and a
	 * failure to start one is ignored.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			if(URLUtil.isValidUrl(url)){
				return false;
			}else{
				result = true;
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}catch(Exception e){}
			}

			return result;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
	}
}
