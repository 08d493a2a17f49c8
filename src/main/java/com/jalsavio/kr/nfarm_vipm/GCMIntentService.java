/*
 * Receives GCM registration tokens and push messages for the app. onRegistered stores the token in
 * PrefStore and posts it, with encrypted device and user fields, to the push server on a
 * background TokenPostThread. Below Android O, onMessage checks the sender and type extras, saves
 * the message to the database and raises the badge count. It then calls showNotification if the
 * user's alert settings and quiet window allow it; that method fetches the optional image and
 * builds a notification whose tap broadcasts notificationAction to NotificationReceiver. The
 * notificationAction and outsideAlarmWindow fields carry state from onMessage into that call.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.TargetApi;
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

import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.Crypto;
import com.jalsavio.kr.nfarm_vipm.util.HttpClientHelper;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {

    /**
     * Replaced on every saveMessageLog call; the database is open only between open() and close()
     * there.
     */
    private static DatabaseHelper logDbHelper; 
    
    /**
     * Result of the last quiet-window check; set back to true after a notification is shown and
     * whenever no window is configured.
     */
    private boolean outsideAlarmWindow = true;

    /**
     * User alert preferences filled in by onMessage; applyTo copies them onto a builder on the
     * pre-O path.
     */
    public static class NotificationOptions {
        public boolean ledEnabled;
        public boolean vibrationEnabled;
        public boolean soundEnabled;
        public boolean screenWakeEnabled;
        private PowerManager.WakeLock wakeLock;
        public NotificationCompat.Builder applyTo(Context context, NotificationCompat.Builder builder) {
            if (ledEnabled) {
                // ARGB light colour, 2000 ms on and 5000 ms off.
                builder.setLights(0xFFFF4500,2000,5000);
            }
            if (vibrationEnabled) {
                // setDefaults replaces the whole defaults mask with vibration only.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (soundEnabled) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (screenWakeEnabled) {
                PowerManager powermanager = (PowerManager) context.getSystemService(POWER_SERVICE);
                // The 500 ms timeout releases the lock by itself; ON_AFTER_RELEASE makes the
                // screen stay on a little longer after that.
                wakeLock = powermanager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "powerapp:notification");
                wakeLock.acquire(500);
            }
            return builder;
        }
    }

    
    /**
     * Action for the tap broadcast, built in onMessage from the registry's package name plus
     * ".noti.RECEIVED"; it must be set before showNotification runs.
     */
    private String notificationAction;
    
    
    @Override
    protected void onError(Context context, String s) {
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Registration with GCM uses the single sender ID from AppConfig.
        return new String[] {AppConfig.PROJECT_NUMBER};
    }
    
    
            
    /**
     * Builds and posts one notification under ID 100, through a notification channel on O and
     * later and through a plain compat builder before that; a downloaded image switches it to
     * big-picture style.
     */
    private void showNotification(Context context, String mMessage, String mUrl, String mTitle, NotificationOptions options) {
        // A channel is created only if none exists with this ID, so later changes to the vibration
        // option never reach a channel that already exists.
        String CHANNEL_ID = getString(R.string.app_name)+"_1";
        String CHANNEL_NAME = getString(R.string.app_name) ;
        String CHANNEL_DESCRIPTION = getString(R.string.app_name);
    
        PendingIntent mPendingIntent = null;
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(notificationAction);
        
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the earlier pending intent, so only the
        // newest notification's tap is live.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        
        
        // A null bitmap, from a missing URL or a failed download, leaves the notification in the
        // plain text style.
        Bitmap bitmap = CommonUtil.downloadBitmap(mUrl);
        Bitmap large = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.ic_launcher);
            
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            
            if (notificationChannel ==null){
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                
                if (options.vibrationEnabled){
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 1000});
                }else {
                    channel.enableVibration(false);
                }
                
                channel.setDescription(CHANNEL_DESCRIPTION);
                notificationManager.createNotificationChannel(channel);
            }
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            
            if(options.ledEnabled) {
                builder.setLights(0xFFFF4500,2000,5000);
            }
    
            if (options.screenWakeEnabled) {
                PowerManager powermanager = (PowerManager) context.getSystemService(POWER_SERVICE);
                // The screen is woken only while it is off, using isInteractive from API 20 and
                // isScreenOn before it, with a dim lock that times out after 3000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { //API 20 이상
                    if(!powermanager.isInteractive()) {//스크린이 Off 상태일때..
                        PowerManager.WakeLock wakeLock = powermanager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                        wakeLock.acquire(3000);
                        }
                }else {
                    if (!powermanager.isScreenOn()) { //API 20 미만
                        PowerManager.WakeLock wakeLock = powermanager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                        wakeLock.acquire(3000);
                    }
                }
            }
            
            // The vibration pattern is set here whatever the option; on O and later the channel's
            // own vibration setting decides.
            builder.setContentTitle(mTitle)
                    .setSmallIcon(R.drawable.noti_bell)
                    .setContentText(mMessage)
                    .setAutoCancel(true)
                    .setContentIntent(mPendingIntent)
                    .setTicker(mMessage)
                    .setVibrate(new long[]{100, 1000});
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.noti_bell);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                builder.setColor(Color.parseColor("#7A7A7A"));
            }
    
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(mTitle);
                style.setSummaryText(mMessage);
                style.bigPicture(bitmap);
                builder.setStyle(style);
            }
            
            // The fixed ID 100 makes each new push replace the previous notification instead of
            // stacking.
            notificationManager.notify(100, builder.build());
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(mMessage)
                .setContentTitle(mTitle)
                .setContentText(mMessage)
                .setAutoCancel(true);
    
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.noti_bell);
                builder.setLargeIcon(large);
                builder.setColor(Color.parseColor("#7A7A7A"));
            }
            
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(mTitle);
                style.setSummaryText(mMessage);
                style.bigPicture(bitmap);
                builder.setStyle(style);
            }
    
            // applyTo adds LED, vibration, sound and screen wake from options; the content intent
            // and maximum priority are set after it.
            builder = options.applyTo(context, builder);
            builder.setContentIntent(mPendingIntent);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            Notification notification = builder.build();
    
            nm.notify(100, notification);
        }
    }
    
    /**
     * Stores one received message with a local timestamp of the form year/MM/dd HH:mm:ss; "yyy"
     * still prints the full year.
     */
    private static void saveMessageLog(Context context, String mMessage, String mUrl, String mTitle,String mKey, String mLoadUrl) {
        String mRegDate;

        SimpleDateFormat sf = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
        mRegDate = sf.format(new Date(System.currentTimeMillis()));
        
        // Open, insert and close all happen synchronously on the calling thread.
        logDbHelper = new DatabaseHelper(context);
        logDbHelper.open();
        logDbHelper.insertLog(mMessage, mTitle, mUrl, mRegDate, mKey, mLoadUrl);
        logDbHelper.close();        
    }
    

    /**
     * Sends the form pairs to the given URL off the calling thread; any exception is swallowed, so
     * the final log line shows null when the request failed.
     */
    private class TokenPostThread extends Thread {
        private String url;
        private List<NameValuePair> nameValuePairs;
        
        public TokenPostThread(String mUrl, List<NameValuePair> param) {
            this.url = mUrl;
            this.nameValuePairs = param;
        }
        
        @Override
        public void run() {
            HttpClientHelper httpClient = new HttpClientHelper();
            String result = null;
            try  
            {
                result = httpClient.request(url, 2, nameValuePairs);

                CommonUtil.log(CommonUtil.LogLevel.ERROR, "response : " + result);
            } catch(Exception e)
            {   
            }
            CommonUtil.log(CommonUtil.LogLevel.WARN, "Success :" + result);
        }
    }

    /**
     * Does nothing unless registerTokenOnServer is true; both callers in onRegistered pass true.
     */
    private void registerToken(Context context,String token, boolean registerTokenOnServer, boolean isFirstRegistration) {
        if (registerTokenOnServer) {
            // Left empty when the device ID lookup throws, so the encrypted value is then built
            // from an empty string.
            String deviceId = "";
            try {
                deviceId = CommonUtil.getDeviceId(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            String phoneNumber = CommonUtil.getPhoneNumber(context);
            if(phoneNumber == null || phoneNumber.isEmpty())
            {
            }

            
            PrefStore prefStore = new PrefStore(context);
            // Alerts count as off ("N") when the preference was never saved.
            String alimValue = prefStore.getString("PREF_ALIM_VALUE", "N");
            String loginName = prefStore.getString("PREF_LOGIN_NAME", "");
            try {
                loginName = URLEncoder.encode(loginName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String hpNum = prefStore.getString("PREF_USER_ID", "").trim(); 
            
            String mUUID = "";
            try {
                // On any crypto exception mUUID stays empty and an empty uuid is sent.
                mUUID = Crypto.encrypt(deviceId, "ENCRYPTION_KEY_PLACEHOLDER");
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } 
            
            // The capacity of 3 is only a starting size; the list grows to hold all eight fields.
            List<NameValuePair> params = new ArrayList<NameValuePair>(3);
            // Line breaks are removed from the encrypted value before it becomes a form field.
            params.add(new BasicNameValuePair("uuid", mUUID.replace("\n", "")));
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("app_id", "ANDROID"));
            params.add(new BasicNameValuePair("shop_id", AppConfig.ADMIN_ID));
            params.add(new BasicNameValuePair("hp_num", hpNum));
            params.add(new BasicNameValuePair("alim_yn", alimValue));
            params.add(new BasicNameValuePair("user_name", ""));
            params.add(new BasicNameValuePair("common_uuid", ""));
            
            // The post runs on its own thread, so registerToken returns right away without waiting
            // for the server.
            String url = "https://push.example/api/insert_token_new.html";
            TokenPostThread thread = new TokenPostThread(url, params);
            thread.start();
        }
        
    }

    // Stores a new token and sends it to the push server.
    @Override
    protected void onRegistered(Context context, String regId) {
        // Only a changed token is written to preferences, but both branches send the token to the
        // server again.
        PrefStore prefStore = new PrefStore(this);
        String tokenFromPrefs = prefStore.getString("PREF_TOKEN_VALUE", "");
        if (!tokenFromPrefs.equals(regId)) {
            prefStore.setString("PREF_TOKEN_VALUE", regId);
            registerToken(context, regId, true, true);
        }
        else {
            registerToken(context, regId, true, false);
        }
    }

    @Override
    protected void onUnregistered(Context context, String s) {
    }
    
    /**
     * Parses "H:mm" or "HH:mm" start and end times and returns true when the current minute lies
     * outside the window, ends included. For 22:00 to 07:00, start is 79200 and end is 25200. At
     * 23:30 (84600) the wrap test gives inside, so false; at 12:00 (43200) both start > now and
     * end < now hold, so true.
     */
    private boolean isOutsideAlarmWindow(String mStartDate, String mEndDate) {
        boolean isOutSide = true;
        Calendar cal = Calendar.getInstance();
        int currentSeconds = 0;

        String[] arrayDateValue = null;
        arrayDateValue = mStartDate.split(":"); // split ":"
        
        String start_h = null;
        String start_m = null;
        String end_h = null;
        String end_m = null;
        
        for(int i=0; i<arrayDateValue.length; i++) {
            if(i==0) {
                start_h = arrayDateValue[0];
                // A leading zero is dropped, so "07" becomes "7" before parsing.
                if (start_h.startsWith("0")) {
                    start_h = start_h.substring(1, 2);
                }
            }
            else {
                start_m = arrayDateValue[1];
                if (start_m.startsWith("0")) {
                    start_m = start_m.substring(1, 2);
                }
            }
        }
        
        int i = 0;
        
        arrayDateValue = mEndDate.split(":"); // split ":"
        for(i=0; i<arrayDateValue.length; i++) {
            if(i==0) {
                end_h = arrayDateValue[0];
                if (end_h.startsWith("0")) {
                    end_h = end_h.substring(1, 2);
                }
            }
            else {
                end_m = arrayDateValue[1];
                if (end_m.startsWith("0")) {
                    end_m = end_m.substring(1, 2);
                }
            }
        }
        
        // Only hours and minutes are compared, so the whole end minute still counts as inside.
        int hh = cal.get(Calendar.HOUR_OF_DAY);
        int mm = cal.get(Calendar.MINUTE);
        currentSeconds = toSecondsOfDay(hh, mm);
          
        int startSeconds = toSecondsOfDay(Integer.parseInt(start_h), Integer.parseInt(start_m));
        int endSeconds = toSecondsOfDay(Integer.parseInt(end_h), Integer.parseInt(end_m));

        // A window that ends before it starts runs past midnight.
        if(startSeconds <= endSeconds ? (startSeconds > currentSeconds || endSeconds < currentSeconds) : (startSeconds > currentSeconds && endSeconds < currentSeconds)) {
            isOutSide = true;
        }
        else {
            isOutSide = false;
        }
        
        return isOutSide;
    }
    
    /**
     * Seconds since midnight, for example 7:30 gives 7*3600 + 30*60 = 27000.
     */
    public int toSecondsOfDay(int hour, int minute) {
        int seconds = 0;
          
        // hour to seconds
        seconds = hour * (60 * 60);
        // minute to seconds
        seconds += minute * 60;
          
        return seconds;
    }
    
    /**
     * The persisted counter is raised by one and the new value is pushed to the launcher badge.
     */
    private void incrementBadgeCount(Context context) {
        PrefStore prefStore = new PrefStore(context);
        int badgeCount = prefStore.getInt("PREF_BADGE_COUNT", 0);
        prefStore.setInt("PREF_BADGE_COUNT", ++badgeCount);
        CommonUtil.updateBadgeCount(context, badgeCount);        
    }
    
    // Handles an incoming push intent.
    @Override
    protected void onMessage(Context context,Intent intent) {
        // On Android O and later the method returns at once, so nothing is logged, counted or
        // shown on those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
    
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "++onMeznvhsrssage++");
        
        ClassRegistry classRegistry = ClassRegistry.getInstance();
        // showNotification reads this action for its pending intent.
        notificationAction = classRegistry.getPackageName() + ".noti.RECEIVED";
        
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "intent.getAction()" + intent.getAction());
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "intent.getPackage() : " + intent.getPackage());
        
        // intent.getAction() is assumed non-null here.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type"); // push app type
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
            
            // ensureHttpPrefix is applied to both links before they are stored or used.
            mUrl = CommonUtil.ensureHttpPrefix(mUrl);
            mLoadUrl = CommonUtil.ensureHttpPrefix(mLoadUrl);
            CommonUtil.log(CommonUtil.LogLevel.DEBUG, "Http Insert mUrl :" + mUrl);
            CommonUtil.log(CommonUtil.LogLevel.DEBUG, "Http Insert mLoadUrl :" + mLoadUrl);
            
            try {
                // Title and message arrive URL-encoded in EUC-KR. A null title throws
                // NullPointerException, which is caught, so the message is then left undecoded as
                // well.
                mTitle = URLDecoder.decode(mTitle, "EUC-KR");
                mMessage = URLDecoder.decode(mMessage, "EUC-KR");
    
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            
            PrefStore prefStore = new PrefStore(this);
            NotificationOptions options = new NotificationOptions();
            // Every alert option defaults to on when the preference was never saved.
            options.ledEnabled = prefStore.getBoolean("PREF_LED_VALUE", true);
            options.vibrationEnabled = prefStore.getBoolean("PREF_VIBRATION_VALUE", true);
            options.soundEnabled = prefStore.getBoolean("PREF_SOUND_VALUE", true);
            options.screenWakeEnabled = prefStore.getBoolean("PREF_SCREEN_VALUE", true);
            
            // Only pushes from this project's sender with type "powerapp" are acted on; all others
            // are dropped without a trace.
            if (from != null && type != null && from.equals(AppConfig.PROJECT_NUMBER) && type.equals("powerapp")) {
                if(mTitle == null || mTitle.isEmpty()) {
                    mTitle = context.getString(R.string.app_name);
                }

                // The badge and the message log are updated for every accepted push, even when the
                // notification is suppressed below.
                incrementBadgeCount(context);
                
                saveMessageLog(context, mMessage, mUrl, mTitle, mKey,mLoadUrl);
                
                String alimValue = prefStore.getString("PREF_ALIM_VALUE", "Y");
                String managerValue = prefStore.getString("PREF_MANAGER_VALUE", "Y");
                String mStartDate = prefStore.getString("PREF_MANAGER_START_VALUE", "");
                String mEndDate = prefStore.getString("PREF_MANAGER_END_VALUE", "");
                
                Log.d("devlog", "mStartDate :" + mStartDate);
                Log.d("devlog", "mEndDate :" + mEndDate);
                
                // The quiet window applies only when both start and end are set.
                if(!mStartDate.isEmpty() && !mEndDate.isEmpty()) {
                    outsideAlarmWindow = isOutsideAlarmWindow(mStartDate, mEndDate);
                } else {
                    outsideAlarmWindow = true;
                }
                
                // A notification is shown when alerts are on and either the manager mode is off or
                // the time falls outside the window. For example, with alerts and manager both "Y"
                // and a window of 22:00 to 07:00, a push at 23:30 is logged but not shown.
                if(alimValue.equals("Y") && (!managerValue.equals("Y") || outsideAlarmWindow) ) { //!managerValue.equals("Y") => 알리미 설정안함 || outsideAlarmWindow = 알람시간 설정
                    showNotification(context, mMessage, mUrl, mTitle,options);
                    // Reset so the next push starts with no window assumed.
                    outsideAlarmWindow = true;
                }
            }
        }
        
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "--onMessage--");
    }

}
