/*
 * Opens the stand-alone screens, the web page, the popup and the share screen, and drives their
 * buttons and web view callbacks. Where a screen returns a result, the test passes it to the main
 * screen by hand with the request code the main screen expects, because Robolectric does not
 * deliver results between activities. The popup test reads and writes the "not today" preference
 * to show when it is stored and when it is left as it was. The share test feeds a new window
 * through a WebViewTransport message, the way a page's window.open reaches the chrome client.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The web page, popup and share screens. */
public class ScreensTest extends AppTest {
    @Test
    public void theWebPageScreenShowsItsTitleAndPage() {
        // The title and page come from the mTitle and mUrl extras.
        CommonWebView screen = Robolectric.buildActivity(CommonWebView.class, new Intent()
                .putExtra("mTitle", "매장 안내").putExtra("mUrl", "http://m.shop.example/store")).setup().get();
        assertEquals("매장 안내", ((TextView) screen.findViewById(R.id.text_top)).getText().toString());
        assertEquals("http://m.shop.example/store", shadowOf((WebView) screen.findViewById(R.id.common_webview)).getLastLoadedUrl());

        // A file chooser closed without a pick answers the page with nothing.
        Uri[] picked = { Uri.EMPTY };
        // The callback starts at Uri.EMPTY, so a null afterwards proves the screen really answered
        // with null.
        ValueCallback<Uri> input = uri -> picked[0] = uri;
        // This openFileChooser overload is not public, so it is called by reflection with a
        // single-Uri callback and an image type.
        ReflectionHelpers.callInstanceMethod(shadowOf((WebView) screen.findViewById(R.id.common_webview)).getWebChromeClient(), "openFileChooser",
                ReflectionHelpers.ClassParameter.from(ValueCallback.class, input), ReflectionHelpers.ClassParameter.from(String.class, "image/*"));
        // The chooser was started for result, and it is answered with a cancel and no data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePopupScreensImageTapLoadsThePopupLinkInTheMainScreen() {
        MainActivity main = openMainScreen(false);
        PopupActivity popup = Robolectric.setupActivity(PopupActivity.class);
        ImageView image = popup.findViewById(R.id.btn_popup);
        // The popup image loads in the background, so the test waits for a drawable before reading
        // its width.
        waitFor("the popup image", () -> image.getDrawable() != null);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // Request code 10000 makes the main screen load the popup link, sending an OS header of
        // "ANDROID".
        main.onActivityResult(10000, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals("http://m.shop.example/event/winter.html", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("ANDROID", shadowOf(main.webView).getLastAdditionalHttpHeaders().get("OS"));
    }

    @Test
    public void thePopupScreensNotTodayIsStoredOnClose() {
        loadSettings();
        PopupActivity popup = Robolectric.setupActivity(PopupActivity.class);
        // Ticking "not today" and then closing stores today's date as yyyyMMdd and finishes with a
        // cancel result.
        popup.findViewById(R.id.check_oneday).performClick();
        popup.findViewById(R.id.btn_popupclose).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getString("PREF_CHECKONEDAY_VALUE", ""));

        prefs.setString("PREF_CHECKONEDAY_VALUE", "");
        PopupActivity unticked = Robolectric.setupActivity(PopupActivity.class);
        unticked.findViewById(R.id.btn_popupclose).performClick();
        assertEquals("", prefs.getString("PREF_CHECKONEDAY_VALUE", ""));

        // Closing without the tick leaves a date already stored untouched, so an older date
        // survives.
        prefs.setString("PREF_CHECKONEDAY_VALUE", "20000101");
        Robolectric.setupActivity(PopupActivity.class).findViewById(R.id.btn_popupclose).performClick();
        assertEquals("20000101", prefs.getString("PREF_CHECKONEDAY_VALUE", ""));
    }

    @Test
    public void theShareScreenOpensItsPageInAWindowAndBackWalksBack() {
        String url = "https://www.twitter.com/share?text=it's";
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView page = share.findViewById(R.id.webView);
        // The share address is opened through window.open in a javascript: URL, with the
        // apostrophe escaped by a backslash so the string literal stays closed.
        assertEquals("javascript:window.open('https://www.twitter.com/share?text=it\\'s')", shadowOf(page).getLastLoadedUrl());

        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The chrome client puts a new WebView into the transport, adds it to base_frame and hides
        // the first page.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        assertNotNull(window);
        assertSame(share.findViewById(R.id.base_frame), window.getParent());
        assertEquals(View.GONE, page.getVisibility());

        shadowOf(window).pushEntryToHistory(url);
        // Two history entries give the new window a page to go back to, so Back goes back once
        // inside it and the screen stays open.
        shadowOf(window).pushEntryToHistory("https://www.twitter.com/login");
        assertTrue(share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(window).getGoBackInvocations());
        assertFalse(share.isFinishing());

        // A link that no installed app opens leaves the screen as it is.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails. The non-web
        // link is still reported as handled and the screen stays open.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "kakaolink://send?text=it"));
        assertFalse(share.isFinishing());
    }
}
