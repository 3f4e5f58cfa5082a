/*
 * Sina microblog backend for the Weibo base class. It builds an OAuth 2.0 authorize URL, puts
 * itself in WeiboAuth's static field and starts that activity, and keeps whatever token is later
 * passed to setToken. Both postStatuses variants funnel into the private post method, which sends
 * the stored token and text through Utility.post and turns the JSON reply into exactly one
 * CallBack call. The server URL and app key are read from system properties each time they are
 * used, so they must be set before getOauthUrl or post runs.
 */
package com.fenreren.microblog.sns.bean.sina;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenreren.jibrowser.WeiboAuth;
import com.fenreren.microblog.sns.SnsModel;
import com.fenreren.microblog.sns.Utility;
import com.fenreren.microblog.sns.Weibo;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 新浪微博(OAuth 2.0)。地址取设置microblog.sina.url，App Key取microblog.sina.appkey
 */
public class Sina extends Weibo {
	/** 没有网站的应用所用的默认回调页，WeiboWebView截住它，不加载 */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	@Override
	public int getType() {
		return SnsModel.SINA;
	}

	/** 库里没有标题资源，名称由应用的R.array.shareTos给出 */
	@Override
	public int getTitle() {
		return 0;
	}

	@Override
	public void setToken(String token) {
		// Stored in the inherited assessToken field, which post sends as the TOKEN parameter.
		assessToken = token;
	}

	@Override
	public String getServerUrl() {
		// API paths are appended directly to this value, so an overriding setting must end with a
		// slash.
		return System.getProperty("microblog.sina.url", "https://api.weibo.com/");
	}

	@Override
	public String getRedirectUrl() {
		return REDIRECT_URL;
	}

	@Override
	public String getOauthUrl() {
		// response_type=token asks for the token itself in the redirect rather than a code; the
		// app key defaults to "" when the property is unset.
		return getServerUrl() + "oauth2/authorize?client_id="
				+ Uri.encode(System.getProperty("microblog.sina.appkey", ""))
				+ "&response_type=token&display=mobile&redirect_uri=" + Uri.encode(REDIRECT_URL);
	}

	@Override
	public void startOauth(Context context) {
		// Set before the activity starts so the activity can read which backend started it.
		WeiboAuth.weibo = this;
		context.startActivity(new Intent(context, WeiboAuth.class));
	}

	@Override
	public void postStatuses(Context context, String str, SnsModel.CallBack callBack) {
		post("2/statuses/update.json", str, null, callBack);
	}

	@Override
	public void postStatuses(Context context, String str, ByteArrayInputStream image, SnsModel.CallBack callBack) {
		// For a ByteArrayInputStream, available() is the count of unread bytes, so one read copies
		// the rest of the image.
		byte[] pic = new byte[image.available()];
		image.read(pic, 0, pic.length);
		post("2/statuses/upload.json", str, pic, callBack);
	}

	/**
	 * 成功回调"分享成功"；token过期(21327)或无效(21332)回调"40111"；其它错误回调平台的错误信息
	 */
	private void post(String path, String str, byte[] pic, SnsModel.CallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(TOKEN, assessToken);
		params.put("status", str);
		JSONObject json;
		try {
			// A network failure and a reply that is not JSON both end here with the same message.
			json = new JSONObject(Utility.post(getServerUrl() + path, params, pic));
		} catch (Exception e) {
			callBack.onFail("分享失败，请检查网络。");
			return;
		}
		// optInt yields 0 when error_code is absent, so a reply without that key counts as
		// success.
		int code = json.optInt("error_code");
		if (code == 0) {
			callBack.onSuccess("分享成功");
		} else if (code == 21327 || code == 21332) {
			callBack.onFail("40111");
		} else {
			callBack.onFail(json.optString("error"));
		}
	}
}
