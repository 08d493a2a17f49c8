/*
 * Shows a popup for push alarm settings. initViews finds the child views, loads the saved "Y"/"N"
 * flags and time strings from PrefStore into alarmValue, managerValue and the two time fields, and
 * attaches the listeners. Toggle taps change only those fields, the icons and the visibility,
 * except that an alarm toggle also runs SendTokenTask and shows a toast at once. Touching a time
 * field opens a TimePickerDialog whose result is written into that field. OK writes the values
 * back to PrefStore; Cancel only dismisses, and loadSettings reloads the stored state. initViews
 * must run before loadSettings or any tap, since both use the views and flags it sets.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;
import com.jalsavio.kr.nfarm_vipm.util.SendTokenTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 설정 팝업 화면 생성
 */
public class AlarmSettingsPopup extends PopupWindow {
	/**
	 * Used for preferences, string resources, the time dialogs, the window service and starting
	 * the license screen.
	 */
	private Context mContext;
	private View popupLayout;
	
	/**
	 * In-memory alarm flag, "Y" or "N". It is null until initViews or loadSettings reads it, and
	 * the click handler calls equals on it.
	 */
	private String alarmValue;
	/**
	 * In-memory manager flag, "Y" or "N", with the same lifecycle as alarmValue. It is stored only
	 * when OK is pressed.
	 */
	private String managerValue;
	
	private EditText startEdit, endEdit;
	private LinearLayout alarmButton, mannerLayout, managerSettingButton;
	private ImageView alarmIcon, managerIcon;
	
	/**
	 * Hands the layout and size to PopupWindow and keeps the layout for lookups. No child view is
	 * bound here, so initViews must be called next.
	 */
	AlarmSettingsPopup(Context context, View view, int width, int height) {  
		super(view, width, height);
		
		mContext = context;
		popupLayout = view;
	}
	
