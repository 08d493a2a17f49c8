/*
 * Turns Firebase data messages into logged pushes and system notifications whose tap broadcasts
 * pushAction to NotificationReceiver. onMessageReceived filters by sender and type, URL-decodes
 * title and message, and loads alert switches from PrefStore into a NotificationOptions. It then
 * writes the log row through saveAndLog, calls isOutsideQuietHours and, if the alert and
 * time-window settings allow, calls showNotification. pushAction and outsideQuietHours are
 * instance fields that onMessageReceived sets before showNotification or the check reads them.
 * onNewToken keeps the current and previous tokens in PrefStore.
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
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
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
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Tap action for the notification; onMessageReceived must assign it before showNotification
	 * builds the PendingIntent from it.
	 */
	private String pushAction;
	/**
	 * Each powerapp message reassigns it before it is read, and it goes back to true once a
	 * notification is posted.
	 */
	private boolean outsideQuietHours = true;
	private static DatabaseHelper pushLogDb;

	private static final int[] defaultStartTime = { 8, 1, 0 };
	private static final int[] defaultEndTime = { 21, 0, 0 };

	/**
	 * Posts under fixed id 100, so a new push replaces the one still shown. From Android O it
	 * reads ledEnabled, screenWakeEnabled and vibrationEnabled itself; below O it hands the
	 * builder to options.applyOptions.
	 */
	private void showNotification(Context context, String message, String url, String title, NotificationOptions options) {

		String channel_name = this.getString(R.string.app_name);
		// A fixed id lets every call after the first reuse the same channel.
		String channel_id = this.getString(R.string.app_name) + "_" + "1";

		String channel_description = this.getString(R.string.app_name);
		NotificationManager mNotificationManager = null;
		NotificationCompat.Builder mBuilder = null;

		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setAction(pushAction);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this broadcast, so only the
		// newest notification's tap intent stays valid.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Bitmap bitmap = CommonUtil.downloadBitmap(url);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when absent, so the vibration choice made at creation
			// stays with it; later calls use it unchanged.
			if (null == mNotificationManager.getNotificationChannel(channel_id)) {
				NotificationChannel notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);

				// Configure the notification channel.
				if (options.vibrationEnabled) {
					notificationChannel.enableVibration(true);
					// Milliseconds: wait 100, then vibrate 1000.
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
				// ARGB color, with the LED on 2000 ms and off 5000 ms.
				mBuilder.setLights(0xFFFF4500, 2000, 5000);
			}
			// 화면 켜짐 상태 확인
			if (options.screenWakeEnabled) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// Wakes the screen only when it is off; the 3000 ms timeout releases the lock.
				boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
				if (!isScreenOn) {
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
					wl.acquire(3000);
				}
			}

			// The content intent routes a tap to NotificationReceiver, and auto-cancel removes the
			// notification after that tap.
			mBuilder.setContentTitle(title).setSmallIcon(R.drawable.noti_bell).setContentText(message).setAutoCancel(true).setContentIntent(pendingIntent).setTicker(message).setVibrate(new long[] { 100, 1000 });

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.noti_bell);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
				mBuilder.setColor(Color.parseColor("#7A7A7A"));
			}
			// A null download result keeps the plain text layout.
			if (bitmap != null) {

				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				style.setBigContentTitle(title);
				style.setSummaryText(message);
				style.bigPicture(bitmap);

				mBuilder.setStyle(style);
			}

			mNotificationManager.notify(100, mBuilder.build());
		} else {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Below O there is no channel; from API 21 the launcher icon set here is swapped for
			// the bell icon.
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
			// Changes and returns the same builder, adding lights, default vibration, default
			// sound and a 500 ms wake lock as each option allows.
			NotificationCompat.Builder notificationBuilder = options.applyOptions(context, mBuilder);

			notificationBuilder.setContentIntent(pendingIntent);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			mNotificationManager.notify(100, notificationBuilder.build());
		}
	}

	/**
	 * Opens, writes and closes the database on each call. onMessageReceived calls it before the
	 * display checks, so the history keeps pushes that raise no notification.
	 */
	private static void saveAndLog(Context context, String message, String url, String title, String key, String loadUrl) {
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		// Three y letters still format the full year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		String strDate = dateFormat.format(date);
		pushLogDb = new DatabaseHelper(context);
		pushLogDb.open();
		pushLogDb.insertLog(message, title, url, strDate, key, loadUrl);
		pushLogDb.close();

	}

	/**
	 * Expects "HH:mm" strings and returns true when now is outside the window, which runs past
	 * midnight when it ends before it starts. For 08:01–21:00, 07:30 gives true and 12:00 gives
	 * false; for 22:00–07:00, 23:00 gives false. A value without ':' leaves the minute
	 * null, and parseInt then throws NumberFormatException.
	 */
	private boolean isOutsideQuietHours(String startTimeStr, String endTimeStr) {
		Calendar rightNow = Calendar.getInstance();

		// "08:01" splits into {"08", "01"}: index 0 is the hour and index 1 is the minute.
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
					// Keeps only the second character, so "08" becomes "8" and "00" becomes "0".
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

		// All three values pass through toSeconds, so the comparison stays consistent whatever
		// unit it returns.
		long lRightNow = toSeconds(rightNow.get(Calendar.HOUR_OF_DAY), rightNow.get(Calendar.MINUTE));

		// For 08:01 this gives 8*3600 + 1*60 = 28860.
		long lStart = toSeconds(Integer.parseInt(sHour), Integer.parseInt(sMin));

		// For 22:00–07:00, lStart 79200 exceeds lEnd 25200, so both tests must hold: 12:00 (43200)
		// gives true and 03:00 (10800) gives false.
		long lEnd = toSeconds(Integer.parseInt(eHour), Integer.parseInt(eMin));

		// A window that ends before it starts runs past midnight.
		return lStart <= lEnd ? ((lStart > lRightNow) || (lEnd < lRightNow)) : ((lStart > lRightNow) && (lEnd < lRightNow));

	}

	/**
	 * Seconds since midnight; 23:59 gives 86340.
	 */
	public int toSeconds(int hour, int minute) {
		return hour * 60 * 60 + minute * 60;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		if (data != null && data.size() > 0) {
			Context context = getBaseContext();
			// NotificationReceiver builds the same string and acts only on a broadcast that
			// matches it.
			pushAction = ClassRegistry.getInstance().getPackageName() + ".noti.RECEIVED";
			// push__values 가져오기 시작-------------------------------------------------------------
			String mFrom = remoteMessage.getFrom();
			String mType = data.get("type");
			String mMessage = data.get("message");
			String mTitle = data.get("title");
			String mUrl = data.get("url");
			String mKey = data.get("key");
			String mLoadUrl = data.get("load_url");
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
				// Payload text is URL-encoded in EUC-KR, and '+' decodes to a space. The title is
				// decoded first, so a null message leaves only the message undecoded.
				mTitle = URLDecoder.decode(mTitle, "EUC-KR");
				mMessage = URLDecoder.decode(mMessage, "EUC-KR");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Each switch defaults to true when no choice was saved.
			PrefStore prefStore = new PrefStore(this);
			NotificationOptions options = new NotificationOptions();
			options.ledEnabled = prefStore.getBoolean("PREF_LED_VALUE", true);
			options.vibrationEnabled = prefStore.getBoolean("PREF_VIBRATION_VALUE", true);
			options.soundEnabled = prefStore.getBoolean("PREF_SOUND_VALUE", true);
			options.screenWakeEnabled = prefStore.getBoolean("PREF_SCREEN_VALUE", true);

			if (mFrom != null && mType != null) {
				// Only the configured sender with type "powerapp" is logged or shown; any other
				// message is dropped.
				if (mFrom.equals(AppConfig.PROJECT_NUMBER)) {
					if (mType.equals("powerapp")) {
						if (mTitle == null || mTitle.isEmpty())
							mTitle = context.getString(R.string.app_name);

						saveAndLog(context, mMessage, mUrl, mTitle, mKey, mLoadUrl);

						String mAlimValue = prefStore.getString("PREF_ALIM_VALUE", "Y");
						String mManagerValue = prefStore.getString("PREF_MANAGER_VALUE", "Y");
						String mStartDate = prefStore.getString("PREF_MANAGER_START_VALUE", "");
						String mEndDate = prefStore.getString("PREF_MANAGER_END_VALUE", "");
						Log.d("jms", "mStartDate :" + mStartDate);
						Log.d("jms", "mEndDate :" + mEndDate);
						// If either bound is empty, no window applies.
						if (!mStartDate.isEmpty() && !mEndDate.isEmpty()) {
							// For 08:01–21:00 at 12:00 this is false, so with the manager setting
							// at "Y" nothing is shown.
							outsideQuietHours = isOutsideQuietHours(mStartDate, mEndDate);

						} else {
							outsideQuietHours = true;
						}

						// A notification needs PREF_ALIM_VALUE set to "Y", and either a manager
						// value other than "Y" or a time outside the window; both values default
						// to "Y".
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

	/**
	 * Ignores its argument and fetches a token for AppConfig.PROJECT_NUMBER with scope "FCM". The
	 * stored token is always copied to PREF_TOKEN_VALUE_PREV, and PREF_TOKEN_VALUE changes only
	 * when the new token differs; if getToken throws, both stay as they were.
	 */
	@Override
	public void onNewToken(String token) {
		try {
			if (FirebaseInstanceId.getInstance() != null) {

				String newtoken = FirebaseInstanceId.getInstance().getToken(AppConfig.PROJECT_NUMBER, "FCM");
				if (newtoken != null) {
					PrefStore prefStore = new PrefStore(this);
					String oldtoken = prefStore.getString("PREF_TOKEN_VALUE", "");
					prefStore.setString("PREF_TOKEN_VALUE_PREV", oldtoken);
					if (!oldtoken.equals(newtoken)) {
						prefStore.setString("PREF_TOKEN_VALUE", newtoken);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alert switches that onMessageReceived fills from PrefStore; showNotification calls
	 * applyOptions only below Android O.
	 */
	public static class NotificationOptions {
		public boolean ledEnabled;
		public boolean vibrationEnabled;
		public boolean soundEnabled;
		public boolean screenWakeEnabled;
		/**
		 * Holds the latest lock, which its own timeout releases.
		 */
		private PowerManager.WakeLock wakeLock;

		public NotificationCompat.Builder applyOptions(Context context, NotificationCompat.Builder builder) {
			if (ledEnabled) {
				builder.setLights(0xFFFF4500, 2000, 5000);
			}
			if (vibrationEnabled) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			if (soundEnabled) {
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if (screenWakeEnabled) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// Turns the screen on at full brightness; ON_AFTER_RELEASE keeps it lit a little
				// after the 500 ms timeout.
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "powerapp:notification");
				wakeLock.acquire(500);
			}
			return builder;
		}

	}
}
