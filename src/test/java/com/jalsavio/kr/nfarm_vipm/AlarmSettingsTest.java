/*
 * Drives the alarm settings popup that the bottom menu's alim item opens, and checks what its
 * buttons show and what they write to PrefStore. Each test must call openSettings first: it starts
 * the main screen, opens the popup, and keeps the activity and the popup in fields that the later
 * assertions read. setTime goes through the popup's own TimePickerDialog, so the stored quiet
 * hours take the same path as a user's choice. The last test follows the licence line into
 * OpenSourceActivity and checks the text it shows.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The notification settings and the open-source licences. */
public class AlarmSettingsTest extends AppTest {
    private MainActivity main;
    private AlarmSettingsPopup settings;

    /**
     * The popup is read from MainActivity's private alarmSettingsPopup field by reflection,
     * because the menu tap returns no handle to it. The assertion fails at once if the tap did not
     * show the popup.
     */
    private View openSettings() {
        main = openMainScreen(false);
        BottomMenuTest.tap(main, R.drawable.alim);
        settings = ReflectionHelpers.getField(main, "alarmSettingsPopup");
        assertTrue(settings.isShowing());
        return settings.getContentView();
    }

    private static void setTime(View popup, int field, int hour, int minute) {
        long now = SystemClock.uptimeMillis();
        // The field opens its picker on a touch's ACTION_UP rather than on a click, so a synthetic
        // up event at (1,1) is sent. The picker is then the latest dialog that Robolectric
        // recorded.
        popup.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button runs the app's time-set listener. idle(0) then runs any posted work
        // that fills the field before the caller reads it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static int visibility(View popup, int id) {
        return popup.findViewById(id).getVisibility();
    }

    @Test
    public void theAlarmIsSentAtOnceAndOkStoresTheQuietHours() {
        View popup = openSettings();
        // The app logs what the server answers once its registry enables logging.
        AppConfig.logEnabled = true;
        assertEquals(View.VISIBLE, visibility(popup, R.id.btn_alim_manager_setting));
        assertEquals(View.GONE, visibility(popup, R.id.btn_alim_manner));

        // The first tap turns the alarm off from its default. The toast joins the push-off message
        // with the date in yyyy.MM.dd form, and the quiet-hours button is hidden along with it.
        popup.findViewById(R.id.btn_alim).performClick();
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        assertEquals(main.getString(R.string.push_off_toast_msg) + "\nVIPM 쇼핑몰 (" + today + ")", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(popup, R.id.btn_alim_manager_setting));
        // The server call runs off the main thread, so the test polls the PowerApp log tag until
        // the logged reply reads result true.
        waitFor("the server to take the alarm", () -> ShadowLog.getLogsForTag("PowerApp").stream()
                .anyMatch(log -> log.msg.equals("response : {\"result\":true}")));

        // A second tap turns the alarm back on, which brings back the quiet-hours button; tapping
        // that button then reveals btn_alim_manner.
        popup.findViewById(R.id.btn_alim).performClick();
        popup.findViewById(R.id.btn_alim_manager_setting).performClick();
        assertEquals(View.VISIBLE, visibility(popup, R.id.btn_alim_manner));
        setTime(popup, R.id.start_edit, 23, 5);
        // The range 23:05 to 07:30 crosses midnight, and the stored end keeps its leading zero, as
        // the assertion on 07:30 below shows.
        setTime(popup, R.id.end_edit, 7, 30);
        assertEquals("23:05", ((EditText) popup.findViewById(R.id.start_edit)).getText().toString());

        // Only OK writes the choices, so all four keys are read after the popup has closed.
        popup.findViewById(R.id.dialog_ok).performClick();
        assertFalse(settings.isShowing());
        assertEquals("Y", prefs.getString("PREF_ALIM_VALUE", ""));
        assertEquals("Y", prefs.getString("PREF_MANAGER_VALUE", ""));
        assertEquals("23:05", prefs.getString("PREF_MANAGER_START_VALUE", ""));
        assertEquals("07:30", prefs.getString("PREF_MANAGER_END_VALUE", ""));
    }

    @Test
    public void cancelDropsTheChoicesAndQuietHoursNeedTheAlarmOn() {
        View popup = openSettings();
        popup.findViewById(R.id.btn_alim_manager_setting).performClick();
        assertEquals(View.VISIBLE, visibility(popup, R.id.btn_alim_manner));
        popup.findViewById(R.id.btn_alim).performClick();
        assertEquals(View.GONE, visibility(popup, R.id.btn_alim_manner));
        // Cancel closes the popup without writing, so both keys keep the empty default even though
        // both toggles were changed.
        popup.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(settings.isShowing());
        assertEquals("", prefs.getString("PREF_ALIM_VALUE", ""));
        assertEquals("", prefs.getString("PREF_MANAGER_VALUE", ""));
    }

    @Test
    public void aSecondTapClosesTheSettingsAndTheStoredChoicesComeBack() {
        // The values are stored before the popup opens, so the popup reads them when it shows:
        // quiet hours visible and 22:00 in the start field.
        prefs.setString("PREF_ALIM_VALUE", "Y");
        prefs.setString("PREF_MANAGER_VALUE", "Y");
        prefs.setString("PREF_MANAGER_START_VALUE", "22:00");
        View popup = openSettings();
        assertEquals(View.VISIBLE, visibility(popup, R.id.btn_alim_manner));
        assertEquals("22:00", ((EditText) popup.findViewById(R.id.start_edit)).getText().toString());
        // Tapping the same menu item while the popup is showing closes it rather than opening a
        // second one.
        BottomMenuTest.tap(main, R.drawable.alim);
        assertFalse(settings.isShowing());
    }

    @Test
    public void theLicenceLineOpensTheLicences() {
        View popup = openSettings();
        popup.findViewById(R.id.open_source_text).performClick();
        // idle(100) runs any work the click posted before the started intent is read.
        idle(100);
        assertEquals(OpenSourceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The licence screen is built separately, because Robolectric records the started intent
        // without launching the activity.
        Activity licences = Robolectric.setupActivity(OpenSourceActivity.class);
        String text = ((TextView) licences.findViewById(R.id.source_text)).getText().toString();
        for (int licence : new int[] { R.string.open_sourceAUIL, R.string.open_sourceGCM, R.string.open_sourceJericho,
                R.string.open_sourceSupport, R.string.open_sourceCore, R.string.open_sourceBottom }) {
            // Each licence string must be followed by a newline, which checks that the screen puts
            // one licence per line.
            assertTrue(text.contains(licences.getString(licence) + "\n"));
        }
    }
}
