/*
 * Runs a shop coupon flow inside a WebView created in code and records the outcome against a
 * stored push item. loadCoupon shows a loading dialog and opens the coupon register page, or the
 * benefit's own download link on NEW_CAFE24. onPageStarted flags that coupon load, and
 * onPageFinished then closes the dialog and injects the login-check script. That script reports
 * back through LoginBridge.isLogin, which injects the coupon script after a successful login. The
 * shop answers with JavaScript alerts, which onJsAlert classifies through ShopCouponHandler; on
 * success it marks the database row and starts PushBenefitTask. couponChecker, pageLoading and
 * loadingDialog are the state these callbacks share, and setCallback must be called before the
 * alert arrives for the callback to be passed on.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalsavio.kr.nfarm_vipm.PushHistoryActivity;
import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.coupon.CouponHandlerFactory;
import com.jalsavio.kr.nfarm_vipm.coupon.PushBenefitTask;
import com.jalsavio.kr.nfarm_vipm.coupon.ShopCouponHandler;

import java.util.ArrayList;

public class CouponWebHelper {
    /**
     * This is non-null only from loadCoupon until the first coupon page finishes, and
     * onPageStarted uses that to recognise the load that loadCoupon started.
     */
    private LoadingDialog loadingDialog;
    private Context context;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so the login script is injected once per
     * flagged page load and not for every redirect that finishes.
     */
    private boolean pageLoading;
    private boolean unknownResult;
    private boolean couponIssued = false;
    private CustomWebView webView;
    private String pushKey;
    private String benefit;
    private int databaseId;
    /**
     * Handed to PushBenefitTask together with databaseId; it stays null if setCallback was not
     * called first.
     */
    private PushHistoryActivity.ItemHandler callback;

    /**
     * When this is null, loadCoupon does nothing and onJsAlert only shows alerts. It also becomes
     * null after a NEW_CAFE24 download page finishes.
     */
    private ShopCouponHandler couponChecker;

    @SuppressLint("NewApi")
    public CouponWebHelper(Context context, String benefit, int databaseId, String pushKey) {
        unknownResult = false;
        this.pushKey = pushKey;
        this.benefit = benefit;
        this.context = context;
        this.databaseId = databaseId;

        // 웹뷰 생성 및 설정
        webView = new CustomWebView(context);

        // 자바 스크립트 허용
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Page scripts reach LoginBridge under the name "Android", so the login-check script can
        // call Android.isLogin(text).
        webView.addJavascriptInterface(new LoginBridge(), "Android");

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                CommonUtil.log(CommonUtil.LogLevel.ERROR, "++ mChildWebViewForCoupon onCloseWindow ++");
                super.onCloseWindow(window);
                CommonUtil.log(CommonUtil.LogLevel.ERROR, "-- mChildWebViewForCoupon onCloseWindow --");
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 쿠폰 메시지 체크
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later, the WebView's current URL replaces the url argument
                    // before it is matched against coupon paths.
                    url = view.getUrl();
                }

                if (couponChecker != null) {
                    final ShopCouponHandler.ResultCode resultCode;

                    // Inside the coupon path the handler decides the result. Outside it, only the
                    // IssueDownload URL combined with the issued message counts as a success.
                    if (couponChecker.containsCouponPath(url)) {
                        resultCode = couponChecker.checkResult(url, message);

                        if (resultCode == ShopCouponHandler.ResultCode.SUCCESS) {
                            // 성공처리
                            DatabaseHelper dbHelper = new DatabaseHelper(CouponWebHelper.this.context);
                            dbHelper.open();
                            CommonUtil.log(CommonUtil.LogLevel.ERROR, "mDatabaseId : " + databaseId);
                            // Marks row databaseId with "Y" before the server is told, so the
                            // local record is updated even if PushBenefitTask fails.
                            dbHelper.updateCheckYn(databaseId, "Y");
                            dbHelper.close();

                            ArrayList<String> list = new ArrayList<String>();
                            list.add(pushKey);
                            // Reports just this one pushKey, as a single-element list.
                            PushBenefitTask task = new PushBenefitTask(CouponWebHelper.this.context, list, true);
                            task.setCallback(callback, databaseId);
                            task.execute();

                            couponIssued = true;
                        } else if (resultCode == ShopCouponHandler.ResultCode.UNKNOWN) {
                            unknownResult = true;
                        }
                    } else if (url.contains("IssueDownload?coupon_no=") && message.contains("발급 되었습니다")) {
                        // 성공처리
                        DatabaseHelper dbHelper = new DatabaseHelper(CouponWebHelper.this.context);
                        // Same success steps as above, reached for the direct IssueDownload page
                        // that loadCoupon opens for NEW_CAFE24 benefits.
                        dbHelper.open();
                        CommonUtil.log(CommonUtil.LogLevel.ERROR, "mDatabaseId : " + databaseId);
                        dbHelper.updateCheckYn(databaseId, "Y");
                        dbHelper.close();

                        ArrayList<String> list = new ArrayList<String>();
                        list.add(pushKey);
                        PushBenefitTask task = new PushBenefitTask(CouponWebHelper.this.context, list, true);
                        task.setCallback(callback, databaseId);
                        task.execute();

                        couponIssued = true;
                    }
                }
                new AlertDialog.Builder(CouponWebHelper.this.context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });

        webView.setWebViewClient(webViewClient);

        // The handler is created last, and nothing loads until loadCoupon is called.
        couponChecker = CouponHandlerFactory.createHandler();
    }

    /**
     * The shop URL comes from AppConfig under SHOP_URL_KEY, and the register path is appended to
     * it with no separator added.
     */
    public void loadCoupon() {
        // 쿠폰 처리 처음에 로그인체크를 합니다.
        String url = AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY);
        if (couponChecker != null) {
            // Only a page that loads can dismiss the dialog.
            loadingDialog = LoadingDialog.showLoadingDialog(this.context, "", "", true, false, null);
            String couponUrl = url + couponChecker.getCouponRegisterPath();

            // On NEW_CAFE24, a benefit that is itself an IssueDownload link replaces the register
            // URL and is loaded as it is.
            if ((benefit != null) && (ClassRegistry.getInstance().getPlatform() == ClassRegistry.ShopPlatform.NEW_CAFE24) &&
                    benefit.contains("IssueDownload?coupon_no=")) {
                couponUrl = benefit;
            }

            webView.loadUrl(couponUrl);
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                url = view.getUrl();
            }

            if (pageLoading) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                pageLoading = false;

                if ((ClassRegistry.getInstance().getPlatform() == ClassRegistry.ShopPlatform.NEW_CAFE24) &&
                        url.contains("IssueDownload?coupon_no=")) {
                    // With the checker null, later alerts are shown but no longer classified or
                    // recorded.
                    couponChecker = null;
                } else if (couponChecker != null) {
                    String loginCheckScript = couponChecker.buildLoginScript();
                    CommonUtil.evaluateScript(webView, loginCheckScript, valueCallback);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (couponChecker != null) {
                // Requiring loadingDialog to be non-null limits this to the load started by
                // loadCoupon, because the dialog is cleared once that page finishes.
                if (url.contains(couponChecker.getCouponRegisterPath()) && loadingDialog != null) {
                    pageLoading = true;
                }

                if ((ClassRegistry.getInstance().getPlatform() == ClassRegistry.ShopPlatform.NEW_CAFE24) &&
                        url.contains("IssueDownload?coupon_no=")) {
                    pageLoading = true;
                }
            }
        }
    };

    /**
     * Script return values are only logged; the actual outcome arrives through LoginBridge and
     * through alerts.
     */
    private ValueCallback<String> valueCallback = new ValueCallback<String>() {
        @Override
        /**
         * 자바스크립트 실행 후 호출된다
         */
        public void onReceiveValue(String s) {
            logValue(s);
        }

        private void logValue(String s) {
            CommonUtil.log(CommonUtil.LogLevel.DEBUG, "onReceiveValue : " + s);
        }
    };

    public void setCallback(PushHistoryActivity.ItemHandler callback) {
        this.callback = callback;
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so both branches post to the
     * UI thread before touching the WebView. This needs context to be an Activity, otherwise the
     * cast fails.
     */
    private class LoginBridge {
        // 자바 스크립트의 isLogin 함수가 불리면 아래의 콜백.
        @JavascriptInterface
        public void isLogin(final String text) {
            CommonUtil.log(CommonUtil.LogLevel.ERROR, "isLogin : " + text);
            // Any text other than "success" closes the window and shows a toast saying that login
            // is required.
            if (text.equals("success")) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (couponChecker != null) {
                            // The coupon script is built from the benefit string given to the
                            // constructor.
                            String scriptStr = couponChecker.buildCouponScript(benefit);
                            CommonUtil.evaluateScript(webView, scriptStr, valueCallback);
                        }
                    }
                });
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Closing the window calls onCloseWindow above, which only logs.
                        String scriptStr = "javascript:window.close();";
                        CommonUtil.evaluateScript(webView, scriptStr, valueCallback);
                        Toast.makeText(context, "혜택을 받으려면 로그인이 필요합니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
