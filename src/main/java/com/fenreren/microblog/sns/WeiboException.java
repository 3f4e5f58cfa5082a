/*
 * Checked exception that carries the platform's error message together with its numeric status
 * code.
 */
package com.fenreren.microblog.sns;

/**
 * 平台返回的错误，statusCode为平台的错误码
 */
public class WeiboException extends Exception {
	private int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
