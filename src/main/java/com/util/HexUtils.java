/*
 * Formats bytes as uppercase hexadecimal text, two digits per byte with the high nibble first. The
 * single-byte and whole-array overloads delegate to the offset-and-length form, and the
 * two-dimensional form wraps each row in brackets.
 */
package com.util;

import android.util.Log;

public class HexUtils {

	private static final String TAG = "HexUtils";

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private static final byte[] LOOKUP = new byte[128];

	static {
		for (int i = 0; i < 10; i++) {
			LOOKUP['0' + i] = (byte) (0x0 + i);
		}
		for (int i = 0; i < 10; i++) {
			LOOKUP['A' + i] = (byte) (0xA + i);
		}
		for (int i = 0; i < 10; i++) {
			LOOKUP['a' + i] = (byte) (0xA + i);
		}
	}

	public static String toString(byte b) {
		byte[] bytes = new byte[] { b };
		return toString(bytes);
	}

	public static String toString(byte[] bs) {
		if (bs == null) {
			return "";
		} else {
			return toString(bs, 0, bs.length);
		}
	}

	public static String toString(byte[][] bs) {
		if (bs == null) {
			return "{}";
		} else {
			// The output looks like {\n[0A],\n[FF],\n}, and a null row prints as [].
			StringBuilder sb = new StringBuilder("{\n");
			for (byte[] b : bs) {
				sb.append("[").append(toString(b)).append("],\n");
			}
			sb.append("}");
			return sb.toString();
		}
	}

	public static String toString(byte[] bs, int offset, int length) {
		if (bs == null) {
			return "";
		} else {
			char[] chars = new char[length * 2];
			int j = 0;
			try {
				for (int i = offset; i < offset + length; i++) {
					// Masking before the unsigned shift stops sign extension, so byte -1 (0xFF)
					// gives index 15 for both digits and prints FF.
					chars[j++] = HEX_DIGITS[(bs[i] & 0xF0) >>> 4];
					chars[j++] = HEX_DIGITS[bs[i] & 0x0F];
				}
				return new String(chars);
			} catch (Exception e) {
				Log.e(TAG, "toString(byte[], int, int): Error.");
				return "";
			}
		}
	}
}
