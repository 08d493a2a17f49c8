/*
 * Handles GCM pushes that arrive as intents at this JobIntentService, logs each qualifying one and
 * posts a notification whose tap broadcasts pushAction to NotificationReceiver. onHandleWork first
 * configures the shared ClassRegistry, then checks the GCM message type. It reads the push fields
 * from intent extras, decodes them and loads alert switches into a JobNotificationOptions. It
 * writes the log row with saveAndLog, then posts through showNotification when isOutsideQuietHours
 * and the alert settings permit. pushAction and outsideQuietHours are instance fields set during
 * onHandleWork before the other methods read them.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationJobService extends JobIntentService {
	/**
	 * Set in onHandleWork after the registry is configured; showNotification puts it on the tap
	 * intent, so it must be assigned before that call.
	 */
	private String pushAction;
	/**
	 * Reassigned for every powerapp push before it is read, and set back to true after a
	 * notification goes out.
	 */
	private boolean outsideQuietHours = true;
	/**
	 * Each saveAndLog call replaces it with a fresh helper.
	 */
	private static DatabaseHelper pushLogDb;

	private static final int[] defaultStartTime = { 8, 1, 0 };
	private static final int[] defaultEndTime = { 21, 0, 0 };

	/**
	 * Posts with id 100, so each push overwrites the previous notification. On Android O and later
	 * the channel carries vibration and the builder gets lights and a screen wake; earlier
	 * versions go through options.applyOptions instead.
	 */
	private void showNotification(Context context, String message, String url, String title, JobNotificationOptions options) {

		String channel_name = this.getString(R.string.app_name);
		// Stable id: the channel is looked up under it and created only on the first call.
		String channel_id = this.getString(R.string.app_name) + "_" + "1";

		String channel_description = this.getString(R.string.app_name);
		NotificationManager mNotificationManager = null;
		NotificationCompat.Builder mBuilder = null;

		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setAction(pushAction);
		// Request code 0 plus FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// action with a new one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// When this returns null, no big-picture style is applied below.
		Bitmap bitmap = CommonUtil.downloadBitmap(url);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Vibration settings are fixed when the channel is created, and a channel that already
			// exists is reused as it is.
			if (null == mNotificationManager.getNotificationChannel(channel_id)) {
				NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);

				// Configure the notification channel.
				if (options.vibrationEnabled) {
					notificationChannel.enableVibration(true);
					// Waits 100 ms, then vibrates 1000 ms.
					notificationChannel.setVibrationPattern(new long[] { 100, 1000 });
				} else {
					notificationChannel.enableVibration(false);
				}

				notificationChannel.setDescription(channel_description);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}

			mBuilder = new NotificationCompat.Builder(this, channel_id);

			// LED
			if (options.ledEnabled) {
				// ARGB color; 2000 ms on, 5000 ms off.
				mBuilder.setLights(0xFFFF4500, 2000, 5000);
			}
			// 화면 켜짐 상태 확인
			if (options.screenWakeEnabled) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();

				// The dim wake lock is taken only for a dark screen and expires after 3000 ms.
				if (!isScreenOn) {
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
					wl.acquire(3000);
				}
			}
			// Tapping sends the pushAction broadcast to NotificationReceiver and then clears the
			// notification.
			mBuilder.setContentTitle(title).setSmallIcon(R.drawable.noti_bell).setContentText(message).setAutoCancel(true).setContentIntent(pendingIntent).setTicker(message).setVibrate(new long[] { 100, 1000 });

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.noti_bell);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
				mBuilder.setColor(Color.parseColor("#7A7A7A"));
			}
			if (bitmap != null) {

				// Shows the downloaded image in the expanded view, with the title and the message
				// as summary.
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				style.setBigContentTitle(title);
				style.setSummaryText(message);
				style.bigPicture(bitmap);

				mBuilder.setStyle(style);
			}

			mNotificationManager.notify(100, mBuilder.build());
		} else {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// On API 21 and later, the launcher icon set here is replaced by the bell icon.
			mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(message).setContentTitle(title).setContentText(message).setAutoCancel(true);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.noti_bell);
				mBuilder.setLargeIcon(largeIcon);
				mBuilder.setColor(Color.parseColor("#7A7A7A"));
			}

			if (bitmap != null) {

				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				style.setBigContentTitle(title);
				style.setSummaryText(message);
				style.bigPicture(bitmap);

				mBuilder.setStyle(style);
			}
			// Adds lights, default vibration and a 500 ms screen wake as the options allow, and
			// returns the same builder.
			NotificationCompat.Builder notificationBuilder = options.applyOptions(context, mBuilder);

			notificationBuilder.setContentIntent(pendingIntent);
			// Without a channel, this priority decides how prominently the notification appears.
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			mNotificationManager.notify(100, notificationBuilder.build());
		}
	}

	/**
	 * Writes one history row stamped with the current time, opening and closing the database
	 * around it. It runs before any display check, so suppressed pushes are still recorded.
	 */
	private static void saveAndLog(Context context, String message, String url, String title, String key, String loadUrl) {

		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		String strDate = dateFormat.format(date);
		pushLogDb = new DatabaseHelper(context);
		pushLogDb.open();
		pushLogDb.insertLog(message, title, url, strDate, key, loadUrl);
		pushLogDb.close();

	}

	/**
	 * Expects "HH:mm" and returns true when now is outside the window, which runs past midnight
	 * when it ends before it starts. For 08:01–21:00, 07:30 gives true and 12:00 gives false; for
	 * 22:00–07:00, 23:00 gives false. A missing ':' makes parseInt throw
	 * NumberFormatException.
	 */
	private boolean isOutsideQuietHours(String startTimeStr, String endTimeStr) {
		Calendar rightNow = Calendar.getInstance();

		// Splitting on ':' gives the hour at index 0 and the minute at index 1, so "22:00" yields
		// {"22", "00"}.
		String[] startT = startTimeStr.split(":");
		String[] endT = endTimeStr.split(":");
		String sHour = null;
		String sMin = null;
		String eHour = null;
		String eMin = null;

		for (int i = 0; i < startT.length; i++) {
			if (i == 0) {
				sHour = startT[0];
				// 시 10:00 _ 맨 첫글자가 0일때 0자르기
				if (sHour.startsWith("0")) {
					// Drops a leading zero by keeping the second character: "07" becomes "7".
					sHour = sHour.substring(1, 2);

				}

			} else {
				sMin = startT[1];
				// 분 00:05 _ 맨 첫글자가 0일때 0자르기
				if (sMin.startsWith("0")) {
					sMin = sMin.substring(1, 2);

				}
			}
		}

		for (int i = 0; i < endT.length; i++) {
			if (i == 0) {
				eHour = endT[0];
				if (eHour.startsWith("0")) {
					eHour = eHour.substring(1, 2);

				}

			} else {
				eMin = endT[1];
				if (eMin.startsWith("0")) {
					eMin = eMin.substring(1, 2);

				}
			}
		}

		long lRightNow = toSeconds(rightNow.get(Calendar.HOUR_OF_DAY), rightNow.get(Calendar.MINUTE));

		// For 21:00 this gives 21*3600 + 0 = 75600.
		long lStart = toSeconds(Integer.parseInt(sHour), Integer.parseInt(sMin));

		// For 08:01–21:00 at 21:30 (77400), lEnd 75600 < 77400, so the method returns true.
		long lEnd = toSeconds(Integer.parseInt(eHour), Integer.parseInt(eMin));

		// A window that ends before it starts runs past midnight.
		return lStart <= lEnd ? ((lStart > lRightNow) || (lEnd < lRightNow)) : ((lStart > lRightNow) && (lEnd < lRightNow));

	}

	/**
	 * The largest real input, 23:59, gives 86340.
	 */
	public int toSeconds(int hour, int minute) {
		return hour * 60 * 60 + minute * 60;
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// The registry must be configured before getPackageName is read for pushAction below, so this
		// block has to stay first.
		ClassRegistry registry = ClassRegistry.getInstance();

		ClassRegistry.ConfigData config = registry.createConfig();
		config.shopId = "nfarm_vipm";

		registry.setPlatform(ClassRegistry.ShopPlatform.NAVER);
		registry.applyConfig(config);

		registry.setMainClass(MainActivity.class);
		registry.setIntroClass(IntroActivity.class);
		// NotificationReceiver opens the classes registered here as the push history class and the
		// intro class.
		registry.setPushHistoryClass(PushHistoryActivity.class);

		registry.setCommonWebViewClass(CommonWebView.class);
		registry.setPopupClass(PopupActivity.class);
		registry.setPopupWebViewClass(PopupWebView.class);
		registry.setNotificationReceiverClass(NotificationReceiver.class);
		registry.setBarcodeClass(ResizeBacode.class);
		registry.setOpenSourceClass(OpenSourceActivity.class);
		Context context = getBaseContext();
		Bundle extras = intent.getExtras();

		// getMessageType reads the GCM message type carried on the intent; only "gcm" messages
		// with extras are processed.
		String messageType = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this).getMessageType(intent);
		pushAction = ClassRegistry.getInstance().getPackageName() + ".noti.RECEIVED";
		CommonUtil.log(CommonUtil.LogLevel.ERROR, "GCMIntentService received message type : " + messageType);
		// Any other type, or an empty extras bundle, ends the job without logging or notifying.
		if (!extras.isEmpty() && "gcm".equals(messageType)) {
			// push__values 가져오기 시작-------------------------------------------------------------
			String mFrom = intent.getStringExtra("from");
			String mType = intent.getStringExtra("type");
			String mMessage = intent.getStringExtra("message");
			String mTitle = intent.getStringExtra("title");
			String mUrl = intent.getStringExtra("url");
			String mKey = intent.getStringExtra("key");
			String mLoadUrl = intent.getStringExtra("load_url");
			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "mKey :" + mKey);
			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "mUrl :" + mUrl);
			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "mLoadUrl :" + mLoadUrl);
			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "mMessage :" + mMessage);
			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "mTitle :" + mTitle);
			mUrl = CommonUtil.ensureHttpPrefix(mUrl);
			mLoadUrl = CommonUtil.ensureHttpPrefix(mLoadUrl);

			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "Http Insert mUrl :" + mUrl);
			CommonUtil.log(CommonUtil.LogLevel.DEBUG, "Http Insert mLoadUrl :" + mLoadUrl);
			// push__values 가져오기 끝--------------------------------------------------------------------
			try {
				// The title is decoded first, so a null message leaves only the message undecoded.
				mTitle = URLDecoder.decode(mTitle, "EUC-KR");
				mMessage = URLDecoder.decode(mMessage, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Switches default to true when the user never saved one.
			PrefStore prefStore = new PrefStore(this);
			JobNotificationOptions options = new JobNotificationOptions();
			options.ledEnabled = prefStore.getBoolean("PREF_LED_VALUE", true);
			options.vibrationEnabled = prefStore.getBoolean("PREF_VIBRATION_VALUE", true);
			options.soundEnabled = prefStore.getBoolean("PREF_SOUND_VALUE", true);
			options.screenWakeEnabled = prefStore.getBoolean("PREF_SCREEN_VALUE", true);

			if (mFrom != null && mType != null) {
				// Pushes from another sender, or with a type other than "powerapp", are ignored.
				if (mFrom.equals(AppConfig.PROJECT_NUMBER)) {
					if (mType.equals("powerapp")) {
						if (mTitle == null || mTitle.isEmpty())
							mTitle = context.getString(R.string.app_name);

						// Logged with the fallback title when the push carried none.
						saveAndLog(context, mMessage, mUrl, mTitle, mKey, mLoadUrl);

						String mAlimValue = prefStore.getString("PREF_ALIM_VALUE", "Y");
						String mManagerValue = prefStore.getString("PREF_MANAGER_VALUE", "Y");
						String mStartDate = prefStore.getString("PREF_MANAGER_START_VALUE", "");
						String mEndDate = prefStore.getString("PREF_MANAGER_END_VALUE", "");
						Log.d("jms", "mStartDate :" + mStartDate);
						Log.d("jms", "mEndDate :" + mEndDate);
						// An empty start or end value disables the window, so the time check
						// always passes.
						if (!mStartDate.isEmpty() && !mEndDate.isEmpty()) {
							outsideQuietHours = isOutsideQuietHours(mStartDate, mEndDate);

						} else {
							outsideQuietHours = true;
						}

						// Shown only when PREF_ALIM_VALUE is "Y" and either PREF_MANAGER_VALUE is
						// not "Y" or the current time is outside the window.
						if (mAlimValue.equals("Y")) {
							// 야간푸시 비활성화 체크
							if (!mManagerValue.equals("Y") || outsideQuietHours) {
								showNotification(context, mMessage, mUrl, mTitle, options);

								outsideQuietHours = true;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Inner holder for the alert switches; showNotification reads them directly from Android O and
	 * calls applyOptions below it.
	 */
	private class JobNotificationOptions {
		public boolean ledEnabled;
		public boolean vibrationEnabled;
		public boolean soundEnabled;
		public boolean screenWakeEnabled;

		private PowerManager.WakeLock wakeLock;

		public NotificationCompat.Builder applyOptions(Context context, NotificationCompat.Builder builder) {
			if (ledEnabled) {
				builder.setLights(0xFFFF4500, 2000, 5000);
			}
			if (vibrationEnabled) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			if (soundEnabled) {
				// no sound is set on this path
			}
			if (screenWakeEnabled) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// Bright wake lock that turns the screen on; ON_AFTER_RELEASE keeps it lit briefly
				// after the 500 ms timeout ends.
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "powerapp:notification");
				wakeLock.acquire(500);
			}
			return builder;
		}
	}
}
