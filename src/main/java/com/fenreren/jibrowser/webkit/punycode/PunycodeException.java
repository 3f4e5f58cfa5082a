/*
 * Checked exception for Punycode decoding; its two constants are the messages Punycode passes in,
 * one for arithmetic overflow and one for malformed input.
 */
package com.fenreren.jibrowser.webkit.punycode;

/**
 * Punycode解码失败
 */
public class PunycodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final String OVERFLOW = "Overflow.";
	public static final String BAD_INPUT = "Bad input.";

	public PunycodeException(String message) {
		super(message);
	}
}
