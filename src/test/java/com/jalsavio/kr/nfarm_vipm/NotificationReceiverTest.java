/*
 * Checks how NotificationReceiver handles a tap on a push notification. For this package's
 * .noti.RECEIVED action, it lowers the stored badge count. If the app is in the background, it
 * starts IntroActivity with direct_link set to Y; if the app is in front, it replaces the
 * PushHistoryActivity on top. The first test follows the Y marker on into MainActivity, which
 * opens the newest stored push's link, or the push history when there is none. appInFront fakes
 * the ActivityManager process list, and that list decides which of the two paths is taken.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** Opening a notification. */
public class NotificationReceiverTest extends AppTest {
    private Intent tapped() {
        // The action is built from the package name, so only this app's action matches;
        // anotherActionIsIgnored shows that any other action changes nothing.
        return new Intent(app, NotificationReceiver.class).setAction(app.getPackageName() + ".noti.RECEIVED");
    }

    private void appInFront(boolean inFront) {
        // A single foreground process named after the package counts as the app being in front; an
        // empty list counts as background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(inFront ? Collections.singletonList(process) : Collections.emptyList());
    }

    @Test
    public void aTapStartsTheAppOnTheNewestPushWithItsBenefitAndLink() {
        // The fourth argument is the link that the main screen later opens for this push.
        storePush("쿠폰 도착", "쿠폰을 받아 가세요", "P1001|makepowerapp", "http://m.shop.example/sale", "");
        prefs.setInt("PREF_BADGE_COUNT", 2);
        appInFront(false);
        new NotificationReceiver().onReceive(app, tapped());
        // Each tap lowers the badge by one, so 2 becomes 1.
        assertEquals(1, prefs.getInt("PREF_BADGE_COUNT", -1));
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // Y is a marker, not an address; MainActivity resolves it to the newest stored push's
        // link.
        assertEquals("Y", intro.getStringExtra("direct_link"));

        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        MainActivity main = startFromLauncher(intro);
        waitFor("the push's link", () -> main.webView != null
                && "http://m.shop.example/sale".equals(shadowOf(main.webView).getLastLoadedUrl()));
        // Besides the push's link, a separate web view, the last one ShadowCustomWebView recorded,
        // loads the coupon-register page.
        assertEquals("http://m.shop.example/?navi=user@user_coupon_register", shadowOf(ShadowCustomWebView.last()).getLastLoadedUrl());
    }

    @Test
    public void aPushWithoutLinkOpensThePushHistory() {
        storePush("알림", "새 소식", "P2001|makepowerapp", "", "");
        prefs.setBoolean("PREF_AGREE_DIALOG", true);
        // The push has no link, so Y leads to PushHistoryActivity, started for a result with
        // request code 1000.
        MainActivity main = startFromLauncher(new Intent().putExtra("direct_link", "Y"));
        waitFor("the push history", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            return started != null && started.requestCode == 1000
                    && PushHistoryActivity.class.getName().equals(started.intent.getComponent().getClassName());
        });
    }

    @Test
    public void withTheAppInFrontThePushHistoryOpensInPlaceOfTheOneOnTop() {
        // loadSettings from AppTest fills AppConfig before PushHistoryActivity is created.
        loadSettings();
        appInFront(true);
        PushHistoryActivity onTop = Robolectric.setupActivity(PushHistoryActivity.class);
        new NotificationReceiver().onReceive(app, tapped());
        // In front, the receiver finishes the history already on top and starts a fresh one; the
        // badge is written as 0 although none was stored.
        assertTrue(onTop.isFinishing());
        assertEquals(PushHistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getInt("PREF_BADGE_COUNT", -1));
    }

    @Test
    public void anotherActionIsIgnored() {
        prefs.setInt("PREF_BADGE_COUNT", 3);
        new NotificationReceiver().onReceive(app, new Intent("other.noti.RECEIVED"));
        assertEquals(3, prefs.getInt("PREF_BADGE_COUNT", -1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Even for an ignored action, the ClassRegistry singleton reports the app's package name.
        assertEquals(app.getPackageName(), ClassRegistry.getInstance().getPackageName());
    }
}
