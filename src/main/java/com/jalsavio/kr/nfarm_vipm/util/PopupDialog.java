/*
 * Shows the server-configured popup image in a translucent dialog with a "don't show today"
 * checkbox. onCreate builds today's key as year, two-digit month and two-digit day, and loads the
 * image URL from AppConfig.configMap. Tapping the image or the close area runs onClick. That
 * method saves today's key in PrefStore when the box is ticked and today is not stored yet,
 * dismisses the dialog, and reports "Y" for the image or "N" for close to the optional
 * PopupListener.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalsavio.kr.nfarm_vipm.R;

import java.util.Calendar;

public class PopupDialog extends Dialog implements View.OnClickListener {
    private PopupListener listener;
    private ImageView popupImage;
    private String todayKey;
    /**
     * Mirrors the checkbox into dontShowToday, which is read only when a click closes the dialog.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                dontShowToday = true;
            } else {
                dontShowToday = false;
            }
        }
    };
    private Context context;
    private boolean dontShowToday;

    public PopupDialog(Context context, PopupListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // 날짜 저장 후 리스너에 결과 전달
        PrefStore prefStore = new PrefStore(context);
        // An empty string means no day has been saved yet. With no saved day the write below
        // always happens when the box is ticked, and a diff of 0 means today is already saved.
        String saveDate = prefStore.getString("PREF_CHECKONEDAY_VALUE", "");
        long diff = CommonUtil.daysBetween(todayKey, saveDate);
        switch (v.getId()) {
            case R.id.btn_popup:
                // Saves today's key only when the box is ticked and today is not stored yet.
                if ((diff != 0 || saveDate.isEmpty()) && dontShowToday) {
                    prefStore.setString("PREF_CHECKONEDAY_VALUE", todayKey);
                }
                dismiss();
                // The listener is optional; without one the dialog just closes.
                if (listener == null) {
                    break;
                }
                listener.onPopupClosed("Y");
                break;

            // Uses the same saving rule as the image path and differs only in reporting "N".
            case R.id.ly_close:
                if ((diff != 0 || saveDate.isEmpty()) && dontShowToday) {
                    prefStore.setString("PREF_CHECKONEDAY_VALUE", todayKey);
                }
                dismiss();
                if (listener == null) {
                    break;
                }
                listener.onPopupClosed("N");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_dialog);

        popupImage = (ImageView) findViewById(R.id.btn_popup);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ly_close);
        CheckBox check_oneday = (CheckBox) findViewById(R.id.check_oneday);
        popupImage.setOnClickListener(this);
        linearLayout.setOnClickListener(this);
        check_oneday.setOnCheckedChangeListener(checkChangeListener);

        // Calendar.MONTH counts from 0, which is why the month is incremented before padding.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        month = month + 1;
        StringBuilder sbMonth = new StringBuilder();
        // Pads to two digits, so month 3 and day 7 become "03" and "07" and every key has the same
        // fixed length.
        if (month < 10) {
            sbMonth.append("0").append(month);
        } else {
            sbMonth.append(month);
        }

        StringBuilder sbDay = new StringBuilder();
        if (day < 10) {
            sbDay.append("0").append(day);
        } else {
            sbDay.append(day);
        }
        todayKey = String.valueOf(year) + sbMonth.toString() + sbDay.toString();

        // The shared config map must be non-null. StoreInfoTask stores a null image when the
        // server sends none; the dialog, already being shown, then has only its controls.
        String popupImageUrl = AppConfig.configMap.get(AppConfig.POPUP_IMAGE_KEY);
        // With no URL the image view keeps whatever the layout gives it, and both buttons still
        // work.
        if (popupImageUrl != null && !popupImageUrl.isEmpty()) {
            ImageLoader.getInstance().displayImage(popupImageUrl, popupImage, CommonUtil.defaultImageOptions());
        }

    }


    /**
     * Receives "Y" when the image was tapped and "N" when the close area was tapped.
     */
    public interface PopupListener {
        void onPopupClosed(String showPopup);
    }
}
