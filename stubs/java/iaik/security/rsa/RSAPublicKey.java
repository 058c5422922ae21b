// Stand-in for the missing IAIK class iaik.security.rsa.RSAPublicKey: an RSA public key (X.509 encoding by the
// JDK KeyFactory).
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

	private final java.security.interfaces.RSAPublicKey key;

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		try {
			key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
