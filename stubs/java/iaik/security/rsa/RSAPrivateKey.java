// Stand-in for the missing IAIK class iaik.security.rsa.RSAPrivateKey: an RSA CRT private key from its PKCS#8
// encoding, parsed by the JDK KeyFactory.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAPrivateKey implements RSAPrivateCrtKey {

	private final RSAPrivateCrtKey key;

	public RSAPrivateKey(byte[] pkcs8) throws InvalidKeyException {
		try {
			key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new InvalidKeyException("Not a PKCS#8 RSA CRT private key: " + e.getMessage());
		}
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public BigInteger getPrimeP() {
		return key.getPrimeP();
	}

	public BigInteger getPrimeQ() {
		return key.getPrimeQ();
	}

	public BigInteger getPrimeExponentP() {
		return key.getPrimeExponentP();
	}

	public BigInteger getPrimeExponentQ() {
		return key.getPrimeExponentQ();
	}

	public BigInteger getCrtCoefficient() {
		return key.getCrtCoefficient();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
