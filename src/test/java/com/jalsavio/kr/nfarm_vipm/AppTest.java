/*
 * Gives each test a fresh host and the helpers tests use to reach the main screen. setUpHost runs
 * before every test: it takes the application, sets a random 16-hex-digit device id, clears
 * configMap, opens a PrefStore, and creates one IntroActivity. openMainScreen then stores the
 * consent flag and starts IntroActivity from the launcher. It applies any platform or shop id to
 * ClassRegistry after IntroActivity's own registration, and builds MainActivity from the intent
 * IntroActivity started. waitFor and idle drive the main looper, and the remaining helpers fill
 * the push log and load the shop settings.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;
import com.jalsavio.kr.nfarm_vipm.util.StoreInfoTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The host's part for every test: the runner, CookieSyncManager, a device id of its own (the
 * stand-in server remembers what each device received), the classes IntroActivity registers, and
 * a main looper that runs the app's own delays while background work reaches the server.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = { ShadowTextToast.class, ShadowCustomWebView.class })
public abstract class AppTest {
    // Set in setUpHost before every test. Subclasses read and write the app's preferences through
    // prefs.
    protected Application app;
    protected String deviceId;
    protected PrefStore prefs;
    /** The shop platform to register after IntroActivity's, for the main screen's starts. */
    protected ClassRegistry.ShopPlatform platform;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        CookieSyncManager.createInstance(app);
        // %016x pads the random long to 16 hex digits. A negative long prints in two's-complement
        // form, so the id always has exactly 16 digits.
        deviceId = String.format("%016x", new Random().nextLong());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // Cleared so that each test loads the shop settings again rather than reading those a
        // previous test left in the static field.
        AppConfig.configMap = null;
        prefs = new PrefStore(app);
        // IntroActivity registers the shop and the app's classes on every start.
        Robolectric.buildActivity(IntroActivity.class).create();
    }

    /** Runs the main looper, clock included, until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 20-second limit is wall-clock time, while idle(50) advances the looper's own clock.
        // As a result the app's delays run faster than real time, and background threads still get
        // 20 ms of real time on each pass.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle(long millis) {
        // idleFor advances the paused main looper's clock by millis and runs every task due by
        // then; idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app from its launcher with the permissions granted, as on a later start. */
    protected MainActivity startFromLauncher(Intent launch) {
        return startFromLauncher(launch, null);
    }

    /** As above, for another shop of the vendor's, registered the way IntroActivity does it. */
    protected MainActivity startFromLauncher(Intent launch, String shopId) {
        // Granted before IntroActivity is built, so it finds both permissions from its first
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        // Applied after IntroActivity's setup has registered its own platform, so this value
        // replaces that one before MainActivity starts.
        if (platform != null) {
            ClassRegistry.getInstance().setPlatform(platform);
        }
        if (shopId != null) {
            // Only shopId is changed on the config that createConfig returns, and the config is
            // then applied.
            ClassRegistry.ConfigData config = ClassRegistry.getInstance().createConfig();
            config.shopId = shopId;
            ClassRegistry.getInstance().applyConfig(config);
        }
        Intent next = shadowOf(intro).getNextStartedActivity();
        // Fails the test if IntroActivity started anything other than MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The main screen once its settings are loaded and the splash has made way for it. */
    protected MainActivity openMainScreen(boolean firstRun) {
        // Stored as the negation of firstRun before the app starts, so the app reads it from the
        // first screen on.
        prefs.setBoolean("PREF_AGREE_DIALOG", !firstRun);
        return waitForMainScreen(startFromLauncher(new Intent(Intent.ACTION_MAIN)));
    }

    /** Runs the app's delays until the splash has made way for the main screen. */
    protected static MainActivity waitForMainScreen(MainActivity main) {
        // bottomLayout is null until MainActivity has built its menu, so it is checked before its
        // visibility.
        waitFor("the main screen", () -> main.bottomLayout != null && main.bottomLayout.getVisibility() == View.VISIBLE);
        return main;
    }

    /** Stores a received push the way the push services do. */
    protected void storePush(String title, String message, String key, String loadUrl, String imageUrl) {
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        // The database is opened and closed around the single insert; the time is fixed text in
        // the form insertLog receives.
        db.insertLog(message, title, imageUrl, "2026/12/16 09:00:00", key, loadUrl);
        db.close();
    }

    /** Loads the shop settings from the server the way MainActivity does. */
    protected void loadSettings() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // A bare Activity hosts the task, so the settings load without MainActivity's screen.
        // waitFor polls the task's status because the task finishes off the main thread.
        StoreInfoTask task = new StoreInfoTask(host, null, false);
        task.execute();
        waitFor("the shop settings", () -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
