/*
 * Derives a 128-bit AES key from a fixed password and a hex-decoded fixed salt with
 * PBKDF2-HMAC-SHA1 over 1024 iterations, then prints the hex encryption of a sample string and the
 * UTF-8 decryption of a fixed hex ciphertext under that same key.
 */
package com.raldefen.renrotix.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionTest {

	public static void main(String[] args) throws Exception {
		String masterPassword = "test";
		String salt = "4CA36058E9796E47";
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// The salt is hex-decoded to raw bytes here, while PasswordEncryptor uses the salt
		// string's own bytes. The same text therefore gives different keys in the two places.
		KeySpec spec = new PBEKeySpec(masterPassword.toCharArray(), Dtils.hexToBytes(salt), 1024, 128);
		SecretKey tmp = factory.generateSecret(spec);
		// PBKDF2 returns a key tagged with its own algorithm, so the raw 16 bytes are rewrapped as
		// an AES key before the ciphers accept them.
		SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

		// Encrypt
		Cipher encCipher = Cipher.getInstance("AES");
		Cipher decCipher = Cipher.getInstance("AES");

		encCipher.init(Cipher.ENCRYPT_MODE, secret);
		decCipher.init(Cipher.DECRYPT_MODE, secret);

		System.out.println(Dtils.bytesToHex(encCipher.doFinal("test".getBytes("UTF-8"))));
		// doFinal throws if the decoded bytes are not whole 16-byte blocks or their padding does
		// not check out under this key.
		System.out.println(new String(decCipher.doFinal(Dtils.hexToBytes("45F7FB50E92B67F3C7A425DC32F816A1")), "UTF-8"));
	}

}
