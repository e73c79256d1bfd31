/*
 * Signs the user in with WeChat and stores the result in shared preferences. On the first start,
 * onCreate finds no WeChat answer in its intent and sends an auth request. WeChat's answer arrives
 * as a new intent; onResp hands its code to a background thread, which calls WeChat's OAuth API
 * twice, once for a token and once for the user's info. saveUser then writes the four wx_ keys
 * before the activity finishes. Any failure along the way stores empty strings in all four keys.
 */
package com.valbelia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valbelia.MyETView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat sign-in. It asks WeChat for sign-in, exchanges the code WeChat answers with at WeChat's
 * OAuth API for the user's openid, nickname, sex and unionid, keeps them in MyETPrefs and finishes
 * without a result; MyETView then hands them to the page. A refusal or a failed exchange clears
 * wx_openid.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * WeChat app id and secret of this app, and the address of WeChat's OAuth API
	 */
	public static String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	public static String WX_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	/**
	 * Static and not final, so the address can be changed at run time; BridgeTest points it at a
	 * local server.
	 */
	public static String WX_API_URL = "https://api.weixin.qq.com";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		// handleIntent returns false for an intent that carries no WeChat answer, which tells the
		// first start from the answer's return.
		if (!api.handleIntent(getIntent(), this)) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "myet_wx_login";
			// If the request cannot be sent, no answer will come, so the user is cleared and the
			// activity ends.
			if (!api.sendReq(req)) {
				saveUser(null);
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return WeChat's answer from now on, not the intent that first
		// started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("WXEntryActivity", "onResp errCode = " + resp.errCode);
		// A refusal, a cancel or a response that is not a sign-in answer clears the stored user.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
			saveUser(null);
			finish();
			return;
		}
		final String code = ((SendAuth.Resp) resp).code;
		// The HTTP calls run off the main thread, where Android does not allow network access.
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveUser(fetchUserInfo(code));
				// finish runs on the UI thread only after saveUser has committed, so the
				// preferences hold the new values once the activity ends.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * The user's info from WeChat's OAuth API, or null when the code or the token is refused.
	 */
	private JSONObject fetchUserInfo(String code) {
		try {
			JSONObject token = getJSON(WX_API_URL + "/sns/oauth2/access_token?appid=" + encode(WX_APP_ID)
					+ "&secret=" + encode(WX_APP_SECRET) + "&code=" + encode(code) + "&grant_type=authorization_code");
			// An error reply from the API carries no access_token; it is logged and the sign-in
			// fails.
			if (!token.has("access_token")) {
				Log.e("WXEntryActivity", "access_token: " + token);
				return null;
			}
			// The user-info call needs both the access_token and the openid from the token reply.
			JSONObject user = getJSON(WX_API_URL + "/sns/userinfo?access_token=" + encode(token.getString("access_token"))
					+ "&openid=" + encode(token.getString("openid")));
			// A reply without openid is an error reply, so nothing is stored for it.
			if (!user.has("openid")) {
				Log.e("WXEntryActivity", "userinfo: " + user);
				return null;
			}
			return user;
		} catch (IOException | JSONException e) {
			Log.e("WXEntryActivity", "fetchUserInfo " + e);
			return null;
		}
	}

	private void saveUser(JSONObject user) {
		SharedPreferences.Editor editor = getSharedPreferences(MyETView.MYET_SHARED_PREF_NAME, MODE_PRIVATE).edit();
		// optString gives "" for a field the reply lacks, so each key is always written.
		editor.putString("wx_openid", user == null ? "" : user.optString("openid"));
		editor.putString("wx_nickname", user == null ? "" : user.optString("nickname"));
		editor.putString("wx_sex", user == null ? "" : user.optString("sex"));
		editor.putString("wx_unionid", user == null ? "" : user.optString("unionid"));
		// commit writes synchronously, which the finish after it relies on.
		editor.commit();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static JSONObject getJSON(String url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// An HTTP error status makes getInputStream throw IOException, which fetchUserInfo turns
		// into a failed sign-in.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
