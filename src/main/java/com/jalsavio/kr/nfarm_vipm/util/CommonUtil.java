/*
 * Static helpers for an Android app that fall into a few groups: image-loader setup and options,
 * toasts and WebView script calls, logging gated by AppConfig.logEnabled, device and network
 * queries, launcher badge broadcasts, reading the first stored message, date and URL utilities,
 * and rendering ZXing barcodes into bitmaps. The methods keep no state of their own. The only
 * shared state is the ImageLoader singleton, which initImageLoader configures, and the logging
 * flag that log checks. getHashedDeviceId builds on getDeviceId, updateBadgeCount builds on
 * getLauncherClassName, and createBarcode builds on detectCharset.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.jalsavio.kr.nfarm_vipm.data.ShopInfo;
import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The class-level KITKAT target lets lint accept the evaluateJavascript call, which evaluateScript
 * guards with a runtime version check.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CommonUtil {
	public static enum LogLevel {
		ERROR, INFO, WARN, DEBUG
	};

	/**
	 * Configures the global ImageLoader once; run it before any ImageLoader display call in the
	 * app, since the singleton has no configuration until init.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal UI work.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		// LIFO serves the most recently requested image first, which suits scrolling lists where
		// older requests are off screen.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoader.getInstance().init(config.build());
	}

	public static DisplayImageOptions defaultImageOptions() {
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and IN_SAMPLE_INT decodes at
		// an integer downsampling factor, both to cut memory use.
		return new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	}

	public static void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

		// Centers the text of the default toast layout, and the null check skips centering when no
		// message TextView is found.
		TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
		if (toastTV != null)
			toastTV.setGravity(Gravity.CENTER);
		toast.show();
	}

	/**
	 * On KitKat and later the script runs through evaluateJavascript and its result reaches the
	 * callback. On older versions it goes through loadUrl, and the callback is not invoked on that
	 * path.
	 */
	public static void evaluateScript(WebView webView, String str, ValueCallback<String> js) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(str, js);
		} else {
			webView.loadUrl(str);
		}
	}

	public static void log(final LogLevel type, String msg) {
		log(type, null, msg);
	}

	public static void log(final LogLevel type, String tag, String msg) {
		// Nothing is logged until AppConfig.logEnabled is true.
		if (!AppConfig.logEnabled) {
			return;
		}

		// A null or empty tag falls back to the fixed "PowerApp" tag, so the two-argument overload
		// always logs under that tag.
		if (tag == null || tag.length() == 0) {
			tag = "PowerApp";
		}

		switch (type) {
		case ERROR:
			Log.e(tag, msg);
			break;
		case INFO:
			Log.i(tag, msg);
			break;
		case WARN:
			Log.w(tag, msg);
			break;
		case DEBUG:
			Log.d(tag, msg);
			break;
		}
	}

	/**
	 * Verify Android's permissions for onRequestPermissionsResult.
	 *
	 * @param activity
	 * @return boolean
	 */
	@SuppressLint("NewApi")
	public static boolean hasCameraPermission(final Activity activity) {
		// Below Android M, permissions are granted at install time, so the method returns true
		// without any runtime check.
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// The request is asynchronous. The caller gets false now, and the user's answer
				// arrives in the activity's onRequestPermissionsResult with request code 128.
				activity.requestPermissions(new String[] { Manifest.permission.CAMERA },
						128);
				return false;
			}
		}

		return true;
	}

	/**
	 * Download bitmap from given web link.
	 * 
	 * @param url
	 * @return Bitmap
	 */
	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();
			// decodeStream returns null when the data is not a decodable image, so callers get
			// null both for that case and for any IOException.
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			return bm;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void updateBadgeCount(Context context, int badgeCount) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

		intent.putExtra("badge_count", badgeCount);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		CommonUtil.log(LogLevel.ERROR, "context.getPackageName() : " + context.getPackageName());
		// The launcher class name is null when no launcher activity of this package is found, and
		// that null is what the broadcast then carries.
		intent.putExtra("badge_count_class_name", getLauncherClassName(context));
		CommonUtil.log(LogLevel.ERROR, "getLauncherClassName(context) : " + getLauncherClassName(context));

		context.sendBroadcast(intent);
	}

	public static String getLauncherClassName(Context context) {

		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {

			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			// The package comparison ignores case, and the first launcher activity of this package
			// that matches is returned.
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}

	private static String detectCharset(final CharSequence text) {
		/*
		 * Use UTF-8 if any non-ISO-8859-1 character is found, otherwise no
		 * explicit charset.
		 */
		String outputEncoding = null;

		for (int i = 0, length = text.length(); i < length; i++) {
			// A character above 255 falls outside ISO-8859-1. For example 'é' (233) leaves the
			// result null, while any Korean syllable selects UTF-8.
			if (text.charAt(i) > 255) {
				outputEncoding = "UTF-8";
				break;
			}
		}

		return outputEncoding;
	}

	public static String getHashedDeviceId(Context context) {
		String deviceId = CommonUtil.getDeviceId(context);
		String hashed = null;
		String shortHash = null;

		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(deviceId.getBytes());
			byte messageDigestMD5[] = messageDigest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigestMD5.length; i++) {
				// Adding 0x100 forces a three-digit hex string whose first digit is dropped,
				// keeping leading zeros. Byte 0x0A becomes 266, then "10a", then "0a".
				hexString.append(Integer.toString((messageDigestMD5[i] & 0xFF) + 0x100, 16).substring(1));
			}

			hashed = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		CommonUtil.log(LogLevel.ERROR, hashed);
		// An MD5 digest gives 16 bytes, or 32 hex characters. The 12 characters at indices 10
		// through 21 become the short id.
		if (hashed.length() == 32)
			shortHash = hashed.substring(10, 22);
		CommonUtil.log(LogLevel.ERROR, shortHash);

		return shortHash;
	}

	public static ShopInfo getFirstMessage(Context context) {
		DatabaseHelper db = new DatabaseHelper(context);
		db.open();
		// Only the first row of page "0" is read. The database is opened and closed on every call.
		Cursor msgCursor = db.queryPage(String.valueOf(0));
		ShopInfo msgInfo;
		if (msgCursor.moveToNext()) {
			msgInfo = new ShopInfo(msgCursor.getInt(msgCursor.getColumnIndex("_id")),
					msgCursor.getString(msgCursor.getColumnIndex("msg")),
					msgCursor.getString(msgCursor.getColumnIndex("title")),
					msgCursor.getString(msgCursor.getColumnIndex("imgurl")),
					msgCursor.getString(msgCursor.getColumnIndex("regdate")),
					msgCursor.getString(msgCursor.getColumnIndex("key")),
					msgCursor.getString(msgCursor.getColumnIndex("loadurl")),
					msgCursor.getString(msgCursor.getColumnIndex("check_yn")));
		} else {
			msgInfo = null;
		}
		msgCursor.close();
		db.close();

		return msgInfo;
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivitymanager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobileInfo = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi is checked before mobile. If either NetworkInfo is null, the resulting
			// NullPointerException is caught and reported as no network.
			if (wifiInfo.isConnected())
				return true;
			if (mobileInfo.isConnected())
				return true;

		} catch (NullPointerException e) {
			return false;
		}
		return false;
	}

	public static String getDeviceId(Context context) {
		// 1. device id
		String deviceId = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Any exception from the telephony lookup, such as a missing phone-state permission,
			// is swallowed, and the Settings lookup below then supplies the id.
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 2. if none android id
		if (deviceId == null) {
			// ANDROID_ID is the fallback whenever the telephony id is null, whether it was
			// unavailable or threw.
			deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	public static String getPhoneNumber(Context context) {
		String phoneNumber = null;

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			phoneNumber = telephonyManager.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (phoneNumber == null || phoneNumber.length() == 0) {
			// A missing or empty line number is replaced by a fixed default string rather than
			// returning null.
			phoneNumber = "01011111111";
		} else {
			String prefix = phoneNumber.substring(0, 3);
			// A Korean international prefix is turned into the domestic form. "+821012345678"
			// becomes "1012345678" and then "01012345678".
			if (prefix.equals("+82")) {
				phoneNumber = phoneNumber.substring(3);
				phoneNumber = "0" + phoneNumber;
			}
		}

		return phoneNumber;
	}

	public static long daysBetween(String startDate, String endDate) {
		long days = 0;
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			Date sCurrentDate = sdf.parse(startDate);
			Date eCurrentDate = sdf.parse(endDate);
			// Integer division by 86,400,000 ms truncates partial days, so a 47-hour gap counts as
			// 1. The result is negative when the end precedes the start, and it stays 0 if either
			// string fails to parse.
			days = (eCurrentDate.getTime() - sCurrentDate.getTime()) / (24*60*60*1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return days;
	}

	public static String ensureHttpPrefix(final String url) {
		// return immediately if url is empty
		if (url == null || url.length() == 0)
			return url;

		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return "http://" + url;
		}

		return url;
	}

	/**
	 * Creates a Bitmap image from given text.
	 * 
	 * @param contentsToEncode
	 * @param format
	 * @param desiredWidth
	 * @param desiredHeight
	 * @return Bitmap
	 * @throws WriterException
	 */
	public static Bitmap createBarcode(final String contentsToEncode, final BarcodeFormat format, final int desiredWidth,
			final int desiredHeight) throws WriterException {

		Map<EncodeHintType, Object> hints = null;
		Bitmap bitmap = null;

		if (contentsToEncode == null)
			return null;

		// Hints stay null for Latin-1 text, so ZXing uses its default charset. A UTF-8 hint is
		// added only when detectCharset finds a wider character.
		String encoding = detectCharset(contentsToEncode);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			// An IllegalArgumentException from encode yields null, but a WriterException
			// propagates to the caller as declared.
			result = writer.encode(contentsToEncode, format, desiredWidth, desiredHeight, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}

		// The matrix size can differ from the requested width and height, so the bitmap takes its
		// dimensions from the result.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row: module (x, y) lands at index y*width + x, and set
				// modules become black on white.
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap;
	}
}
