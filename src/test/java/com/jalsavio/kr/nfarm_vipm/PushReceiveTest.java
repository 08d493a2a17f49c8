/*
 * Starts the push services directly with Robolectric service controllers and checks what each one
 * stores, shows or uploads. push builds the payload extras: title and message URL-encoded in
 * EUC-KR, image and load URL without a scheme, and the sender in "from". A handled push becomes a
 * stored row with check_yn "N" and a notification with id 100. Services signal completion by
 * stopping themselves, which waitUntilDone polls for. Token tests read the token preferences and
 * the "PowerApp" log lines written during the push server exchange.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** Receiving a push through Firebase, GCM and queued GCM work, and the token upload. */
public class PushReceiveTest extends AppTest {
    static final String IMAGE = "legacy.example/shopimages/vipm/push_1001.png";

    static Intent push(String from) throws Exception {
        // A push is handled only when "from" equals the project number and type is "powerapp";
        // aPushFromAnotherSenderIsIgnored checks both conditions.
        return new Intent().putExtra("from", from).putExtra("type", "powerapp")
                .putExtra("message", URLEncoder.encode("겨울 세일을 시작합니다", "EUC-KR"))
                .putExtra("title", URLEncoder.encode("VIPM 소식", "EUC-KR"))
                .putExtra("url", IMAGE).putExtra("key", "P1001|makepowerapp").putExtra("load_url", "m.shop.example/sale");
    }

    private static <T extends Service> T start(Class<T> service, Intent intent) {
        // Creates the service and delivers one start command with no flags and start id 1.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    private static void waitUntilDone(Service service) {
        waitFor("the service to finish its work", () -> shadowOf(service).isStoppedBySelf());
    }

    private Notification notification() {
        // Returns null while no notification with id 100 has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    private Cursor storedPushes() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        // The helper is left open and the cursor is returned to the caller, who must close it.
        return db.queryAll();
    }

    private int storedCount() {
        try (Cursor rows = storedPushes()) {
            return rows.getCount();
        }
    }

    /**
     * Matches a part of a message, so the JSON fields can be checked one at a time.
     */
    private static boolean logged(String part) {
        return ShadowLog.getLogsForTag("PowerApp").stream().anyMatch(log -> log.msg.contains(part));
    }

