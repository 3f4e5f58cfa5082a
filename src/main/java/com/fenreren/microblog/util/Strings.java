/*
 * String helpers: an OAuth 1.0 HMAC-SHA1 signature built on HttpUtils' ordered, percent-encoded
 * parameters, and random alphanumeric strings of a given length.
 */
package com.fenreren.microblog.util;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Strings {
	private static final String NUMBERS_AND_LETTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * OAuth 1.0 HMAC-SHA1签名：基串为 方法&编码的url&编码的排序参数，密钥为 consumerSecret&tokenSecret，结果Base64
	 */
	public static String signature(String url, String consumerSecret, String tokenSecret,
			Map<String, String> params, boolean isPost) {
		// Example: a POST to url U with params P gives "POST&" + encode(U) + "&" + encode(sorted
		// P); the params string is encoded a second time as a whole.
		String base = (isPost ? "POST" : "GET") + "&" + HttpUtils.encode(url) + "&"
				+ HttpUtils.encode(HttpUtils.getOrderedValueEncodeParas(params));
		String key = HttpUtils.encode(consumerSecret) + "&" + HttpUtils.encode(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			// NO_WRAP keeps the Base64 signature on one line with no trailing newline.
			return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getRandomNumbersAndLetters(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62-character table using SecureRandom.
			sb.append(NUMBERS_AND_LETTERS.charAt(RANDOM.nextInt(NUMBERS_AND_LETTERS.length())));
		}
		return sb.toString();
	}
}
