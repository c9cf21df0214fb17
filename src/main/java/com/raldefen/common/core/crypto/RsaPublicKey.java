package com.raldefen.common.core.crypto;

import com.raldefen.common.core.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;

/**
 * An RSA public key given as decimal modulus and exponent strings. Encrypts UTF-8 text with
 * PKCS#1 v1.5 padding, block by block, and returns the concatenated blocks as lower-case hex.
 */
public class RsaPublicKey {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private final RSAPublicKey key;

	public RsaPublicKey(String modulus, String exponent) {
		try {
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus.trim()), new BigInteger(exponent.trim()));
			key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			throw new SystemException("Invalid RSA public key: " + e.getMessage(), e);
		}
	}

	/**
	 * Each block holds at most (key size in bytes - 11) input bytes and encrypts to exactly key
	 * size bytes, so the receiver can split the hex at fixed positions.
	 */
	public String encryptToHex(String input) {
		if (input == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] data = input.getBytes(StandardCharsets.UTF_8);
			int blockSize = (key.getModulus().bitLength() + 7) / 8 - 11;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int offset = 0; offset < data.length || offset == 0; offset += blockSize) {
				out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
			}
			return Hex.encodeHexString(out.toByteArray());
		} catch (Exception e) {
			throw new SystemException("Exception while encrypting: " + e.getMessage(), e);
		}
	}

	// Decoding with the public key is deliberately not provided (no decoder for hidden constants).
	public String decryptFromHex(String input) {
		throw new UnsupportedOperationException("Decryption with the public key is not supported");
	}
}
