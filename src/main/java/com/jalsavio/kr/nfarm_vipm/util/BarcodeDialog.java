/*
 * Shows a translucent full-screen dialog with a CODE_128 barcode image and its number as text.
 * onCreate renders the bitmap at 400 by 100 through CommonUtil.createBarcode and wires both
 * clickable views to onClick. Tapping the close area dismisses the dialog. Tapping the image
 * starts the activity class that ClassRegistry supplies, passing the number and the rendered
 * bitmap as extras.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jalsavio.kr.nfarm_vipm.R;

public class BarcodeDialog extends Dialog implements View.OnClickListener {
    private ImageView barcodeImageView;
    private TextView barcodeTextView;
    private Context context;
    private Bitmap barcodeBitmap;
    private String barcodeNumber;

    /**
     * The number is stored as given and only encoded in onCreate, so bad content surfaces there
     * rather than here.
     */
    public BarcodeDialog (Context context, String barcodeNumber) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.barcodeNumber = barcodeNumber;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_close:
                this.dismiss();
                break;
            case R.id.bacode_img:
                ClassRegistry classRegistry = ClassRegistry.getInstance();
                Intent intent = new Intent(context, classRegistry.getBarcodeClass());
                intent.putExtra("name", barcodeNumber);
                // barcodeBitmap is set only in onCreate, so if encoding failed this extra carries
                // null.
                intent.putExtra("bitmap", barcodeBitmap);
                context.startActivity(intent);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bacode_dialog);

        barcodeImageView = (ImageView) findViewById(R.id.bacode_img);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ly_close);
        barcodeTextView = (TextView) findViewById(R.id.bacode_txt);

        linearLayout.setOnClickListener(this);
        barcodeImageView.setOnClickListener(this);

        // On a WriterException the trace is printed and the image and text stay empty. The click
        // listeners set above still work, so the close area can still dismiss the dialog.
        try {
            barcodeBitmap = CommonUtil.createBarcode(barcodeNumber, BarcodeFormat.CODE_128, 400, 100);
            barcodeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            barcodeImageView.setImageBitmap(barcodeBitmap);
            barcodeTextView.setText(barcodeNumber);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
