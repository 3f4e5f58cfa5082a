/*
 * String constants naming the OAuth request parameters, plus two fixed values: the HMAC-SHA1
 * signature method and version 1.0. Tencent reuses the consumer-key and version names but sends
 * its own version value instead of VALUE_OAUTH_VERSION.
 */
package com.fenreren.microblog.sns.bean.tencent;

/**
 * 腾讯微博OAuth参数名
 */
public class QqTConstant {
	public static final String PARA_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	public static final String PARA_OAUTH_TOKEN = "oauth_token";
	public static final String PARA_OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String PARA_OAUTH_VERIFIER = "oauth_verifier";
	public static final String PARA_OAUTH_SIGNATURE = "oauth_signature";
	public static final String PARA_OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
	/**
	 * Matches the HmacSHA1 algorithm that Strings.signature computes.
	 */
	public static final String VALUE_OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";
	public static final String PARA_OAUTH_TIMESTAMP = "oauth_timestamp";
	public static final String PARA_OAUTH_NONCE = "oauth_nonce";
	public static final String PARA_OAUTH_VERSION = "oauth_version";
	public static final String VALUE_OAUTH_VERSION = "1.0";
}
