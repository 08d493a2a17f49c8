/*
 * Drives the push history screen under Robolectric, from the stored rows to what each button does.
 * Each test stores pushes through the inherited storePush, opens the screen from the main screen's
 * bottom menu or directly, and then checks the list, the edit and delete mode, the benefit receive
 * flow in a hidden coupon page, and the share popup. openHistory records the main screen in the
 * main field, so tests that read the main web view or hand a result back to it must open the
 * history through openHistory. The row helpers build a fresh row from the adapter on every call,
 * and checkYn reads the stored flag from the database.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;
import com.jalsavio.kr.nfarm_vipm.util.CustomWebView;
import com.jalsavio.kr.nfarm_vipm.util.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The push history, receiving a push's benefit and sharing a push. */
public class PushHistoryTest extends AppTest {
    /**
     * A full http image URL; storing it as a push's image is what makes the share popup offer the
     * Instagram channel in the last test.
     */
    static final String IMAGE = "http://legacy.example/shopimages/vipm/push_1001.png";
    /**
     * Set only by openHistory; it stays null in tests that open the history with setupActivity
     * alone.
     */
    private MainActivity main;

    /** The push history as the bottom menu opens it, once its benefits are in. */
    private PushHistoryActivity openHistory() {
        main = openMainScreen(false);
        BottomMenuTest.tap(main, R.drawable.powerapp_push);
        // Robolectric records the history started for result instead of launching it, so its
        // intent is replayed into a built activity to keep the extras the menu put on it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PushHistoryActivity history = Robolectric.buildActivity(PushHistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.lv_list);
        // Setup can return before the stored pushes are in the list, so this waits until the
        // adapter is set rather than reading a null adapter.
        waitFor("the push list", () -> list.getAdapter() != null);
        return history;
    }

    private static ListView list(Activity history) {
        return history.findViewById(R.id.lv_list);
    }

    private static View row(Activity history, int position) {
        // Passing a null convertView inflates a new row each time, so every call shows the
        // adapter's current item state, and clicks on that row reach the listeners the adapter set
        // even though it is not on screen.
        return list(history).getAdapter().getView(position, null, list(history));
    }

