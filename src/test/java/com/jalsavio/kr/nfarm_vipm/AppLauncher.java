/*
 * Walks the app from its launcher intent through every activity of its own package that it starts,
 * under Robolectric with native graphics on a 360 by 640 dp screen. launch prepares the host and
 * then loops: build the activity the current intent names, wait for MainActivity to settle, print
 * and save the screen, answer a consent dialog if one is shown, and take the app's next started
 * intent. show gathers the texts, clickable controls, WebView URL and the activity's own dialogs
 * through recursive walks of the view tree. save draws these into a PNG numbered by the screens
 * counter, which runs across the whole walk.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way a phone does, with Robolectric as the host: the permissions the app asks
 * for granted, its launcher intent started, and each activity it starts followed. Every screen is
 * printed (activity, visible texts, dialog texts, the WebView's URL) and saved as a PNG under
 * target/screens/. The first run's push-consent dialog is answered with its agree button, as the
 * user does, so that the shop page loads. Not a test: run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTextToast.class, qualifiers = "w360dp-h640dp")
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the PNGs written so far. save increments it before naming each file, so files are
     * numbered from 1 in the order the screens were shown.
     */
    private int screens;

    @Test
    public void launch() throws Exception {
        // Created before any activity exists, as AppTest also does for each test.
        CookieSyncManager.createInstance(app);
        // A fixed ANDROID_ID, so every run presents the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d7e4a1638");
        // Grants every permission the manifest requests, read from the app's own package info, so
        // no permission prompt stops the walk.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each pass handles one activity. The loop ends when the app has started no further intent
        // of its own package.
        while (next != null) {
            // The component's class is loaded by name and built with the intent itself, so the
            // activity receives the extras its starter added.
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                // MainActivity settles in one of three ways: the bottom menu is shown, the
                // activity finishes, or a dialog is up after more than four retries. Without the
                // last two conditions, waitFor would fail after its 20 seconds whenever loading
                // does not succeed.
                AppTest.waitFor("the main screen", () -> main.bottomLayout != null && main.bottomLayout.isShown()
                        || main.isFinishing() || !ShadowDialog.getShownDialogs().isEmpty() && main.retryCount > 4);
            }
            // Half a second of looper time lets posted UI work finish before the screen is read.
            AppTest.idle(500);
            show(activity);
            Dialog consent = ShadowDialog.getLatestDialog();
            // Only a dialog that contains a btn_agree view counts as the consent dialog. Any other
            // latest dialog is left as it is.
            if (consent != null && consent.isShowing() && consent.findViewById(R.id.btn_agree) != null) {
                System.out.println("   (the first-run user agrees to push notifications)");
                consent.findViewById(R.id.btn_agree).performClick();
                AppTest.idle(500);
                // The screen is shown again after agreeing, so the output has both the dialog and
                // the page that follows it.
                show(activity);
            }
            next = shadowOf(app).getNextStartedActivity();
            // Intents with no component, or for another package such as a share target, are
            // skipped until the app's own next activity is found, or until none is left.
            while (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        System.out.println("   texts: " + texts(root, new ArrayList<>()));
        System.out.println("   controls: " + controls(root, new ArrayList<>()));
        WebView webView = find(root, WebView.class);
        if (webView != null) {
            System.out.println("   WebView: " + shadowOf(webView).getLastLoadedUrl());
        }
        List<Dialog> dialogs = new ArrayList<>();
        // ShadowDialog keeps every dialog shown during the run, so only those still showing and
        // owned by this activity are printed and drawn.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog) == activity) {
                dialogs.add(dialog);
                System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
            }
        }
        save(activity, root, dialogs);
    }

    /**
     * Unwraps ContextWrappers until it reaches an Activity. It returns null when the chain ends
     * somewhere else, so such a dialog matches no activity.
     */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static List<String> texts(View view, List<String> found) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (!view.isShown()) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / " so that each text stays on one printed line.
            found.add(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The names of the visible clickable views, such as the bottom menu's items. */
    private static List<String> controls(View view, List<String> found) {
        // Only a view with a real id can be named through getResourceEntryName, and TextViews are
        // left to the texts list. The children of a hidden view are never visited.
        if (view.isShown() && view.isClickable() && view.getId() > 0 && !(view instanceof TextView)) {
            found.add(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controls(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * A depth-first search that includes the root and returns the first view of the given type, or
     * null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's window with its dialogs drawn over it, centred, as the screen shows them. */
    private void save(Activity activity, View root, List<Dialog> dialogs) throws Exception {
        // A view that has not been laid out has zero size, and createBitmap rejects a zero side,
        // so each side is at least 1 pixel.
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : dialogs) {
            View window = dialog.getWindow().getDecorView();
            // Each dialog first dims what is already drawn with translucent black, so two dialogs
            // dim the page twice.
            canvas.drawColor(0x66000000);
            canvas.save();
            // Centres the dialog. For example, on a 1080-pixel-wide screen a 900-pixel dialog is
            // offset by (1080 - 900) / 2 = 90.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // The counter comes first in the name, followed by the activity's simple name, for example
        // 1-IntroActivity.png.
        File png = new File(dir, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + png);
    }
}
