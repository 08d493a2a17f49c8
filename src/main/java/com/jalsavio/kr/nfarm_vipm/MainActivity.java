/*
 * Hosts the shop's mobile site in a WebView and turns it into an app: a bottom bar of buttons, a
 * JavaScript bridge named Android, push-message and coupon handling, and the routing of non-web
 * links to other installed apps. onCreate only shows a splash image and starts a StoreInfoTask
 * whose StoreInfoHandler callback receives this activity. setupWebView, setupProgressBar,
 * initBottomMenu and handleIntent all read the WebView or AppConfig's config map, so the map must
 * be filled and the WebView created before handleIntent loads the shop URL. PageClient watches
 * every navigation: it hands payment, security and store links to Intents through
 * parseBrowsableIntent, and it drives the coupon flow through the couponRequested,
 * registerPageLoading and loginFailed flags that showCouponDialog and the bridge set. Results of
 * started activities come back to onActivityResult keyed by fixed request codes. While popupMode
 * is on, back, forward and close act on popupView instead of the main WebView.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalsavio.kr.nfarm_vipm.coupon.CouponHandlerFactory;
import com.jalsavio.kr.nfarm_vipm.coupon.PushBenefitTask;
import com.jalsavio.kr.nfarm_vipm.coupon.ShopCouponHandler;
import com.jalsavio.kr.nfarm_vipm.data.ShopInfo;
import com.jalsavio.kr.nfarm_vipm.event.PageStateManager;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.AppState;
import com.jalsavio.kr.nfarm_vipm.util.BarcodeDialog;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;
import com.jalsavio.kr.nfarm_vipm.util.CouponWebHelper;
import com.jalsavio.kr.nfarm_vipm.util.CustomWebView;
import com.jalsavio.kr.nfarm_vipm.util.LoadingDialog;
import com.jalsavio.kr.nfarm_vipm.util.PopupDialog;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;
import com.jalsavio.kr.nfarm_vipm.util.StoreInfoTask;
import com.jalsavio.kr.nfarm_vipm.util.WebLoginHelper;

import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is also the OnClickListener of every bottom-bar item, so all items share onClick
 * and are told apart only by their view id.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Kept so reloadListener can replay handleIntent with the original extras; onNewIntent passes
     * its new Intent straight to handleIntent without storing it here, so a reload always uses the
     * first launch's Intent.
     */
    protected Intent launchIntent;
    /**
     * Pending file-chooser answer for request 10001, taking one Uri; onActivityResult calls it
     * once and then clears it.
     */
    ValueCallback<Uri> uploadCallback;
    /**
     * Pending file-chooser answer for request 10004, taking a Uri array; onActivityResult always
     * calls it, null on cancel, and then clears it so a later chooser can set a new one.
     */
    ValueCallback<Uri[]> uploadCallbackLollipop;
    ProgressBar loadingBar;
    /**
     * While popupMode is true, back, forward, home, the hardware back key and the payment-app
     * returns act on popupView, closing it with a window.close() script where needed, rather than
     * on webView.
     */
    CustomWebView popupView;
    boolean popupMode;
    WebView webView;
    private BarcodeDialog barcodeDialog;
    private AlarmSettingsPopup alarmSettingsPopup;
    private ProgressBar progressBar;
    private LoadingDialog progressDialog;
    FrameLayout splashContainer;
    ImageView splashImage;
    ShopCouponHandler couponHandler;
    LinearLayout bottomLayout;
    private String directLink;
    /**
     * Window in milliseconds for the second back press; see onKeyDown for how lastBackPressTime is
     * compared against it.
     */
    private final long backPressInterval = 2000;
    private long lastBackPressTime = 0;
    private WebLoginHelper loginHelper;
    /**
     * Drawable resource names in bar order; initBottomMenu appends to this list and turns each
     * name into both an icon and a view id.
     */
    private ArrayList<String> bottomMenuItems = new ArrayList<>();
    /**
     * Set true by the bridge's isSuccessChangeFileType when the page holds converted file buttons,
     * and reset to false at the end of every onPageFinished.
     */
    private boolean fileUploadAvoided = false;
    private PopupDialog popupDialog;
    private boolean pendingReload = false;
    /**
     * Coupon flow state: couponRequested turns on when the user accepts showCouponDialog,
     * registerPageLoading marks that the register page began loading while the loading dialog was
     * up, and loginFailed is set by the bridge's isLogin on any answer but success and cleared by
     * onPageFinished once the retry on the register page has run.
     */
    private boolean couponRequested = false;
    private boolean loginFailed = false;
    boolean couponUrlLoading = false;
    boolean couponFinished = false;
    int retryCount;
    private boolean registerPageLoading = false;
    /**
     * Replays handleIntent with the launch Intent, which recreates couponHandler, reloads the shop
     * URL with its headers and sets the app cookie again.
     */
    View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.handleIntent(MainActivity.this.launchIntent);
        }
    };
    /**
     * Shared sink for every evaluateScript call in this class; it only logs the value, so scripts
     * report back through the Android bridge rather than through their return values.
     */
    private ValueCallback<String> jsResultCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            logResult(value);
        }

        public void logResult(String event) {
            CommonUtil.log(LogLevel.DEBUG, "onReceiveValue : " + event);
        }
    };

    /**
     * Shows a page's full-screen custom view, such as a video, over the whole window: the view is
     * wrapped in a black container on the decor view and the window's fullscreen flag is set; on
     * hide both are undone and the saved orientation is restored.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        private Activity activity = null;
        private View customView;
        private CustomViewCallback customViewCallback;
        private final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        private FrameLayout fullscreenContainer;
        private int originalOrientation;

        /**
         * Black backdrop behind the custom view; because onTouchEvent always returns true, touches
         * the custom view does not consume stop here instead of reaching the WebView underneath.
         */
        private class FullscreenContainer extends FrameLayout {
            public FullscreenContainer(Context ctx) {
                super(ctx);
                setBackgroundColor(ctx.getColor(android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(MotionEvent evt) {
                return true;
            }
        }

        public FullscreenChromeClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Toggles FLAG_FULLSCREEN on the activity window. When turning it off while a custom view
         * is still attached, its system UI visibility is set to 0, which clears any flags that hid
         * the status or navigation bars; the attributes are written back last so the flag change
         * takes effect.
         */
        private void setFullscreen(boolean enabled) {
            Window win = this.activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
                if (this.customView != null) {
                    bits = 0;
                }
                if (this.customView != null) {
                    this.customView.setSystemUiVisibility(bits);
                }
            }
            win.setAttributes(winParams);
        }

        /**
         * The orientation overload ignores requestedOrientation and delegates, so both entry
         * points take the same path.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Only one custom view at a time: a second request is refused at once by telling
                // its callback the view is already hidden.
                if (this.customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Saved before anything changes so onHideCustomView can put the activity's
                // orientation back.
                this.originalOrientation = this.activity.getRequestedOrientation();
                FrameLayout decor = (FrameLayout) this.activity.getWindow().getDecorView();
                this.fullscreenContainer = new FullscreenContainer(this.activity);
                this.fullscreenContainer.addView(view, this.fullscreenParams);
                // Adding the container to the decor view makes it cover the whole window,
                // including the bottom bar, not only the WebView's area.
                decor.addView(this.fullscreenContainer, this.fullscreenParams);
                this.customView = view;
                setFullscreen(true);
                this.customViewCallback = callback;
            }
            // Below ICE_CREAM_SANDWICH nothing is attached and only the base method runs.
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // A hide with no custom view shown is ignored, so customViewCallback, which is only
            // set in onShowCustomView, is never called while still null.
            if (this.customView == null) {
                return;
            }
            // Fullscreen is turned off while customView is still set so its system UI reset runs;
            // then the container is removed, references are cleared, the WebView is told through
            // the callback and finally the orientation is restored.
            setFullscreen(false);
            ((FrameLayout) this.activity.getWindow().getDecorView()).removeView(this.fullscreenContainer);
            this.fullscreenContainer = null;
            this.customView = null;
            this.customViewCallback.onCustomViewHidden();
            this.activity.setRequestedOrientation(this.originalOrientation);
        }
    }

    public class JsBridge {
        Bundle bundle = new Bundle();

        public JsBridge() {
        }

        /**
         * Reached from the buttons that showHTML puts in place of file inputs; the gallery picker
         * starts under request code 10002.
         */
        @JavascriptInterface
        public void fileUpload() {
            CommonUtil.log(LogLevel.ERROR, "++selectAddress++");
            MainActivity.this.openFilePicker();
            CommonUtil.log(LogLevel.ERROR, "--selectAddress--");
        }

        @JavascriptInterface
        public void showHTML(String html) {
            CommonUtil.log(LogLevel.ERROR, "++showHTML++");
            // The replacement is literal: for example <input type="file" name="a"> becomes <input
            // type="button" onClick="javascript:window.Android.fileUpload();"  name="a">, while
            // inputs written with other spacing, quoting or attribute order stay file inputs.
            final String modified = html.replace("<input type=\"file\"", "<input type=\"button\" onClick=\"javascript:window.Android.fileUpload();\" ");
            CommonUtil.log(LogLevel.ERROR, modified);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rendered under the address of the page that sent it, not the shop's.
                    MainActivity.this.webView.loadDataWithBaseURL(MainActivity.this.webView.getUrl(), modified, "text/html", "utf-8", null);
                }
            });
            CommonUtil.log(LogLevel.ERROR, "--showHTML--");
        }

        /**
         * Answer from the login script that searchCouponCode runs. "success" changes nothing,
         * since its runnable is empty; any other string sets loginFailed, so the next finish of
         * the register page in onPageFinished reruns the login script.
         */
        @JavascriptInterface
        public void isLogin(String msg) {
            CommonUtil.log(LogLevel.ERROR, "isLogin : " + msg);
            if (msg.equals("success")) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                MainActivity.this.loginFailed = true;
            }
        }

        /**
         * Called by the check script in isFileUploadWorkaroundApplied once for each converted
         * button it finds; repeated calls just keep the flag true.
         */
        @JavascriptInterface
        public void isSuccessChangeFileType() {
            CommonUtil.log(LogLevel.ERROR, "++ isSuccessChangeFileType ++");
            MainActivity.this.fileUploadAvoided = true;
            CommonUtil.log(LogLevel.ERROR, "-- isSuccessChangeFileType --");
        }
    }

    /**
     * Client of the main WebView: onPageStarted and onPageFinished drive the progress bar,
     * PageStateManager, the coupon flow and the file-upload workaround, while the two
     * shouldOverrideUrlLoading overloads decide which URLs leave the WebView for other apps.
     */
    class PageClient extends WebViewClient {
        PageClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are synced at the end of every page so a login made in the page is written
            // to storage.
            CookieSyncManager.getInstance().sync();
            if (MainActivity.this.couponHandler != null) {
                // Holds only the register path from couponHandler; url.contains tests whether the
                // finished page is the register page wherever that path sits in the URL.
                String registerPage = MainActivity.this.couponHandler.getCouponRegisterPath();
                // First finish after onPageStarted flagged a register-page start: the
                // showCouponDialog loading dialog goes, and if this finish is the register page
                // itself the login script runs once. registerPageLoading is cleared only in that
                // case, so a redirect page in between keeps the flag for the next finish.
                if (MainActivity.this.couponRequested && MainActivity.this.registerPageLoading) {
                    if (MainActivity.this.progressDialog != null) {
                        MainActivity.this.progressDialog.dismiss();
                        MainActivity.this.progressDialog = null;
                    }
                    if (url.contains(registerPage)) {
                        MainActivity.this.registerPageLoading = false;
                        MainActivity.this.searchCouponCode();
                    }
                }
                // Retry path: isLogin reported a failure, so on the register page the loading
                // dialog that onPageStarted opened is closed and the login script runs again.
                if (MainActivity.this.couponRequested && MainActivity.this.loginFailed && url.contains(registerPage)) {
                    if (MainActivity.this.progressDialog != null) {
                        MainActivity.this.progressDialog.dismiss();
                        MainActivity.this.progressDialog = null;
                    }
                    MainActivity.this.searchCouponCode();
                }
                // Coupon issue step. On the register page without a returnUrl parameter the coupon
                // script runs, but only under the same three conditions showCouponDialog uses: a
                // configured code, PREF_COUPON_RECEIVED false and a code different from
                // PREF_COUPON_CODE; for example, a configured code K with stored code K skips the
                // script.
                if (MainActivity.this.couponRequested && !MainActivity.this.couponFinished) {
                    if (url.contains(registerPage) && !url.contains("returnUrl")) {
                        PrefStore pref = new PrefStore(MainActivity.this);
                        boolean isReceived = pref.getBoolean("PREF_COUPON_RECEIVED", false);
                        AppConfig appConfig = AppConfig.getInstance();
                        String couponSrl = appConfig.getConfigMap().get(AppConfig.COUPON_CODE_KEY);
                        String prevCoupon = pref.getString("PREF_COUPON_CODE", "");
                        if (couponSrl != null && couponSrl.length() > 0 && !isReceived && !couponSrl.equals(prevCoupon)) {
                            MainActivity.this.couponUrlLoading = true;
                            String couponScript = MainActivity.this.couponHandler.buildCouponScript(couponSrl);
                            CommonUtil.evaluateScript(MainActivity.this.webView, couponScript, MainActivity.this.jsResultCallback);
                        }
                    } else if (MainActivity.this.couponHandler.getJoinPath() != null && url.contains(MainActivity.this.couponHandler.getJoinPath())) {
                        registerPage = AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY) + MainActivity.this.couponHandler.getCouponRegisterPath();
                        MainActivity.this.webView.loadUrl(registerPage);
                    }
                }
                // registerPage may by now hold the full URL built in the join branch, so this
                // reset compares against that value; loginFailed is cleared only after both retry
                // checks above have seen it.
                if (MainActivity.this.couponRequested && MainActivity.this.loginFailed && url.contains(registerPage)) {
                    MainActivity.this.loginFailed = false;
                }
            }
            super.onPageFinished(view, url);
            // On API 19 and 20, KitKat up to but not including Lollipop, shop pages get their file
            // inputs swapped for alert buttons. isFileUploadWorkaroundApplied returns the flag as
            // it stands at the call, while the scripts it sends set it through the bridge
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url.startsWith(AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY)) && !MainActivity.this.isFileUploadWorkaroundApplied()) {
                MainActivity.this.enableFileUploadWorkaround();
            }
            // Page-end bookkeeping: the bar is hidden, the workaround flag is reset for the next
            // page, PageStateManager is cleared and given true, and any loading dialog still
            // showing is closed.
            MainActivity.this.loadingBar.setVisibility(View.GONE);
            MainActivity.this.fileUploadAvoided = false;
            PageStateManager.getInstance().clearState();
            PageStateManager.getInstance().setPageLoading(true);
            if (MainActivity.this.progressDialog != null && MainActivity.this.progressDialog.isShowing()) {
                MainActivity.this.progressDialog.dismiss();
                MainActivity.this.progressDialog = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // onPageStarted writes false and onPageFinished writes true, so PageStateManager's
            // flag is true only between loads.
            PageStateManager.getInstance().setPageLoading(false);
            CommonUtil.log(LogLevel.ERROR, "onPageStarted : " + url);
            // Video links never load in the WebView: loading stops and a VIEW Intent is sent
            // directly to the YouTube app package.
            if (url.contains("youtube.com") || url.contains("youtu.be")) {
                MainActivity.this.webView.stopLoading();
                Intent youtubeIntent = new Intent("android.intent.action.VIEW");
                youtubeIntent.setData(Uri.parse(url));
                youtubeIntent.setPackage("com.google.android.youtube");
                MainActivity.this.startActivity(youtubeIntent);
                return;
            }
            MainActivity.this.loadingBar.setVisibility(View.VISIBLE);
            if (MainActivity.this.popupMode) {
                // The store link opens in the store app and the popup window is then closed by
                // script; a missing store app is ignored.
                if (url.startsWith("market://details?id=")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        MainActivity.this.startActivity(intent);
                        CommonUtil.evaluateScript(MainActivity.this.popupView, "javascript:window.close();", MainActivity.this.jsResultCallback);
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (url.contains("ispmobile://")) {
                    try {
                        // Result comes back under 10003, whose handler in onActivityResult closes
                        // the popup; if no app takes the Intent, the payment app's store page
                        // opens under the same code.
                        Intent intent = parseBrowsableIntent(url);
                        MainActivity.this.startActivityForResult(intent, 10003);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
                        MainActivity.this.startActivityForResult(marketIntent, 10003);
                    }
                } else if (url.startsWith("intent://")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        MainActivity.this.startActivityForResult(intent, 10005);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        int packagePos = url.indexOf("package=");
                        if (packagePos > -1) {
                            String pkgStr = url.substring(packagePos);
                            int endPos = pkgStr.indexOf(";end");
                            if (endPos > -1) {
                                pkgStr = pkgStr.substring("package=".length(), endPos);
                            }
                            Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(String.format("market://details?id=%s", pkgStr)));
                            MainActivity.this.startActivityForResult(marketIntent, 10005);
                        }
                        e.printStackTrace();
                    }
                }
            } else {
                super.onPageStarted(view, url, favicon);
            }
            // On KitKat-range devices the workaround is also scheduled one second after a shop
            // page starts, so inputs already parsed by then are converted before the page
            // finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (url.startsWith(AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY))) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.enableFileUploadWorkaround();
                        }
                    }, 1000);
                }
            }
            // Coupon flags are set at start: a register-page load while the showCouponDialog
            // loading dialog is up sets registerPageLoading, and a register-page reload after a
            // failed login gets a fresh loading dialog that onPageFinished later dismisses.
            if (MainActivity.this.couponHandler != null) {
                String registerPage = MainActivity.this.couponHandler.getCouponRegisterPath();
                if (url.contains(registerPage) && MainActivity.this.couponRequested && MainActivity.this.progressDialog != null) {
                    MainActivity.this.registerPageLoading = true;
                }
                if (MainActivity.this.couponRequested && MainActivity.this.loginFailed && url.contains(registerPage) && MainActivity.this.progressDialog == null) {
                    MainActivity.this.progressDialog = LoadingDialog.showLoadingDialog(MainActivity.this, "", "", true, false, null);
                }
            }
        }

        /**
         * Called on API 24 and later. Every branch but plain http and https returns true, keeping
         * the URL out of the WebView after launching an app or its store page; plain web URLs go
         * to super, which returns false so the WebView loads them. The String overload below
         * carries the same chain, and the two must list the same cases in the same order.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent:bandapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("powerappad://powerappAD")) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(Uri.parse(url).getQueryParameter("load_url")));
                MainActivity.this.startActivity(intent);
                return true;
            } else if (url.startsWith("lguthepay")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("ispmobile")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivityForResult(intent, 10003);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent://") && url.contains("lottecard")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String id = url.substring(url.lastIndexOf("package=") + "package=".length(), url.indexOf(";end"));
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + id));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("mpocket.online.ansimclick")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=kr.co.samsungcard.mpocket"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("vguardcheck://") || url.startsWith("vguardstart://") || url.startsWith("vguardend://") || url.startsWith("ahnlabv3mobileplus") || url.startsWith("intent://mvaccine")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.startsWith("intent://mvaccine")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.TouchEn.mVaccine.webs"));
                        MainActivity.this.startActivity(marketIntent);
                    } else {
                        e.printStackTrace();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("shinhan-sr-ansimclick") || url.contains("com.shcard.smartpay")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.shcard.smartpay"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("hdcardappcardansimclick://")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.hyundaicard.appcard"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("wallet")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("samsungapps://ProductDetail/com.sec.android.wallet"));
                    MainActivity.this.startActivity(marketIntent);
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent://")) {
                if (MainActivity.this.popupMode) {
                    CommonUtil.evaluateScript(MainActivity.this.popupView, "javascript:window.close();", MainActivity.this.jsResultCallback);
                }
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.contains("com.hanaskcard.paycla")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.hanaskcard.paycla"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.contains("com.skp.android.paypin")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.skp.android.paypin"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.indexOf("intent://citispayapp") > -1) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.citibank.cardapp"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.startsWith("intent://") && url.contains("payco")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.nhnent.payapp"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.startsWith("intent://") && url.contains("droidx3web")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=net.nshc.droidx3web"));
                        MainActivity.this.startActivity(marketIntent);
                    }
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("market://details?id=")) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // Zip-code search URLs open in the popup activity from ClassRegistry with the URL
                // as the "url" extra; the chosen value comes back through AppConfig's selected
                // value, which onResume runs as script.
                if (url.contains("?url=searchZipCode")) {
                    Intent zipCodeIntent = new Intent(MainActivity.this, ClassRegistry.getInstance().getPopupWebViewClass());
                    zipCodeIntent.putExtra("url", url);
                    MainActivity.this.startActivity(zipCodeIntent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.indexOf("paypin://") > -1) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.skp.android.paypin"));
                        MainActivity.this.startActivity(marketIntent);
                    }
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        /**
         * Same chain as the request overload, used by WebViews below API 24, with each URL logged
         * first; any case added to one overload needs the same place in the other.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CommonUtil.log(LogLevel.DEBUG, "shouldOverrideUrlLoading : " + url);
            ClassRegistry.getInstance().getPlatform();
            if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent:bandapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("powerappad://powerappAD")) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(Uri.parse(url).getQueryParameter("load_url")));
                MainActivity.this.startActivity(intent);
                return true;
            } else if (url.startsWith("lguthepay")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("ispmobile")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivityForResult(intent, 10003);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent://") && url.contains("lottecard")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String id = url.substring(url.lastIndexOf("package=") + "package=".length(), url.indexOf(";end"));
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + id));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("mpocket.online.ansimclick")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=kr.co.samsungcard.mpocket"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("vguardcheck://") || url.startsWith("vguardstart://") || url.startsWith("vguardend://") || url.startsWith("ahnlabv3mobileplus") || url.startsWith("intent://mvaccine")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.startsWith("intent://mvaccine")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.TouchEn.mVaccine.webs"));
                        MainActivity.this.startActivity(marketIntent);
                    } else {
                        e.printStackTrace();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("shinhan-sr-ansimclick") || url.contains("com.shcard.smartpay")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.shcard.smartpay"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("hdcardappcardansimclick://")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.hyundaicard.appcard"));
                    MainActivity.this.startActivity(marketIntent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("wallet")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("samsungapps://ProductDetail/com.sec.android.wallet"));
                    MainActivity.this.startActivity(marketIntent);
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent://")) {
                if (MainActivity.this.popupMode) {
                    CommonUtil.evaluateScript(MainActivity.this.popupView, "javascript:window.close();", MainActivity.this.jsResultCallback);
                }
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.contains("com.hanaskcard.paycla")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.hanaskcard.paycla"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.contains("com.skp.android.paypin")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.skp.android.paypin"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.indexOf("intent://citispayapp") > -1) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.citibank.cardapp"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.startsWith("intent://") && url.contains("payco")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.nhnent.payapp"));
                        MainActivity.this.startActivity(marketIntent);
                    } else if (url.startsWith("intent://") && url.contains("droidx3web")) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=net.nshc.droidx3web"));
                        MainActivity.this.startActivity(marketIntent);
                    }
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("market://details?id=")) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                if (url.contains("?url=searchZipCode")) {
                    Intent zipCodeIntent = new Intent(MainActivity.this, ClassRegistry.getInstance().getPopupWebViewClass());
                    zipCodeIntent.putExtra("url", url);
                    MainActivity.this.startActivity(zipCodeIntent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.indexOf("paypin://") > -1) {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.skp.android.paypin"));
                        MainActivity.this.startActivity(marketIntent);
                    }
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
    }

    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * Shows the configured popup at most once per day. Without a config map the activity restarts
     * at the intro screen instead, since every read below depends on it.
     */
    final void checkDailyPopup() {
        PrefStore pref = new PrefStore(this);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, so one is added; month index 2 becomes "03" and day 5
        // becomes "05", giving the year followed by "0305".
        int currMonth = month + 1;
        String monthStr = currMonth < 10 ? "0" + String.valueOf(currMonth) : String.valueOf(currMonth);
        String dayStr = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        String currentDate = String.valueOf(year) + monthStr + dayStr;
        AppConfig appConfig = AppConfig.getInstance();
        // A null or empty map means the config was never loaded, so the intro activity starts
        // again and this one finishes before anything reads the map.
        if (appConfig.getConfigMap() == null || appConfig.getConfigMap().isEmpty()) {
            startActivity(new Intent(this, ClassRegistry.getInstance().getIntroClass()));
            finish();
            return;
        }
        String usePopup;
        try {
            usePopup = appConfig.getConfigMap().get(AppConfig.USE_POPUP_KEY);
        } catch (NullPointerException e) {
            startActivity(new Intent(this, ClassRegistry.getInstance().getIntroClass()));
            finish();
            return;
        }
        String checkonedayValue = pref.getString("PREF_CHECKONEDAY_VALUE", "");
        // The popup is skipped only while PREF_CHECKONEDAY_VALUE equals today's string; usePopup
        // must be exactly "YES".
        if (usePopup.equals("YES") && (checkonedayValue.isEmpty() || !currentDate.equals(checkonedayValue))) {
            this.popupDialog = new PopupDialog(this, new PopupDialog.PopupListener() {
                @Override
                public void onPopupClosed(String checkedValue) {
                    MainActivity.this.popupDialog = null;
                    // "Y" from the popup loads the popup link in the main WebView with the app
                    // headers plus the device id as UUID.
                    if (checkedValue.equals("Y")) {
                        String popupLink = AppConfig.configMap.get(AppConfig.POPUP_LINK_KEY);
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("PowerApp", "PowerApp");
                        extraHeaders.put("OS", "ANDROID");
                        extraHeaders.put("UUID", CommonUtil.getDeviceId(MainActivity.this));
                        MainActivity.this.webView.loadUrl(popupLink, extraHeaders);
                    }
                }
            });
            this.popupDialog.show();
        }
    }

    /**
     * Sets up one shop session from an Intent: a new couponHandler is made, direct_link decides
     * what opens on top of the shop page, a positive badge count opens push history, and the shop
     * URL always loads last with the PowerApp and OS headers and the app_agent cookie.
     */
    final void handleIntent(Intent i) {
        AppConfig appConfig = AppConfig.getInstance();
        boolean handled = false;
        this.couponHandler = CouponHandlerFactory.createHandler();
        this.directLink = i.getStringExtra("direct_link");
        // An http link: the shop URL below loads at once and the direct link replaces it two
        // seconds later. handled stays false, so the badge check can still open push history.
        if (this.directLink != null && this.directLink.startsWith("http")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.webView.loadUrl(MainActivity.this.directLink);
                }
            }, 2000);
            handled = false;
        } else if (this.directLink != null && this.directLink.equals("Y")) {
            handled = true;
            final ShopInfo firstMessage = CommonUtil.getFirstMessage(this);
            if (!(firstMessage == null || firstMessage.pushId == null || firstMessage.pushId.length() <= 0)) {
                String title = firstMessage.title;
                String body = firstMessage.body;
                if (!(title == null || body == null)) {
                    // A message without a link opens push history after two seconds under request
                    // 1000; its OK result shows the alarm settings popup in onActivityResult.
                    if (firstMessage.linkUrl == null || firstMessage.linkUrl.length() <= 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ClassRegistry registry = ClassRegistry.getInstance();
                                Intent pushMessageIntent = new Intent(MainActivity.this, registry.getPushHistoryClass());
                                MainActivity.this.startActivityForResult(pushMessageIntent, 1000);
                            }
                        }, 2000);
                    } else {
                        // The push id without its suffix is the benefit key: "abc|makepowerapp"
                        // becomes "abc", used both as the task parameter and to read the returned
                        // map.
                        final String pushKey = firstMessage.pushId.replace("|makepowerapp", "");
                        ArrayList<String> listParams = new ArrayList<>();
                        listParams.add(pushKey);
                        // The benefit loads in the background; its coupon is loaded once it arrives.
                        PushBenefitTask pushBenefitTask = new PushBenefitTask(this, listParams, false) {
                            @Override
                            protected void onPostExecute(HashMap<String, String> benefits) {
                                super.onPostExecute(benefits);
                                // There is no map when the benefit server did not answer.
                                String benefitSrl = benefits == null ? null : benefits.get(pushKey);
                                if (benefitSrl != null && benefitSrl.length() > 0) {
                                    new CouponWebHelper(MainActivity.this, benefitSrl, firstMessage.messageId, pushKey).loadCoupon();
                                }
                            }
                        };
                        pushBenefitTask.execute(new Void[0]);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.webView.loadUrl(firstMessage.linkUrl);
                            }
                        }, 2000);
                    }
                }
            }
        }
        // Push history opens one second later when unread pushes are counted and no push launch
        // claimed this Intent.
        if (new PrefStore(this).getInt("PREF_BADGE_COUNT", 0) > 0 && !handled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ClassRegistry registry = ClassRegistry.getInstance();
                    Intent pushMessageIntent = new Intent(MainActivity.this, registry.getPushHistoryClass());
                    MainActivity.this.startActivityForResult(pushMessageIntent, 1000);
                }
            }, 1000);
        }
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("PowerApp", "PowerApp");
        extraHeaders.put("OS", "ANDROID");
        // The shop URL is requested before the cookie is set on it, so the cookie applies to later
        // requests; flushCookies then writes it to storage.
        this.webView.loadUrl(appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY), extraHeaders);
        CookieManager.getInstance().setCookie(appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY), "app_agent=vendorapp");
        flushCookies();
    }

    /**
     * Configures the main WebView once: JavaScript, DOM and database storage, file access, pinch
     * zoom without on-screen buttons, multiple windows and the Android bridge, then attaches
     * PageClient and MainChromeClient. Also shares the view through AppState and creates
     * loginHelper, so the barcode button works only after this has run.
     */
    final void setupWebView() {
        this.webView = (WebView) findViewById(R.id.web_view);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);
        // Registered before handleIntent loads any page, so the first shop page already sees
        // window.Android.
        this.webView.addJavascriptInterface(new JsBridge(), "Android");
        // With multiple windows on and scripts allowed to open them, window.open calls go to the
        // chrome client's onCreateWindow instead of replacing the current page.
        this.webView.getSettings().setSupportMultipleWindows(true);
        // On Lollipop and later third-party cookies are accepted for this view and http content is
        // allowed inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.webView.getSettings().setDisplayZoomControls(false);
        } else {
            // Older WebViews only expose the zoom controls through a hidden method
            ZoomButtonsController zoomController;
            try {
                zoomController = (ZoomButtonsController) this.webView.getClass().getMethod("getZoomButtonsController")
                        .invoke(this.webView, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                zoomController = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                zoomController = null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                zoomController = null;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                zoomController = null;
            }
            zoomController.getContainer().setVisibility(View.GONE);
        }
        // Text zoom is pinned at 100 percent so page text keeps the size the page sets.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.webView.getSettings().setTextZoom(100);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.setWebChromeClient(new MainChromeClient(this, this));
        AppState.getInstance().setWebView(this.webView);
        this.loginHelper = new WebLoginHelper(this);
    }

    /**
     * Adds a thin horizontal progress bar to the top of the main container; its height is 5
     * pixels, not dp, so it looks thinner on denser screens. loadingBar is shown in onPageStarted
     * and hidden in onPageFinished.
     */
    @SuppressLint("ResourceType")
    final void setupProgressBar() {
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_activity_main_container);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        CommonUtil.log(LogLevel.ERROR, "progressBarHeight : " + 5);
        this.loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
        barParams.gravity = Gravity.TOP;
        Resources resources = getResources();
        this.loadingBar.setProgressDrawable(resources.getDrawable(R.xml.custom_progressbar));
        this.loadingBar.setLayoutParams(barParams);
        this.loadingBar.setMax(100);
        container.addView(this.loadingBar);
    }

    /**
     * Asks whether to log in for the configured coupon, under the same three conditions
     * onPageFinished uses before running the coupon script. Accepting shows a loading dialog, sets
     * couponRequested and two seconds later loads the register page, which starts the flag-driven
     * steps in PageClient; declining does nothing.
     */
    final void showCouponDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        PrefStore pref = new PrefStore(this);
        boolean isReceived = pref.getBoolean("PREF_COUPON_RECEIVED", false);
        final String couponCode = AppConfig.getInstance().getConfigMap().get(AppConfig.COUPON_CODE_KEY);
        String prevCoupon = pref.getString("PREF_COUPON_CODE", "");
        if (couponCode != null && couponCode.length() > 0 && !isReceived && !couponCode.equals(prevCoupon)) {
            new AlertDialog.Builder(this)
                    .setMessage("로그인하시면 쿠폰이 발급됩니다.\n확인하시겠습니까?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (MainActivity.this.progressDialog == null) {
                                MainActivity.this.progressDialog = LoadingDialog.showLoadingDialog(MainActivity.this, "", "", true, false, null);
                            }
                            MainActivity.this.couponRequested = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The register page is reached by full URL, shop URL plus
                                    // couponHandler's path; on the NEW_CAFE24 platform a coupon
                                    // code containing "IssueDownload?coupon_no=" is loaded itself
                                    // instead.
                                    String loginUrl = AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY)
                                            + MainActivity.this.couponHandler.getCouponRegisterPath();
                                    String targetUrl = ClassRegistry.getInstance().getPlatform() == ShopPlatform.NEW_CAFE24
                                            && couponCode.contains("IssueDownload?coupon_no=") ? couponCode : loginUrl;
                                    MainActivity.this.webView.loadUrl(targetUrl);
                                }
                            }, 2000);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    }).setCancelable(false).create().show();
        }
    }

    /**
     * On Lollipop and later CookieManager.flush writes cookies to storage; older versions sync
     * through CookieSyncManager instead.
     */
    private void flushCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
            return;
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Builds the bottom bar from bottomMenuItems: back, forward, home, invite and scrap, a barcode
     * item on two platforms, push, a QR item on three others, and alim last. Each item gets equal
     * weight, so a platform in neither group shows seven items, each a seventh of the bar.
     */
    final void initBottomMenu() {
        this.bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        this.bottomMenuItems.add("back");
        this.bottomMenuItems.add("forward");
        this.bottomMenuItems.add("home");
        this.bottomMenuItems.add("powerapp_invite");
        this.bottomMenuItems.add("powerapp_scrap");
        ShopPlatform shopPlatformValue = ClassRegistry.getInstance().getPlatform();
        if (shopPlatformValue == ShopPlatform.CAFE24 || shopPlatformValue == ShopPlatform.NEW_CAFE24) {
            this.bottomMenuItems.add("powerapp_bacode");
        }
        this.bottomMenuItems.add("powerapp_push");
        if (shopPlatformValue == ShopPlatform.GODOMALL || shopPlatformValue == ShopPlatform.NEW_GODOMALL || shopPlatformValue == ShopPlatform.NHN_NEW_GODOMALL) {
            this.bottomMenuItems.add("qrcode");
        }
        this.bottomMenuItems.add("alim");
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.weight = 1.0f;
        // 40 dp in pixels for the icon box; at a density of 3.0 that is 120 by 120 pixels.
        iconParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics());
        iconParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics());
        for (int i = 0; i < this.bottomMenuItems.size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout layout = new LinearLayout(this);
            LinearLayout iconHolder = new LinearLayout(this);
            layout.setLayoutParams(itemParams);
            iconHolder.setLayoutParams(itemParams);
            layout.setBackgroundColor(Color.parseColor("#F5F5F5"));
            iconHolder.setGravity(Gravity.CENTER);
            // The drawable id of each item doubles as the view id checked in onClick
            layout.setId(getResources().getIdentifier(this.bottomMenuItems.get(i), "drawable", getPackageName()));
            layout.setOnClickListener(this);
            // Icons are picked by name; a name in the list with no matching branch would leave its
            // ImageView empty.
            if (this.bottomMenuItems.get(i).equals("back")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.back));
            }
            if (this.bottomMenuItems.get(i).equals("forward")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.forward));
            }
            if (this.bottomMenuItems.get(i).equals("home")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home));
            }
            if (this.bottomMenuItems.get(i).equals("powerapp_invite")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_invite));
            }
            if (this.bottomMenuItems.get(i).equals("powerapp_scrap")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_scrap));
            }
            if (this.bottomMenuItems.get(i).equals("powerapp_bacode")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_bacode));
            }
            if (this.bottomMenuItems.get(i).equals("powerapp_push")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_push));
            }
            if (this.bottomMenuItems.get(i).equals("btn_search")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_search));
            }
            if (this.bottomMenuItems.get(i).equals("alim")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alim));
            }
            if (this.bottomMenuItems.get(i).equals("qrcode")) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.qrcode));
            }
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(iconParams);
            iconHolder.addView(imageView);
            layout.addView(iconHolder);
            this.bottomLayout.addView(layout);
        }
    }

    /**
     * Opens the image picker under request 10002 for the buttons that showHTML put in place of
     * file inputs.
     */
    private void openFilePicker() {
        Intent photoPickerIntent = new Intent("android.intent.action.PICK");
        photoPickerIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(photoPickerIntent, 10002);
    }

    /**
     * Runs two scripts in order: the first stores all inputs in the page-global inputarr, and the
     * second, which reads inputarr, turns each file input into a button labelled "파일 선택" whose
     * click only shows an alert. isFileUploadWorkaroundApplied looks for that exact label, so
     * changing it here means changing it there.
     */
    final void enableFileUploadWorkaround() {
        CommonUtil.log(LogLevel.DEBUG, "setAvoidFileUploadForKitkat ++ ");
        CommonUtil.evaluateScript(this.webView, "javascript:inputarr = document.getElementsByTagName(\"input\");", this.jsResultCallback);
        CommonUtil.evaluateScript(this.webView, "javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].type; if(inputtype == \"file\"){inputarr[i].type='button';inputarr[i].value='파일 선택';inputarr[i].onclick=function(){alert('안드로이드 킷캣 버전에서 파일첨부는 지원하지 않습니다.');};}}", this.jsResultCallback);
        CommonUtil.log(LogLevel.DEBUG, "setAvoidFileUploadForKitkat --");
    }

    /**
     * Runs couponHandler's login script in the main WebView; its verdict comes back through the
     * bridge's isLogin.
     */
    private void searchCouponCode() {
        CommonUtil.log(LogLevel.DEBUG, "++ searchCouponCode ++");
        String script = this.couponHandler.buildLoginScript();
        CommonUtil.evaluateScript(this.webView, script, this.jsResultCallback);
        CommonUtil.log(LogLevel.DEBUG, "-- searchCouponCode --");
    }

    /**
     * Sends a script that calls window.Android.isSuccessChangeFileType for each button labelled
     * "파일 선택", then returns fileUploadAvoided as it stands at that moment; the bridge calls arrive
     * afterwards.
     */
    public boolean isFileUploadWorkaroundApplied() {
        CommonUtil.log(LogLevel.DEBUG, "++ isSuccessAvoidFileUploadAtKitkat ++ ");
        CommonUtil.evaluateScript(this.webView, "javascript:inputarr = document.getElementsByTagName(\"input\");", this.jsResultCallback);
        CommonUtil.evaluateScript(this.webView, "javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].type; if(inputtype == \"button\"){if(inputarr[i].value == \"파일 선택\"){window.Android.isSuccessChangeFileType();}}}", this.jsResultCallback);
        CommonUtil.log(LogLevel.DEBUG, "-- isSuccessAvoidFileUploadAtKitkat -- ");
        return this.fileUploadAvoided;
    }

    /**
     * Results are routed by request code; a ZXing scan result is checked first, and the 10004 and
     * scan paths return before super is called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CommonUtil.log(LogLevel.ERROR, "onActivityResult ++");
        CommonUtil.log(LogLevel.ERROR, "requestCode : " + requestCode);
        CommonUtil.log(LogLevel.ERROR, "resultCode : " + resultCode);
        // Code 128 is the permission request code and is handled in onRequestPermissionsResult, so
        // nothing is done here.
        if (requestCode == 128) {
            return;
        }
        // IntentIntegrator.parseActivityResult gives a result only for its own scan request, so
        // every other request code falls into the branches below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult == null || scanResult.getContents() == null) {
            if (requestCode == 10004) {
                Uri[] uris = null;
                // A cancelled or empty pick still answers the callback, with null, so the page's
                // chooser is released.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            uris = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                this.uploadCallbackLollipop.onReceiveValue(uris);
                this.uploadCallbackLollipop = null;
                return;
            } else if (requestCode == 10001) {
                // The older chooser path ends without an answer when no callback is pending.
                if (this.uploadCallback == null) {
                    return;
                }
                this.uploadCallback.onReceiveValue((intent == null || resultCode != RESULT_OK) ? null : intent.getData());
                this.uploadCallback = null;
            } else if (requestCode == 10000) {
                String popupLink = AppConfig.getInstance().getConfigMap().get(AppConfig.POPUP_LINK_KEY);
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("PowerApp", "PowerApp");
                extraHeaders.put("OS", "ANDROID");
                this.webView.loadUrl(popupLink, extraHeaders);
            } else if (requestCode == 10003) {
                if (this.popupMode) {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
            } else if (requestCode == 10005) {
                if (this.popupMode) {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
            } else if (requestCode == 1000 && resultCode == RESULT_OK) {
                if (this.alarmSettingsPopup == null || !this.alarmSettingsPopup.isShowing()) {
                    LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    this.alarmSettingsPopup = new AlarmSettingsPopup(this, layoutInflater.inflate(R.layout.push_dialog, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.alarmSettingsPopup.initViews();
                    this.alarmSettingsPopup.showPopup(false);
                    this.alarmSettingsPopup.setOutsideTouchable(false);
                } else {
                    this.alarmSettingsPopup.loadSettings();
                }
            }
        } else {
            // Only http and https scan contents load in the WebView; anything else shows a format
            // warning.
            String scanResultUrl = Uri.parse(scanResult.getContents()).toString();
            if (!scanResultUrl.startsWith("http://") && !scanResultUrl.startsWith("https://")) {
                Toast.makeText(this, "올바른 QR코드 형식이 아닙니다.", Toast.LENGTH_SHORT).show();
            } else {
                this.webView.loadUrl(scanResultUrl);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        CommonUtil.log(LogLevel.ERROR, "onActivityResult --");
    }

    /**
     * Bottom-bar clicks: each item's view id is the resource id of its drawable, set in
     * initBottomMenu, so ids are compared with R.drawable values.
     */
    @Override
    public void onClick(View view) {
        String installUrl;
        int id = view.getId();
        AppConfig appConfig = AppConfig.getInstance();
        ClassRegistry registry = ClassRegistry.getInstance();
        if (id == R.drawable.back) {
            // Back and forward act on the popup window while one is open; back on a popup with no
            // history closes it.
            if (this.popupMode) {
                if (this.popupView.canGoBack()) {
                    this.popupView.goBack();
                } else {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
            } else if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                Toast.makeText(this, "이동할 페이지가 없습니다.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.drawable.forward) {
            if (this.popupMode) {
                if (this.popupView.canGoForward()) {
                    this.popupView.goForward();
                } else {
                    Toast.makeText(this, "이동할 페이지가 없습니다.", Toast.LENGTH_SHORT).show();
                }
            } else if (this.webView.canGoForward()) {
                this.webView.goForward();
            } else {
                Toast.makeText(this, "이동할 페이지가 없습니다.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.drawable.home) {
            // Home closes any popup window and reloads the shop URL without the app headers that
            // handleIntent sends.
            if (this.popupMode) {
                CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
            }
            this.webView.loadUrl(appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY));
        } else if (id == R.drawable.powerapp_invite) {
            String versionValue = AppConfig.getInstance().getConfigMap().get(AppConfig.VERSION_KEY);
            // A VERSION_KEY of "v2" selects the second install base; any other value or none
            // selects the first. The message is the shop name, the invite text, the base and
            // AppConfig.ADMIN_ID joined in that order.
            if (versionValue == null || !versionValue.equals("v2")) {
                installUrl = "http://m.vendor-legacy.example/m/app.html?shop_id=";
            } else {
                installUrl = "https://www.vendor.example/m/app.html?shop_id=";
            }
            String message = appConfig.getConfigMap().get(AppConfig.SHOP_NAME_KEY) + "쇼핑몰앱 설치하고 다양한 혜택 받아보세요.\n" + installUrl + AppConfig.ADMIN_ID;
            Intent share = new Intent();
            share.setAction("android.intent.action.SEND");
            share.putExtra("android.intent.extra.TEXT", message);
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TITLE", getResources().getText(R.string.send_to));
            startActivity(share);
        } else if (id == R.drawable.powerapp_scrap) {
            // Shares the URL of the main WebView's current page as plain text.
            String message = this.webView.getUrl();
            Intent share = new Intent();
            share.setAction("android.intent.action.SEND");
            share.putExtra("android.intent.extra.TEXT", message);
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TITLE", getResources().getText(R.string.send_to));
            startActivity(share);
        } else if (id == R.drawable.powerapp_bacode) {
            ShopPlatform platform = registry.getPlatform();
            // The progress spinner stays up until loginHelper answers; each listener hides it on
            // the UI thread.
            this.progressBar.setVisibility(View.VISIBLE);
            if (platform == ShopPlatform.NEW_CAFE24) {
                // Here the login data is JSON with a "data" object: for
                // {"data":{"member_id":"m1",...}} PREF_LOGIN_ID becomes "m1" and the barcode
                // dialog shows it. A missing key throws, and the catch shows the login-needed
                // toast.
                this.loginHelper.startLogin(new WebLoginHelper.LoginListener() {
                    @Override
                    public void onLoginData(String data) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.progressBar.setVisibility(View.GONE);
                            }
                        });
                        CommonUtil.log(LogLevel.ERROR, "++selectAddress++");
                        CommonUtil.log(LogLevel.ERROR, "JavaScript_Result:" + data);
                        PrefStore pref = new PrefStore(MainActivity.this);
                        // Empty data means no login, so all stored login fields are cleared before
                        // the toast.
                        if (data == null || data.isEmpty()) {
                            pref.setString("PREF_LOGIN_ID", "");
                            pref.setString("PREF_LOGIN_NICK", "");
                            pref.setString("PREF_LOGIN_NAME", "");
                            pref.setString("PREF_LOGIN_GROUP", "");
                            pref.setString("PREF_LOGIN_EMAIL", "");
                            pref.setString("PREF_LOGIN_PHONE", "");
                            Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                CommonUtil.log(LogLevel.ERROR, "======================================");
                                try {
                                    JSONObject jsonObject = new JSONObject(data).getJSONObject("data");
                                    pref.setString("PREF_LOGIN_ID", jsonObject.get("member_id").toString());
                                    pref.setString("PREF_LOGIN_NICK", jsonObject.get("nick_name").toString());
                                    pref.setString("PREF_LOGIN_NAME", jsonObject.get("name").toString());
                                    pref.setString("PREF_LOGIN_GROUP", jsonObject.get("group_name").toString());
                                    pref.setString("PREF_LOGIN_EMAIL", jsonObject.get("email").toString());
                                    pref.setString("PREF_LOGIN_PHONE", jsonObject.get("phone").toString());
                                    CommonUtil.log(LogLevel.ERROR, "PREF_LOGIN_ID:" + pref.getString("PREF_LOGIN_ID", ""));
                                    CommonUtil.log(LogLevel.ERROR, "PREF_LOGIN_NICK:" + pref.getString("PREF_LOGIN_NICK", ""));
                                    CommonUtil.log(LogLevel.ERROR, "PREF_LOGIN_NAME:" + pref.getString("PREF_LOGIN_NAME", ""));
                                    CommonUtil.log(LogLevel.ERROR, "PREF_LOGIN_GROUP:" + pref.getString("PREF_LOGIN_GROUP", ""));
                                    CommonUtil.log(LogLevel.ERROR, "PREF_LOGIN_EMAIL:" + pref.getString("PREF_LOGIN_EMAIL", ""));
                                    CommonUtil.log(LogLevel.ERROR, "PREF_LOGIN_PHONE:" + pref.getString("PREF_LOGIN_PHONE", ""));
                                    if (!pref.getString("PREF_LOGIN_ID", "").equals("")) {
                                        MainActivity.this.barcodeDialog = new BarcodeDialog(MainActivity.this, pref.getString("PREF_LOGIN_ID", ""));
                                        MainActivity.this.barcodeDialog.setCancelable(true);
                                        MainActivity.this.barcodeDialog.show();
                                    } else {
                                        Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", Toast.LENGTH_SHORT).show();
                                }
                                CommonUtil.log(LogLevel.ERROR, "======================================");
                            } catch (Exception e2) {
                            }
                        }
                        CommonUtil.log(LogLevel.ERROR, "--selectAddress--");
                    }
                });
            } else if (platform != ShopPlatform.CAFE24) {
                return;
            } else {
                this.loginHelper.startLogin(new WebLoginHelper.LoginListener() {
                    @Override
                    public void onLoginData(String data) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.progressBar.setVisibility(View.GONE);
                            }
                        });
                        // Here the login data is the member id itself; an empty answer clears the
                        // stored login fields and falls through to the login-needed toast.
                        if (data == null || data.isEmpty() || data.equals("")) {
                            PrefStore pref = new PrefStore(MainActivity.this);
                            pref.setString("PREF_LOGIN_ID", "");
                            pref.setString("PREF_LOGIN_NICK", "");
                            pref.setString("PREF_LOGIN_NAME", "");
                            pref.setString("PREF_LOGIN_GROUP", "");
                            pref.setString("PREF_LOGIN_EMAIL", "");
                            pref.setString("PREF_LOGIN_PHONE", "");
                        } else {
                            PrefStore pref = new PrefStore(MainActivity.this);
                            pref.setString("PREF_LOGIN_ID", data);
                            // The barcode dialog shows the stored id and returns early so the
                            // toast below is skipped.
                            if (!pref.getString("PREF_LOGIN_ID", "").equals("")) {
                                MainActivity.this.barcodeDialog = new BarcodeDialog(MainActivity.this, pref.getString("PREF_LOGIN_ID", ""));
                                MainActivity.this.barcodeDialog.setCancelable(true);
                                MainActivity.this.barcodeDialog.show();
                                return;
                            }
                        }
                        Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (id == R.drawable.powerapp_push) {
            // Push history opens under 1000, so an OK result shows the alarm settings popup in
            // onActivityResult.
            startActivityForResult(new Intent(this, registry.getPushHistoryClass()), 1000);
        } else if (id == R.drawable.btn_search) {
            Toast.makeText(this, "스마트한 검색기능이 추가 될 예정입니다.", Toast.LENGTH_LONG).show();
        } else if (id == R.drawable.alim) {
            // The alim button toggles the alarm settings popup: a new one is built and shown when
            // none is showing, otherwise the open one is dismissed.
            if (this.alarmSettingsPopup == null || !this.alarmSettingsPopup.isShowing()) {
                LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.alarmSettingsPopup = new AlarmSettingsPopup(this, layoutInflater.inflate(R.layout.push_dialog, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.alarmSettingsPopup.initViews();
                this.alarmSettingsPopup.showPopup(false);
                this.alarmSettingsPopup.setOutsideTouchable(false);
            } else {
                this.alarmSettingsPopup.dismiss();
            }
        } else if (id == R.drawable.qrcode && CommonUtil.hasCameraPermission(this)) {
            new IntentIntegrator(this).initiateScan();
        }
    }

    /**
     * Sets the layout, covers the main container with a black splash image and starts
     * StoreInfoTask with a StoreInfoHandler for this activity; no WebView or bottom-bar setup runs
     * in this method.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_main);
        this.launchIntent = getIntent();
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.splashImage = new ImageView(this);
        this.splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.splashImage.setBackgroundColor(Color.BLACK);
        this.splashImage.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.splashContainer = (FrameLayout) findViewById(R.id.fl_activity_main_container);
        this.splashContainer.addView(this.splashImage);
        CommonUtil.initImageLoader(this);
        StoreInfoTask task = new StoreInfoTask(this, this.splashImage, true);
        task.setCallback(new StoreInfoHandler(this));
        task.execute(new String[0]);
    }

    /**
     * History and cache of the main WebView are cleared before the activity is destroyed; any
     * exception from this is swallowed so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        CommonUtil.log(LogLevel.ERROR, "onDestroy ++");
        try {
            if (this.webView != null) {
                this.webView.clearHistory();
                this.webView.clearCache(true);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
        CommonUtil.log(LogLevel.ERROR, "onDestroy --");
    }

    /**
     * Hardware back: the popup window goes back or closes, an open alarm popup is dismissed, and
     * the main WebView goes back while it has history; every back press is consumed by returning
     * true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.popupMode) {
                if (this.popupView.canGoBack()) {
                    this.popupView.goBack();
                } else {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
                return true;
            } else if (this.alarmSettingsPopup == null || !this.alarmSettingsPopup.isShowing()) {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                    long time = System.currentTimeMillis();
                    long intervalTime = time - this.lastBackPressTime;
                    // With no history left, a press more than 2000 ms after the last one, or a
                    // clock that went backwards, only shows the exit hint and records the time;
                    // for example presses at 10,000 and 11,500 ms finish the activity, while
                    // 10,000 and 13,000 ms show the hint again.
                    if (0 > intervalTime || this.backPressInterval < intervalTime) {
                        this.lastBackPressTime = time;
                        Toast.makeText(this, "'뒤로'버튼을한번더누르시면종료됩니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                    }
                }
                return true;
            } else {
                this.alarmSettingsPopup.dismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * A new Intent reruns handleIntent for it, but launchIntent keeps the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The WebView is paused before super so its timers and media stop with the activity.
     */
    @Override
    protected void onPause() {
        if (this.webView != null) {
            this.webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scan starts one second after every permission of request 128 is granted; an empty
        // grantResults array passes the loop and counts as granted.
        if (requestCode == 128) {
            boolean isAllGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                Toast.makeText(this, "사용자 권한사용에 동의하셨습니다", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new IntentIntegrator(MainActivity.this).initiateScan();
                    }
                }, 1000);
                return;
            }
            Toast.makeText(this, "권한 사용에 동의해주셔야 서비스 이용이 가능합니다.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        CommonUtil.log(LogLevel.ERROR, "onResume ++ ");
        // The WebView is resumed first, so the pending selection script below runs in a live page.
        if (this.webView != null) {
            this.webView.onResume();
        }
        // The zip-code search closed with a choice: its SearchZipCode call runs once in the page
        // that opened the search.
        String selectedValue = AppConfig.getInstance().getSelectedValue();
        if (selectedValue != null) {
            CommonUtil.evaluateScript(this.popupMode ? this.popupView : this.webView, selectedValue, this.jsResultCallback);
            AppConfig.getInstance().setSelectedValue(null);
        }
        super.onResume();
    }
}

