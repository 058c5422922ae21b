// Stand-in for the missing IAIK class iaik.security.dsa.DSAPrivateKey: a DSA private key from its PKCS#8
// encoding, parsed by the JDK KeyFactory.
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.spec.PKCS8EncodedKeySpec;

public class DSAPrivateKey implements java.security.interfaces.DSAPrivateKey {

	private final java.security.interfaces.DSAPrivateKey key;

	public DSAPrivateKey(byte[] pkcs8) throws InvalidKeyException {
		try {
			key = (java.security.interfaces.DSAPrivateKey) KeyFactory.getInstance("DSA")
					.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new InvalidKeyException("Not a PKCS#8 DSA private key: " + e.getMessage());
		}
	}

	public BigInteger getX() {
		return key.getX();
	}

	public DSAParams getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
