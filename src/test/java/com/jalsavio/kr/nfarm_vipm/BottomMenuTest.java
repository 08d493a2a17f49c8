/*
 * Taps the main screen's bottom menu items and checks where each one leads: the WebView's history
 * calls, share intents, the barcode card built from the member id a hidden login page reports, and
 * the QR scan behind the camera permission. Every test starts from openMainScreen. The barcode and
 * QR tests set platform first, because the ClassRegistry platform decides which page and login
 * script are used. tap, openWindow and the login helpers reach into MainActivity's fields and
 * Robolectric's WebView shadow to act as the page and the user would.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.BarcodeDialog;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;
import com.jalsavio.kr.nfarm_vipm.util.WebLoginHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The bottom menu's page moves, invite and scrap, the barcode card and the QR scan. */
public class BottomMenuTest extends AppTest {
    /**
     * The toast text shown when neither the page nor an open window has anywhere to go.
     */
    static final String NO_PAGE = "이동할 페이지가 없습니다.";
    static final String SHOP_URL = "http://m.shop.example/";

    /**
     * Finds the item by the drawable id it is given, because the menu views carry those ids; a
     * failed lookup names the missing entry.
     */
    static void tap(MainActivity main, int item) {
        View view = main.findViewById(item);
        assertNotNull("no menu item " + main.getResources().getResourceEntryName(item), view);
        view.performClick();
    }

    /** Opens a window from the shop page, as window.open does. */
    static WebView openWindow(MainActivity main) {
        // WebViewTransport is an inner class of WebView, so it is created from main's webView; the
        // chrome client places its new window into it.
        WebView.WebViewTransport transport = main.webView.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Calls onCreateWindow directly, with isDialog false and isUserGesture true, as the page's
        // window.open would.
        shadowOf(main.webView).getWebChromeClient().onCreateWindow(main.webView, false, true, created);
        return transport.getWebView();
    }

    @Test
    public void backForwardAndHomeMoveTheShopPage() {
        MainActivity main = openMainScreen(false);
        // With no history yet, back has nowhere to go and only shows the toast.
        tap(main, R.drawable.back);
        assertEquals(NO_PAGE, ShadowToast.getTextOfLatestToast());

        // Two history entries give back somewhere to go. The shadow counts goBack and goForward
        // calls rather than moving the page.
        shadowOf(main.webView).pushEntryToHistory(SHOP_URL);
        shadowOf(main.webView).pushEntryToHistory("http://m.shop.example/goods/7");
        tap(main, R.drawable.back);
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        tap(main, R.drawable.forward);
        assertEquals(1, shadowOf(main.webView).getGoForwardInvocations());
        main.webView.loadUrl("http://m.shop.example/goods/7");
        // Home loads SHOP_URL whatever page is current.
        tap(main, R.drawable.home);
        assertEquals(SHOP_URL, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void withAWindowOpenTheMenuActsOnIt() {
        MainActivity main = openMainScreen(false);
        WebView window = openWindow(main);
        // While a window is open, back closes it through JavaScript instead of moving the main
        // page, and forward has nowhere to go.
        tap(main, R.drawable.back);
        assertEquals("javascript:window.close();", shadowOf(window).getLastEvaluatedJavascript());
        tap(main, R.drawable.forward);
        assertEquals(NO_PAGE, ShadowToast.getTextOfLatestToast());
        shadowOf(window).pushEntryToHistory("http://pay.example/1");
        shadowOf(window).pushEntryToHistory("http://pay.example/2");
        // Once the window has history of its own, back moves the window instead of closing it.
        tap(main, R.drawable.back);
        assertEquals(1, shadowOf(window).getGoBackInvocations());
    }

    @Test
    public void inviteSharesTheInstallLinkAndScrapTheCurrentPage() {
        MainActivity main = openMainScreen(false);
        tap(main, R.drawable.powerapp_invite);
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The shared text is the shop's invite message followed by a line with the install page
        // and the shop id.
        assertEquals("VIPM 쇼핑몰쇼핑몰앱 설치하고 다양한 혜택 받아보세요.\nhttps://www.vendor.example/m/app.html?shop_id=nfarm_vipm",
                invite.getStringExtra(Intent.EXTRA_TEXT));

        // Scrap shares the URL that the WebView loaded last.
        main.webView.loadUrl("http://m.shop.example/goods/7");
        tap(main, R.drawable.powerapp_scrap);
        Intent scrap = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, scrap.getAction());
        assertEquals("http://m.shop.example/goods/7", scrap.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aShopBeforeVersionTwoInvitesWithTheLegacyLink() {
        MainActivity main = openMainScreen(false);
        // An empty version value makes the invite use the legacy host's install link.
        AppConfig.configMap.put(AppConfig.VERSION_KEY, "");
        tap(main, R.drawable.powerapp_invite);
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("\nhttp://m.vendor-legacy.example/m/app.html?shop_id=nfarm_vipm"));
    }

    /** The barcode item's hidden login page, as the menu opened it. */
    private static WebView loginPage(MainActivity main, String expectedUrl) {
        // The item shows the progress view at once; idle(0) then lets the helper create its hidden
        // page and start loading it.
        tap(main, R.drawable.powerapp_bacode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        idle(0);
        // The hidden page is reached by reflection, through MainActivity's loginHelper and then
        // its private webView.
        WebLoginHelper helper = ReflectionHelpers.getField(main, "loginHelper");
        WebView page = ReflectionHelpers.getField(helper, "webView");
        assertEquals(expectedUrl, shadowOf(page).getLastLoadedUrl());
        // Start and finish are replayed by hand on the expected URL, so the helper treats the page
        // as the shop's and evaluates its login script.
        shadowOf(page).getWebViewClient().onPageStarted(page, expectedUrl, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, expectedUrl);
        return page;
    }

    private static WebLoginHelper.JsBridge bridge(WebView page) {
        // The helper registers its bridge under the JavaScript name Android.
        return (WebLoginHelper.JsBridge) shadowOf(page).getJavascriptInterface("Android");
    }

    @Test
    public void theBarcodeCardShowsTheMemberIdAndOpensLarge() {
        platform = ShopPlatform.CAFE24;
        MainActivity main = openMainScreen(false);
        // For CAFE24 the hidden page is the board write form, and the evaluated script reads its
        // mem_id field.
        WebView page = loginPage(main, SHOP_URL + "Mobilef/Board/?url=write&mode=add&board_no=4&page=1");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("document.getElementById('mem_id').value"));

        // The bridge reports member01. After idle(0), the progress view is hidden, the id is
        // stored, and the card shows.
        bridge(page).Cafe24Login("member01");
        idle(0);
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        assertEquals("member01", prefs.getString("PREF_LOGIN_ID", ""));
        BarcodeDialog card = MainScreenTest.shownDialog(BarcodeDialog.class);
        assertEquals("member01", ((TextView) card.findViewById(R.id.bacode_txt)).getText().toString());
        Bitmap barcode = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.bacode_img)).getDrawable()).getBitmap();
        // The card's barcode bitmap is 400 pixels wide.
        assertEquals(400, barcode.getWidth());

