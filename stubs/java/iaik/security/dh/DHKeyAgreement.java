// Stand-in for the missing IAIK class iaik.security.dh.DHKeyAgreement: the base of the tree's SPEKE key
// agreement; it derives the byte[]-copying and SecretKey forms of the secret from engineGenerateSecret().
package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public abstract class DHKeyAgreement extends KeyAgreementSpi {

	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		byte[] secret = engineGenerateSecret();
		if (secret == null)
			throw new IllegalStateException("Key agreement not completed");
		if (sharedSecret.length - offset < secret.length)
			throw new ShortBufferException("Need " + secret.length + " bytes");
		System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
		return secret.length;
	}

	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		byte[] secret = engineGenerateSecret();
		if (secret == null)
			throw new IllegalStateException("Key agreement not completed");
		return new SecretKeySpec(secret, algorithm);
	}
}