    @Test
    public void aFirebasePushIsStoredAndShown() throws Exception {
        Service service = start(MyFirebaseMessagingService.class, push(AppConfig.PROJECT_NUMBER));
        waitUntilDone(service);

        Cursor rows = storedPushes();
        assertEquals(1, rows.getCount());
        assertTrue(rows.moveToFirst());
        // The stored message and title are the decoded text, not the EUC-KR escapes sent in the
        // extras.
        assertEquals("겨울 세일을 시작합니다", rows.getString(rows.getColumnIndex("msg")));
        assertEquals("VIPM 소식", rows.getString(rows.getColumnIndex("title")));
        assertEquals("http://" + IMAGE, rows.getString(rows.getColumnIndex("imgurl")));
        assertEquals("P1001|makepowerapp", rows.getString(rows.getColumnIndex("key")));
        assertEquals("http://m.shop.example/sale", rows.getString(rows.getColumnIndex("loadurl")));
        assertEquals("N", rows.getString(rows.getColumnIndex("check_yn")));
        rows.close();

        Notification shown = notification();
        assertEquals("VIPM 소식", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("겨울 세일을 시작합니다", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        // Tapping the notification sends a broadcast to NotificationReceiver with the
        // package-prefixed RECEIVED action.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".noti.RECEIVED", tap.getAction());
        assertEquals(NotificationReceiver.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void theAlarmSwitchAndQuietHoursKeepAPushSilentButStored() throws Exception {
        // With alarms off, the push is stored but no notification is posted.
        prefs.setString("PREF_ALIM_VALUE", "N");
        waitUntilDone(start(MyFirebaseMessagingService.class, push(AppConfig.PROJECT_NUMBER)));
        assertNull(notification());

        prefs.setString("PREF_ALIM_VALUE", "Y");
        prefs.setString("PREF_MANAGER_VALUE", "Y");
        // A quiet window from 00:00 to 23:59 with the manager switch on also keeps the push
        // silent, and both pushes are stored.
        prefs.setString("PREF_MANAGER_START_VALUE", "00:00");
        prefs.setString("PREF_MANAGER_END_VALUE", "23:59");
        waitUntilDone(start(MyFirebaseMessagingService.class, push(AppConfig.PROJECT_NUMBER)));
        assertNull(notification());
        assertEquals(2, storedCount());

        // A window that runs past midnight, from an hour ago until two hours ago, holds now.
        LocalTime now = LocalTime.now();
        prefs.setString("PREF_MANAGER_START_VALUE", now.minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
        prefs.setString("PREF_MANAGER_END_VALUE", now.minusHours(2).format(DateTimeFormatter.ofPattern("HH:mm")));
        waitUntilDone(start(MyFirebaseMessagingService.class, push(AppConfig.PROJECT_NUMBER)));
        assertNull(notification());

        // With the manager switch off, the next push is shown again.
        prefs.setString("PREF_MANAGER_VALUE", "N");
        waitUntilDone(start(MyFirebaseMessagingService.class, push(AppConfig.PROJECT_NUMBER)));
        assertNotNull(notification());
    }

    @Test
    public void aPushFromAnotherSenderIsIgnored() throws Exception {
        waitUntilDone(start(MyFirebaseMessagingService.class, push("other-sender")));
        // A type other than "powerapp" is dropped just like a foreign sender, so nothing is stored
        // or shown.
        waitUntilDone(start(MyFirebaseMessagingService.class, push(AppConfig.PROJECT_NUMBER).putExtra("type", "marketing")));
        assertEquals(0, storedCount());
        assertNull(notification());
    }

    @Test
    public void aNewFirebaseTokenIsStoredAndThePreviousKept() {
        prefs.setString("PREF_TOKEN_VALUE", "old-token");
        // The new token arrives in the intent extra, but the stored token is expected to be the
        // instance token fetched for the project. The earlier value is kept under the PREV key.
        waitUntilDone(start(MyFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t")));
        assertEquals("old-token", prefs.getString("PREF_TOKEN_VALUE_PREV", ""));
        assertEquals(FirebaseInstanceId.getInstance().getToken(AppConfig.PROJECT_NUMBER, "FCM"), prefs.getString("PREF_TOKEN_VALUE", ""));
    }

    @Test
    public void gcmLeavesMessagesToFirebaseFromAndroidOAndRegistersItsToken() throws Exception {
        // The GCM service leaves a received message alone here: nothing is stored and no
        // notification is posted.
        Service receiving = start(GCMIntentService.class, push(AppConfig.PROJECT_NUMBER).setAction("com.google.android.c2dm.intent.RECEIVE"));
        waitUntilDone(receiving);
        assertEquals(0, storedCount());
        assertNull(notification());

        AppConfig.logEnabled = true;
        // A registration id becomes the stored token and is uploaded with the inherited device id
        // as uuid.
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-17"));
        waitFor("the push server to store the token", () -> logged("\"uuid\":\"" + deviceId + "\"") && logged("\"token\":\"gcm-17\""));
        assertEquals("gcm-17", prefs.getString("PREF_TOKEN_VALUE", ""));
    }

    @Test
    public void queuedGcmWorkIsStoredAndShown() throws Exception {
        waitUntilDone(start(NotificationJobService.class, push(AppConfig.PROJECT_NUMBER)));
        assertEquals(1, storedCount());
        assertEquals("VIPM 소식", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A deleted_messages notice is not stored, so the count stays at 1.
        waitUntilDone(start(NotificationJobService.class, push(AppConfig.PROJECT_NUMBER).putExtra("message_type", "deleted_messages")));
        assertEquals(1, storedCount());
    }

    @Test
    public void aChangedTokenIsUploadedWithTheEncryptedDeviceId() {
        AppConfig.logEnabled = true;
        // The token differs from the empty PREV value, so the upload runs and PREV then takes the
        // current token.
        prefs.setString("PREF_TOKEN_VALUE", "fcm-20");
        Service upload = start(RegistrationIntentService.class, new Intent());
        waitFor("the push server to store the token", () -> logged("\"uuid\":\"" + deviceId + "\"") && logged("\"token\":\"fcm-20\""));
        waitUntilDone(upload);
        assertEquals("fcm-20", prefs.getString("PREF_TOKEN_VALUE_PREV", ""));

        ShadowLog.clear();
        // The second run finds the token equal to PREV and uploads nothing, so the log stays empty
        // through half a second of idling.
        waitUntilDone(start(RegistrationIntentService.class, new Intent()));
        idle(500);
        assertTrue(ShadowLog.getLogsForTag("PowerApp").isEmpty());
    }
}
