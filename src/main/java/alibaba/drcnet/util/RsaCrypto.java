/*
 * Encrypts data with a server's RSA public key, given in X.509 encoding, using PKCS#1 v1.5
 * padding; initEncryptCompt must return 0 before encrypt is used.
 */
package alibaba.drcnet.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RsaCrypto {
	private static final Logger log = LoggerFactory.getLogger(RsaCrypto.class);

	private PublicKey publicKey = null;

	public int initEncryptCompt(byte[] x509PublicKey, byte[] privateKey) {
		try {
			this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509PublicKey));
			return 0;
		} catch (GeneralSecurityException e) {
			log.error("drcnet error: read rsa public key failed", e);
			return -1;
		}
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		// A new Cipher is made per call; with this padding the input may be at most the key size
		// in bytes minus 11, for example 245 bytes for a 2048-bit key, and longer input throws.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
		return cipher.doFinal(data);
	}
}
