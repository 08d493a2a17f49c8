/*
 * Drives IntroActivity under Robolectric through its permission notice: the notice shows on
 * launch, OK requests phone-state and storage permissions, and the grant or denial fed back
 * decides whether MainActivity starts. noticeShown builds the activity with a direct_link extra
 * and checks that the notice is visible. answer then taps OK, checks which permissions were asked
 * for and feeds the result back. The app and idle fixtures come from AppTest and are shared by
 * every test.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The permission notice. */
public class IntroActivityTest extends AppTest {
    /**
     * assertArrayEquals compares element by element, so this array must list the permissions in
     * the same order IntroActivity requests them.
     */
    private static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private IntroActivity noticeShown() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("direct_link", "http://m.shop.example/goods/7")).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.permission_linear).getVisibility());
        return intro;
    }

    private void answer(IntroActivity intro, int result) {
        intro.findViewById(R.id.ok_txt).performClick();
        // The request is only recorded once 100 ms of looper time has passed, so the shadow's last
        // requested permission is read after idling.
        idle(100);
        assertArrayEquals(PERMISSIONS, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // Robolectric does not answer the request itself, so the callback is called directly with
        // the same result for both permissions; a mixed answer is not covered.
        intro.onRequestPermissionsResult(128, PERMISSIONS, new int[] { result, result });
    }

    @Test
    public void okAsksForThePermissionsAndGrantedOpensTheMainScreen() {
        IntroActivity intro = noticeShown();
        assertTrue(((TextView) intro.findViewById(R.id.mid_txt)).getText().toString().startsWith(intro.getString(R.string.app_name)));

        answer(intro, PackageManager.PERMISSION_GRANTED);

        // A grant starts RegistrationIntentService on the application context, then opens
        // MainActivity with the direct_link from noticeShown passed through unchanged.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://m.shop.example/goods/7", next.getStringExtra("direct_link"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aDenialToastsAndFinishes() {
        IntroActivity intro = noticeShown();
        answer(intro, PackageManager.PERMISSION_DENIED);
        assertEquals(intro.getString(R.string.loginActivityNoAgreeUsePermissionStr), ShadowToast.getTextOfLatestToast());
        // Drains every started activity; any that were started must carry no component, so
        // MainActivity is never opened after a denial.
        for (Intent started; (started = shadowOf(intro).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        assertTrue(intro.isFinishing());
    }

    @Test
    public void settingsTextOpensTheAppSettings() {
        IntroActivity intro = noticeShown();
        intro.findViewById(R.id.mid3_txt).performClick();
        Intent settings = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + intro.getPackageName(), settings.getDataString());
    }

    @Test
    public void alreadyGrantedGoesStraightToTheMainScreen() {
        // With both permissions granted before creation, the notice stays GONE and MainActivity
        // opens at once.
        shadowOf(app).grantPermissions(PERMISSIONS);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(View.GONE, intro.findViewById(R.id.permission_linear).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
