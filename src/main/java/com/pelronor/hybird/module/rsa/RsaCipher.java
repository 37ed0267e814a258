package com.pelronor.hybird.module.rsa;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with an X.509 public key in Base64: encrypt / decrypt block by block (PKCS#1 padding) and
 * verify SHA1withRSA signatures. Ciphertexts and signatures are Base64 text.
 */
public class RsaCipher {
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static PublicKey getPublicKey(String pubKey) throws Exception {
		byte[] keyBytes = Base64.decode(pubKey, Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
	}

	/** Runs the data through the cipher in blocks: key length - 11 bytes of plain text, or key length of cipher text. */
	private static byte[] doBlocks(int mode, byte[] data, String pubKey) throws Exception {
		PublicKey key = getPublicKey(pubKey);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		// Key length in bytes, rounded up from the modulus bits: a 1024-bit key gives 128.
		int keyLen = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
		// PKCS#1 padding takes 11 bytes per block, so encryption reads keyLen - 11 bytes at a time
		// (117 for 1024 bits) and decryption reads whole keyLen-byte blocks.
		int blockSize = mode == Cipher.ENCRYPT_MODE ? keyLen - 11 : keyLen;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty input runs no block and gives an empty result.
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}

	public static String encryptByPublicKey(String data, String pubKey) throws Exception {
		// The result is the per-block outputs, each keyLen bytes, joined and then Base64 encoded.
		return Base64.encodeToString(doBlocks(Cipher.ENCRYPT_MODE, data.getBytes("UTF-8"), pubKey), Base64.DEFAULT);
	}

	public static String decryptByPublicKey(String data, String pubKey) throws Exception {
		return new String(doBlocks(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.DEFAULT), pubKey), "UTF-8");
	}

	public static boolean verify(String content, String sign, String pubKey) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(getPublicKey(pubKey));
			signature.update(content.getBytes("UTF-8"));
			// Any failure, including a malformed key or signature, is reported as false rather
			// than thrown.
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
