/*
 * Dialog in the NewDialog style whose content is the progress layout.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalsavio.kr.nfarm_vipm.R;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.NewDialog);
    }

    /**
     * Sets title, cancelability and cancel listener, then the layout, before show() so the dialog
     * appears fully built. The caller keeps the returned dialog and is responsible for dismissing
     * it.
     */
    public static LoadingDialog showLoadingDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.show();
        return dialog;
    }
}
