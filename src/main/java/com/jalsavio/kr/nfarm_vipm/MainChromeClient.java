/*
 * Connects the main WebView's browser-chrome callbacks to MainActivity state. File requests open
 * an image chooser for a result, and a new-window request becomes a popup WebView stacked in the
 * same container. JS alerts are shown as dialogs and checked for coupon issuance, and load
 * progress drives the loading bar. All state lives in MainActivity fields (the upload callbacks,
 * popupMode and popupView, couponHandler, couponFinished, couponUrlLoading), which the activity's
 * result handling and reload logic read back. onCreateWindow must hand the popup back through the
 * transport message before returning true, and the alert's OK handler depends on onJsAlert having
 * set couponFinished first.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalsavio.kr.nfarm_vipm.coupon.PushCouponTask;
import com.jalsavio.kr.nfarm_vipm.coupon.ShopCouponHandler;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;
import com.jalsavio.kr.nfarm_vipm.util.CustomWebView;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

/**
 * Chrome client for the main WebView. It handles image file picking, popup windows, JS dialogs
 * that also record coupon issuance, and the load progress bar.
 */
class MainChromeClient extends MainActivity.FullscreenChromeClient {

    /**
     * The owning activity. It is also the enclosing instance of the FullscreenChromeClient base,
     * and it holds every field this client reads or writes.
     */
    final MainActivity mainActivity;

    MainChromeClient(final MainActivity mainActivity, Activity activity) {
        // FullscreenChromeClient is an inner class of MainActivity, so the superclass constructor
        // needs this qualified form to bind the base to mainActivity as its enclosing instance.
        mainActivity.super(activity);
        this.mainActivity = mainActivity;
    }

