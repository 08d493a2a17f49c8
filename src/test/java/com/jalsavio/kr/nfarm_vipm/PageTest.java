package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

/** Links and payment apps, the zip-code search, page windows, uploads and dialogs. */
public class PageTest extends AppTest {
    /**
     * Describes a main-frame GET made with a user gesture, which the request overload of
     * shouldOverrideUrlLoading sees as a tapped link; the tests use both this overload and the
     * String one.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * Registers the store activity for the two market: URIs and turns on checkActivities. With
     * that on, starting an intent that nothing resolves throws, and the code then falls back to
     * the store page.
     */
    private void installMarket() {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhnent.payapp")), market);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320")), market);
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void anAppLinkOpensItsApp() {
        MainActivity main = openMainScreen(false);
        WebViewClient page = shadowOf(main.webView).getWebViewClient();
        assertTrue(page.shouldOverrideUrlLoading(main.webView, request("intent://pay?x=1#Intent;scheme=payco;package=com.nhnent.payapp;end")));
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals("payco://pay?x=1", app.getDataString());
        assertEquals("com.nhnent.payapp", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Ordinary http shop links return false and load in the web view.
        assertFalse(page.shouldOverrideUrlLoading(main.webView, "http://m.shop.example/goods/7"));
    }

    @Test
    public void anAppThatIsNotInstalledSendsToItsStorePage() {
        MainActivity main = openMainScreen(false);
        installMarket();
        WebViewClient page = shadowOf(main.webView).getWebViewClient();
        // The payment app is not installed, so its launch fails and the store page for its package
        // opens; an ispmobile: link likewise leads to its app's store page.
        assertTrue(page.shouldOverrideUrlLoading(main.webView, "intent://pay#Intent;scheme=payco;package=com.nhnent.payapp;end"));
        assertEquals("market://details?id=com.nhnent.payapp", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(page.shouldOverrideUrlLoading(main.webView, request("ispmobile://TID=1")));
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void youTubeOpensItsApp() {
        MainActivity main = openMainScreen(false);
        WebViewClient page = shadowOf(main.webView).getWebViewClient();
        // YouTube is caught in onPageStarted, not shouldOverrideUrlLoading, and the same URL is
        // handed to the YouTube package.
        page.onPageStarted(main.webView, "https://www.youtube.com/watch?v=abc", null);
        Intent youtube = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("https://www.youtube.com/watch?v=abc", youtube.getDataString());
    }

    @Test
    public void theZipCodeSearchHandsTheChosenAddressBackToTheShopPageOnce() {
        MainActivity main = openMainScreen(false);
        String zip = "http://m.shop.example/member/?url=searchZipCode&form=join";
        assertTrue(shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, zip));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupWebView.class.getName(), opened.getComponent().getClassName());
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Pausing main by hand stands for it going into the background, so that the later resume
        // hands back the selected value.
        host.callActivityOnPause(main);
        PopupWebView search = Robolectric.buildActivity(PopupWebView.class, opened).setup().get();
        WebView page = search.findViewById(R.id.webPopup);
        assertEquals(zip, shadowOf(page).getLastLoadedUrl());

        // On ACTION_UP, the popup reads the tapped link from the hit test. A
        // javascript:SearchZipCode anchor is URL-decoded and stored as AppConfig's selected value,
        // and the popup finishes.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "javascript:SearchZipCode('13529','%EA%B2%BD%EA%B8%B0%EB%8F%84')"));
        long now = SystemClock.uptimeMillis();
        search.touchListener.onTouch(page, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("javascript:SearchZipCode('13529','경기도')", AppConfig.getInstance().getSelectedValue());
        assertTrue(search.isFinishing());

        // On resume, MainActivity evaluates the stored script in its web view and resets the value
        // to null, so a later resume sends nothing.
        host.callActivityOnResume(main);
        assertEquals("javascript:SearchZipCode('13529','경기도')", shadowOf(main.webView).getLastEvaluatedJavascript());
        assertNull(AppConfig.getInstance().getSelectedValue());
    }

    @Test
    public void aWindowOpensInThePagesPlaceAndClosingItRestoresThePage() {
        MainActivity main = openMainScreen(false);
        // The new window is added to webview_container and kept in popupView, and the main web
        // view is hidden.
        WebView window = BottomMenuTest.openWindow(main);
        FrameLayout container = main.findViewById(R.id.webview_container);
        assertSame(main.popupView, window);
        assertSame(container, window.getParent());
        assertEquals(View.GONE, main.webView.getVisibility());

        // onCloseWindow undoes that: the window leaves the container, the page shows again and
        // popupMode is cleared.
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertEquals(-1, container.indexOfChild(window));
        assertFalse(main.popupMode);
    }

    @Test
    public void aFileInputGetsThePickedImageOrNothing() {
        MainActivity main = openMainScreen(false);
        // The one-slot array lets the lambda record whatever the callback is given.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> input = uris -> picked[0] = uris;
        assertTrue(shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, input, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is started for a result with code 10004, and onActivityResult with that code
        // answers the pending callback.
        assertEquals(10004, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        main.onActivityResult(10004, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/5")));
        assertEquals(Uri.parse("content://media/images/5"), picked[0][0]);

        shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, input, null);
        // A cancelled pick answers the callback with null, not an empty array.
        main.onActivityResult(10004, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        // A page hands over its markup so that its file inputs call the picker; it stays at its own address.
        main.webView.loadUrl("https://pay.example/card");
        ((MainActivity.JsBridge) shadowOf(main.webView).getJavascriptInterface("Android")).showHTML("<input type=\"file\" name=\"photo\">");
        // After the looper runs, showHTML reloads the given markup with loadDataWithBaseURL. It
        // keeps the current address as the base and wires file inputs to
        // window.Android.fileUpload().
        idle(0);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(main.webView).getLastLoadDataWithBaseURL();
        assertEquals("https://pay.example/card", page.baseUrl);
        assertTrue(page.data.contains("onClick=\"javascript:window.Android.fileUpload();\""));
    }

    @Test
    public void aConfirmAsksAndAnswersThePage() {
        MainActivity main = openMainScreen(false);
        boolean[] confirmed = new boolean[1];
        // The listener reads JsResult's non-public getResult through reflection to learn whether
        // the dialog confirmed.
        JsResult result = new JsResult(answered -> confirmed[0] = ReflectionHelpers.callInstanceMethod(answered, "getResult"));
        shadowOf(main.webView).getWebChromeClient().onJsConfirm(main.webView, MainScreenTest.SHOP_URL, "장바구니를 비울까요?", result);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("장바구니를 비울까요?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(confirmed[0]);

        // Closed with the back key, the question counts as cancelled.
        JsResult closed = new JsResult(answered -> { });
        shadowOf(main.webView).getWebChromeClient().onJsConfirm(main.webView, MainScreenTest.SHOP_URL, "장바구니를 비울까요?", closed);
        // Calling cancel() instead of pressing a button stands for the back key; the JsResult must
        // then be cancelled, so the page's confirm yields false.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(0);
        assertTrue(shadowOf(closed).wasCancelled());
    }

    /**
     * Sends a back-key down to onKeyDown; true means the activity consumed it.
     */
    private static boolean back(MainActivity main) {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theBackKeyWalksBackClosesAWindowAndExitsOnASecondPress() {
        MainActivity main = openMainScreen(false);
        WebView window = BottomMenuTest.openWindow(main);
        // With a window open, back asks the window to close itself by script; onCloseWindow is
        // then called by hand because no page runs that script.
        assertTrue(back(main));
        assertEquals("javascript:window.close();", shadowOf(window).getLastEvaluatedJavascript());
        shadowOf(window).getWebChromeClient().onCloseWindow(window);

        // Two history entries give goBack one step to take.
        shadowOf(main.webView).pushEntryToHistory(MainScreenTest.SHOP_URL);
        shadowOf(main.webView).pushEntryToHistory("http://m.shop.example/goods/7");
        assertTrue(back(main));
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());

        // With no history left, the first press only shows the exit-warning toast, and the second
        // one finishes the activity.
        assertTrue(back(main));
        assertEquals("'뒤로'버튼을한번더누르시면종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertTrue(back(main));
        assertTrue(main.isFinishing());
    }
}
