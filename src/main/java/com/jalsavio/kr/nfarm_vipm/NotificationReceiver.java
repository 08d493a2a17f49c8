/*
 * Handles the tap broadcast that the push services attach to their notifications. onReceive acts
 * only when the action equals the package name plus ".noti.RECEIVED". It lowers the stored badge
 * count, then picks the screen to open from what is in the foreground: getTopTaskInfo below API
 * 21, getForegroundInfo from API 21. If this app is in front, it opens the push history class;
 * otherwise it opens the intro screen with direct_link "Y".
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalsavio.kr.nfarm_vipm.util.AppState;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

import java.util.List;

public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Foreground package name, plus whether the push screen is on top.
	 */
	private class ForegroundAppInfo {
		String packageName;
		boolean isPushActivityTop;
	}

	/**
	 * Looks only at the first running process and returns null unless it has foreground
	 * importance; a non-null result carries that process name and the push flag from AppState.
	 */
	private ForegroundAppInfo getForegroundInfo(ActivityManager am) {
		ForegroundAppInfo result;
		List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
		if (procInfo != null && procInfo.size() != 0) {
			ActivityManager.RunningAppProcessInfo processInfo = procInfo.get(0);
			result = new ForegroundAppInfo(); 
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result.packageName = processInfo.processName;
				result.isPushActivityTop = AppState.getInstance().isPushActivityTop();

				return result;

			}
			
		}
		return null;
	}

	/**
	 * Lowers the stored count by one but never below zero (3 becomes 2, 0 stays 0, a stored
	 * negative is reset to 0), then updates the launcher badge.
	 */
	private void decrementBadge(Context context) {
		PrefStore prefStore = new PrefStore(context);
		int badgeCount = prefStore.getInt("PREF_BADGE_COUNT", 0);
		if (badgeCount > 0)
			badgeCount--;
		if (badgeCount < 0)
			badgeCount = 0;
		prefStore.setInt("PREF_BADGE_COUNT", badgeCount);
		CommonUtil.updateBadgeCount(context, badgeCount);
	}

	/**
	 * Used below API 21. The push screen counts as on top only when the top class is packageName +
	 * ".PushHistoryActivityEx".
	 */
	private ForegroundAppInfo getTopTaskInfo(ActivityManager am) {
		// Asks only for the most recent task and reads its top activity.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() != 0) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			ForegroundAppInfo result = new ForegroundAppInfo();
			result.packageName = topActivity.getPackageName();
			CommonUtil.log(CommonUtil.LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + result.packageName);
			
			result.isPushActivityTop = false;
			String activityClass = topActivity.getClassName();
			CommonUtil.log(CommonUtil.LogLevel.ERROR, "Package :" + ClassRegistry.getInstance().getPackageName());
			if (activityClass.equals(ClassRegistry.getInstance().getPackageName() + ".PushHistoryActivityEx")) {
				result.isPushActivityTop = true;
			}
			return result;
		}
		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		CommonUtil.log(CommonUtil.LogLevel.ERROR, "++ onReceive ++");
		ClassRegistry registry = ClassRegistry.getInstance();
		String pushAction = registry.getPackageName() + ".noti.RECEIVED";
		CommonUtil.log(CommonUtil.LogLevel.ERROR, "intent.getAction() :" + intent.getAction());
		CommonUtil.log(CommonUtil.LogLevel.ERROR, "pushAction :" + pushAction);

		// For any other action, the receiver only logs entry and exit.
		if (intent.getAction().equals(pushAction)) {
			decrementBadge(context);
			ForegroundAppInfo appInfo;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				appInfo = getTopTaskInfo(am);
			else
				appInfo = getForegroundInfo(am);

			// Null means no foreground information, so the app is started through IntroActivity as
			// a direct link.
			if (appInfo == null) {
				Intent introIntent = new Intent();
				introIntent.setClass(context, IntroActivity.class);
				introIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				introIntent.putExtra("direct_link", "Y");
				context.startActivity(introIntent);
				return;
			} else {
				Intent launchIntent;
				// When this app is in front, the push history class opens in a new task; otherwise
				// the registered intro class is started with direct_link.
				if (appInfo.packageName.equals(registry.getPackageName())) {
					// Finishes the current push screen before starting the push history class.
					if (appInfo.isPushActivityTop)
						registry.getCurrentActivity().finish();
					launchIntent = new Intent();
					launchIntent.setClass(context, registry.getPushHistoryClass());
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					launchIntent = new Intent();
					launchIntent.setClass(context, registry.getIntroClass());
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtra("direct_link", "Y");
				}
				context.startActivity(launchIntent);
			}

		}

		CommonUtil.log(CommonUtil.LogLevel.ERROR, "-- onReceive --");

	}

}
