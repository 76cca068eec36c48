/*
 * Thin wrapper over Android Base64: decoding uses the default flags, and encoding emits a single
 * line with no line breaks.
 */
package com.aldalin.dlpaysdk.javabase64;

import android.util.Base64;

public class Base64Utils {

	public static byte[] decode(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