	/**
	 * Shared by the alarm toggle, the manager toggle, Cancel and OK, and dispatched on the tapped
	 * view's id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			int id = v.getId();
			PrefStore ps = new PrefStore(mContext);
			
			// Flips the alarm flag. mannerLayout becomes visible only when the alarm ends up "Y"
			// and the manager flag is also "Y"; turning the alarm off hides both the manager row
			// and mannerLayout.
			if(id == R.id.btn_alim) {
				String 	message = "",
						today_date = "";
				
				if (alarmValue.equals("N")) {
					message = mContext.getString(R.string.push_on_toast_msg) + "\n%s (%s)";
					
					alarmIcon.setBackgroundResource(R.drawable.alim_y);
					alarmValue = "Y";
					
					managerSettingButton.setVisibility(View.VISIBLE);
					
					if (managerValue.equals("Y")) {
						mannerLayout.setVisibility(View.VISIBLE);
					} else {
						mannerLayout.setVisibility(View.GONE);
					}
				} else {
					message = mContext.getString(R.string.push_off_toast_msg) + "\n%s (%s)";
					
					alarmIcon.setBackgroundResource(R.drawable.alim_n);
					alarmValue = "N";
					
					managerSettingButton.setVisibility(View.GONE);
					mannerLayout.setVisibility(View.GONE);
				}
								
				// Runs on every alarm toggle with the new value, whether or not OK is pressed
				// later.
				SendTokenTask sendTokenTask = new SendTokenTask(mContext, alarmValue);
				sendTokenTask.execute();
				
				today_date = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date());
				// The template has two %s slots: the first gets the shop name from AppConfig, the
				// second today's date as yyyy.MM.dd with the Korean locale.
				message = String.format(message, AppConfig.getInstance().getConfigMap().get(AppConfig.SHOP_NAME_KEY), today_date);
				
				CommonUtil.showToast(mContext, message);
			} else if(id == R.id.btn_alim_manager_setting) {
				// Flips the manager flag. mannerLayout is shown only if the alarm flag is "Y", so
				// the two toggles together decide its visibility.
				if (managerValue.equals("N")) {
					managerIcon.setBackgroundResource(R.drawable.alim_y);
					managerValue = "Y";
					
					mannerLayout.setVisibility(View.VISIBLE);
					
					if (alarmValue.equals("N"))
						mannerLayout.setVisibility(View.GONE);
				} else {
					managerIcon.setBackgroundResource(R.drawable.alim_n);
					managerValue = "N";
					
					mannerLayout.setVisibility(View.GONE);
				}
			} else if(id == R.id.dialog_cancel) {
				// Leaves the preferences untouched; the changed fields stay in memory until
				// loadSettings or initViews reads the stored values again.
				if (isShowing()) {
					dismiss();
				}
			} else if(id == R.id.dialog_ok) {
				// Both flags are always saved. The start and end times are saved only when the
				// manager flag is "Y", so turning it off keeps the previously stored times.
				ps.setString("PREF_ALIM_VALUE", alarmValue);
				ps.setString("PREF_MANAGER_VALUE", managerValue);

				if (managerValue.equals("Y")) {
					String start_value = "", end_value = "";
					// Either branch stores the field text as is; an empty field is stored as "".
					if (startEdit.getText().toString().isEmpty()) {
						start_value = "";
					} else {
						start_value = startEdit.getText().toString();
					}
					if (endEdit.getText().toString().isEmpty()) {
						end_value = "";
					} else {
						end_value = endEdit.getText().toString();
					}

					ps.setString("PREF_MANAGER_START_VALUE", start_value);
					ps.setString("PREF_MANAGER_END_VALUE", end_value);
				}
				
				if (isShowing())
					dismiss();
			}
		}			
	};
	
	/**
	 * 시간 설정 리스너
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// Opens a 24-hour TimePickerDialog on ACTION_UP, seeded with the current hour and minute.
		// It returns false, so the EditText still gets its normal touch handling.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TimePickerDialog dialog;
			
			int id = v.getId();
			if(id == R.id.start_edit) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					dialog = new TimePickerDialog(mContext, startTimeListener, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) , Calendar.getInstance().get(Calendar.MINUTE), true);
					dialog.show();
				}
			} else if(id == R.id.end_edit) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					dialog = new TimePickerDialog(mContext, endTimeListener, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), true);
					dialog.show();
				}
			}
			
			return false;
		}
	};
	
	/**
	 * 시작 시간 설정 리스너
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// "1" makes setTimeText write into startEdit.
			setTimeText("1", hourOfDay, minute);
		}
	};
	
	/**
	 * 종료 시간 설정 리스너
	 */
	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Any value other than "1" makes setTimeText write into endEdit.
			setTimeText("2", hourOfDay, minute);
		}
	};
	
	/**
	 * 알림 매너 시간 설정
	 */
	private void setTimeText(String iZoneValue, int hourOfDay, int minute) {
		// Pads hour and minute to two digits and joins them with a colon: hour 7 and minute 5
		// become "07:05", while 13 and 45 become "13:45".
		String hour = "", min = "";
		
		String hour_str = String.valueOf(hourOfDay);
		String min_str = String.valueOf(minute);
		
		if (String.valueOf(hour_str).length() == 1) {
			hour = "0" + String.valueOf(hour_str);
		} else {
			hour = String.valueOf(hour_str);
		}
		
		if (String.valueOf(min_str).length() == 1) {
			min = "0" + String.valueOf(min_str);
		} else {
			min = String.valueOf(min_str);
		}
		
		if (iZoneValue.equals("1")) {
			startEdit.setText(hour + ":" + min);
		} else {
			endEdit.setText(hour + ":" + min);
		}
	}
	
	/**
	 * 설정 팝업 View 정의
	 */
	@SuppressLint("NewApi")
	public void initViews() {	
		// Binds the views, restores the saved state and attaches the listeners. The restore steps
		// are the same as in loadSettings.
		alarmButton = (LinearLayout)popupLayout.findViewById(R.id.btn_alim);
		mannerLayout = (LinearLayout)popupLayout.findViewById(R.id.btn_alim_manner);
		
		startEdit = (EditText)popupLayout.findViewById(R.id.start_edit);
		endEdit = (EditText)popupLayout.findViewById(R.id.end_edit);
		
		managerSettingButton = (LinearLayout)popupLayout.findViewById(R.id.btn_alim_manager_setting);
		
		alarmIcon = (ImageView)popupLayout.findViewById(R.id.iconAlim);
		managerIcon = (ImageView)popupLayout.findViewById(R.id.iconAlim2);
		
		// PrefStore의 저장 된 값을 가져 온다.
		PrefStore ps_ad = new PrefStore(mContext);
		
		// With nothing saved, the alarm defaults to "Y" and the manager flag (below) to "N".
		alarmValue = ps_ad.getString("PREF_ALIM_VALUE", "Y");
		
		if (alarmValue.equals("Y")) {
			alarmIcon.setBackgroundResource(R.drawable.alim_y);
			
			managerSettingButton.setVisibility(View.VISIBLE);
		} else {
			alarmIcon.setBackgroundResource(R.drawable.alim_n);
			
			managerSettingButton.setVisibility(View.GONE);
			mannerLayout.setVisibility(View.GONE);
		}
		
		managerValue = ps_ad.getString("PREF_MANAGER_VALUE", "N");
		
		// mannerLayout ends up visible only when both flags are "Y". The check on the alarm flag
		// overrides the VISIBLE set just above.
		if (managerValue.equals("Y")) {
			managerIcon.setBackgroundResource(R.drawable.alim_y);
			
			mannerLayout.setVisibility(View.VISIBLE);
			
			if (alarmValue.equals("N"))
				mannerLayout.setVisibility(View.GONE);
		} else {
			managerIcon.setBackgroundResource(R.drawable.alim_n);
			
			mannerLayout.setVisibility(View.GONE);
		}
		
		// Times come back as the stored strings, or "" when none were saved.
		String start_str = ps_ad.getString("PREF_MANAGER_START_VALUE", "");
		String end_str = ps_ad.getString("PREF_MANAGER_END_VALUE", "");
		
		startEdit.setText(start_str);
		endEdit.setText(end_str);

		Button cancel = (Button)popupLayout.findViewById(R.id.dialog_cancel);
		Button ok = (Button)popupLayout.findViewById(R.id.dialog_ok);
		
		alarmButton.setOnClickListener(clickListener);
		managerSettingButton.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		ok.setOnClickListener(clickListener);

		startEdit.setOnTouchListener(touchListener);
		endEdit.setOnTouchListener(touchListener);

		TextView open = (TextView)popupLayout.findViewById(R.id.open_source_text);
		// Tapping this text opens the class supplied by ClassRegistry, as the inner comment
		// describes.
		open.setText(Html.fromHtml("Serviced by <b>Acme.</b> opensource license."));
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the open-source screen 100 ms after the tap. FLAG_ACTIVITY_NEW_TASK is required
				// when mContext is not an Activity.
				new Handler().postDelayed(
					new Runnable() {
						public void run() {
							ClassRegistry classRegistry = ClassRegistry.getInstance();
							Intent intent = new Intent();
							intent.setClass(mContext, classRegistry.getOpenSourceClass());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					},
					100
				);
			}
		});
	}
	
	/**
	 * Shows the popup using the first-time offset.
	 */
	public void showPopup(boolean alreadyVisible) {
		showWithOffset(alreadyVisible, true);
	}
	
	/**
	 * y_value is half the display height minus an offset of 150 dp the first time, or 100 dp plus
	 * 50 px after that. For example, with a 1920 px display and a density of 3: first time 960 -
	 * 450 = 510; otherwise 960 - 300 - 50 = 610. The popup itself is placed with Gravity.CENTER at
	 * offset 0,0.
	 */
	@SuppressLint("NewApi")
	public void showWithOffset(boolean alreadyVisible, boolean first) {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		Point size = new Point();
		
		int y_offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, first ? 150 : 100, mContext.getResources().getDisplayMetrics());
		int display_y = 0;
		
		// Above HONEYCOMB the height comes from Display.getSize; on older levels it comes from
		// Display.getHeight.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			wm.getDefaultDisplay().getSize(size);
			display_y = size.y;
		} else {
			display_y = wm.getDefaultDisplay().getHeight();
		}

		int y_value = (display_y / 2) - y_offset;
		
		if (!first)
			y_value -= 50;
		
		CommonUtil.log(LogLevel.ERROR, "y value is " + y_value);
		
		// When already showing, update moves the popup to 0,0, and -1 keeps its current width and
		// height; otherwise it is shown centered over popupLayout.
		if (alreadyVisible) {
			update(0, 0, -1, -1);
		} else {
			showAtLocation(popupLayout, Gravity.CENTER, 0, 0);			
		}
	}

	/**
	 * Re-reads the saved flags and times into the fields and views, discarding unsaved toggles. It
	 * uses the views bound by initViews but attaches no listeners.
	 */
	public void loadSettings() {
		PrefStore ps_ad = new PrefStore(mContext);
		
		alarmValue = ps_ad.getString("PREF_ALIM_VALUE", "Y");
		
		if (alarmValue.equals("Y")) {
			alarmIcon.setBackgroundResource(R.drawable.alim_y);
			
			managerSettingButton.setVisibility(View.VISIBLE);
		} else {
			alarmIcon.setBackgroundResource(R.drawable.alim_n);
			
			managerSettingButton.setVisibility(View.GONE);
			mannerLayout.setVisibility(View.GONE);
		}
		
		managerValue = ps_ad.getString("PREF_MANAGER_VALUE", "N");
		
		if (managerValue.equals("Y")) {
			managerIcon.setBackgroundResource(R.drawable.alim_y);
			
			mannerLayout.setVisibility(View.VISIBLE);
			
			if (alarmValue.equals("N"))
				mannerLayout.setVisibility(View.GONE);
		} else {
			managerIcon.setBackgroundResource(R.drawable.alim_n);
			
			mannerLayout.setVisibility(View.GONE);
		}
		
		String start_str = ps_ad.getString("PREF_MANAGER_START_VALUE", "");
		String end_str = ps_ad.getString("PREF_MANAGER_END_VALUE", "");
		
		startEdit.setText(start_str);
		endEdit.setText(end_str);
	}
}
