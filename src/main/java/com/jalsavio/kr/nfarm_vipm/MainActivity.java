package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {
    protected Intent launchIntent;
    ValueCallback<Uri> uploadCallback;
    ValueCallback<Uri[]> uploadCallbackLollipop;
    ProgressBar loadingBar;
    CustomWebView popupView;
    boolean popupMode;
    WebView webView;
    private BarcodeDialog loginDialog;
    private AlarmSettingsPopup pushDialog;
    private ProgressBar progressBar;
    private LoadingDialog progressDialog;
    FrameLayout splashContainer;
    ImageView splashImage;
    ShopCouponHandler urlProvider;
    LinearLayout bottomLayout;
    private String directLink;
    private final long backPressInterval = 2000;
    private long lastBackPressTime = 0;
    private WebLoginHelper barcodeHelper;
    private ArrayList<String> bottomMenuItems = new ArrayList<>();
    private boolean fileUploadAvoided = false;
    private PopupDialog checkDialog;
    private boolean pendingReload = false;
    private boolean couponRequested = false;
    private boolean loginFailed = false;
    boolean couponUrlLoading = false;
    boolean couponFinished = false;
    int statusCode;
    private boolean paymentPending = false;
    View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.handleIntent(MainActivity.this.launchIntent);
        }
    };
    private ValueCallback<String> jsResultCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            logResult(value);
        }

        public void logResult(String event) {
            CommonUtil.log(LogLevel.DEBUG, "onReceiveValue : " + event);
        }
    };

    public class FullscreenChromeClient extends WebChromeClient {
        private Activity activity = null;
        private View customView;
        private CustomViewCallback customViewCallback;
        private final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(-1, -1);
        private FrameLayout fullscreenContainer;
        private int originalOrientation;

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

        private void setFullscreen(boolean enabled) {
            Window win = this.activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            int bits = 1024;
            if (enabled) {
                winParams.flags |= 1024;
            } else {
                winParams.flags &= -1025;
                if (this.customView != null) {
                    bits = 0;
                }
                if (this.customView != null) {
                    this.customView.setSystemUiVisibility(bits);
                }
            }
            win.setAttributes(winParams);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (Build.VERSION.SDK_INT >= 14) {
                if (this.customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                this.originalOrientation = this.activity.getRequestedOrientation();
                FrameLayout decor = (FrameLayout) this.activity.getWindow().getDecorView();
                this.fullscreenContainer = new FullscreenContainer(this.activity);
                this.fullscreenContainer.addView(view, this.fullscreenParams);
                decor.addView(this.fullscreenContainer, this.fullscreenParams);
                this.customView = view;
                setFullscreen(true);
                this.customViewCallback = callback;
            }
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (this.customView == null) {
                return;
            }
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

        @JavascriptInterface
        public void fileUpload() {
            CommonUtil.log(LogLevel.ERROR, "++selectAddress++");
            MainActivity.this.openFilePicker();
            CommonUtil.log(LogLevel.ERROR, "--selectAddress--");
        }

        @JavascriptInterface
        public void showHTML(String html) {
            CommonUtil.log(LogLevel.ERROR, "++showHTML++");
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

        @JavascriptInterface
        public void isSuccessChangeFileType() {
            CommonUtil.log(LogLevel.ERROR, "++ isSuccessChangeFileType ++");
            MainActivity.this.fileUploadAvoided = true;
            CommonUtil.log(LogLevel.ERROR, "-- isSuccessChangeFileType --");
        }
    }

    class PageClient extends WebViewClient {
        PageClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            CookieSyncManager.getInstance().sync();
            if (MainActivity.this.urlProvider != null) {
                String registerPage = MainActivity.this.urlProvider.getCouponRegisterPath();
                if (MainActivity.this.couponRequested && MainActivity.this.paymentPending) {
                    if (MainActivity.this.progressDialog != null) {
                        MainActivity.this.progressDialog.dismiss();
                        MainActivity.this.progressDialog = null;
                    }
                    if (url.contains(registerPage)) {
                        MainActivity.this.paymentPending = false;
                        MainActivity.this.searchCouponCode();
                    }
                }
                if (MainActivity.this.couponRequested && MainActivity.this.loginFailed && url.contains(registerPage)) {
                    if (MainActivity.this.progressDialog != null) {
                        MainActivity.this.progressDialog.dismiss();
                        MainActivity.this.progressDialog = null;
                    }
                    MainActivity.this.searchCouponCode();
                }
                if (MainActivity.this.couponRequested && !MainActivity.this.couponFinished) {
                    if (url.contains(registerPage) && !url.contains("returnUrl")) {
                        PrefStore pref = new PrefStore(MainActivity.this);
                        boolean isReceived = pref.getBoolean("PREF_COUPON_RECEIVED", false);
                        AppConfig appConfig = AppConfig.getInstance();
                        String couponSrl = (String) appConfig.getConfigMap().get(AppConfig.COUPON_CODE_KEY);
                        String prevCoupon = pref.getString("PREF_COUPON_CODE", "");
                        if (couponSrl != null && couponSrl.length() > 0 && !isReceived && !couponSrl.equals(prevCoupon)) {
                            MainActivity.this.couponUrlLoading = true;
                            String downloadCouponUrl = MainActivity.this.urlProvider.buildCouponScript(couponSrl);
                            CommonUtil.evaluateScript(MainActivity.this.webView, downloadCouponUrl, MainActivity.this.jsResultCallback);
                        }
                    } else if (MainActivity.this.urlProvider.getJoinPath() != null && url.contains(MainActivity.this.urlProvider.getJoinPath())) {
                        registerPage = ((String) AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY)) + MainActivity.this.urlProvider.getCouponRegisterPath();
                        MainActivity.this.webView.loadUrl(registerPage);
                    }
                }
                if (MainActivity.this.couponRequested && MainActivity.this.loginFailed && url.contains(registerPage)) {
                    MainActivity.this.loginFailed = false;
                }
            }
            super.onPageFinished(view, url);
            if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && url.startsWith((String) AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY)) && !MainActivity.this.isFileUploadWorkaroundApplied()) {
                MainActivity.this.enableFileUploadWorkaround();
            }
            MainActivity.this.loadingBar.setVisibility(8);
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
            PageStateManager.getInstance().setPageLoading(false);
            CommonUtil.log(LogLevel.ERROR, "onPageStarted : " + url);
            if (url.contains("youtube.com") || url.contains("youtu.be")) {
                MainActivity.this.webView.stopLoading();
                Intent youtubeIntent = new Intent("android.intent.action.VIEW");
                youtubeIntent.setData(Uri.parse(url));
                youtubeIntent.setPackage("com.google.android.youtube");
                MainActivity.this.startActivity(youtubeIntent);
                return;
            }
            MainActivity.this.loadingBar.setVisibility(0);
            if (MainActivity.this.popupMode) {
                if (url.startsWith("market://details?id=")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        MainActivity.this.startActivity(intent);
                        CommonUtil.evaluateScript(MainActivity.this.popupView, "javascript:window.close();", MainActivity.this.jsResultCallback);
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (url.contains("ispmobile://")) {
                    try {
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
            if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                if (url.startsWith((String) AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY))) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.enableFileUploadWorkaround();
                        }
                    }, 1000);
                }
            }
            if (MainActivity.this.urlProvider != null) {
                String registerPage = MainActivity.this.urlProvider.getCouponRegisterPath();
                if (url.contains(registerPage) && MainActivity.this.couponRequested && MainActivity.this.progressDialog != null) {
                    MainActivity.this.paymentPending = true;
                }
                if (MainActivity.this.couponRequested && MainActivity.this.loginFailed && url.contains(registerPage) && MainActivity.this.progressDialog == null) {
                    MainActivity.this.progressDialog = LoadingDialog.showLoadingDialog(MainActivity.this, "", "", true, false, null);
                }
            }
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", 1).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent:bandapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", 1).show();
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

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CommonUtil.log(LogLevel.DEBUG, "shouldOverrideUrlLoading : " + url);
            ClassRegistry.getInstance().getPlatform();
            if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", 1).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent:bandapp")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "앱 설치 후 실행 해주세요.", 1).show();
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

    final void checkDailyPopup() {
        PrefStore pref = new PrefStore(this);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        int currMonth = month + 1;
        String monthStr = currMonth < 10 ? "0" + String.valueOf(currMonth) : String.valueOf(currMonth);
        String dayStr = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        String currentDate = String.valueOf(year) + monthStr + dayStr;
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.getConfigMap() == null || appConfig.getConfigMap().isEmpty()) {
            startActivity(new Intent(this, ClassRegistry.getInstance().getIntroClass()));
            finish();
            return;
        }
        String usePopup;
        try {
            usePopup = (String) appConfig.getConfigMap().get(AppConfig.USE_POPUP_KEY);
        } catch (NullPointerException e) {
            startActivity(new Intent(this, ClassRegistry.getInstance().getIntroClass()));
            finish();
            return;
        }
        String checkonedayValue = pref.getString("PREF_CHECKONEDAY_VALUE", "");
        if (usePopup.equals("YES") && (checkonedayValue.isEmpty() || !currentDate.equals(checkonedayValue))) {
            this.checkDialog = new PopupDialog(this, new PopupDialog.PopupListener() {
                @Override
                public void onPopupClosed(String checkedValue) {
                    MainActivity.this.checkDialog = null;
                    if (checkedValue.equals("Y")) {
                        String periodLink = AppConfig.configMap.get(AppConfig.POPUP_LINK_KEY);
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("PowerApp", "PowerApp");
                        extraHeaders.put("OS", "ANDROID");
                        extraHeaders.put("UUID", CommonUtil.getDeviceId(MainActivity.this));
                        MainActivity.this.webView.loadUrl(periodLink, extraHeaders);
                    }
                }
            });
            this.checkDialog.show();
        }
    }

    final void handleIntent(Intent i) {
        AppConfig appConfig = AppConfig.getInstance();
        boolean handled = false;
        this.urlProvider = CouponHandlerFactory.createHandler();
        this.directLink = i.getStringExtra("direct_link");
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
            final ShopInfo msgRSO = CommonUtil.getFirstMessage(this);
            if (!(msgRSO == null || msgRSO.pushId == null || msgRSO.pushId.length() <= 0)) {
                String title = msgRSO.title;
                String body = msgRSO.body;
                if (!(title == null || body == null)) {
                    if (msgRSO.linkUrl == null || msgRSO.linkUrl.length() <= 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ClassRegistry registry = ClassRegistry.getInstance();
                                Intent pushMessageIntent = new Intent(MainActivity.this, registry.getPushHistoryClass());
                                MainActivity.this.startActivityForResult(pushMessageIntent, 1000);
                            }
                        }, 2000);
                    } else {
                        String newVersionUrl = msgRSO.linkUrl;
                        if (!newVersionUrl.startsWith("http")) {
                            newVersionUrl = msgRSO.linkUrl;
                        }
                        final String pushNortid = msgRSO.pushId.replace("|makepowerapp", "");
                        ArrayList<String> listParams = new ArrayList<>();
                        listParams.add(pushNortid);
                        // The benefit loads in the background; its coupon is loaded once it arrives.
                        PushBenefitTask pushBenefitTask = new PushBenefitTask(this, listParams, false) {
                            @Override
                            protected void onPostExecute(HashMap<String, String> brRSOList) {
                                super.onPostExecute(brRSOList);
                                // There is no map when the benefit server did not answer.
                                String benefitSrl = brRSOList == null ? null : brRSOList.get(pushNortid);
                                if (benefitSrl != null && benefitSrl.length() > 0) {
                                    new CouponWebHelper(MainActivity.this, benefitSrl, msgRSO.messageId, pushNortid).loadCoupon();
                                }
                            }
                        };
                        pushBenefitTask.execute(new Void[0]);
                        final String webViewUrl = newVersionUrl;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.webView.loadUrl(webViewUrl);
                            }
                        }, 2000);
                    }
                }
            }
        }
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
        this.webView.loadUrl((String) appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY), extraHeaders);
        CookieManager.getInstance().setCookie((String) appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY), "app_agent=vendorapp");
        flushCookies();
    }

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
        this.webView.addJavascriptInterface(new JsBridge(), "Android");
        this.webView.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            this.webView.getSettings().setMixedContentMode(0);
        }
        if (Build.VERSION.SDK_INT >= 11) {
            new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.webView.getSettings().setDisplayZoomControls(false);
                }
            }.run();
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
            zoomController.getContainer().setVisibility(8);
        }
        if (Build.VERSION.SDK_INT > 14) {
            this.webView.getSettings().setTextZoom(100);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.setWebChromeClient(new MainChromeClient(this, this));
        AppState.getInstance().setWebView(this.webView);
        this.barcodeHelper = new WebLoginHelper(this);
    }

    @SuppressLint("ResourceType")
    final void setupProgressBar() {
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_activity_main_container);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        CommonUtil.log(LogLevel.ERROR, "progressBarHeight : " + 5);
        this.loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, 5);
        barParams.gravity = 48;
        Resources resources = getResources();
        this.loadingBar.setProgressDrawable(resources.getDrawable(R.xml.custom_progressbar));
        this.loadingBar.setLayoutParams(barParams);
        this.loadingBar.setMax(100);
        container.addView(this.loadingBar);
    }

    final void showCouponDialog() {
        LoadingDialog dialog = this.progressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        PrefStore pref = new PrefStore(this);
        boolean isReceived = pref.getBoolean("PREF_COUPON_RECEIVED", false);
        final String couponCode = (String) AppConfig.getInstance().getConfigMap().get(AppConfig.COUPON_CODE_KEY);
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
                                    String loginUrl = (String) AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_URL_KEY)
                                            + MainActivity.this.urlProvider.getCouponRegisterPath();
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

    private void flushCookies() {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
            return;
        }
        CookieSyncManager.getInstance().sync();
    }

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
        LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(-1, -1);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-2, -2);
        param0.weight = 1.0f;
        param.width = (int) TypedValue.applyDimension(1, 40.0f, getResources().getDisplayMetrics());
        param.height = (int) TypedValue.applyDimension(1, 40.0f, getResources().getDisplayMetrics());
        for (int i = 0; i < this.bottomMenuItems.size(); i++) {
            ImageView imageView = new ImageView(this);
            LinearLayout layout = new LinearLayout(this);
            LinearLayout mother = new LinearLayout(this);
            layout.setLayoutParams(param0);
            mother.setLayoutParams(param0);
            layout.setBackgroundColor(Color.parseColor("#F5F5F5"));
            mother.setGravity(17);
            // The drawable id of each item doubles as the view id checked in onClick
            layout.setId(getResources().getIdentifier(this.bottomMenuItems.get(i), "drawable", getPackageName()));
            layout.setOnClickListener(this);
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
            imageView.setLayoutParams(param);
            mother.addView(imageView);
            layout.addView(mother);
            this.bottomLayout.addView(layout);
        }
    }

    private void openFilePicker() {
        Intent photoPickerIntent = new Intent("android.intent.action.PICK");
        photoPickerIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(photoPickerIntent, 10002);
    }

    final void enableFileUploadWorkaround() {
        CommonUtil.log(LogLevel.DEBUG, "setAvoidFileUploadForKitkat ++ ");
        CommonUtil.evaluateScript(this.webView, "javascript:inputarr = document.getElementsByTagName(\"input\");", this.jsResultCallback);
        CommonUtil.evaluateScript(this.webView, "javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].type; if(inputtype == \"file\"){inputarr[i].type='button';inputarr[i].value='파일 선택';inputarr[i].onclick=function(){alert('안드로이드 킷캣 버전에서 파일첨부는 지원하지 않습니다.');};}}", this.jsResultCallback);
        CommonUtil.log(LogLevel.DEBUG, "setAvoidFileUploadForKitkat --");
    }

    private void searchCouponCode() {
        CommonUtil.log(LogLevel.DEBUG, "++ searchCouponCode ++");
        String script = this.urlProvider.buildLoginScript();
        CommonUtil.evaluateScript(this.webView, script, this.jsResultCallback);
        CommonUtil.log(LogLevel.DEBUG, "-- searchCouponCode --");
    }

    public boolean isFileUploadWorkaroundApplied() {
        CommonUtil.log(LogLevel.DEBUG, "++ isSuccessAvoidFileUploadAtKitkat ++ ");
        CommonUtil.evaluateScript(this.webView, "javascript:inputarr = document.getElementsByTagName(\"input\");", this.jsResultCallback);
        CommonUtil.evaluateScript(this.webView, "javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].type; if(inputtype == \"button\"){if(inputarr[i].value == \"파일 선택\"){window.Android.isSuccessChangeFileType();}}}", this.jsResultCallback);
        CommonUtil.log(LogLevel.DEBUG, "-- isSuccessAvoidFileUploadAtKitkat -- ");
        return this.fileUploadAvoided;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CommonUtil.log(LogLevel.ERROR, "onActivityResult ++");
        CommonUtil.log(LogLevel.ERROR, "requestCode : " + requestCode);
        CommonUtil.log(LogLevel.ERROR, "resultCode : " + resultCode);
        if (requestCode == 128) {
            return;
        }
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult == null || scanResult.getContents() == null) {
            if (requestCode == 10004) {
                Uri[] uris = null;
                if (resultCode == -1) {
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
                if (this.uploadCallback == null) {
                    return;
                }
                this.uploadCallback.onReceiveValue((intent == null || resultCode != -1) ? null : intent.getData());
                this.uploadCallback = null;
            } else if (requestCode == 10000) {
                String popupPeriodLinkUrl = (String) AppConfig.getInstance().getConfigMap().get(AppConfig.POPUP_LINK_KEY);
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("PowerApp", "PowerApp");
                extraHeaders.put("OS", "ANDROID");
                this.webView.loadUrl(popupPeriodLinkUrl, extraHeaders);
            } else if (requestCode == 10003) {
                if (this.popupMode) {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
            } else if (requestCode == 10005) {
                if (this.popupMode) {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
            } else if (requestCode == 1000 && resultCode == -1) {
                if (this.pushDialog == null || !this.pushDialog.isShowing()) {
                    LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService("layout_inflater");
                    this.pushDialog = new AlarmSettingsPopup(this, layoutInflater.inflate(R.layout.push_dialog, null), -2, -2);
                    this.pushDialog.initViews();
                    this.pushDialog.showPopup(false);
                    this.pushDialog.setOutsideTouchable(false);
                } else {
                    this.pushDialog.loadSettings();
                }
            }
        } else {
            String scanResultUrl = Uri.parse(scanResult.getContents()).toString();
            if (!scanResultUrl.startsWith("http://") && !scanResultUrl.startsWith("https://")) {
                Toast.makeText(this, "올바른 QR코드 형식이 아닙니다.", 0).show();
            } else {
                this.webView.loadUrl(scanResultUrl);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        CommonUtil.log(LogLevel.ERROR, "onActivityResult --");
    }

    @Override
    public void onClick(View view) {
        String urlVirtualPost;
        int id = view.getId();
        AppConfig appConfig = AppConfig.getInstance();
        ClassRegistry registry = ClassRegistry.getInstance();
        if (id == R.drawable.back) {
            if (this.popupMode) {
                if (this.popupView.canGoBack()) {
                    this.popupView.goBack();
                } else {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
            } else if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                Toast.makeText(this, "이동할 페이지가 없습니다.", 0).show();
            }
        } else if (id == R.drawable.forward) {
            if (this.popupMode) {
                if (this.popupView.canGoForward()) {
                    this.popupView.goForward();
                } else {
                    Toast.makeText(this, "이동할 페이지가 없습니다.", 0).show();
                }
            } else if (this.webView.canGoForward()) {
                this.webView.goForward();
            } else {
                Toast.makeText(this, "이동할 페이지가 없습니다.", 0).show();
            }
        } else if (id == R.drawable.home) {
            if (this.popupMode) {
                CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
            }
            this.webView.loadUrl((String) appConfig.getConfigMap().get(AppConfig.SHOP_URL_KEY));
        } else if (id == R.drawable.powerapp_invite) {
            String versionValue = ((String) AppConfig.getInstance().getConfigMap().get(AppConfig.VERSION_KEY)).toString();
            if (versionValue == null || !versionValue.equals("v2")) {
                urlVirtualPost = "http://m.vendor-legacy.example/m/app.html?shop_id=";
            } else {
                urlVirtualPost = "https://www.vendor.example/m/app.html?shop_id=";
            }
            String message = ((String) appConfig.getConfigMap().get(AppConfig.SHOP_NAME_KEY)) + "쇼핑몰앱 설치하고 다양한 혜택 받아보세요.\n" + urlVirtualPost + AppConfig.ADMIN_ID;
            List<Intent> targetedShareIntents = new ArrayList<>();
            Intent share = new Intent();
            share.setAction("android.intent.action.SEND");
            share.putExtra("android.intent.extra.TEXT", message);
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TITLE", getResources().getText(R.string.send_to));
            startActivity(share);
        } else if (id == R.drawable.powerapp_scrap) {
            String message2 = this.webView.getUrl();
            List<Intent> targetedShareIntents2 = new ArrayList<>();
            Intent share2 = new Intent();
            share2.setAction("android.intent.action.SEND");
            share2.putExtra("android.intent.extra.TEXT", message2);
            share2.setType("text/plain");
            share2.putExtra("android.intent.extra.TITLE", getResources().getText(R.string.send_to));
            startActivity(share2);
        } else if (id == R.drawable.powerapp_bacode) {
            ShopPlatform salesLink = registry.getPlatform();
            this.progressBar.setVisibility(0);
            if (salesLink == ShopPlatform.NEW_CAFE24) {
                this.barcodeHelper.startLogin(new WebLoginHelper.LoginListener() {
                    @Override
                    public void onLoginData(String data) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.progressBar.setVisibility(8);
                            }
                        });
                        CommonUtil.log(LogLevel.ERROR, "++selectAddress++");
                        CommonUtil.log(LogLevel.ERROR, "JavaScript_Result:" + data);
                        PrefStore pref = new PrefStore(MainActivity.this);
                        if (data == null || data.isEmpty()) {
                            pref.setString("PREF_LOGIN_ID", "");
                            pref.setString("PREF_LOGIN_NICK", "");
                            pref.setString("PREF_LOGIN_NAME", "");
                            pref.setString("PREF_LOGIN_GROUP", "");
                            pref.setString("PREF_LOGIN_EMAIL", "");
                            pref.setString("PREF_LOGIN_PHONE", "");
                            Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", 0).show();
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
                                        MainActivity.this.loginDialog = new BarcodeDialog(MainActivity.this, pref.getString("PREF_LOGIN_ID", ""));
                                        MainActivity.this.loginDialog.setCancelable(true);
                                        MainActivity.this.loginDialog.show();
                                    } else {
                                        Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", 0).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", 0).show();
                                }
                                CommonUtil.log(LogLevel.ERROR, "======================================");
                            } catch (Exception e2) {
                            }
                        }
                        CommonUtil.log(LogLevel.ERROR, "--selectAddress--");
                    }
                });
            } else if (salesLink != ShopPlatform.CAFE24) {
                return;
            } else {
                this.barcodeHelper.startLogin(new WebLoginHelper.LoginListener() {
                    @Override
                    public void onLoginData(String data) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.progressBar.setVisibility(8);
                            }
                        });
                        if (data == null || data.isEmpty() || data.equals("")) {
                            PrefStore pref = new PrefStore(MainActivity.this);
                            pref.setString("PREF_LOGIN_ID", "");
                            pref.setString("PREF_LOGIN_NICK", "");
                            pref.setString("PREF_LOGIN_NAME", "");
                            pref.setString("PREF_LOGIN_GROUP", "");
                            pref.setString("PREF_LOGIN_EMAIL", "");
                            pref.setString("PREF_LOGIN_PHONE", "");
                        } else {
                            PrefStore pref2 = new PrefStore(MainActivity.this);
                            pref2.setString("PREF_LOGIN_ID", data);
                            if (!pref2.getString("PREF_LOGIN_ID", "").equals("")) {
                                MainActivity.this.loginDialog = new BarcodeDialog(MainActivity.this, pref2.getString("PREF_LOGIN_ID", ""));
                                MainActivity.this.loginDialog.setCancelable(true);
                                MainActivity.this.loginDialog.show();
                                return;
                            }
                        }
                        Toast.makeText(MainActivity.this.getApplicationContext(), "바코드는 로그인 후 확인 가능합니다.", 0).show();
                    }
                });
            }
        } else if (id == R.drawable.powerapp_push) {
            startActivityForResult(new Intent(this, registry.getPushHistoryClass()), 1000);
        } else if (id == R.drawable.btn_search) {
            Toast.makeText(this, "스마트한 검색기능이 추가 될 예정입니다.", 1).show();
        } else if (id == R.drawable.alim) {
            if (this.pushDialog == null || !this.pushDialog.isShowing()) {
                LayoutInflater layoutInflater2 = (LayoutInflater) getBaseContext().getSystemService("layout_inflater");
                this.pushDialog = new AlarmSettingsPopup(this, layoutInflater2.inflate(R.layout.push_dialog, null), -2, -2);
                this.pushDialog.initViews();
                this.pushDialog.showPopup(false);
                this.pushDialog.setOutsideTouchable(false);
            } else {
                this.pushDialog.dismiss();
            }
        } else if (id == R.drawable.qrcode && CommonUtil.hasCameraPermission(this)) {
            new IntentIntegrator(this).initiateScan();
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.activity_main);
        this.launchIntent = getIntent();
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.splashImage = new ImageView(this);
        this.splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.splashImage.setBackgroundColor(-16777216);
        this.splashImage.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.splashContainer = (FrameLayout) findViewById(R.id.fl_activity_main_container);
        this.splashContainer.addView(this.splashImage);
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(52428800);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
        StoreInfoTask task = new StoreInfoTask(this, this.splashImage, true);
        task.setCallback(new StoreInfoHandler(this));
        task.execute(new String[0]);
    }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == 0 && keyCode == 4) {
            if (this.popupMode) {
                if (this.popupView.canGoBack()) {
                    this.popupView.goBack();
                } else {
                    CommonUtil.evaluateScript(this.popupView, "javascript:window.close();", this.jsResultCallback);
                }
                return true;
            } else if (this.pushDialog == null || !this.pushDialog.isShowing()) {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                    long time = System.currentTimeMillis();
                    long intervalTime = time - this.lastBackPressTime;
                    if (0 > intervalTime || 2000 < intervalTime) {
                        this.lastBackPressTime = time;
                        Toast.makeText(this, "'뒤로'버튼을한번더누르시면종료됩니다.", 0).show();
                    } else {
                        finish();
                    }
                }
                return true;
            } else {
                this.pushDialog.dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        if (this.webView != null) {
            this.webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 128) {
            boolean isAllGranted = true;
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (grantResults[i] != 0) {
                    isAllGranted = false;
                    break;
                } else {
                    i++;
                }
            }
            if (isAllGranted) {
                Toast.makeText(this, "사용자 권한사용에 동의하셨습니다", 0).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new IntentIntegrator(MainActivity.this).initiateScan();
                    }
                }, 1000);
                return;
            }
            Toast.makeText(this, "권한 사용에 동의해주셔야 서비스 이용이 가능합니다.", 0).show();
        }
    }

    @Override
    public void onResume() {
        CommonUtil.log(LogLevel.ERROR, "onResume ++ ");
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