    private static String title(Activity history, int position) {
        return ((TextView) row(history, position).findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Scans every stored row and keeps the check_yn of the last row whose _id matches; it returns
     * null when no row has that id, and it closes both the cursor and the helper before returning.
     */
    private String checkYn(int id) {
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        Cursor rows = db.queryAll();
        String value = null;
        while (rows.moveToNext()) {
            if (rows.getInt(rows.getColumnIndex("_id")) == id) {
                value = rows.getString(rows.getColumnIndex("check_yn"));
            }
        }
        rows.close();
        db.close();
        return value;
    }

    @Test
    public void storedPushesAreListedNewestFirstWithTheirBenefits() {
        // The arguments are the title, message, key, load URL and image URL. The second push is
        // stored later and so is expected at position 0.
        storePush("첫 소식", "겨울 세일 안내", "P2001|makepowerapp", "", "");
        storePush("쿠폰 도착", "쿠폰을 받아 가세요 http://m.shop.example/coupon", "P1001|makepowerapp", "http://m.shop.example/event", "");
        PushHistoryActivity history = openHistory();
        assertEquals(2, list(history).getAdapter().getCount());
        assertEquals("쿠폰 도착", title(history, 0));
        assertEquals("첫 소식", title(history, 1));
        // The newest push shows both the receive and the direct button, while the older push, with
        // a different key and no load URL, shows no receive button.
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.btn_receive).getVisibility());
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.btn_direct).getVisibility());
        assertEquals(View.GONE, row(history, 1).findViewById(R.id.btn_receive).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.activityPushHistory_tvEmptyMessage).getVisibility());

        // Tapping direct closes the history and the main screen's web view loads that push's load
        // URL.
        row(history, 0).findViewById(R.id.btn_direct).performClick();
        assertTrue(history.isFinishing());
        assertEquals("http://m.shop.example/event", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void morePushesComePageByPageAsTheListScrolls() {
        // Twenty-five pushes with distinct keys P31 to P325: one page of 20 plus 5 more.
        for (int i = 1; i <= 25; i++) {
            storePush("소식 " + i, "본문 " + i, "P3" + i + "|makepowerapp", "", "");
        }
        PushHistoryActivity history = openHistory();
        // The first page holds the 20 newest, from "소식 25" down to "소식 6".
        assertEquals(20, list(history).getAdapter().getCount());
        assertEquals("소식 25", title(history, 0));
        // The touch scroll state is reported first, so the following onScroll counts as a scroll
        // made by the user.
        history.onScrollStateChanged(list(history), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The first visible row is 15 and 5 rows are visible out of 20, so 15 + 5 reaches the end
        // of the list and the next page is loaded. That adds the remaining 5, giving 25, with "소식
        // 1" last at position 24.
        history.onScroll(list(history), 15, 5, 20);
        assertEquals(25, list(history).getAdapter().getCount());
        assertEquals("소식 1", title(history, 24));
    }

    @Test
    public void editModeChecksAllAndDeletes() {
        PushHistoryActivity empty = openHistory();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.activityPushHistory_tvEmptyMessage).getVisibility());
        // With no pushes stored, Edit only shows the empty-list toast and does not enter edit
        // mode.
        empty.findViewById(R.id.pushHistoryActivity_tvEdit).performClick();
        assertEquals(empty.getString(R.string.pushHistoryActivity_emptyToastTxt), ShadowToast.getTextOfLatestToast());

        storePush("하나", "1", "P41|a", "", "");
        storePush("둘", "2", "P42|a", "", "");
        storePush("셋", "3", "P43|a", "", "");
        // A new history is opened directly so that it reads the three pushes just stored; the
        // empty screen above still holds an empty list.
        PushHistoryActivity history = Robolectric.setupActivity(PushHistoryActivity.class);
        waitFor("the push list", () -> list(history).getAdapter() != null);
        history.findViewById(R.id.pushHistoryActivity_tvEdit).performClick();
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.pushHistoryActivity_rowTvCheck).getVisibility());
        // Delete with nothing checked shows a prompt toast and removes nothing.
        history.findViewById(R.id.pushHistoryActivity_tvDelete).performClick();
        assertEquals(history.getString(R.string.pushHistoryActivity_selectDeleteTxt), ShadowToast.getTextOfLatestToast());

        row(history, 1).findViewById(R.id.pushHistoryActivity_rowTvCheck).performClick();
        TextView allCheck = history.findViewById(R.id.pushHistoryActivity_tvAllCheck);
        // Checking a single row leaves the all-check box empty; tapping it then checks all three
        // rows.
        assertEquals(history.getString(R.string.fontAwesome_emptySquare), allCheck.getText().toString());
        allCheck.performClick();
        assertEquals(history.getString(R.string.fontAwesome_selectedCheckSquare), allCheck.getText().toString());
        history.findViewById(R.id.pushHistoryActivity_tvDelete).performClick();
        // The toast starts with the number of deleted rows, here 3. The screen then leaves edit
        // mode, so Edit shows again and Delete is hidden.
        assertEquals("3" + history.getString(R.string.pushHistoryActivity_deleteCompleteTxxt), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(history).getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.activityPushHistory_tvEmptyMessage).getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.pushHistoryActivity_tvEdit).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.pushHistoryActivity_tvDelete).getVisibility());
    }

    @Test
    public void theSettingBannerReturnsToTheNotificationSettings() {
        PushHistoryActivity history = openHistory();
        // With the alarm preference not yet "Y", the banner that leads to the notification
        // settings is shown.
        assertEquals(View.VISIBLE, history.findViewById(R.id.pushHistoryActivity_notiSettingLayout).getVisibility());
        history.findViewById(R.id.pushHistoryActivity_ivSetting).performClick();
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());

        // Robolectric does not route the result back, so it is handed to the main screen by hand
        // with request code 1000. The main screen then shows its alarm settings popup, which is
        // read from a private field.
        main.onActivityResult(1000, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        AlarmSettingsPopup settings = ReflectionHelpers.getField(main, "alarmSettingsPopup");
        assertTrue(settings.isShowing());

        // Once alarms are on, a newly opened history hides the settings banner.
        prefs.setString("PREF_ALIM_VALUE", "Y");
        PushHistoryActivity again = Robolectric.setupActivity(PushHistoryActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.pushHistoryActivity_notiSettingLayout).getVisibility());
    }

    /** The hidden coupon page that the receive button of the first row opened. */
    private CustomWebView receive(PushHistoryActivity history, String couponPage) {
        // The receive button opens a hidden CustomWebView, taken from the shadow. Its page start
        // and finish are replayed by hand because the shadow does not run the page lifecycle.
        // After the finish, the page evaluates the login check seen in the tests.
        row(history, 0).findViewById(R.id.btn_receive).performClick();
        CustomWebView page = ShadowCustomWebView.last();
        assertEquals(couponPage, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageStarted(page, couponPage, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, couponPage);
        return page;
    }

    /**
     * Calls isLogin by reflection on the JavaScript interface registered as "Android", standing in
     * for the page's answer to the login check.
     */
    private static void isLogin(WebView page, String answer) {
        ReflectionHelpers.callInstanceMethod(shadowOf(page).getJavascriptInterface("Android"), "isLogin",
                ReflectionHelpers.ClassParameter.from(String.class, answer));
    }

    @Test
    public void aReceivedBenefitIsMarkedInTheDatabaseAndTheRow() {
        // The inherited platform field picks the coupon page, and this choice gives the
        // coupon.html address asserted next.
        platform = ShopPlatform.CAFE24;
        storePush("쿠폰 도착", "쿠폰을 받아 가세요", "P1001|makepowerapp", "", "");
        PushHistoryActivity history = openHistory();
        CustomWebView page = receive(history, "http://m.shop.example/myshop/coupon/coupon.html");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.Android.isLogin"));

        // A "success" login makes the page evaluate a script that carries the coupon serial.
        isLogin(page, "success");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"VIPM-PUSH-1001-0001\""));
        String result = "http://m.shop.example/exec/front/myshop/couponSerial";
        // Loading the serial result address and then raising the confirming alert on it is what
        // marks the benefit received. The JsResult handler ignores whichever answer is given.
        page.loadUrl(result);
        shadowOf(page).getWebChromeClient().onJsAlert(page, result, "쿠폰 시리얼번호가 인증되었습니다.", new JsResult(answered -> {
        }));
        waitFor("the row to be marked received", () -> row(history, 0).findViewById(R.id.btn_receive).getVisibility() == View.GONE);
        // The only stored push has _id 1, and its flag changes from "N" to "Y".
        assertEquals("Y", checkYn(1));
    }

    @Test
    public void withoutALoginTheBenefitWaits() {
        storePush("쿠폰 도착", "쿠폰을 받아 가세요", "P1002|makepowerapp", "", "");
        PushHistoryActivity history = openHistory();
        // Without the CAFE24 assignment, the platform the test setup left in place uses a
        // different coupon address.
        CustomWebView page = receive(history, "http://m.shop.example/?navi=user@user_coupon_register");
        // A failed login closes the page by script and shows the login toast, and the flag stays
        // "N".
        isLogin(page, "fail");
        assertEquals("javascript:window.close();", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals("혜택을 받으려면 로그인이 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("N", checkYn(1));

        // A platform without a coupon page leaves no loading dialog behind.
        ClassRegistry.getInstance().setPlatform(ShopPlatform.BIZHOST);
        row(history, 0).findViewById(R.id.btn_receive).performClick();
        // Only the absence of a loading dialog is checked after the tap; no page is asserted.
        assertNull(MainScreenTest.shownDialog(LoadingDialog.class));
    }

    private PopupWindow sharePopup(PushHistoryActivity history) {
        // Each tap opens a new popup, so the tests call this again for every channel and read the
        // latest popup from the application shadow.
        row(history, 0).findViewById(R.id.pushHistoryActivity_rowTvShare).performClick();
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void kakaoSharesThroughTheSharePageAndEveryShareIsReported() throws Exception {
        storePush("겨울 세일", "최대 50%", "P1001|makepowerapp", "http://m.shop.example/sale", "");
        PushHistoryActivity history = openHistory();
        // With logging on, the push server's reply to the share report shows up under the
        // "PowerApp" tag, which the wait below looks for.
        AppConfig.logEnabled = true;
        // The Kakao channel loads the bundled share.html into the hidden share web view and calls
        // sendToText with a key and the URL-encoded title, message and load URL joined by
        // newlines.
        sharePopup(history).getContentView().findViewById(R.id.kakao_linear).performClick();
        WebView sharePage = history.findViewById(R.id.share_webview);
        assertEquals("file:///android_asset/share.html", shadowOf(sharePage).getLastLoadedUrl());
        String text = URLEncoder.encode("겨울 세일\n최대 50%\nhttp://m.shop.example/sale", "UTF-8");
        assertEquals("javascript:sendToText('vipm\\u002dkakao\\u002djs\\u002dkey','" + text + "')",
                shadowOf(sharePage).getLastEvaluatedJavascript());
        // The asset must define every function the screen calls by script: text, image and story
        // sharing.
        try (InputStream in = history.getAssets().open("share.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("function sendToText(") && page.contains("function sendToImg(") && page.contains("function send_kakao_story("));
        }
        waitFor("the share to be reported", () -> ShadowLog.getLogsForTag("PowerApp").stream()
                .anyMatch(log -> log.msg.equals("response : {\"result\":true}")));

        sharePopup(history).getContentView().findViewById(R.id.facebook_linear).performClick();
        // Facebook opens ShareActivity with the sharer address, which carries the load URL encoded
        // once.
        Intent facebook = shadowOf(history).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("https://www.facebook.com/sharer.php?u=" + URLEncoder.encode("http://m.shop.example/sale", "UTF-8"),
                facebook.getStringExtra("url"));
        sharePopup(history).getContentView().findViewById(R.id.tw_linear).performClick();
        // The Twitter address carries the text encoded twice, followed by the load URL also
        // encoded twice, with no separator between them.
        String twice = URLEncoder.encode(URLEncoder.encode("겨울 세일\n최대 50%\nhttp://m.shop.example/sale", "UTF-8"), "UTF-8")
                + URLEncoder.encode(URLEncoder.encode("http://m.shop.example/sale", "UTF-8"), "UTF-8");
        assertEquals("https://www.twitter.com/share?text=" + twice, shadowOf(history).getNextStartedActivity().getStringExtra("url"));
        sharePopup(history).getContentView().findViewById(R.id.story_linear).performClick();
        // Kakao Story evaluates send_kakao_story in the same share page, starting with an escaped
        // URL.
        assertTrue(shadowOf(sharePage).getLastEvaluatedJavascript().startsWith("javascript:send_kakao_story('http\\u003a"));
    }

    @Test
    public void onlyTheEnabledChannelsAreOfferedAndInstagramNeedsAnImage() {
        storePush("겨울 세일", "최대 50%", "P1001|makepowerapp", "", "");
        PushHistoryActivity history = openHistory();
        // The channel switch is changed after the history opens but before the popup does, so the
        // popup reads the configuration when it opens.
        AppConfig.configMap.put(AppConfig.USE_SHARE_TW_KEY, "false");
        View channels = sharePopup(history).getContentView();
        assertEquals(View.GONE, channels.findViewById(R.id.tw_linear).getVisibility());
        // Instagram is hidden here because the push has no image URL; Facebook is still offered.
        assertEquals(View.GONE, channels.findViewById(R.id.insta_linear).getVisibility());
        assertEquals(View.VISIBLE, channels.findViewById(R.id.facebook_linear).getVisibility());
    }

    @Test
    public void instagramGetsTheDownloadedImageOrItsStorePage() {
        storePush("겨울 세일", "최대 50%", "P1001|makepowerapp", "", IMAGE);
        PushHistoryActivity history = openHistory();
        View channels = sharePopup(history).getContentView();
        assertEquals(View.VISIBLE, channels.findViewById(R.id.insta_linear).getVisibility());
        // The image is downloaded and then handed to Instagram; the test expects the Instagram
        // store page to open.
        channels.findViewById(R.id.insta_linear).performClick();
        Uri store = Uri.parse("market://details?id=com.instagram.android");
        // Started activities are polled one by one, skipping any others, until one carries the
        // store page address.
        waitFor("the image share", () -> {
            Intent started = shadowOf(history).getNextStartedActivity();
            return started != null && store.equals(started.getData());
        });
        // Exactly one non-empty file with a non-empty name is saved under the "powerapp" folder of
        // external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "powerapp").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertFalse(saved[0].getName().isEmpty());
    }
}
