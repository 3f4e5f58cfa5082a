/*
 * Talks to the app server over HttpURLConnection. getApps parses a JSON array, getNewest parses a
 * JSON object, and postFeedback sends a form and reports success as a boolean. All three go
 * through request, which joins server() with a path, uses POST only when a form body is given, and
 * turns any status other than 200 into an exception. Every call blocks on the network, so callers
 * run them on worker threads.
 */
package com.fenreren.atwpub.model.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;

import com.fenreren.jibrowser.R;

/**
 * 与铭牌服务器通讯：应用列表、版本查询、意见反馈。须在后台线程调用。
 */
public class AtwClient {

	/** 服务器地址，系统属性 atwpub.server，调用时读取 */
	public static String server() {
		// Read on every call, so a change to the system property applies to the next request; the
		// default is used when the property is unset.
		return System.getProperty("atwpub.server", "http://www.appmaker.example/");
	}

	/** GET apps：服务器上的全部应用 */
	public static List<App> getApps() throws Exception {
		// A null form means GET; a body that is not a JSON array throws to the caller.
		JSONArray array = new JSONArray(request("apps", null));
		List<App> apps = new ArrayList<App>();
		for (int i = 0; i < array.length(); i++) {
			apps.add(new App(array.getJSONObject(i)));
		}
		return apps;
	}

	/** GET version：本应用在服务器上的最新版本 */
	public static App getNewest(Context context) throws Exception {
		// Each value is URL-encoded, so characters such as & or spaces cannot break the query
		// string.
		String query = "version?package=" + encode(context.getPackageName())
				+ "&appid=" + encode(context.getString(R.string.appid))
				+ "&channel=" + encode(context.getString(R.string.channelid));
		return new App(new JSONObject(request(query, null)));
	}

	/** POST feedback：提交反馈内容和联系方式，成功返回 true */
	public static boolean postFeedback(Context context, String content, String contact) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			String form = "content=" + encode(content) + "&contact=" + encode(contact)
					+ "&appid=" + encode(context.getString(R.string.appid)) + "&version=" + encode(version);
			// The response body is ignored; reaching a 200 status is what counts as success.
			request("feedback", form);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String encode(String value) throws Exception {
		// A null value becomes an empty parameter instead of a NullPointerException.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String request(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
		// Ten seconds each for connecting and reading, so an unreachable server fails instead of
		// holding the worker thread indefinitely.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (form != null) {
				// The body has to be written before getResponseCode, which is the call that
				// completes the request.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Only 200 is accepted; for example, 201 or 204 also throw.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// Reads in 4 KB chunks until -1 and decodes only at the end, so a multi-byte UTF-8
			// character split across chunks still decodes correctly.
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Disconnects whether the read succeeded or threw.
			conn.disconnect();
		}
	}
}
