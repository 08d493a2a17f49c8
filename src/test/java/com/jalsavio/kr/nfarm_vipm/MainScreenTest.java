/*
 * Exercises MainActivity from launch to the shop page. Settings are loaded into the static
 * AppConfig.configMap while the splash image shows. The splash then gives way to the WebView and a
 * seven-item bottom bar, and the update prompt, the push-consent dialog and the daily PopupDialog
 * appear on top of it. Tests reach the activity through the AppTest helpers startFromLauncher and
 * openMainScreen; with true, the latter leaves the first-run consent dialog pending. Tests share
 * prefs, configMap and Robolectric's dialog and toast registries, so a test that reopens the
 * screen first resets ShadowDialog.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.PopupDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Shop settings and splash, the shop page, push consent and the daily popup. */
public class MainScreenTest extends AppTest {
    /**
     * This is the shop address found in the loaded settings. It is package-private because
     * PageTest and NotificationReceiverTest reuse it.
     */
    static final String SHOP_URL = "http://m.shop.example/";

    /**
     * The dialog appears asynchronously after loading, so this polls until the newest alert
     * carries exactly this message; an earlier alert with other text does not count.
     */
    private static AlertDialog alertSaying(String message) {
        waitFor("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the first dialog of the given class that is still open, or null. Dismissed dialogs
     * stay in ShadowDialog's list, hence the isShowing check.
     */
    static <T extends Dialog> T shownDialog(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    @Test
    public void settingsLoadAndTheSplashMakesWayForTheShop() {
        // Marking push consent as already given keeps the consent dialog from holding back the
        // shop page.
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        MainActivity main = startFromLauncher(new Intent(Intent.ACTION_MAIN));
        waitFor("the intro image", () -> main.splashImage != null && main.splashImage.getDrawable() != null);
        // These values are read from the static configMap that the settings load filled in.
        assertEquals("VIPM 쇼핑몰", AppConfig.configMap.get(AppConfig.SHOP_NAME_KEY));
        assertEquals(SHOP_URL, AppConfig.configMap.get(AppConfig.SHOP_URL_KEY));
        assertEquals("VIPM-WELC-OME2-0261", AppConfig.configMap.get(AppConfig.COUPON_CODE_KEY));

        waitForMainScreen(main);
        // splashImage is set back to null once the splash is removed, which is how the test knows
        // it has gone.
        assertNull(main.splashImage);
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertNotNull(main.loadingBar);
        // Each bottom-bar button uses its drawable id as its view id, so this array gives the
        // bar's child order.
        int[] items = { R.drawable.back, R.drawable.forward, R.drawable.home, R.drawable.powerapp_invite,
                R.drawable.powerapp_scrap, R.drawable.powerapp_push, R.drawable.alim };
        assertEquals(items.length, main.bottomLayout.getChildCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], main.bottomLayout.getChildAt(i).getId());
        }
    }

    @Test
    public void aFailedLoadIsRetriedAndTheFifthRetryGivesUp() {
        // When startFromLauncher is given nfarm_closed, the settings never load. The activity
        // retries until retryCount reaches 5 and then shows setting_fail; that dialog's OK button
        // finishes the activity.
        MainActivity main = startFromLauncher(new Intent(Intent.ACTION_MAIN), "nfarm_closed");
        AlertDialog dialog = alertSaying(main.getString(R.string.setting_fail));
        assertEquals(5, main.retryCount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerAppOnTheServerAsksForTheUpdate() {
        // Versions compare part by part: the installed 1.0.10 is older than the server's 1.2.0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.10";
        // With nfarm_newver, the server reports the newer version described above, so the update
        // prompt appears instead of the shop.
        MainActivity main = startFromLauncher(new Intent(Intent.ACTION_MAIN), "nfarm_newver");
        AlertDialog dialog = alertSaying(main.getString(R.string.version_txt));
        // Even 3000 ms later the splash stays and the bottom bar stays GONE, because the prompt
        // blocks the move to the shop page.
        idle(3000);
        assertNotNull(main.splashImage);
        assertEquals(View.GONE, main.findViewById(R.id.bottomLayout).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK opens the store details page for the app's own package through a market: URI and
        // finishes the activity.
        assertEquals("market://details?id=com.jalsavio.kr.nfarm_vipm", store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theShopPageLoadsWithTheAppHeadersAndCookie() {
        MainActivity main = openMainScreen(false);
        // The first load carries the PowerApp and OS headers, and the app_agent=vendorapp cookie
        // is set for the shop address.
        assertEquals(SHOP_URL, shadowOf(main.webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(main.webView).getLastAdditionalHttpHeaders();
        assertEquals("PowerApp", headers.get("PowerApp"));
        assertEquals("ANDROID", headers.get("OS"));
        assertTrue(CookieManager.getInstance().getCookie(SHOP_URL).contains("app_agent=vendorapp"));
    }

    @Test
    public void aDirectLinkLoadsTwoSecondsLater() {
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        MainActivity main = startFromLauncher(new Intent(Intent.ACTION_MAIN).putExtra("direct_link", "http://m.shop.example/goods/7"));
        waitFor("the shop page", () -> main.webView != null && SHOP_URL.equals(shadowOf(main.webView).getLastLoadedUrl()));
        // The shop home loads first; the direct link replaces it only after another 2000 ms of
        // looper time.
        idle(2000);
        assertEquals("http://m.shop.example/goods/7", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void aStoredBadgeOpensThePushHistory() {
        // A nonzero stored badge count makes the screen start PushHistoryActivity for a result
        // about 1000 ms after the page is up.
        prefs.setInt("PREF_BADGE_COUNT", 2);
        MainActivity main = openMainScreen(false);
        idle(1000);
        Intent history = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PushHistoryActivity.class.getName(), history.getComponent().getClassName());
    }

    @Test
    public void pushConsentIsAskedOnTheFirstRunAndThenTheShopLoads() {
        MainActivity main = openMainScreen(true);
        // Nothing loads until the consent dialog is answered.
        assertNull(shadowOf(main.webView).getLastLoadedUrl());
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.btn_agree).performClick();

        // Agreeing stores Y and marks consent as given. The toast then shows push_on_toast_msg, a
        // newline, the shop name and today's date as yyyy.MM.dd in parentheses.
        assertEquals("Y", prefs.getString("PREF_ALIM_VALUE", ""));
        assertTrue(prefs.getBoolean("PREF_AGREE_DIALOG", false));
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        assertEquals(main.getString(R.string.push_on_toast_msg) + "\nVIPM 쇼핑몰 (" + today + ")", ShadowToast.getTextOfLatestToast());
        assertFalse(consent.isShowing());
        assertEquals(SHOP_URL, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void decliningPushStoresN() {
        MainActivity main = openMainScreen(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Declining stores N and toasts push_off_toast_msg; the shop page loads either way.
        assertEquals("N", prefs.getString("PREF_ALIM_VALUE", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.push_off_toast_msg)));
        assertEquals(SHOP_URL, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void theDailyPopupShowsItsImageAndATapLoadsItsLink() {
        MainActivity main = openMainScreen(false);
        PopupDialog popup = shownDialog(PopupDialog.class);
        ImageView image = popup.findViewById(R.id.btn_popup);
        // The popup image arrives asynchronously, so the test waits for its drawable before
        // tapping.
        waitFor("the popup image", () -> image.getDrawable() != null);
        image.performClick();
        assertFalse(popup.isShowing());
        // A tap closes the popup and loads its link with the PowerApp header, plus AppTest's
        // deviceId sent as UUID.
        assertEquals("http://m.shop.example/event/winter.html", shadowOf(main.webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(main.webView).getLastAdditionalHttpHeaders();
        assertEquals("PowerApp", headers.get("PowerApp"));
        assertEquals(deviceId, headers.get("UUID"));

        // Without an image from the server the popup still opens.
        AppConfig.configMap.put(AppConfig.POPUP_IMAGE_KEY, null);
        // Built directly with a null second argument after POPUP_IMAGE_KEY is cleared, the popup
        // must still show.
        PopupDialog plain = new PopupDialog(main, null);
        plain.show();
        assertTrue(plain.isShowing());
    }

    @Test
    public void notTodayKeepsThePopupAwayUntilTomorrow() {
        // Closed without the box ticked, the popup comes back.
        prefs.setString("PREF_CHECKONEDAY_VALUE", "20000101");
        openMainScreen(false);
        shownDialog(PopupDialog.class).findViewById(R.id.ly_close).performClick();
        // Closing without ticking check_oneday leaves the stored day unchanged; 20000101 is a past
        // day, so the popup showed.
        assertEquals("20000101", prefs.getString("PREF_CHECKONEDAY_VALUE", ""));

        // Dialogs from the previous launch stay registered, so the registry is cleared first;
        // otherwise shownDialog could return the old popup.
        ShadowDialog.reset();
        openMainScreen(false);
        PopupDialog popup = shownDialog(PopupDialog.class);
        popup.findViewById(R.id.check_oneday).performClick();
        popup.findViewById(R.id.ly_close).performClick();
        // Ticking the box before closing stores today as yyyyMMdd, and a stored value equal to
        // today keeps the popup from showing on the next launch.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getString("PREF_CHECKONEDAY_VALUE", ""));

        ShadowDialog.reset();
        openMainScreen(false);
        assertNull(shownDialog(PopupDialog.class));
    }
}
