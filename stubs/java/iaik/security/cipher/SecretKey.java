// Stand-in for the missing IAIK class iaik.security.cipher.SecretKey: raw secret key bytes with an algorithm
// name, whose bytes can be wiped.
package iaik.security.cipher;

import java.util.Arrays;
import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

	private final String algorithm;
	private final byte[] key;

	public SecretKey(byte[] key, String algorithm) {
		super(key, algorithm);
		this.algorithm = algorithm;
		this.key = key.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public byte[] getEncoded() {
		return key.clone();
	}

	/** Overwrites the key bytes with zeros. */
	public void destroyCriticalData() {
		Arrays.fill(key, (byte) 0);
	}

	public boolean equals(Object o) {
		return o instanceof SecretKey && algorithm.equalsIgnoreCase(((SecretKey) o).algorithm)
				&& java.security.MessageDigest.isEqual(key, ((SecretKey) o).key);
	}

	public int hashCode() {
		return Arrays.hashCode(key);
	}
}