        card.findViewById(R.id.bacode_img).performClick();
        Intent large = shadowOf(main).getNextStartedActivity();
        assertEquals(ResizeBacode.class.getName(), large.getComponent().getClassName());
        ResizeBacode screen = Robolectric.buildActivity(ResizeBacode.class, large).setup().get();
        assertEquals("member01", ((TextView) screen.findViewById(R.id.bacode_txt)).getText().toString());
        assertEquals(barcode, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.bacode_large)).getDrawable()).getBitmap());
        screen.findViewById(R.id.bacode_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNewCafe24CardReadsTheSessionMember() {
        platform = ShopPlatform.NEW_CAFE24;
        MainActivity main = openMainScreen(false);
        // For NEW_CAFE24 the hidden page is the shop root, and the evaluated script is exactly
        // NEW_LOGIN_SCRIPT.
        WebView page = loginPage(main, SHOP_URL);
        assertEquals(AppConfig.NEW_LOGIN_SCRIPT, shadowOf(page).getLastEvaluatedJavascript());
        // The bridge receives JSON; data.member_id and data.group_name are what end up in the
        // preferences.
        bridge(page).NewCafe24Login("{\"data\":{\"member_id\":\"kim77\",\"nick_name\":\"K\",\"name\":\"Kim\","
                + "\"group_name\":\"VIP\",\"email\":\"kim@example.com\",\"phone\":\"010\"}}");
        idle(0);
        assertEquals("kim77", prefs.getString("PREF_LOGIN_ID", ""));
        assertEquals("VIP", prefs.getString("PREF_LOGIN_GROUP", ""));
        assertNotNull(MainScreenTest.shownDialog(BarcodeDialog.class));
    }

    @Test
    public void noMemberMeansNoCardAndPagesOutsideTheShopAreNotHeard() {
        platform = ShopPlatform.CAFE24;
        MainActivity main = openMainScreen(false);
        WebView page = loginPage(main, SHOP_URL + "Mobilef/Board/?url=write&mode=add&board_no=4&page=1");
        // An empty member id produces the login-needed toast and no card.
        bridge(page).Cafe24Login("");
        assertEquals("바코드는 로그인 후 확인 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertNull(MainScreenTest.shownDialog(BarcodeDialog.class));

        // Once a page outside the shop has started in the helper's WebView, a later bridge call
        // stores no id.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://evil.example/", null);
        bridge(page).Cafe24Login("intruder");
        assertEquals("", prefs.getString("PREF_LOGIN_ID", ""));
    }

    @Test
    public void theQrItemAsksForTheCameraScansAndLoadsTheLink() {
        platform = ShopPlatform.GODOMALL;
        // Registering this ResolveInfo makes the ZXing scan intent resolvable, so the app has a
        // scanner to start.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        MainActivity main = openMainScreen(false);

        tap(main, R.drawable.qrcode);
        // 128 is the request code the app used for the camera request, and the test answers with
        // the same code.
        assertEquals(128, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(128, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        // idle(1000) lets any delayed start of the scanner run before the started intent is read.
        idle(1000);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // IntentIntegrator's request code routes each result to the scan handling. http and https
        // links are loaded unchanged, and any other text produces the format toast.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://m.shop.example/goods/9"));
        assertEquals("http://m.shop.example/goods/9", shadowOf(main.webView).getLastLoadedUrl());
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://m.shop.example/goods/10"));
        assertEquals("https://m.shop.example/goods/10", shadowOf(main.webView).getLastLoadedUrl());
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        assertEquals("올바른 QR코드 형식이 아닙니다.", ShadowToast.getTextOfLatestToast());

        // With the camera now granted, a second tap starts the scanner after idle(0) without
        // waiting on a permission answer.
        tap(main, R.drawable.qrcode);
        idle(0);
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aRefusedCameraScansNothing() {
        platform = ShopPlatform.NHN_NEW_GODOMALL;
        MainActivity main = openMainScreen(false);
        tap(main, R.drawable.qrcode);
        // A denied answer produces the permission toast.
        main.onRequestPermissionsResult(128, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("권한 사용에 동의해주셔야 서비스 이용이 가능합니다.", ShadowToast.getTextOfLatestToast());
        idle(1000);
        // Drains every started intent and fails if any of them is the scan action.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        }
    }
}
