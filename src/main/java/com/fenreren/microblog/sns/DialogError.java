package com.fenreren.microblog.sns;

/**
 * 认证页面加载失败
 */
public class DialogError extends Throwable {
	private int errorCode;
	private String failingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getFailingUrl() {
		return failingUrl;
	}
}
