/*
 * Fetches from the app server the benefit text for a list of push ids, showing a loading dialog
 * while the request runs on the AsyncTask background thread. doInBackground posts the ids joined
 * with "|", along with the admin id and hashed device id, and builds a map from each push id to
 * its benefit text. When the task finishes it closes the dialog. If setCallback was called, it
 * also sends a message carrying databaseId to the given handler.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.jalsavio.kr.nfarm_vipm.PushHistoryActivity;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.HttpClientHelper;
import com.jalsavio.kr.nfarm_vipm.util.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushBenefitTask.java
 * 푸시혜택을 앱서버에서 가져오는 처리작업
 */
public class PushBenefitTask extends AsyncTask<Void, Void, HashMap<String, String>> {
    /**
     * loadBenefits replaces this with the v2 address when the stored config version is "v2".
     */
    private String apiUrl = "http://api-legacy.example/API/app_info.html";

    private LoadingDialog progressDialog;
    private Context context;
    private boolean showSuccess;
    private ArrayList<String> pushIds;
    /**
     * Stays null when the id list is empty, when no response arrives, or when parsing fails before
     * result is read. Once a parsed response is read, it becomes a map.
     */
    private HashMap<String, String> resultMap = null;

    private PushHistoryActivity.ItemHandler callback;
    private int databaseId;


    public PushBenefitTask(Context context, ArrayList<String> pushIds, boolean showSuccess) {
        this.context = context;
        this.showSuccess = showSuccess;
        this.pushIds = pushIds;
    }

    protected HashMap<String, String> loadBenefits(Void... voids) {
        if (pushIds.size() <= 0) return resultMap;
        String rkeys = "";
        // Example: ids "12" and "34" give "|12|34", and the substring below strips the leading bar
        // to leave "12|34".
        for (int i = 0; i < pushIds.size(); i++) rkeys += "|" + pushIds.get(i);
        if (rkeys.length() > 1) rkeys = rkeys.substring(1);
        HttpClientHelper httpClient = new HttpClientHelper();

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
        params.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT"));
        params.add(new BasicNameValuePair("ddk", CommonUtil.getHashedDeviceId(context)));

        // The success flag is sent only when true; false is conveyed by leaving the parameter out.
        if (showSuccess) params.add(new BasicNameValuePair("success", String.valueOf(showSuccess)));

        String responseData = null;
        try {
            params.add(new BasicNameValuePair("rkey", rkeys));

            String version = AppConfig.getInstance().getConfigMap().get(AppConfig.VERSION_KEY);

            if (version != null && version.equals("v2")) {
                apiUrl = "https://api.example/API/app_info.html";
            }

            CommonUtil.log(CommonUtil.LogLevel.ERROR, "rkey : " + rkeys);
            // 2: POST
            responseData = httpClient.request(apiUrl, 2, params);
            CommonUtil.log(CommonUtil.LogLevel.ERROR, "response : " + responseData);
            if (responseData == null) return resultMap;
            JSONObject json = new JSONObject(responseData);
            // getBoolean throws JSONException when result is missing or not a boolean, and that
            // path returns the still-null map.
            boolean isSuccess = json.getBoolean("result");
            resultMap = new HashMap<String, String>();

            // A false result or an empty data object leaves the map empty rather than null.
            if (isSuccess) {
                json = json.getJSONObject("data");
                if (json.length() > 0) {
                    for (int i = 0; i < pushIds.size(); i++){
                        // optString gives "" for an id that data lacks. A value read as the text
                        // "null" is also turned into "", so with non-empty data every requested id
                        // gets an entry.
                        String benefit = json.optString(pushIds.get(i));
                        if (benefit.equals("null")) benefit = "";
                        resultMap.put(pushIds.get(i), benefit);
                    }
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * The handler and databaseId are only read when the task finishes, so they take effect if set
     * before then.
     */
    public void setCallback(PushHistoryActivity.ItemHandler handler, int databaseId) {
        callback = handler;
        this.databaseId = databaseId;
    }

    protected void dismissAndNotify(HashMap<String, String> benefits) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            // The message holds what 0 and arg1 set to databaseId; the benefits map is not placed
            // in it.
            Message msg = new Message();
            msg.what = 0;
            msg.arg1 = databaseId;
            callback.sendMessage(msg);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = LoadingDialog.showLoadingDialog(context,
                "",
                "",
                true,
                false,
                null);
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... voids) {
        return loadBenefits(voids);
    }

    @Override
    protected void onPostExecute(HashMap<String, String> benefits) {
        dismissAndNotify(benefits);
    }
}
