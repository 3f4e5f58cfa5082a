/*
 * Wraps an opened connection and reads its body as UTF-8 text. The connection is disconnected
 * afterwards, so the body can be read only once per response.
 */
package com.fenreren.microblog.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class IgnitedHttpResponse {
	private HttpURLConnection connection;

	public IgnitedHttpResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	/**
	 * 应答的正文(UTF-8)，出错的应答读其错误正文
	 */
	public String getResponseBodyAsString() throws IOException {
		try {
			// A status of 400 or above reads the error stream, so error bodies come back as text
			// instead of getInputStream throwing.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			if (in == null) {
				// The error stream can be null when there is no body; an empty string is returned
				// then.
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
