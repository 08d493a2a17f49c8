/*
 * Hosts a blurred, title-less web page whose address comes from the "url" extra, and watches taps
 * for a zip-code search link. Each time a finger lifts, the WebView's hit test result is checked.
 * An anchor whose link contains the SearchZipCode script call is URL-decoded and stored as the
 * selected value in AppConfig. The activity then finishes so the caller can read that value, while
 * other taps pass through untouched.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PopupWebView extends Activity {
	protected Intent intent;
	private WebView webView;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.popupwebview);
		intent = getIntent();
		webView = (WebView) findViewById(R.id.webPopup);
		webView.loadUrl(intent.getStringExtra("url"));
		webView.setOnTouchListener(touchListener);
		webView.setWebViewClient(new PopupWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setDomStorageEnabled(true);
	}

	/**
	 * Returning false below lets the WebView still handle every touch, so scrolling and ordinary
	 * link handling keep working.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				String url;
				// Describes the element under the last touch; on ACTION_UP that is the element
				// just tapped.
				WebView.HitTestResult hr = webView.getHitTestResult();
				if (hr == null) {
					Log.i("cs", "NULL");
				} else {
					CommonUtil.log(LogLevel.ERROR, "" + hr.getType());

					if (hr.getExtra() != null && hr.getExtra().length() > 0) {
						CommonUtil.log(LogLevel.ERROR, "getExtra" + hr.getExtra());
					}

					if (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && hr.getExtra().contains("javascript:SearchZipCode")) {
						url = hr.getExtra();
						CommonUtil.log(LogLevel.ERROR, url);
						try {
							// Turns percent escapes in the link back into characters before the
							// value is stored; for example, %20 becomes a space.
							url = URLDecoder.decode(url, "utf-8");
						} catch (UnsupportedEncodingException e) {
							AppConfig.getInstance().setSelectedValue(null);
							finish();
							e.printStackTrace();
						}
						CommonUtil.log(LogLevel.ERROR, url);
						AppConfig.getInstance().setSelectedValue(url);
						finish();
					}
				}
				break;
			}

			return false;
		}

	};

	class PopupWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			CommonUtil.log(LogLevel.ERROR, "PopupWebView shouldOverrideUrl : " + url);
			// Defers to the default behaviour so the WebView loads the link itself; the override
			// only logs the address.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
