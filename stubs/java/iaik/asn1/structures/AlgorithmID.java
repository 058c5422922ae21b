// Stand-in for the missing IAIK class iaik.asn1.structures.AlgorithmID: an X.509 AlgorithmIdentifier
// (object identifier and optional parameters), with the JCA names of the known algorithms. Engines come from
// the installed JCA providers, else from BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AlgorithmID implements ASN1Type, Cloneable {

	private static final Map<String, String[]> NAMES = new HashMap<>(); // oid -> {name, implementation name}
	private static Provider bc;

	/**
	 * The NAMES table and these constants cover only the digests and ciphers listed here; IAIK's
	 * AlgorithmID defines many more constants, such as the signature algorithms
	 * (sha256WithRSAEncryption and the like). In this stub, an identifier missing from the table
	 * falls back to the ObjectID name in getName and to the dotted identifier in
	 * getImplementationName.
	 */
	public static final AlgorithmID sha = algorithm("1.3.14.3.2.26", "SHA-1", "SHA-1");
	public static final AlgorithmID sha1 = sha;
	public static final AlgorithmID md5 = algorithm("1.2.840.113549.2.5", "MD5", "MD5");
	public static final AlgorithmID sha256 = algorithm("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256");
	public static final AlgorithmID sha384 = algorithm("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384");
	public static final AlgorithmID sha512 = algorithm("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512");
	public static final AlgorithmID rsaEncryption = algorithm("1.2.840.113549.1.1.1", "RSA", "RSA/ECB/PKCS1Padding");
	public static final AlgorithmID rsaESOAEP = algorithm("1.2.840.113549.1.1.7", "RSA", "RSA/ECB/OAEPPadding");
	public static final AlgorithmID dsaX957 = algorithm("1.2.840.10040.4.1", "DSA", "SHA1withDSA");
	public static final AlgorithmID ecdsaWithSHA1 = algorithm("1.2.840.10045.4.1", "ECDSA", "SHA1withECDSA");
	public static final AlgorithmID des_CBC = algorithm("1.3.14.3.2.7", "DES", "DES/CBC/PKCS5Padding");
	public static final AlgorithmID des_EDE3_CBC = algorithm("1.2.840.113549.3.7", "DESede", "DESede/CBC/PKCS5Padding");
	public static final AlgorithmID rc2_CBC = algorithm("1.2.840.113549.3.2", "RC2", "RC2/CBC/PKCS5Padding");
	public static final AlgorithmID cast5_CBC = algorithm("1.2.840.113533.7.66.10", "CAST5", "CAST5/CBC/PKCS5Padding");
	public static final AlgorithmID aes_128_ECB = algorithm("2.16.840.1.101.3.4.1.1", "AES", "AES/ECB/PKCS5Padding");
	public static final AlgorithmID aes_128_CBC = algorithm("2.16.840.1.101.3.4.1.2", "AES", "AES/CBC/PKCS5Padding");
	public static final AlgorithmID aes_192_ECB = algorithm("2.16.840.1.101.3.4.1.21", "AES", "AES/ECB/PKCS5Padding");
	public static final AlgorithmID aes_192_CBC = algorithm("2.16.840.1.101.3.4.1.22", "AES", "AES/CBC/PKCS5Padding");
	public static final AlgorithmID aes_256_ECB = algorithm("2.16.840.1.101.3.4.1.41", "AES", "AES/ECB/PKCS5Padding");
	public static final AlgorithmID aes_256_CBC = algorithm("2.16.840.1.101.3.4.1.42", "AES", "AES/CBC/PKCS5Padding");

	private ObjectID algorithm;
	private ASN1Object parameter;

	private static AlgorithmID algorithm(String oid, String name, String implementationName) {
		NAMES.put(oid, new String[] { name, implementationName });
		return new AlgorithmID(new ObjectID(oid, name));
	}

	public AlgorithmID(ObjectID algorithm) {
		this(algorithm, null);
	}

	public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
		this.algorithm = algorithm;
		this.parameter = parameter;
	}

	/** Decodes SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
	public AlgorithmID(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		if (!(obj instanceof SEQUENCE) || obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof ObjectID))
			throw new CodingException("Not an AlgorithmIdentifier");
		algorithm = (ObjectID) obj.getComponentAt(0);
		parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(algorithm);
		seq.addComponent(parameter != null ? parameter : new NULL());
		return seq;
	}

	public ObjectID getAlgorithm() {
		return algorithm;
	}

	/** The parameters, null if absent or NULL. */
	public ASN1Object getParameter() {
		return parameter instanceof NULL ? null : parameter;
	}

	public void setParameter(ASN1Object parameter) {
		this.parameter = parameter;
	}

	/** The JCA algorithm name (for a cipher the key algorithm, e.g. "DESede"); else the identifier. */
	public String getName() {
		String[] n = NAMES.get(algorithm.getID());
		return n != null ? n[0] : algorithm.getName();
	}

	/** The JCA transformation or engine name (e.g. "DESede/CBC/PKCS5Padding", "SHA-1"). */
	public String getImplementationName() {
		String[] n = NAMES.get(algorithm.getID());
		return n != null ? n[1] : algorithm.getID();
	}

	public Cipher getCipherInstance() throws NoSuchAlgorithmException {
		try {
			try {
				return Cipher.getInstance(getImplementationName());
			} catch (NoSuchAlgorithmException e) {
				return Cipher.getInstance(getImplementationName(), bc());
			}
		} catch (javax.crypto.NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
		try {
			return KeyGenerator.getInstance(getName());
		} catch (NoSuchAlgorithmException e) {
			return KeyGenerator.getInstance(getName(), bc());
		}
	}

	/** The parameters as JCA AlgorithmParameters, null if there are none. */
	public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
		ASN1Object p = getParameter();
		if (p == null)
			return null;
		AlgorithmParameters params;
		try {
			params = AlgorithmParameters.getInstance(getName());
		} catch (NoSuchAlgorithmException e) {
			params = AlgorithmParameters.getInstance(getName(), bc());
		}
		try {
			params.init(DerCoder.encode(p), "ASN.1");
		} catch (IOException e) {
			throw new NoSuchAlgorithmException("Bad " + getName() + " parameters: " + e.getMessage(), e);
		}
		return params;
	}

	private static synchronized Provider bc() {
		if (bc == null)
			bc = new BouncyCastleProvider();
		return bc;
	}

	/** Equal if the algorithm identifiers are equal (the parameters are not compared). */
	public boolean equals(Object o) {
		return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
	}

	public int hashCode() {
		return algorithm.hashCode();
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public String toString() {
		return getName();
	}
}
