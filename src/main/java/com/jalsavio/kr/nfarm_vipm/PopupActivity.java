/*
 * Shows a popup image downloaded from a configured address and lets the user close it, optionally
 * hiding it for the rest of the day. onCreate starts ImageLoadTask, sets up the layout and builds
 * today's date as a yyyyMMdd string. The task fills the shared popupBitmap field off the main
 * thread and then places the image on the popup button. A click on either button compares today
 * with the date stored in preferences and, if the checkbox is ticked, saves today. Only the popup
 * button returns RESULT_OK to the caller.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;
import com.jalsavio.kr.nfarm_vipm.util.LoadingDialog;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

@SuppressLint("NewApi")
public class PopupActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ImageView closeButton;
	private ImageView popupButton;
	private Bitmap popupBitmap;
	private CheckBox oneDayCheckBox;

	private String currentDay;

	/**
	 * Mirrors the checkbox state; onClick reads it to decide whether today's date is saved.
	 */
	private boolean oneDayChecked = false;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int viewId = buttonView.getId();
		if (viewId == R.id.check_oneday) {
			oneDayChecked = isChecked;
		}
	}

	@Override
	public void onClick(View view) {
		PrefStore pref = new PrefStore(this);

		// Empty when no date has ever been stored; the empty check below then lets the first tick
		// save today.
		String pastDay = pref.getString("PREF_CHECKONEDAY_VALUE", "");
		long mDiffDate = 0;
		int viewId = view.getId();
		if (viewId == R.id.btn_popup) {
			mDiffDate = CommonUtil.daysBetween(currentDay, pastDay);
			Log.d("jms", "mDiffDate :" + mDiffDate);
			// Today is saved only when the box is ticked and the stored date is missing or differs
			// from today, so a repeat save on the same day is skipped.
			if ((mDiffDate != 0 || pastDay.isEmpty()) && oneDayChecked) {
				pref.setString("PREF_CHECKONEDAY_VALUE", currentDay);
			} 
			// The close button below sets no result, so in that case the caller sees the default
			// cancelled result.
			setResult(RESULT_OK, getIntent());
		} else if (viewId == R.id.btn_popupclose) {
			mDiffDate = CommonUtil.daysBetween(currentDay, pastDay);
			Log.d("jms", "mDiffDate :" + mDiffDate);
			if ((mDiffDate != 0 || pastDay.isEmpty()) && oneDayChecked) {
				pref.setString("PREF_CHECKONEDAY_VALUE", currentDay);
			}
		} else {
			// Clicks from any other view leave the activity open.
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// The image loads in the background and is shown when it arrives.
			new ImageLoadTask(this).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 화면상 타이틀 삭제.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_activity);

		closeButton = (ImageView) findViewById(R.id.btn_popupclose);
		popupButton = (ImageView) findViewById(R.id.btn_popup);
		// popupBitmap is normally still null here. onPostExecute is posted to the main thread, so
		// it runs after onCreate returns, when popupButton is already assigned.
		popupButton.setImageBitmap(popupBitmap);

		oneDayCheckBox = (CheckBox) findViewById(R.id.check_oneday);

		closeButton.setOnClickListener(this);
		popupButton.setOnClickListener(this);

		oneDayCheckBox.setOnCheckedChangeListener(this);

		Calendar cal = Calendar.getInstance();
		int cYear = cal.get(Calendar.YEAR);
		int cMonth = cal.get(Calendar.MONTH);
		int cDate = cal.get(Calendar.DATE);

		// Calendar.MONTH counts from 0, so one is added, and single digits get a leading zero. For
		// example, month index 2 becomes "03" and day 5 becomes "05", which keeps currentDay a
		// fixed eight-character yyyyMMdd string.
		String mMonth = (cMonth+1) < 10 ? "0" + String.valueOf(cMonth+1) : String.valueOf(cMonth+1);
		String mDate =  cDate < 10 ? "0" + String.valueOf(cDate) : String.valueOf(cDate);
		currentDay = String.valueOf(cYear) + mMonth + mDate;
		Log.d("jms", "mCurrentDay :" + currentDay);
	}

	private class ImageLoadTask extends AsyncTask<Void, Void, String> {
		private LoadingDialog progressDialog = null;
		private PopupActivity popupActivity = null;

		public ImageLoadTask(PopupActivity activity) {
			this.popupActivity = activity;
		}

		/**
		 * Runs on the background thread. Any failure, such as a missing address, a network error
		 * or an undecodable stream, is only printed and leaves popupBitmap as it was.
		 * onPostExecute ignores the fixed return value.
		 */
		protected String loadImage(Void... params) {
			try {
				String imageUrl = AppConfig.getInstance().getConfigMap().get(AppConfig.POPUP_IMAGE_KEY);

				CommonUtil.log(LogLevel.ERROR, "popup_img url : " + imageUrl);

				URL url = new URL(imageUrl);

				InputStream is = url.openStream();
				popupBitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "pass";
		}

		protected void dismissProgress(String args) {
			if (null != progressDialog) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return loadImage(params);
		}

		@Override
		protected void onPostExecute(String args) {
			dismissProgress(args);
			popupActivity.popupButton.setImageBitmap(popupBitmap);
		}

		@Override
		protected void onPreExecute() {
			if (null != progressDialog) {
				progressDialog.dismiss();
			}
			// Runs on the main thread inside execute(), so the loading dialog appears before
			// onCreate sets the layout; dismissProgress closes it when the download ends.
			progressDialog = LoadingDialog.showLoadingDialog(this.popupActivity, "", "", true, false, null);
		}
	}
}
