/*
 * Encrypts a string with AES using key bytes created inside encrypt and returns the output
 * Base64-encoded, or an empty string when any step throws; the output byte count is kept for
 * getEncryptedLength.
 */
package app.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
	private int encryptedLength;

	public AesEncryptor() {
	}

	public String encrypt(String Data) {
		// placeholder key, 16 bytes for AES-128
		byte[] keyBytes = new byte[16];

		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher;
		String encryptStr = "";
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] plainText = Data.getBytes();
			byte[] encryptByte = new byte[cipher.getOutputSize(plainText.length)];

			int outputLength = cipher.update(plainText, 0, plainText.length, encryptByte, 0);
			encryptedLength = outputLength;
			// doFinal writes right after the update output, so the sum is the total length; if
			// doFinal throws, the field keeps just the update count.
			encryptedLength = outputLength += cipher.doFinal(encryptByte, outputLength);

			encryptByte = org.apache.commons.codec.binary.Base64.encodeBase64(encryptByte);
			encryptStr = new String(encryptByte);
		} catch (Exception e) {
			// do nothing
		}
		return encryptStr;
	}

	public String getEncryptedLength() {
		return String.valueOf(encryptedLength);
	}
}
