/*
 * Helpers for query strings: one builds an alphabetically ordered string with RFC 3986 value
 * encoding, used as the OAuth signature base by Strings.signature, and one parses a query string
 * back into a decoded map. encode is package-private so Strings can use the same percent-encoding.
 */
package com.fenreren.microblog.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HttpUtils {
	/**
	 * 按参数名排序，值按RFC 3986编码，以&连接：k1=v1&k2=v2
	 */
	public static String getOrderedValueEncodeParas(Map<String, String> paras) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts keys in natural String order; keys are written as-is, only values are
		// encoded.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(paras).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	/**
	 * 把k1=v1&k2=v2解析为解码后的Map
	 */
	public static Map<String, String> getParasMap(String paras) {
		Map<String, String> map = new HashMap<String, String>();
		// Empty segments are skipped, so "a=1&&b" gives {a=1, b=""}.
		for (String pair : paras.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			// Limit 2 keeps later '=' signs inside the value: "k=a=b" gives k -> "a=b".
			String[] kv = pair.split("=", 2);
			map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		return map;
	}

	static String encode(String s) {
		try {
			// Turns URLEncoder's form encoding into RFC 3986, and null becomes "": "a b*~" gives
			// "a%20b%2A~".
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
