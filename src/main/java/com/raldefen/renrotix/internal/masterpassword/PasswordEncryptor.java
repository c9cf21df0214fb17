/*
 * Holds two AES keys derived from one password and salt with PBKDF2-HMAC-SHA1: a 128-bit key over
 * 1024 iterations and a 256-bit key over 102400 iterations. The public encrypt methods use the
 * 256-bit key. decrypt tries that key first and falls back to the 128-bit key when it throws, so
 * data encrypted under either key can be read. Strings travel as UTF-8 and ciphertext strings as
 * hex. The four ciphers are initialised once here and reused by every call.
 */
package com.raldefen.renrotix.internal.masterpassword;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordEncryptor {
	private Cipher encCipher;
	private Cipher encCipher2;
	private Cipher decCipher;
	private Cipher decCipher2;

	public PasswordEncryptor(String password, String salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// The salt string is used through getBytes in the platform default charset, not
			// hex-decoded. A 128-bit length yields a 16-byte AES-128 key.
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 1024, 128);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			// Encrypt
			encCipher = Cipher.getInstance("AES");
			decCipher = Cipher.getInstance("AES");

			encCipher.init(Cipher.ENCRYPT_MODE, secret);
			decCipher.init(Cipher.DECRYPT_MODE, secret);

			// Create more powerful secret from the password and parameters and materialize it
			// into a real key
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// Same password and salt bytes, but 100 times the iterations and 256 bits, giving a
			// 32-byte AES-256 key. Derivation here dominates construction time.
			spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 102400, 256);
			tmp = factory.generateSecret(spec);
			secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			// Encrypt
			encCipher2 = Cipher.getInstance("AES");
			decCipher2 = Cipher.getInstance("AES");

			encCipher2.init(Cipher.ENCRYPT_MODE, secret);
			decCipher2.init(Cipher.DECRYPT_MODE, secret);
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}

	public String encrypt(String text) {
		try {
			// For example, the 17-byte "this is some text" pads to 32 bytes, giving 64 hex
			// characters.
			return Dtils.bytesToHex(encCipher2.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	private String encryptV1(String text) {
		try {
			return Dtils.bytesToHex(encCipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public byte[] encrypt(byte[] bytes) {
		try {
			return encCipher2.doFinal(bytes);
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}

	}

	public String decrypt(String cipherText) {
		try {
			// Goes through the byte-array decrypt, so the fallback to the 128-bit key also applies
			// to strings.
			return new String(decrypt(Dtils.hexToBytes(cipherText)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public byte[] decrypt(byte[] bytes) {
		try {
			// A wrong key or data made with the 128-bit key normally fails the padding check here
			// and throws, which triggers the fallback.
			return decCipher2.doFinal(bytes);
		} catch (Exception e) {
			try {
				return decCipher.doFinal(bytes);
			}catch (Exception e2) {
				// The exception from the first, 256-bit attempt is rethrown, not the fallback's.
				throw new SystemException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Prints key-derivation, encryption and decryption times and checks string and byte round
	 * trips.
	 */
	public static void main(String[] args) {
		String salt = "asfsasf";
		String password = "asdfasfdasfsadfasdfasfdasfsadfasfasfsdf";
		long st = System.currentTimeMillis();
		PasswordEncryptor encryptor = new PasswordEncryptor(password, salt);
		System.out.println("Init time " + (System.currentTimeMillis() - st));

		String plainText = "this is some text";
		st = System.currentTimeMillis();
		String cipherText = encryptor.encrypt(plainText);
		System.out.println("Encr time " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();
		String outPlainText = encryptor.decrypt(cipherText);
		System.out.println("Decr time " + (System.currentTimeMillis() - st));
		System.out.println("Input : " + plainText);
		System.out.println("Cipher: " + cipherText);
		System.out.println("Output: " + outPlainText);

		System.out.println();
		System.out.println("Input : " + plainText);
		System.out.println("Output: "
				+ new String(encryptor.decrypt(encryptor.encrypt(plainText.getBytes(StandardCharsets.UTF_8))),
						StandardCharsets.UTF_8));

	}

}
