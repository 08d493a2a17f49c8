/*
 * Opens the page at the "url" extra in a popup WebView created through the page's own window.open
 * call. onCreate enables multiple windows and then runs a script in the main WebView that opens
 * the address. The chrome client's onCreateWindow builds popupWebView, hides the main view, adds
 * the popup to base_frame and hands it over through WebViewTransport, so the page loads there.
 * Links that are not http or https are passed to other apps with ACTION_VIEW. The popup's clients
 * drive the progress bar, and a script closing the window finishes the activity.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ShareActivity extends Activity {
	private String url = "";// 웹뷰로 띄울 주소
	/**
	 * Read in onKeyDown, where the value "delivery" makes any key press finish the activity.
	 */
	private String type = "";// 타입값

	private WebView webView;
	private ProgressBar progressBar;
	private WebView popupWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		url = getIntent().getStringExtra("url");
		type = getIntent().getStringExtra("type");

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.custom_progress));

		webView.getSettings().setJavaScriptEnabled(true);
		// WebView needs both settings for the window.open call below to reach onCreateWindow
		// rather than being ignored.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		String userAgent = webView.getSettings().getUserAgentString();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					// Other schemes are handed to whichever app can view them, and returning true
					// keeps the WebView from loading them itself.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Called on the main thread each time the page calls window.open; each call
				// replaces the popupWebView reference.
				popupWebView = new WebView(ShareActivity.this);
				popupWebView.getSettings().setAllowFileAccess(true);
				popupWebView.getSettings().setDatabaseEnabled(true);
				popupWebView.getSettings().setJavaScriptEnabled(true);
				popupWebView.getSettings().setDomStorageEnabled(true);
				popupWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

				popupWebView.getSettings().setSupportMultipleWindows(true);
				popupWebView.getSettings().setAppCacheEnabled(true);
				popupWebView.getSettings().setUseWideViewPort(true);

				popupWebView.getSettings().setBuiltInZoomControls(true);
				popupWebView.getSettings().setDisplayZoomControls(false);
				popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

				popupWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// Only the popup reports progress, because the main WebView has no
						// progress handler.
						progressBar.setProgress(newProgress);
					}

					@Override
					public void onCloseWindow(WebView window) {
						super.onCloseWindow(window);

						// Runs when the page script closes its window, which ends the whole
						// activity.
						ShareActivity.this.finish();

					}
				});
				popupWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						progressBar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {

							return super.shouldOverrideUrlLoading(view, url);
						} else {

							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							return true;
						}
					}

				});

				// The WebViewTransport in resultMsg carries the new window back to WebView.
				// setWebView must receive the view before sendToTarget, which then loads the
				// requested address into it.
				WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
				// Hiding the main WebView leaves only the popup visible inside base_frame.
				webView.setVisibility(View.GONE);

				FrameLayout frame = (FrameLayout) findViewById(R.id.base_frame);
				frame.addView(popupWebView);
				trans.setWebView(popupWebView);
				resultMsg.sendToTarget();
				return true;
			}

		});
		// 자바스크립트 문자열 안에 넣기 위해 역슬래시와 작은따옴표를 이스케이프
		String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; for example, a'b becomes a\'b. A null url becomes the literal
		// text null inside the quotes.
		webView.loadUrl("javascript:window.open('" + safeUrl + "')");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			// In delivery mode any key, not just back, finishes the activity, and the event still
			// goes on to super.
			if (type != null && type.equals("delivery")) {
				finish();
			} else if (keyCode == KeyEvent.KEYCODE_BACK && this.popupWebView.canGoBack()) {
				this.popupWebView.goBack();
				// Returning true consumes the back press, so the activity stays open while the
				// popup still has history.
				return true;
			}
		}catch(Exception e){
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onPostResume() {
		super.onPostResume();
	}
}
