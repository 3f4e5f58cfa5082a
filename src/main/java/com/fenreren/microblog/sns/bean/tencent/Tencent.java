/*
 * Tencent microblog backend for the Weibo base class, built the same way as the Sina one.
 * getOauthUrl and startOauth hand the user to WeiboAuth, and setToken stores the token. The two
 * postStatuses variants then funnel into the private post method. That method adds the app key,
 * the openid saved in SnsSharePreferences and fixed request fields to the token and text. It then
 * reads the ret and errcode fields of the JSON reply to pick one CallBack outcome. The openid must
 * already be saved in preferences, or it is sent as "".
 */
package com.fenreren.microblog.sns.bean.tencent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenreren.jibrowser.WeiboAuth;
import com.fenreren.microblog.sns.SnsModel;
import com.fenreren.microblog.sns.Utility;
import com.fenreren.microblog.sns.Weibo;
import com.fenreren.microblog.sns.db.SnsSharePreferences;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯微博(OAuth 2.0)。地址取设置microblog.tencent.url，App Key取microblog.tencent.appkey
 */
public class Tencent extends Weibo {
	/** 应用登记的回调地址，WeiboWebView截住它，不加载 */
	public static final String REDIRECT_URL = "http://www.appmaker.example/oauth/tencent";

	@Override
	public int getType() {
		return SnsModel.TENCENT;
	}

	/** 库里没有标题资源，名称由应用的R.array.shareTos给出 */
	@Override
	public int getTitle() {
		return 0;
	}

	@Override
	public void setToken(String token) {
		assessToken = token;
	}

	@Override
	public String getServerUrl() {
		// API paths are appended directly, so an overriding setting must end with a slash.
		return System.getProperty("microblog.tencent.url", "https://open.t.qq.com/");
	}

	@Override
	public String getRedirectUrl() {
		return REDIRECT_URL;
	}

	@Override
	public String getOauthUrl() {
		return getServerUrl() + "cgi-bin/oauth2/authorize?client_id="
				+ Uri.encode(System.getProperty("microblog.tencent.appkey", ""))
				+ "&response_type=token&redirect_uri=" + Uri.encode(REDIRECT_URL);
	}

	@Override
	public void startOauth(Context context) {
		// Set before the activity starts so the activity can read which backend started it.
		WeiboAuth.weibo = this;
		context.startActivity(new Intent(context, WeiboAuth.class));
	}

	@Override
	public void postStatuses(Context context, String str, SnsModel.CallBack callBack) {
		post(context, "api/t/add", str, null, callBack);
	}

	@Override
	public void postStatuses(Context context, String str, ByteArrayInputStream image, SnsModel.CallBack callBack) {
		// available() on a ByteArrayInputStream is the number of unread bytes, so one read copies
		// the whole remaining image.
		byte[] pic = new byte[image.available()];
		image.read(pic, 0, pic.length);
		post(context, "api/t/add_pic", str, pic, callBack);
	}

	/**
	 * 成功(ret 0)回调"分享成功"；token被吊销、不存在或超时(ret 3，errcode 1、3、4)回调"40111"；
	 * 其它错误回调平台的msg
	 */
	private void post(Context context, String path, String str, byte[] pic, SnsModel.CallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		// The app key is sent as a plain request parameter on every post, read from the same
		// property getOauthUrl uses.
		params.put(QqTConstant.PARA_OAUTH_CONSUMER_KEY, System.getProperty("microblog.tencent.appkey", ""));
		params.put(TOKEN, assessToken);
		// Comes from preferences and reads as "" if no openid has been saved.
		params.put("openid", SnsSharePreferences.getTencentOpenid(context));
		params.put("clientip", "127.0.0.1");
		params.put(QqTConstant.PARA_OAUTH_VERSION, "2.a");
		params.put("scope", "all");
		params.put("format", "json");
		params.put("content", str);
		JSONObject json;
		try {
			// Network errors and non-JSON replies both take this catch and report the same
			// message.
			json = new JSONObject(Utility.post(getServerUrl() + path, params, pic));
		} catch (Exception e) {
			callBack.onFail("分享失败，请检查网络。");
			return;
		}
		// Defaults to -1, so a reply without ret is treated as a failure, unlike Sina where a
		// missing error code means success.
		int ret = json.optInt("ret", -1);
		// Only checked when ret is 3; a missing errcode reads as 0.
		int errcode = json.optInt("errcode");
		if (ret == 0) {
			callBack.onSuccess("分享成功");
		} else if (ret == 3 && (errcode == 1 || errcode == 3 || errcode == 4)) {
			callBack.onFail("40111");
		} else {
			callBack.onFail(json.optString("msg"));
		}
	}
}