    /**
     * Overridden without calling super, so a window.close() from the main page has no effect.
     * Popup closing is handled in the popup's own client below.
     */
    @Override
    public void onCloseWindow(WebView view) {
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "++onShowFileChooser++");
        // Returning true commits to answering filePathCallback later. The request code here
        // differs from the one used by openFileChooser, which stores its callback in a separate
        // field.
        this.mainActivity.uploadCallbackLollipop = filePathCallback;
        // The picked image arrives in the activity's onActivityResult under request code 10004,
        // where the stored array callback has to be answered.
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("image/*");
        this.mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10004);
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }

    /**
     * Every openFileChooser overload ends here. acceptType and capture are ignored, and only
     * images are offered.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // The single-Uri callback is kept apart from uploadCallbackLollipop, so the activity can
        // tell which callback to answer by request code: 10001 here, 10004 for onShowFileChooser.
        this.mainActivity.uploadCallback = uploadMsg;
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("image/*");
        this.mainActivity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        openFileChooser(uploadFile, "");
    }

    /**
     * Logs each console message and its source at ERROR level. lineNumber is not logged and super
     * is not called.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        CommonUtil.log(LogLevel.ERROR, "onConsoleMessage++");
        CommonUtil.log(LogLevel.ERROR, "message : " + message);
        CommonUtil.log(LogLevel.ERROR, "sourceID : " + sourceID);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "++ onCreateWindow ++");
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "onCreateView Url : " + view.getUrl());
        // popupMode is set before any view work and cleared only by the popup's onCloseWindow
        // below, so it stays true for the popup's whole life.
        this.mainActivity.popupMode = true;

        // Each window request builds a fresh WebView and overwrites any earlier popupView
        // reference.
        this.mainActivity.popupView = new CustomWebView(this.mainActivity);
        this.mainActivity.popupView.getSettings().setAllowFileAccess(true);
        this.mainActivity.popupView.getSettings().setDatabaseEnabled(true);
        this.mainActivity.popupView.getSettings().setJavaScriptEnabled(true);
        this.mainActivity.popupView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every popup page load from the network rather than from the HTTP
        // cache.
        this.mainActivity.popupView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.mainActivity.popupView.getSettings().setSupportMultipleWindows(true);
        this.mainActivity.popupView.getSettings().setAppCacheEnabled(true);
        this.mainActivity.popupView.getSettings().setUseWideViewPort(true);
        this.mainActivity.popupView.getSettings().setLoadWithOverviewMode(true);
        this.mainActivity.popupView.getSettings().setBuiltInZoomControls(true);
        this.mainActivity.popupView.getSettings().setDisplayZoomControls(false);
        this.mainActivity.popupView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The popup gets its own FullscreenChromeClient, not this class, so its alerts and file
        // requests never reach the coupon checks in onJsAlert. Only onCloseWindow is changed.
        this.mainActivity.popupView.setWebChromeClient(this.mainActivity.new FullscreenChromeClient(this.mainActivity) {

            @Override
            public void onCloseWindow(WebView window) {
                CommonUtil.log(LogLevel.ERROR, "++ mChildWebView onCloseWindow ++");
                super.onCloseWindow(window);
                // Undoes onCreateWindow: the main view is shown again, the popup is removed from
                // the container, and popupMode is cleared. popupView itself is not set to null.
                mainActivity.webView.setVisibility(View.VISIBLE);
                ((FrameLayout) mainActivity.findViewById(R.id.webview_container)).removeView(mainActivity.popupView);
                mainActivity.popupMode = false;
                CommonUtil.log(LogLevel.ERROR, "-- mChildWebView onCloseWindow --");
            }
        });

        // A PageClient subclass, so the activity's usual page handling applies except
        // onPageStarted, which is replaced and does not call super.
        this.mainActivity.popupView.setWebViewClient(this.mainActivity.new PageClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // YouTube links are handed to the YouTube app, and the popup closes itself.
                if (url.contains("youtube.com") || url.contains("youtu.be")) {
                    // Loading stops before the intent is sent, so the popup does not keep fetching
                    // the page. For example, a youtu.be link matches the second test and opens
                    // with the package fixed to the YouTube app.
                    mainActivity.popupView.stopLoading();
                    Intent i = new Intent("android.intent.action.VIEW");
                    i.setData(Uri.parse(url));
                    i.setPackage("com.google.android.youtube");
                    mainActivity.startActivity(i);
                    mainActivity.popupView.closeWindow();
                }
            }
        });

        // The main view is hidden and the popup is placed in the same container. It is handed back
        // through the transport, and sendToTarget delivers it to WebView. Returning true reports
        // that a window was created.
        view.setVisibility(View.GONE);
        ((FrameLayout) this.mainActivity.findViewById(R.id.webview_container)).addView(this.mainActivity.popupView);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(this.mainActivity.popupView);
        resultMsg.sendToTarget();
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "-- onCreateWindow --");
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        CommonUtil.log(LogLevel.ERROR, "onJsAlert : " + url);
        CommonUtil.log(LogLevel.ERROR, "onJsAlert view.getUrl : " + view.getUrl());
        // No dialog is shown while the activity is finishing.
        if (this.mainActivity.isFinishing()) {
            return true;
        }
        String pageUrl = url;
        // On API 19 and above, coupon matching uses the view's current URL instead of the url
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pageUrl = view.getUrl();
        }
        // Coupon checks run only when the activity has a couponHandler. The dialog below is shown
        // either way.
        if (this.mainActivity.couponHandler != null) {
            // A coupon is recorded by one of two routes. The first covers paths the handler knows,
            // judged by checkResult. The second covers any other page whose URL has an
            // IssueDownload?coupon_no= query and whose alert text contains the fixed issuance
            // phrase.
            if (this.mainActivity.couponHandler.containsCouponPath(pageUrl)) {
                boolean couponReceived = false;
                ShopCouponHandler.ResultCode code = this.mainActivity.couponHandler.checkResult(pageUrl, message);
                // Only SUCCESS and FAIL write the coupon prefs; any other code leaves them
                // unchanged. FAIL sets couponFinished to false, so the OK handler below may reload
                // the page.
                if (code == ShopCouponHandler.ResultCode.SUCCESS || code == ShopCouponHandler.ResultCode.FAIL) {
                    if (code == ShopCouponHandler.ResultCode.SUCCESS) {
                        new PushCouponTask(this.mainActivity, true).execute(new Void[0]);
                        this.mainActivity.couponFinished = true;
                        couponReceived = true;
                    } else {
                        this.mainActivity.couponFinished = false;
                    }
                    // The code written is the configured COUPON_CODE_KEY value at the time of the
                    // alert, not one taken from the alert message.
                    String couponCode = AppConfig.getInstance().getConfigMap().get(AppConfig.COUPON_CODE_KEY);
                    PrefStore pref = new PrefStore(this.mainActivity);
                    // On FAIL, couponReceived stays false, so a false PREF_COUPON_RECEIVED
                    // overwrites an earlier success.
                    pref.setBoolean("PREF_COUPON_RECEIVED", couponReceived);
                    pref.setString("PREF_COUPON_CODE", couponCode);
                }
            } else if (pageUrl.contains("IssueDownload?coupon_no=") && message.contains("발급 되었습니다")) {
                // This route records success without checkResult and leaves couponUrlLoading as it
                // is.
                new PushCouponTask(this.mainActivity, true).execute(new Void[0]);
                this.mainActivity.couponFinished = true;
                String couponCode = AppConfig.getInstance().getConfigMap().get(AppConfig.COUPON_CODE_KEY);
                PrefStore pref = new PrefStore(this.mainActivity);
                pref.setBoolean("PREF_COUPON_RECEIVED", true);
                pref.setString("PREF_COUPON_CODE", couponCode);
            }
        }
        // The dialog cannot be cancelled, so OK is the only way to close it and result.confirm
        // always runs. The page's script stays paused on alert() until then.
        new AlertDialog.Builder(this.mainActivity).setMessage(message).setPositiveButton(android.R.string.ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The alert is confirmed first so the page's script can continue. The page then
                // reloads at most once per pending coupon load, because both flags are reset.
                result.confirm();
                // Example: with couponUrlLoading true after a FAIL, OK reloads once and sets
                // couponFinished to true. A later FAIL on the reloaded page does not reload again,
                // because couponUrlLoading is now false.
                if (mainActivity.couponUrlLoading && !mainActivity.couponFinished) {
                    mainActivity.webView.reload();
                    mainActivity.couponUrlLoading = false;
                    mainActivity.couponFinished = true;
                }
            }
        }).setCancelable(false).create().show();
        // Returning true tells the WebView that this client handles the alert, so its default
        // dialog is not shown.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        // Same finishing guard as onJsAlert, but there is no coupon logic here.
        if (this.mainActivity.isFinishing()) {
            return true;
        }
        // OK confirms, while Cancel or a back-key cancel both cancel, so each way of closing the
        // dialog answers result once.
        new AlertDialog.Builder(this.mainActivity).setMessage(message).setPositiveButton(android.R.string.ok, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }).setNegativeButton(android.R.string.cancel, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        }).create().show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The bar follows every progress value from 0 to 100.
        this.mainActivity.loadingBar.setProgress(newProgress);
        // The workaround check runs only past 50%, at multiples of 10 (60 through 100), on API
        // 19–20, and for shop URLs. isFileUploadWorkaroundApplied limits it to a single
        // application.
        if (newProgress > 50) {
            String shopUrl = AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY);
            // Example: on API 19, progress 70 on a page under shopUrl enables the workaround.
            // Progress 75, or any progress on API 21, does nothing.
            if (newProgress % 10 == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && view.getUrl().startsWith(shopUrl) && !this.mainActivity.isFileUploadWorkaroundApplied()) {
                this.mainActivity.enableFileUploadWorkaround();
            }
        }
    }
}
