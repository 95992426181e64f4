package org.velrenex.proxy;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the keys and values that ProxyClient stores: Base64 of their UTF-8 bytes, so the same
 * text always gives the same stored text.
 */
final class PreferenceCodec {

	static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException for text that encode did not make.
	 */
	static String decode(String encoded) {
		String text = new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
		if (!encode(text).equals(encoded)) {
			throw new IllegalArgumentException("Not an encoded preference");
		}
		return text;
	}
}
