/*
 * Fetches the shop settings in the background, parses the JSON into a new string map and publishes
 * it through AppConfig.setConfigMap. doInBackground clears the cached intro image when the
 * server's update date differs from the one in PrefStore, so the image is fetched again.
 * onPostExecute runs PushCouponTask and waits for it, writes its coupon code into the map and
 * reports the result to the ResultCallback. It can then load the intro image into the given view.
 * When no map was ever published, it only reports the result.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jalsavio.kr.nfarm_vipm.callback.ResultCallback;
import com.jalsavio.kr.nfarm_vipm.coupon.PushCouponTask;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameters are not read. The Boolean result is the server's result flag, or false
 * when the request or parsing failed first.
 */
public class StoreInfoTask extends AsyncTask<String, Boolean, Boolean> {
    private final String storeInfoUrl = "https://service.example/API/info.html";
    private Activity activity;
    private ResultCallback callback;
    private LoadingDialog dialog;
    private ImageView introImage;
    private boolean resultOk;
    /**
     * Tells onPostExecute whether to load the intro image into introImage after the callback has
     * run.
     */
    private boolean loadImage;

    public StoreInfoTask (Activity activity, ImageView introImage, boolean loadImage) {
        this.activity = activity;
        this.loadImage = loadImage;
        this.introImage = introImage;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        resultOk = false;
        HttpClientHelper httpClientHelper = new HttpClientHelper();
        CommonUtil.log(LogLevel.ERROR, ">>>> url <<<<<<" + storeInfoUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
        nameValuePairs.add(new BasicNameValuePair("type", "GET_SETTING_DATA"));
        // A null response skips all parsing, so the map is not replaced and the task returns
        // false.
        String response = httpClientHelper.request(storeInfoUrl, 2, nameValuePairs);
        CommonUtil.log(LogLevel.ERROR, ">>>> response <<<<<<" + response);
        if (response != null) {
            try {
                AppConfig appConfig = AppConfig.getInstance();
                JSONObject jsonObject = new JSONObject(response);
                // Boolean.valueOf ignores case, so "TRUE" gives true while "1" or "yes" give
                // false. Parsing continues either way, so a map is published even when the flag is
                // false.
                resultOk = Boolean.valueOf(jsonObject.getString("result"));
                JSONObject data = jsonObject.getJSONObject("data");
                // getString throws JSONException for a missing required field, whether update_date
                // here or use_popup, shop_url, shop_name, server and intro_ios below. The catch
                // then skips publishing the map, while resultOk keeps whatever was set from
                // "result".
                String updateDate = data.getString(AppConfig.UPDATE_DATE_KEY);
                // 구버전 호환성을 위해 앱버전 체크값이 없으면 임의로 설정한다.
                boolean hasAndroidVersion = !data.isNull(AppConfig.ANDROID_VERSION_KEY);
                String androidVersion = hasAndroidVersion ? data.getString(AppConfig.ANDROID_VERSION_KEY) : "1.0.0";
                String usePopup = data.getString(AppConfig.USE_POPUP_KEY);
                String popupLink = null;
                if (!data.isNull(AppConfig.POPUP_LINK_KEY)) {
                    // A JSON null or missing popup link, image or coupon stays Java null and is
                    // stored as null in the map, so readers must check, as PopupDialog does for
                    // the image.
                    popupLink = CommonUtil.ensureHttpPrefix(data.getString(AppConfig.POPUP_LINK_KEY));
                }

                String popupImage = null;
                if (!data.isNull(AppConfig.POPUP_IMAGE_KEY)) {
                    popupImage = data.getString(AppConfig.POPUP_IMAGE_KEY);
                }
                String shopUrl = CommonUtil.ensureHttpPrefix(data.getString(AppConfig.SHOP_URL_KEY));
                // A shop URL such as one ending in ".com" gains a trailing "/", so WebLoginHelper
                // can append its board path directly.
                if (!shopUrl.endsWith("/")) { // 샵주소가 슬러쉬 안붙어 있는 경우도 있다.
                    shopUrl += "/";
                }
                String couponCode = null;
                if (!data.isNull(AppConfig.COUPON_CODE_KEY)) {
                    couponCode = data.getString(AppConfig.COUPON_CODE_KEY);
                }
                String kakaoJsKey = "";
                if (!data.isNull(AppConfig.KAKAO_JS_KEY_KEY)) {
                    kakaoJsKey = data.getString(AppConfig.KAKAO_JS_KEY_KEY);
                }

                // Each share flag stays the string "false" when absent or null and is stored as
                // text, not as a boolean.
                String useShareFb = "false";
                if (!data.isNull(AppConfig.USE_SHARE_FB_KEY)) {
                    useShareFb = data.getString(AppConfig.USE_SHARE_FB_KEY);
                }

                String useShareTw = "false";
                if (!data.isNull(AppConfig.USE_SHARE_TW_KEY)) {
                    useShareTw = data.getString(AppConfig.USE_SHARE_TW_KEY);
                }

                String useShareKa = "false";
                if (!data.isNull(AppConfig.USE_SHARE_KA_KEY)) {
                    useShareKa = data.getString(AppConfig.USE_SHARE_KA_KEY);
                }

                String useShareKs = "false";
                if (!data.isNull(AppConfig.USE_SHARE_KS_KEY)) {
                    useShareKs = data.getString(AppConfig.USE_SHARE_KS_KEY);
                }

                String useShareIn = "false";
                if (!data.isNull(AppConfig.USE_SHARE_IN_KEY)) {
                    useShareIn = data.getString(AppConfig.USE_SHARE_IN_KEY);
                }

                // Defaults to "", so the version read back from the map is never null. Only the
                // exact value "v2" selects the newer image host below.
                String version = "";
                if (!data.isNull(AppConfig.VERSION_KEY)) {
                    version = data.getString(AppConfig.VERSION_KEY);
                }

                String shopName = data.getString(AppConfig.SHOP_NAME_KEY);
                String server = data.getString(AppConfig.SERVER_KEY);
                String introIos = data.getString(AppConfig.INTRO_IOS_KEY);

                HashMap<String, String> configMap = new HashMap<String, String>();
                configMap.put(AppConfig.UPDATE_DATE_KEY, updateDate);
                configMap.put(AppConfig.ANDROID_VERSION_KEY, androidVersion);
                configMap.put(AppConfig.USE_POPUP_KEY, usePopup);
                configMap.put(AppConfig.POPUP_IMAGE_KEY, popupImage);
                configMap.put(AppConfig.POPUP_LINK_KEY, popupLink);
                configMap.put(AppConfig.SHOP_URL_KEY, shopUrl);
                configMap.put(AppConfig.SHOP_NAME_KEY, shopName);
                configMap.put(AppConfig.SERVER_KEY, server);
                configMap.put(AppConfig.INTRO_IOS_KEY, introIos);
                configMap.put(AppConfig.COUPON_CODE_KEY, couponCode);

                configMap.put(AppConfig.KAKAO_JS_KEY_KEY, kakaoJsKey);
                configMap.put(AppConfig.USE_SHARE_FB_KEY, useShareFb);
                configMap.put(AppConfig.USE_SHARE_TW_KEY, useShareTw);
                configMap.put(AppConfig.USE_SHARE_KA_KEY, useShareKa);
                configMap.put(AppConfig.USE_SHARE_KS_KEY, useShareKs);
                configMap.put(AppConfig.USE_SHARE_IN_KEY, useShareIn);
                configMap.put(AppConfig.VERSION_KEY, version);
                // Replaces any earlier map as a whole instead of merging into it.
                appConfig.setConfigMap(configMap);

                // 저장된 업데이트 시간과 서버의 값이 다를 때 캐시된 인트로 이미지를 정리한다.
                PrefStore prefStore = new PrefStore(activity);
                try {
                    String updateDateStored = prefStore.getString("PREF_UPDATE", "");// 캐쉬에 저장되어 있는 시간
                    // On a first run the stored value is "", which differs from any non-empty
                    // server date, so the cached image is cleared.
                    if (!updateDateStored.equals(updateDate)) { // 캐쉬에 저장된 시간과 서버에서 가져온 시간이 다를 경우
                        // Strips the "nfarm_" prefix from the admin ID, so the current ID gives
                        // the folder "vipm".
                        String shopFolder = AppConfig.ADMIN_ID.replace("nfarm_","");
                        String introImageUrl = "";

                        // Picks the host in the same way as onPostExecute, so the entries cleared
                        // here match the URL that is displayed later.
                        if ("v2".equals(version)) {
                            introImageUrl = "https://service.example/shopimages/" + shopFolder + "/intro_android.png";
                        } else {
                            introImageUrl = "http://legacy.example/shopimages/" + shopFolder + "/intro_android.png";
                        }

                        if(!introImageUrl.isEmpty()) {
                            MemoryCacheUtils.removeFromCache(introImageUrl, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(introImageUrl, ImageLoader.getInstance().getDiskCache());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            resultOk = false;
        }
        return resultOk;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Closes a loading dialog if one is set, so none stays on screen while the task runs.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Settings never loaded: there is no coupon or intro image to load, and the callback
        // decides whether to retry.
        if (AppConfig.getInstance().getConfigMap() == null) {
            if (callback != null) {
                callback.onResult(resultOk);
            }
            return;
        }

        // onPostExecute() 에서 쿠폰 로딩
        PushCouponTask pushCouponTask = new PushCouponTask(activity, false);
        boolean noCouponOffered = false;
        try {
            // get() waits here for the coupon task. If it is interrupted or fails, noCouponOffered
            // stays false and the code is still read from the task.
            noCouponOffered = pushCouponTask.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        String couponCode = "";
        // A true result from the coupon task means no coupon, so the code stays "".
        if (!noCouponOffered) {
            couponCode = pushCouponTask.getCouponCode();
        }
        // Normalizes null to "", so from here on the map's coupon entry is never null.
        if (couponCode == null) couponCode = "";
        // configMap 에 쿠폰코드를 넣기
        AppConfig appConfig = AppConfig.getInstance();
        HashMap<String, String> configMap = appConfig.getConfigMap();
        // Overwrites any coupon_code from the settings response with the value from
        // PushCouponTask.
        configMap.put(AppConfig.COUPON_CODE_KEY, couponCode);
        appConfig.setConfigMap(configMap);
        // 결과를 콜백으로 전달한다.
        if (callback != null) {
            callback.onResult(resultOk);
        }
        if (loadImage) {
            DisplayImageOptions options = CommonUtil.defaultImageOptions();
            String shopFolder = AppConfig.ADMIN_ID.replace("nfarm_","");
            // version defaults to "" in doInBackground, so any stored map has a non-null value
            // here.
            String version = configMap.get(AppConfig.VERSION_KEY);
            if ("v2".equals(version)) {
                ImageLoader.getInstance().displayImage("https://service.example/shopimages/" + shopFolder + "/intro_android.png", introImage, options);

            } else {
                ImageLoader.getInstance().displayImage("http://legacy.example/shopimages/" + shopFolder + "/intro_android.png", introImage, options);
            }
        }
    }

}
