/*
 * Runs an offscreen WebView that loads the shop page. After each page on the shop's host finishes,
 * it injects a script that reads login data and passes it through the "Android" JavaScript bridge
 * to a LoginListener. startLogin picks the start URL from the shop URL in AppConfig's map,
 * depending on the platform. PageClient tracks the current URL, and both bridge methods drop calls
 * unless that URL is http or https on the shop's host. The map must be loaded and the context must
 * be an Activity.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;

@SuppressLint("NewApi")
public class WebLoginHelper {
    /**
     * Reads the value of the element with id mem_id. If the element is missing, the exception path
     * reports an empty string.
     */
    public String cafeLoginScript = "javascript:(function()" +
            "{try {var UserInfo = document.getElementById('mem_id').value;" +
            "window.Android.Cafe24Login(UserInfo);}" +
            "catch(exception){window.Android.Cafe24Login('');}})()";
    private Context context;
    private WebView webView;
    private AppConfig appConfig;
    private LoginListener loginListener;
    private volatile String currentUrl;
    /**
     * Only logs what the injected script returns; the login data itself arrives through JsBridge.
     */
    private ValueCallback<String> scriptCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            CommonUtil.log(LogLevel.DEBUG, "onReceiveValue : " + value);
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public WebLoginHelper(Context context) {
        this.context = context;
        this.appConfig = AppConfig.getInstance();
        this.webView = new WebView(context);
        //WebSettings 값 설정
        WebSettings settings = webView.getSettings();
        //web viewport 만족하도록 위치조절
        settings.setUseWideViewPort(true);
        //Javascript 사용허용
        settings.setJavaScriptEnabled(true);
        //캐쉬 사용 허용
        settings.setAppCacheEnabled(true);
        //팝업을 자동으로 띄울수있게
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(false);
        //DB사용허용
        settings.setDatabaseEnabled(true);
        //DomStorage허용
        settings.setDomStorageEnabled(true);
        //Plugin 작동
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false); //remove zoom buttons for pinch-to-zoom
        //android 와 javascript 연결
        webView.addJavascriptInterface(new JsBridge(), "Android");
        // LOAD_NO_CACHE makes each load fetch the page again, so the injected scripts read the
        // current session rather than a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies must be allowed per WebView from Lollipop on, and earlier
            // versions have no such setting.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new PageClient());
        // Confirms every alert at once and returns true, so no alert is shown and none blocks the
        // offscreen page.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                result.confirm();
                return true;
            }
        });
    }

    /**
     * Stores the listener before loading, because bridge calls invoke it without a null check.
     * Loading runs on the UI thread as WebView requires, and the cast throws ClassCastException if
     * the context is not an Activity.
     */
    public void startLogin(LoginListener loginListener) {
        this.loginListener = loginListener;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url;
                // One platform loads the shop root. Others append a board path directly to the
                // shop URL, which depends on the trailing slash that StoreInfoTask adds.
                if (ClassRegistry.getInstance().getPlatform() == ShopPlatform.NEW_CAFE24) {
                    url = appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY);
                } else {
                    url = appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY) + "Mobilef/Board/?url=write&mode=add&board_no=4&page=1";
                }
                webView.loadUrl(url);
            }
        });
    }

    public interface LoginListener {
        void onLoginData(String data);
    }

    private boolean isShopPage(String url) {
        if (url == null || appConfig.getConfigMap() == null) {
            return false;
        }
        String shopUrl = appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY);
        if (shopUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri shop = Uri.parse(shopUrl);
        String scheme = page.getScheme();
        String host = page.getHost();
        return host != null && host.equalsIgnoreCase(shop.getHost())
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    public class JsBridge {
        @JavascriptInterface
        public void Cafe24Login(String result) {
            if (!isShopPage(currentUrl)) {
                return;
            }
            CommonUtil.log(LogLevel.ERROR, "++Cafe24Login selectAddress++");
            CommonUtil.log(LogLevel.ERROR, "Cafe24Login JavaScript_Result:" + result);
            // Runs on the bridge thread rather than the UI thread, so the listener must switch
            // threads itself before touching views.
            loginListener.onLoginData(result);
            CommonUtil.log(LogLevel.ERROR, "--Cafe24Login selectAddress--");
        }

        @JavascriptInterface
        public void NewCafe24Login(String result) {
            if (!isShopPage(currentUrl)) {
                return;
            }
            CommonUtil.log(LogLevel.ERROR, "++selectAddress++");
            CommonUtil.log(LogLevel.ERROR, "NewCafe24Login JavaScript_Result:" + result);
            loginListener.onLoginData(result);
            CommonUtil.log(LogLevel.ERROR, "--selectAddress--");
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set at page start so bridge calls from the new page are already checked against its
            // URL, not the previous page's.
            currentUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CommonUtil.log(LogLevel.ERROR, "BACKGROUND onPageFinished : " + url);
            // Set again with the finished URL, which after redirects can differ from the one given
            // to onPageStarted.
            currentUrl = url;
            if (!isShopPage(url)) {
                return;
            }
            String script;

            if (ClassRegistry.getInstance().getPlatform() == ShopPlatform.NEW_CAFE24) {
                script = AppConfig.NEW_LOGIN_SCRIPT;
            } else {
                script = cafeLoginScript;
            }

            // Runs the chosen script in the page; any login data comes back through the bridge,
            // not through scriptCallback.
            CommonUtil.evaluateScript(webView, script, scriptCallback);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            CommonUtil.log(LogLevel.ERROR, "BACKGROUND onReceivedError : " + description);
        }
    }

}
