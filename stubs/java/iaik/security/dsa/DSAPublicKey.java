// Stand-in for the missing IAIK class iaik.security.dsa.DSAPublicKey: a DSA public key (X.509 encoding by the
// JDK KeyFactory).
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPublicKeySpec;

public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

	private final java.security.interfaces.DSAPublicKey key;

	public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
		try {
			key = (java.security.interfaces.DSAPublicKey) KeyFactory.getInstance("DSA")
					.generatePublic(new DSAPublicKeySpec(y, p, q, g));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public BigInteger getY() {
		return key.getY();
	}

	public DSAParams getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
