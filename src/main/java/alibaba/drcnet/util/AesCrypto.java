/*
 * Runs AES in CFB mode without padding, in place: the output overwrites the input at the same
 * offset and has the same length. initEncryptCompt must succeed first, or every crypt call logs
 * and returns -1. Errors are logged and reported as -1 rather than thrown.
 */
package alibaba.drcnet.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCrypto {
	private static final Logger log = LoggerFactory.getLogger(AesCrypto.class);

	private Cipher cipher = null;

	private SecretKeySpec key = null;

	private IvParameterSpec iv = null;

	public int initEncryptCompt(byte[] key, byte[] iv) {
		try {
			this.cipher = Cipher.getInstance("AES/CFB/NoPadding");
			this.key = new SecretKeySpec(key, "AES");
			this.iv = new IvParameterSpec(iv);
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
			return 0;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			log.error("drcnet error: init aes failed", e);
			return -1;
		}
	}

	public int encrypt(byte[] data, int off, int len) {
		return this.crypt(Cipher.ENCRYPT_MODE, data, off, len);
	}

	public int decrypt(byte[] data, int off, int len) {
		return this.crypt(Cipher.DECRYPT_MODE, data, off, len);
	}

	private int crypt(int mode, byte[] data, int off, int len) {
		if (null == this.cipher) {
			log.error("drcnet error: aes is not initialized");
			return -1;
		}
		try {
			// The cipher is re-initialised with the same key and IV on every call, so each buffer
			// starts from a fresh keystream and must be decrypted as one whole buffer in the same
			// way.
			this.cipher.init(mode, this.key, this.iv);
			return this.cipher.doFinal(data, off, len, data, off);
		} catch (GeneralSecurityException e) {
			log.error("drcnet error: aes failed", e);
			return -1;
		}
	}
}
