/*
 * Decrypts RSA ciphertext block by block, using a Base64-encoded X.509 public key.
 */
package com.aldalin.dlpaysdk.encryutil;

import com.aldalin.dlpaysdk.javabase64.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

	/**
	 * 公钥解密, 按密钥长度分段
	 * 
	 * @param data
	 *            密文
	 * @param publicKey
	 *            公钥(BASE64编码的X.509)
	 */
	public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64Utils.decode(publicKey));
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The block size is the modulus length in bytes, so a 2048-bit key gives (2048+7)/8 = 256,
		// and 512 bytes of ciphertext decrypt as two blocks whose plaintexts are joined in order.
		int blockSize = (key.getModulus().bitLength() + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data skips the loop and returns an empty array.
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}
}
