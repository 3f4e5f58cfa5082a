/*
 * A Throwable that keeps only the message about a failed authorisation page.
 */
package com.fenreren.microblog.sns;

/**
 * 认证页面加载失败
 */
public class DialogError extends Throwable {

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
