/*
 * Handles the result of the store-info load that StoreInfoTask runs behind the splash. A
 * successful load passes a version check and then a timed splash-to-main transition, and a failed
 * load retries through a new task that reports back to this same handler. The transition is a
 * chain: a 2000 ms delay, a fade-out of splashContainer, building the WebView, menus and popups,
 * then a fade-in. The fade-in's start drops the splash image and routes to the consent dialog or
 * the launch intent, and its end reveals the WebView and bottom bar. Every piece of state it
 * touches, including retryCount, is a MainActivity field.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalsavio.kr.nfarm_vipm.callback.ResultCallback;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;
import com.jalsavio.kr.nfarm_vipm.util.PushAgreeDialog;
import com.jalsavio.kr.nfarm_vipm.util.StoreInfoTask;

import java.util.Arrays;

/**
 * Result handler for the store-info load behind the splash screen. On success it checks the app
 * version, then swaps the splash for the main UI. On failure it retries.
 */
class StoreInfoHandler implements ResultCallback {

    /**
     * The activity whose fields and setup methods every step below uses.
     */
    final MainActivity mainActivity;

    StoreInfoHandler(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onResult(final boolean result) {
        // result is StoreInfoTask's success flag. The true branch reads AppConfig as filled by
        // that load.
        if (result) {
            AppConfig config = AppConfig.getInstance();
            try {
                // Both versions compare part by part as integers, so "1.0.10" is newer than
                // "1.0.9" and a missing part counts as 0.
                String[] appVersion = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName.split("\\.");
                // A missing ANDROID_VERSION_KEY or a non-numeric part in either version throws out
                // of onResult, since only NameNotFoundException is caught below.
                String[] serverVersion = config.getConfigMap().get(AppConfig.ANDROID_VERSION_KEY).split("\\.");
                Log.i("jms", "serverVersion :" + Arrays.toString(serverVersion) + ",appVersion: " + Arrays.toString(appVersion));
                int order = 0;
                // The loop stops at the first unequal part. Example: app 1.2 against server 1.2.1
                // compares 1=1, 2=2, then 0 against 1, so order is -1 and the update dialog
                // appears. App 1.3 against 1.2.5 stops at 3>2 with order 1, and the transition
                // goes ahead.
                for (int i = 0; order == 0 && i < Math.max(appVersion.length, serverVersion.length); i++) {
                    order = Integer.compare(i < appVersion.length ? Integer.parseInt(appVersion[i]) : 0, i < serverVersion.length ? Integer.parseInt(serverVersion[i]) : 0);
                }
                // When the installed version is lower, only the store dialog runs. OK opens the
                // store listing and finishes the activity, and the splash is never replaced.
                if (order < 0) {
                    // This local copy shadows the field, so the nested anonymous classes below
                    // capture it as a final local.
                    final MainActivity mainActivity = this.mainActivity;
                    // runOnUiThread lets the dialog be shown even when onResult is called off the
                    // main thread.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(mainActivity)
                                    .setMessage(mainActivity.getString(R.string.version_txt))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // The market scheme is opened by the installed store
                                            // app, at the listing for this app's own package name.
                                            intent.setData(Uri.parse("market://details?id=" + mainActivity.getPackageName()));
                                            mainActivity.startActivity(intent);
                                            // finish follows right after startActivity, so the app
                                            // cannot continue past the dialog.
                                            mainActivity.finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    });
                    return;
                }

                // new Handler() binds to the calling thread's Looper, so that thread needs one.
                // The runnable runs there 2000 ms later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Both animations are loaded and wired before either one starts, because
                        // fadeOut's end handler starts fadeIn.
                        final Animation fadeIn = AnimationUtils.loadAnimation(mainActivity, R.anim.fadein);

                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                                // Runs when fadeIn starts, after the WebView and menus were set
                                // up. The splash image is dropped from the container and the field
                                // is cleared.
                                mainActivity.splashContainer.removeView(mainActivity.splashImage);
                                // splashImage is null from here on for every later reader of the
                                // field.
                                mainActivity.splashImage = null;

                                // Until PREF_AGREE_DIALOG is stored as true, the push consent
                                // dialog is shown and reloadListener handles its confirm.
                                // Otherwise the launch intent is handled at once.
                                if (new PrefStore(mainActivity).getBoolean("PREF_AGREE_DIALOG", false) == false) {
                                    LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.push_popup_dialog, (ViewGroup) mainActivity.findViewById(R.id.rootLayout));
                                    PushAgreeDialog dialog = new PushAgreeDialog(mainActivity, layout);
                                    dialog.setConfirmListener(mainActivity.reloadListener);
                                    dialog.show();
                                } else {
                                    // The stored launchIntent is handled here, when the fade-in
                                    // starts, rather than at startup.
                                    mainActivity.handleIntent(mainActivity.launchIntent);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                // The WebView and bottom bar stay hidden until fadeIn has fully
                                // finished.
                                mainActivity.webView.setVisibility(View.VISIBLE);
                                mainActivity.bottomLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        final Animation fadeOut = AnimationUtils.loadAnimation(mainActivity, R.anim.fadeout);

                        fadeOut.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // The order matters: views are built after the splash fades out, and
                            // only then does the same container fade back in.
                            @Override
                            public void onAnimationEnd(Animation animation) {

                                //필요한 함수 호출하기.
                                mainActivity.setupProgressBar();//진행스크롤
                                // loadingBar, which MainChromeClient.onProgressChanged writes to,
                                // is set up before the WebView.
                                mainActivity.setupWebView();
                                mainActivity.initBottomMenu();//메뉴바
                                mainActivity.checkDailyPopup();//팝업레이어

                                // The coupon layer is skipped on the BIZHOST platform.
                                if (ClassRegistry.getInstance().getPlatform() != ClassRegistry.ShopPlatform.BIZHOST) {
                                    mainActivity.showCouponDialog();//쿠폰레이어
                                }
                                mainActivity.splashContainer.startAnimation(fadeIn);
                            }
                        });

                        // This starts the chain. Nothing on screen changes until fadeOut ends.
                        mainActivity.splashContainer.startAnimation(fadeOut);

                    }

                }, 2000);//2초 : 스플래시 화면 딜레이 시간

            } catch (PackageManager.NameNotFoundException e) {
                // If our own package info is missing, nothing follows and the splash stays on
                // screen.
                e.printStackTrace();
            }

        } else {

            // Each failure increments retryCount and starts a new load. Once retryCount exceeds 4,
            // a non-cancelable dialog finishes the activity instead.
            if (mainActivity.retryCount > 4) {
                // If retryCount starts at 0, failures one to five each start a retry and the sixth
                // failure reaches this dialog.
                new AlertDialog.Builder(mainActivity)
                        .setMessage(mainActivity.getString(R.string.setting_fail))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // finish is the only action, so this dialog never starts another
                                // retry.
                                mainActivity.finish();
                                return;
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            } else {
                // The count is raised before the task starts, so the check above counts every
                // attempt.
                mainActivity.retryCount++;
                StoreInfoTask task = new StoreInfoTask(mainActivity, mainActivity.splashImage, false);
                // The same callback instance is passed again, so the retry result returns to this
                // method.
                task.setCallback(this);
                task.execute();
            }
        }
    }

}
