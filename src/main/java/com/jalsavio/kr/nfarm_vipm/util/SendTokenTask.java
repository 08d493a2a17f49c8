/*
 * Sends the device's push-agreement choice to the push server in the background. It collects
 * shop_id from AppConfig.ADMIN_ID, the device id, the agreement value, an empty user_name and the
 * stored PREF_USER_ID as hp_num. It then adds a keycode made by encrypting "powerapp|" followed by
 * the device id with Crypto.encrypt, and POSTs everything. The server reply is only logged.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendTokenTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String agreeValue;

    public SendTokenTask(Context context, String value) {
        this.context = context;
        this.agreeValue = value;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final PrefStore prefStore = new PrefStore(context);
        // Falls back to an empty string when no user id has been stored yet, so hp_num is sent
        // empty.
        final String userId = prefStore.getString("PREF_USER_ID", "");
        HttpClientHelper clientHelper = new HttpClientHelper();
        List<NameValuePair> sendParam = new ArrayList<NameValuePair>();

        // 파라메터 입력
        sendParam.add(new BasicNameValuePair("shop_id", AppConfig.ADMIN_ID));
        sendParam.add(new BasicNameValuePair("uuid", CommonUtil.getDeviceId(context)));
        sendParam.add(new BasicNameValuePair("alim_yn", agreeValue));
        sendParam.add(new BasicNameValuePair("user_name", ""));
        sendParam.add(new BasicNameValuePair("hp_num", userId));

        // For a device id D, the plaintext is "powerapp|D"; only this plaintext is encrypted, not
        // the other parameters.
        String orignData = "powerapp|" + CommonUtil.getDeviceId(context);
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "qParam : " + orignData);

        try {
            // If encryption throws, control jumps to the catch blocks, so no request is sent at
            // all.
            String encData = Crypto.encrypt(orignData, "ENCRYPTION_KEY_PLACEHOLDER");
            CommonUtil.log(CommonUtil.LogLevel.ERROR, "qParam : " + encData);

            sendParam.add(new BasicNameValuePair("keycode", encData));
            // HttpClientHelper returns null on failure, and the task then just logs "response :
            // null".
            String response = clientHelper.request("https://push-server.example/api/update_token.html", 2, sendParam);
            CommonUtil.log(CommonUtil.LogLevel.ERROR, "response : " + response);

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

        return null;
    }
}
