/*
 * Decodes the Punycode part of an internationalised domain label back to Unicode text. Basic
 * characters before the last '-' are copied as they are. Each following run of base-36 digits
 * builds a variable-length number that is added to i; dividing by the output length plus one tells
 * how far the code point n advances, and the remainder gives where to insert it. adapt recomputes
 * bias after every insertion, and digit maps characters to values 0..35. Overflow or malformed
 * input raises PunycodeException.
 */
package com.fenreren.jibrowser.webkit.punycode;

/**
 * Punycode解码(RFC 3492)，用于显示中文域名
 */
public class Punycode {
	private static final int BASE = 36;
	private static final int TMIN = 1;
	private static final int TMAX = 26;
	private static final int SKEW = 38;
	private static final int DAMP = 700;
	private static final int INITIAL_BIAS = 72;
	private static final int INITIAL_N = 128;
	private static final char DELIMITER = '-';

	/**
	 * 将Punycode(不含"xn--"前缀)解码为Unicode字符串
	 */
	public static String decode(String input) throws PunycodeException {
		int n = INITIAL_N;
		int i = 0;
		int bias = INITIAL_BIAS;
		StringBuilder output = new StringBuilder();
		// Counts code points rather than chars, since a supplementary character takes two chars.
		int count = 0;// 输出的码位数

		// 最后一个分隔符之前为基本字符，原样输出
		int d = input.lastIndexOf(DELIMITER);
		// Only d > 0 splits the input: with no delimiter, or with one only at index 0, the whole
		// input is read as digits.
		if (d > 0) {
			for (int j = 0; j < d; j++) {
				char c = input.charAt(j);
				if (c >= 0x80) {
					throw new PunycodeException(PunycodeException.BAD_INPUT);
				}
				output.append(c);
				count++;
			}
			// Steps past the delimiter itself.
			d++;
		} else {
			d = 0;
		}

		while (d < input.length()) {
			int oldi = i;
			int w = 1;
			// Each digit is weighted by w, and the number ends at the first digit below the
			// threshold t.
			for (int k = BASE;; k += BASE) {
				if (d == input.length()) {
					throw new PunycodeException(PunycodeException.BAD_INPUT);
				}
				int digit = digit(input.charAt(d++));
				// Checks that i + digit × w fits in an int before adding.
				if (digit > (Integer.MAX_VALUE - i) / w) {
					throw new PunycodeException(PunycodeException.OVERFLOW);
				}
				i += digit * w;
				// The threshold is k - bias clamped into 1..26.
				int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
				if (digit < t) {
					break;
				}
				if (w > Integer.MAX_VALUE / (BASE - t)) {
					throw new PunycodeException(PunycodeException.OVERFLOW);
				}
				w *= BASE - t;
			}
			// The first delta is damped by 700 rather than 2, because of the oldi == 0 flag.
			bias = adapt(i - oldi, count + 1, oldi == 0);
			if (i / (count + 1) > Integer.MAX_VALUE - n) {
				throw new PunycodeException(PunycodeException.OVERFLOW);
			}
			n += i / (count + 1);
			// For example, with count 2 and i = 7, n advances by 7 / 3 = 2 and the insertion goes
			// at position 7 % 3 = 1.
			i %= count + 1;
			// Rejects values above U+10FFFF and surrogate code points, which cannot stand alone.
			if (n > Character.MAX_CODE_POINT || (n >= Character.MIN_SURROGATE && n <= Character.MAX_SURROGATE)) {
				throw new PunycodeException(PunycodeException.BAD_INPUT);
			}
			// offsetByCodePoints turns the code-point index into a char index, so insertions stay
			// correct after supplementary characters.
			output.insert(output.offsetByCodePoints(0, i), Character.toChars(n));
			count++;
			// The next insertion is counted from just after this one.
			i++;
		}
		return output.toString();
	}

	private static int adapt(int delta, int numpoints, boolean firsttime) {
		delta = firsttime ? delta / DAMP : delta / 2;
		delta += delta / numpoints;
		int k = 0;
		// The limit is (36 - 1) × 26 / 2 = 455.
		while (delta > ((BASE - TMIN) * TMAX) / 2) {
			delta /= BASE - TMIN;
			k += BASE;
		}
		// For example, adapt(10, 1, false): delta becomes 5, then 10, which is not above 455, so k
		// = 0 and the result is 36 × 10 / 48 = 7.
		return k + (BASE - TMIN + 1) * delta / (delta + SKEW);
	}

	private static int digit(char c) throws PunycodeException {
		if (c >= '0' && c <= '9') {
			// Digits map to 26..35 and letters of either case to 0..25.
			return c - '0' + 26;
		} else if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		} else if (c >= 'a' && c <= 'z') {
			return c - 'a';
		}
		throw new PunycodeException(PunycodeException.BAD_INPUT);
	}
}
