/*
 * A minimal GET helper. get stores the URL and returns this for chaining, and send opens an
 * HttpURLConnection with a 20 s connect timeout and a 30 s read timeout and wraps it unread in
 * IgnitedHttpResponse.
 */
package com.fenreren.microblog.http;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * get(url)指定地址，send()发出GET请求
 */
public class IgnitedHttp {
	private String url;

	public IgnitedHttp(Context context) {
	}

	public IgnitedHttp get(String url) {
		this.url = url;
		return this;
	}

	public IgnitedHttpResponse send() throws IOException {
		// get has to be called first; a null or malformed URL throws here.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(30000);
		return new IgnitedHttpResponse(conn);
	}
}
