package util.android.crypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String values kept encrypted in a SharedPreferences file. Values are AES (CBC) encrypted with a
 * key made from the SHA-256 of secureKey, and stored as Base64 of a fresh IV followed by the
 * cipher text. With encryptKeys the entry names are stored as a keyed SHA-256 hash too, so the
 * file shows neither names nor values. Instances with the same name and secureKey share entries.
 */
public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SharedPreferences preferences;
	private final SecretKeySpec key;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.key = new SecretKeySpec(sha256(secureKey.getBytes(UTF8)), "AES");
		this.encryptKeys = encryptKeys;
	}

	/**
	 * Stores value under key. A null value removes the entry.
	 */
	public void put(String key, String value) {
		if (value == null) {
			removeValue(key);
		} else {
			preferences.edit().putString(toKey(key), encrypt(value)).apply();
		}
	}

	/**
	 * The value stored under key, or null when there is none.
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		return stored != null ? decrypt(stored) : null;
	}

	public boolean containsKey(String key) {
		return preferences.contains(toKey(key));
	}

	public void removeValue(String key) {
		preferences.edit().remove(toKey(key)).apply();
	}

	/**
	 * The same name always gives the same stored key, so entries can be found again.
	 */
	private String toKey(String key) {
		if (!encryptKeys) {
			return key;
		}
		byte[] name = key.getBytes(UTF8);
		byte[] secret = this.key.getEncoded();
		byte[] both = new byte[secret.length + name.length];
		System.arraycopy(secret, 0, both, 0, secret.length);
		System.arraycopy(name, 0, both, secret.length, name.length);
		return Base64.encodeToString(sha256(both), Base64.NO_WRAP);
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
			byte[] stored = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not encrypt a value", e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not decrypt a value", e);
		}
	}

	private static byte[] sha256(byte[] input) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
