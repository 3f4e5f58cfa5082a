/*
 * HTTP helpers for the social-network code. parseUrl gathers decoded parameters from both the
 * query and the fragment of a URL into a Bundle. post sends parameters form-encoded, or, when
 * image bytes are given, as multipart/form-data with the image in a part named pic. Replies are
 * read through IgnitedHttpResponse, so error bodies are returned as text too.
 */
package com.fenreren.microblog.sns;

import android.os.Bundle;

import com.fenreren.microblog.http.IgnitedHttpResponse;
import com.fenreren.microblog.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class Utility {
	private static final String BOUNDARY = "7cd4a6d158c";

	/**
	 * 地址中?后和#后的参数，已解码
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int hash = url.indexOf('#');
		// The fragment is removed before searching for '?', so a '?' inside the fragment is not
		// taken as the start of the query.
		String head = hash < 0 ? url : url.substring(0, hash);
		int query = head.indexOf('?');
		if (query >= 0) {
			putAll(values, head.substring(query + 1));
		}
		if (hash >= 0) {
			// Fragment parameters are added after the query ones and replace them on the same key;
			// for example, "a?x=1#x=2" gives x=2.
			putAll(values, url.substring(hash + 1));
		}
		return values;
	}

	private static void putAll(Bundle values, String paras) {
		for (Map.Entry<String, String> e : HttpUtils.getParasMap(paras).entrySet()) {
			values.putString(e.getKey(), e.getValue());
		}
	}

	/**
	 * POST参数到url，pic不为null时以multipart/form-data发送PNG图片(字段pic)，返回平台的应答
	 */
	public static String post(String url, Map<String, String> params, byte[] pic) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		byte[] body;
		if (pic == null) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The form body comes from HttpUtils and is sent as UTF-8.
			body = HttpUtils.getOrderedValueEncodeParas(params).getBytes("UTF-8");
		} else {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each text parameter becomes its own part, and its value is written as raw UTF-8
				// without escaping.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(pic);
			// The closing boundary, with its trailing "--", ends the multipart body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			body = out.toByteArray();
		}
		OutputStream os = conn.getOutputStream();
		os.write(body);
		os.close();
		// The request is completed and its reply read inside getResponseBodyAsString, which also
		// disconnects.
		return new IgnitedHttpResponse(conn).getResponseBodyAsString();
	}
}
