/*
 * Reports in the background that a push item was shared to a social network. The constructor turns
 * the key and the share type into the rkey and scrap_type values. doInBackground picks the
 * endpoint from the VERSION_KEY config, POSTs the request with AppConfig.ADMIN_ID, logs the reply
 * and parses it as JSON. The task produces no result for the UI.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrapShareTask extends AsyncTask<Void, Void, Void> {
    private String rkey;
    private String scrapType;

    public ScrapShareTask(String key, int type) {
        // Only the part before the first "|" is sent; for example, "123|abc" becomes rkey "123".
        if (key.contains("|")) {
            rkey = key.substring(0, key.indexOf("|"));
        } else {
            rkey = key;
        }

        // Types 0 to 3 map to KA, KS, FB and TW; any other number, negative ones included, maps to
        // IN.
        String result = "KA";
        if (type == 0) {
            result = "KA";
        } else if (type == 1) {
            result = "KS";
        } else if (type == 2) {
            result = "FB";
        } else if (type == 3) {
            result = "TW";
        } else {
            result = "IN";
        }

        scrapType = result;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String url = "http://scrap.example/API/app_scrap.html";
        String version = AppConfig.getInstance().getConfigMap().get(AppConfig.VERSION_KEY);

        // A null version, or any value other than "v2", keeps the default endpoint.
        if (version != null) {
            if (version.equals("v2")) {
                url = "https://scrap-v2.example/API/app_scrap.html";
            }
        }

        HttpClientHelper clientHelper = new HttpClientHelper();

        List<NameValuePair> sendParam = new ArrayList<NameValuePair>();
        sendParam.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
        // 스크랩 요청
        sendParam.add(new BasicNameValuePair("type", "PUSH_SHARE_SNS"));
        // 스크랩 번호
        sendParam.add(new BasicNameValuePair("rkey", rkey));
        sendParam.add(new BasicNameValuePair("scrap_type", scrapType));

        try {
            // Method 2 makes HttpClientHelper send a POST; a null reply means the request failed
            // and the task simply ends.
            String response = clientHelper.request(url, 2, sendParam);
            if (response == null) return null;
            CommonUtil.log(CommonUtil.LogLevel.ERROR, "response : " + response);
            JSONObject jObject = new JSONObject(response);
            // A reply that is not JSON, or has no boolean "result", throws JSONException, which is
            // printed and ignored.
            jObject.getBoolean("result");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
