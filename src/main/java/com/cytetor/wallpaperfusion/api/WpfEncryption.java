package com.cytetor.wallpaperfusion.api;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API's request encryption, also used for the stored credentials: AES/CBC/PKCS5Padding under the
 * key shared with the API, a fresh IV ahead of the cipher text, the whole in Base64.
 */
public class WpfEncryption {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final byte[] KEY = "WpfApiShared-Key".getBytes(Charset.forName("US-ASCII"));
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String plain) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));

		byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * @return The plain text; "" for "", the preferences' default
	 */
	public static String decrypt(String encrypted) throws GeneralSecurityException {
		if (encrypted.length() == 0)
			return "";

		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
	}
}
