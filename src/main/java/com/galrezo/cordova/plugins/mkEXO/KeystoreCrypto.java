package com.galrezo.cordova.plugins.mkEXO;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encryption with a key that never leaves the Android Keystore. A payload is Base64 of
 * the 12-byte IV followed by the ciphertext and its 16-byte tag; any change to it makes decrypt
 * fail. wipe deletes the key, so every payload made before can no longer be read.
 */
public final class KeystoreCrypto {

	private static final String PROVIDER = "AndroidKeyStore";
	private static final String ALIAS = "mkexo_keystore_aes";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private KeystoreCrypto() {
	}

	/** Encrypts UTF-8 text, creating the key on first use. */
	public static synchronized String encrypt(String plain) throws GeneralSecurityException, java.io.IOException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The keystore picks the IV itself (randomized encryption); it is stored in the payload.
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
		byte[] iv = cipher.getIV();
		byte[] sealed = cipher.doFinal((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
		ByteBuffer out = ByteBuffer.allocate(iv.length + sealed.length);
		out.put(iv).put(sealed);
		return Base64.encodeToString(out.array(), Base64.NO_WRAP);
	}

	/**
	 * Decrypts a payload made by encrypt. uid names the owner of the payload in the error when it
	 * cannot be read.
	 */
	public static synchronized String decrypt(String payload, String uid) throws GeneralSecurityException, java.io.IOException {
		SecretKey key = getKey();
		if (key == null) {
			throw new GeneralSecurityException("no key for " + uid);
		}
		byte[] raw = Base64.decode(payload == null ? "" : payload, Base64.NO_WRAP);
		if (raw.length < IV_LENGTH + TAG_BITS / 8) {
			throw new GeneralSecurityException("payload too short for " + uid);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(raw, 0, IV_LENGTH)));
		byte[] plain = cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/** Deletes the key; the next encrypt makes a new one. */
	public static synchronized void wipe() throws GeneralSecurityException, java.io.IOException {
		KeyStore ks = keyStore();
		if (ks.containsAlias(ALIAS)) {
			ks.deleteEntry(ALIAS);
		}
	}

	private static KeyStore keyStore() throws GeneralSecurityException, java.io.IOException {
		KeyStore ks = KeyStore.getInstance(PROVIDER);
		ks.load(null);
		return ks;
	}

	private static SecretKey getKey() throws GeneralSecurityException, java.io.IOException {
		KeyStore ks = keyStore();
		return ks.containsAlias(ALIAS) ? (SecretKey) ks.getKey(ALIAS, null) : null;
	}

	private static SecretKey getOrCreateKey() throws GeneralSecurityException, java.io.IOException {
		SecretKey key = getKey();
		if (key != null) return key;
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
		generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build());
		return generator.generateKey();
	}
}
