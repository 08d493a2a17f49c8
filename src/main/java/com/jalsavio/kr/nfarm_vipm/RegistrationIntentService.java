/*
 * Sends the push token to a server whenever it differs from the last token sent. onHandleIntent
 * compares the current and previous tokens in preferences, calls uploadToken, and then records the
 * current token as the previous one. uploadToken gathers the device ID (encrypted with Crypto),
 * the stored user ID and the alert flag, and builds form parameters. It hands these to
 * TokenUploadThread, which makes the HTTP request and only logs the response.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;
import com.jalsavio.kr.nfarm_vipm.util.CommonUtil.LogLevel;
import com.jalsavio.kr.nfarm_vipm.util.Crypto;
import com.jalsavio.kr.nfarm_vipm.util.HttpClientHelper;
import com.jalsavio.kr.nfarm_vipm.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RegistrationIntentService extends IntentService {
	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	/**
	 * 서버에 토큰을 업로드합니다.
	 * 
	 * @param deviceToken
	 */
	private void uploadToken(Context context, String deviceToken, boolean reset, boolean resetKey) {
		// onHandleIntent always passes true; with false nothing is gathered or sent.
		if (!reset) {
			return;
		}

		String deviceId = "";
		// If the device ID cannot be read, it stays empty and the empty string is what gets
		// encrypted.
		try {
			deviceId = CommonUtil.getDeviceId(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String phoneNum = CommonUtil.getPhoneNumber(context);
		if (phoneNum != null && !phoneNum.isEmpty()) {
		}

		PrefStore pref = new PrefStore(context);

		// Falls back to "N" when no alert preference is stored.
		String alimYn = pref.getString("PREF_ALIM_VALUE", "N");
		String usrName = pref.getString("PREF_LOGIN_NAME", "");
		try {
			usrName = URLEncoder.encode(usrName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// trim() strips surrounding whitespace from the stored ID before it is sent as hp_num.
		String hpNum = pref.getString("PREF_USER_ID", "").trim();

		String encryptedDeviceId = "";
		// Any encryption failure is only printed, and uuid is then sent as an empty string.
		try {
			encryptedDeviceId = Crypto.encrypt(deviceId, "ENCRYPTION_KEY_PLACEHOLDER");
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

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Line breaks are removed from the encrypted text so that uuid goes out as a single-line
		// value.
		params.add(new BasicNameValuePair("uuid", encryptedDeviceId.replace("\n", "")));
		params.add(new BasicNameValuePair("token", deviceToken));
		params.add(new BasicNameValuePair("app_id", "ANDROID"));
		params.add(new BasicNameValuePair("shop_id", AppConfig.ADMIN_ID));
		params.add(new BasicNameValuePair("hp_num", hpNum));
		params.add(new BasicNameValuePair("alim_yn", alimYn));
		params.add(new BasicNameValuePair("user_name", ""));
		params.add(new BasicNameValuePair("common_uuid", ""));

		// The request runs on its own thread, so uploadToken returns before the server answers.
		new TokenUploadThread("https://pushapp.example/api/insert_token_new.html", params).start();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PrefStore pref = new PrefStore(this);

		String deviceToken = pref.getString("PREF_TOKEN_VALUE", "");
		String deviceTokenPrev = pref.getString("PREF_TOKEN_VALUE_PREV", "");

		// An empty current token still differs from a non-empty previous one, so that case is sent
		// too.
		if (!deviceToken.equals(deviceTokenPrev)) {
			uploadToken(getApplicationContext(), deviceToken, true, true);
		}
		// The token is recorded once the upload thread has started, not when the server replies. A
		// failed request is therefore not repeated until the token changes again.
		if (!deviceToken.equals(deviceTokenPrev)) {
			pref.setString("PREF_TOKEN_VALUE_PREV", deviceToken);
		}
	}

	// 토큰 업로드 요청을 보내는 스레드
	private class TokenUploadThread extends Thread {
		private String url;
		private List<NameValuePair> params;

		public TokenUploadThread(String url, List<NameValuePair> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void run() {
			HttpClientHelper httpHelper = new HttpClientHelper();
			String result = null;
			try {
				// Exceptions here are swallowed; result then stays null, and the log line below
				// prints null.
				result = httpHelper.request(url, 2, params);
				CommonUtil.log(LogLevel.ERROR, "response : " + result);
			} catch (Exception e) {
			}
			CommonUtil.log(LogLevel.WARN, "Success :" + result);
		}
	}
}
