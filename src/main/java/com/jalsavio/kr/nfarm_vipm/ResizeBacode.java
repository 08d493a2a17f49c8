/*
 * Shows an enlarged image with a caption in landscape, both taken from the launching intent's
 * "bitmap" and "name" extras; tapping the close image finishes the activity.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ResizeBacode extends Activity {
	private TextView textView;
	private ImageView largeImage;
	private ImageView closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.resize_bacode);
		// Locks the screen to landscape, which gives the image the longer screen edge.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		largeImage = (ImageView) findViewById(R.id.bacode_large);
		textView = (TextView) findViewById(R.id.bacode_txt);
		closeButton = (ImageView) findViewById(R.id.bacode_close);

		Intent i = getIntent();
		// The caption comes from the extras bundle, and the bitmap below is read as a Parcelable
		// from the same intent.
		String _data = i.getExtras().getString("name");
		textView.setText(_data);
		Bitmap bitmap = i.getParcelableExtra("bitmap");
		largeImage.setImageBitmap(bitmap);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});		

	}

}
