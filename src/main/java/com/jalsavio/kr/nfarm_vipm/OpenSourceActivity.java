/*
 * Shows the open-source notice screen by filling the source_text view with six string resources,
 * each followed by a newline.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OpenSourceActivity extends Activity {
	private TextView sourceText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opensource_activity);

		sourceText = (TextView) findViewById(R.id.source_text);
		// The order of the resources here is the order they appear on screen.
		sourceText.setText(getString(R.string.open_sourceAUIL) + "\n" + getString(R.string.open_sourceGCM) + "\n" + getString(R.string.open_sourceJericho) + "\n" + getString(R.string.open_sourceSupport) + "\n" + getString(R.string.open_sourceCore) + "\n" + getString(R.string.open_sourceBottom) + "\n");
	}
}
