/*
 * Asks the app server in the background whether this device has a coupon code waiting to be
 * registered, showing a loading dialog meanwhile. requestCoupon posts the admin id, hashed device
 * id and success flag, and stores any returned code in couponCode, which getCouponCode exposes.
 * The Boolean result is true only when the server reports nothing to register. onPostExecute just
 * closes the dialog.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.HttpClientHelper;
import com.jalsavio.kr.nfarm_vipm.util.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushCouponTask.java
 * 쿠폰등록이 가능한경우 푸시데이터에 해당하는 쿠폰번호를 서버에서 가져오는 작업역할을 한다.
 */
public class PushCouponTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * requestCoupon swaps this for the v2 address when the stored config version is "v2".
     */
    private String apiUrl = "http://api-legacy.example/API/app_push.html";

    private LoadingDialog progressDialog;
    private Context context;
    private boolean showSuccess;
    /**
     * Null until a response with result true has been parsed, so read it only after the task has
     * finished.
     */
    private String couponCode = null;

    public PushCouponTask(Context context, boolean showSuccess) {
        this.context = context;
        this.showSuccess = showSuccess;
    }

    protected Boolean requestCoupon(Void... voids) {
        boolean success = false;
        HttpClientHelper httpClient = new HttpClientHelper();

        String version = AppConfig.getInstance().getConfigMap().get(AppConfig.VERSION_KEY);

        if (version != null && version.equals("v2")) {
            apiUrl = "https://api.example/API/app_push.html";
        }
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "API URL : " +apiUrl);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // admin_id
        params.add(new BasicNameValuePair("admin_id", AppConfig.ADMIN_ID));
        params.add(new BasicNameValuePair("ddk", CommonUtil.getHashedDeviceId(context)));
        // This flag is always sent, as "true" or "false", whereas PushBenefitTask sends it only
        // when true.
        params.add(new BasicNameValuePair("success", String.valueOf(showSuccess)));

        // 2: POST
        String responseData = httpClient.request(apiUrl, 2, params);
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "Response Data : " + responseData);
        // A null response returns false with couponCode still null.
        if (responseData == null) return success;

        try {
            JSONObject jsonData = new JSONObject(responseData);
            String resultCode = jsonData.getString("result");
            // Boolean.valueOf is true only for "true" in any letter case. Any other result leaves
            // success false and couponCode null.
            if (Boolean.valueOf(resultCode)) {
                jsonData = jsonData.getJSONObject("data");
                success = jsonData.getBoolean("success");

                // If data.success is true, couponCode becomes "" and the method returns true. If
                // data.success is false and down_benefit is "AB-CD", that code is stored and the
                // method returns false. So false together with a non-null code means a coupon is
                // waiting.
                couponCode = success ? "" : jsonData.getString("down_benefit");
                success = couponCode == null || couponCode.length() == 0;
                CommonUtil.log(CommonUtil.LogLevel.ERROR, "CouponCode : " + couponCode);
            }
        } catch (JSONException e) {
            // A missing or mistyped field lands here, and the method returns whatever success held
            // when the exception was thrown.
            e.printStackTrace();
        }
        return success;
    }

    public String getCouponCode() {
        return couponCode;
    }

    protected void dismissProgress(Boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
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
    protected Boolean doInBackground(Void... voids) {
        return requestCoupon(voids);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dismissProgress(success);
    }
}
