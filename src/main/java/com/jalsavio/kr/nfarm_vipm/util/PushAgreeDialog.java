/*
 * Shows a push-notification consent dialog built from a layout View that the caller supplies.
 * show() builds a new Dialog each time, wires both buttons to one click listener and sizes the
 * window to 80% of the screen width. A click saves the choice as PREF_ALIM_VALUE "Y" or "N", sets
 * PREF_AGREE_DIALOG to record that the dialog was answered, closes the dialog and toasts a message
 * with the shop name and today's date. The click is then forwarded to confirmListener, so
 * setConfirmListener must be called before the user clicks.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalsavio.kr.nfarm_vipm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 푸시 동의 다이얼로그
public class PushAgreeDialog {

    private View dialogView;
    private Dialog aDialog;
    private Context context;
    private View.OnClickListener confirmListener;

    public PushAgreeDialog(Context context, View view) {
        this.dialogView = view;
        this.context = context;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // If the clicked id matches neither button, message stays empty and the toast is
            // empty, but both the flag and the dismiss still happen.
            String message = "";
            final PrefStore prefStore = new PrefStore(context);

            if (id == R.id.btn_agree) {
                // 동의
                prefStore.setString("PREF_ALIM_VALUE", "Y");
                // The two %s are filled in order with the shop name and then today's date,
                // formatted as yyyy.MM.dd with the Korean locale.
                message     = context.getString(R.string.push_on_toast_msg) + "\n%s (%s)";

            } else if (id == R.id.btn_cancel) {
                // 미동의
                prefStore.setString("PREF_ALIM_VALUE", "N");
                message     = context.getString(R.string.push_off_toast_msg) + "\n%s (%s)";
            }
            // 다이얼로그가 떴음을 표시
            prefStore.setBoolean("PREF_AGREE_DIALOG", true);
            // 다이얼로그를 닫는다.
            aDialog.dismiss();

            // 토스트 메시지를 생성한다.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
            Date date = new Date();
            String today = sdf.format(date);
            String shopName = AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_NAME_KEY);
            String result = String.format(message, shopName, today);
            CommonUtil.showToast(context, result);

            if (confirmListener != null) {
                // The listener receives the clicked button, so it can read its id to tell agree
                // from cancel.
                confirmListener.onClick(view);
            }
        }
    };

    @SuppressLint("NewApi")
    private void setupDialog() {
        Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btn_agree  = (Button) dialogView.findViewById(R.id.btn_agree);
        TextView titleText = (TextView) dialogView.findViewById(R.id.push_dialog_title);
        TextView messageText = (TextView) dialogView.findViewById(R.id.push_dialog_message);

        // 버튼 이벤트 연결
        btn_cancel.setOnClickListener(clickListener);
        btn_agree.setOnClickListener(clickListener);

        // 다이얼로그 생성
        aDialog = new Dialog(context);
        // With both cancel paths off, only the two buttons can close the dialog.
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);
        aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the supplied layout's own background show as the
        // dialog's shape.
        aDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aDialog.setContentView(dialogView);

        WindowManager wm = (WindowManager) this.context.getApplicationContext().
                getSystemService(this.context.getApplicationContext().WINDOW_SERVICE);
        WindowManager.LayoutParams parms = aDialog.getWindow().getAttributes();
        int width = 0;

        Point size = new Point();

        // Display.getSize exists only from API 13, so older versions fall back to the deprecated
        // getWidth.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
        } else {
            Display d = wm.getDefaultDisplay();
            width = d.getWidth();
        }

        // On a 1080 px wide screen, the dialog becomes 864 px and both text views 691 px, since
        // 864 × 0.8 = 691.2 is truncated.
        parms.width = (int) (width * 0.8);

        titleText.setWidth((int) (parms.width * 0.8));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        messageText.setWidth((int) (parms.width * 0.8));
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        aDialog.getWindow().setAttributes(parms);
    }

    /**
     * setupDialog must run first because aDialog is null until it does; each call replaces the
     * previous Dialog.
     */
    public void show() {
        setupDialog();
        aDialog.show();
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }
}
