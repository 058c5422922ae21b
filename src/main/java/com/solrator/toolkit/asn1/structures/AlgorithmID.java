package com.solrator.toolkit.asn1.structures;

import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.security.cipher.CAST128ParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * The toolkit's algorithm identifiers: the known ciphers, MACs, digests and signatures, each with its
 * JCA key name and the engine that the "Entrust" provider offers for it.
 */
public class AlgorithmID extends iaik.asn1.structures.AlgorithmID {

	/** object identifier -> { JCA key name, engine name of the "Entrust" provider } */
	private static final Map<String, String[]> ENGINES = new HashMap<>();

	/** Loads the constant classes, which fill ENGINES, and looks up an identifier. */
	private static String[] entry(String oid) {
		// Referring to one constant of each holder class makes it initialize, which runs known()
		// for all its constants; without this ENGINES stays empty until some constant is touched
		// elsewhere.
		Object[] loaded = { CipherAlgs.cast5CBC, MacAlgs.cast5MAC, MessageDigestAlgs.md5, SignatureAlgs.dsaWithSHA1 };
		// null for an identifier that none of the holder classes defines.
		return ENGINES.get(oid);
	}

	public static final class CipherAlgs {
		public static final AlgorithmID id_aes128_CBC = known("2.16.840.1.101.3.4.1.2", "id-aes128-CBC", "AES", "AES/CBC/PKCS5Padding");
		public static final AlgorithmID id_aes192_CBC = known("2.16.840.1.101.3.4.1.22", "id-aes192-CBC", "AES", "AES/CBC/PKCS5Padding");
		public static final AlgorithmID id_aes256_CBC = known("2.16.840.1.101.3.4.1.42", "id-aes256-CBC", "AES", "AES/CBC/PKCS5Padding");
		public static final AlgorithmID cast3CBC = known("1.2.840.113533.7.66.3", "cast3CBC", "CAST3", "CAST3/CBC/PKCS5Padding");
		public static final AlgorithmID cast5CBC = known("1.2.840.113533.7.66.10", "cast5CBC", "CAST5", "CAST5/CBC/PKCS5Padding");
		public static final AlgorithmID ideaCBC = known("1.3.6.1.4.1.188.7.1.1.2", "ideaCBC", "IDEA", "IDEA/CBC/PKCS5Padding");
		public static final AlgorithmID desCBC = known("1.3.14.3.2.7", "desCBC", "DES", "DES/CBC/PKCS5Padding");
		public static final AlgorithmID des_EDE3_CBC = known("1.2.840.113549.3.7", "des-EDE3-CBC", "DESede", "DESede/CBC/PKCS5Padding");
		public static final AlgorithmID rc2CBC = known("1.2.840.113549.3.2", "rc2CBC", "RC2", "RC2/CBC/PKCS5Padding");
	}

	/** The 8-byte CBC-MACs. desEDEMAC has no registered identifier; this one (OIW des-EDE) is shared with the CA. */
	public static final class MacAlgs {
		public static final AlgorithmID desEDEMAC = known("1.3.14.3.2.17", "desEDEMAC", "DESede", "DESede");
		public static final AlgorithmID cast5MAC = known("1.2.840.113533.7.66.11", "cast5MAC", "CAST5", "CAST5");
		public static final AlgorithmID desMAC = known("1.3.14.3.2.10", "desMAC", "DES", "DES");
	}

	public static final class MessageDigestAlgs {
		/**
		 * Digests take no key, so the key name is null and getJCAKeyName falls back to the name.
		 */
		public static final AlgorithmID id_sha1 = known("1.3.14.3.2.26", "id-sha1", null, "SHA-1");
		public static final AlgorithmID md2 = known("1.2.840.113549.2.2", "md2", null, "MD2");
		public static final AlgorithmID md5 = known("1.2.840.113549.2.5", "md5", null, "MD5");
	}

	public static final class SignatureAlgs {
		public static final AlgorithmID sha1WithRSAEncryption = known("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "RSA", "SHA-1/RSA");
		public static final AlgorithmID dsaWithSHA1 = known("1.2.840.10040.4.3", "dsaWithSHA1", "DSA", "SHA-1/DSA");
		public static final AlgorithmID ecdsaWithSHA1 = known("1.2.840.10045.4.1", "ecdsaWithSHA1", "ECDSA", "SHA-1/ECDSA");
	}

	/** The parameters as set or decoded; an explicit ASN.1 NULL stays a NULL. */
	private ASN1Object parameters;

	/**
	 * Registers the identifier with its key and engine names; registering the same identifier
	 * again would replace the earlier entry.
	 */
	private static AlgorithmID known(String oid, String name, String keyName, String engine) {
		ENGINES.put(oid, new String[] { keyName, engine });
		return new AlgorithmID(new ObjectID(oid, name));
	}

	public AlgorithmID(ObjectID algorithm) {
		super(algorithm);
	}

	/** Decodes SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }. */
	public AlgorithmID(ASN1Object obj) throws CodingException {
		super(obj);
		// An absent parameters field stays null; a present one, an explicit NULL included, is kept
		// as decoded.
		parameters = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}

	public ASN1Object getParameters() {
		return parameters;
	}

	public void setParameters(ASN1Object parameters) {
		this.parameters = parameters;
		// The superclass parameter is set too, so both views hold the same object.
		setParameter(parameters);
	}

	/**
	 * Compares only the identifiers, not the parameters; null never matches.
	 */
	public boolean equalOIDs(iaik.asn1.structures.AlgorithmID other) {
		return other != null && getAlgorithm().equals(other.getAlgorithm());
	}

	/** The JCA name of the key this algorithm uses, e.g. "DESede" for des-EDE3-CBC and desEDEMAC. */
	public String getJCAKeyName() {
		String[] e = entry(getAlgorithm().getID());
		// Without a registered key name the algorithm name is used, as for the digests and for
		// unknown identifiers.
		return e != null && e[0] != null ? e[0] : getName();
	}

	private String engine() throws NoSuchAlgorithmException {
		String[] e = entry(getAlgorithm().getID());
		// Unknown identifiers fail here, before any provider is asked.
		if (e == null)
			throw new NoSuchAlgorithmException("No engine known for " + toMessageString());
		// Every engine lookup goes through this call before the named provider is asked for the
		// engine.
		Initializer.getInstance().setProviders(1);
		return e[1];
	}

	public Cipher getCipherInstance() throws NoSuchAlgorithmException {
		try {
			return Cipher.getInstance(engine(), "Entrust");
		} catch (NoSuchPaddingException | NoSuchProviderException e) {
			// Padding and provider failures are reported as NoSuchAlgorithmException, so callers
			// handle one type.
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
		// Called only for its checks; the generator is looked up by key name, not engine name,
		// e.g. "DESede" for des-EDE3-CBC.
		engine();
		try {
			return KeyGenerator.getInstance(getJCAKeyName(), "Entrust");
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	public Mac getMacInstance() throws NoSuchAlgorithmException {
		try {
			// For the MacAlgs the engine name is the key name, e.g. "DESede" for desEDEMAC.
			return Mac.getInstance(engine(), "Entrust");
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(engine(), "Entrust");
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	/**
	 * The parameters as a spec for the engine: CAST-128 parameters for cast5CBC and cast5MAC, an IV
	 * for the DES CBC-MACs and for an OCTET STRING; null without parameters.
	 */
	public AlgorithmParameterSpec getAlgorithmParameterSpec() throws InvalidAlgorithmParameterException {
		// Absent or NULL parameters mean no spec, not an error.
		if (parameters == null || parameters instanceof NULL)
			return null;
		try {
			// The identifier-specific checks come before the OCTET STRING case, so CAST and MAC
			// parameters are never taken as a plain IV.
			if (equalOIDs(CipherAlgs.cast5CBC))
				return new CAST128ParameterSpec(parameters);
			if (equalOIDs(MacAlgs.cast5MAC))
				return new CAST128MacParameterSpec(parameters);
			if (equalOIDs(MacAlgs.desEDEMAC) || equalOIDs(MacAlgs.desMAC))
				return new MacParameterSpec(parameters);
			if (parameters instanceof OCTET_STRING)
				return new IvParameterSpec((byte[]) ((OCTET_STRING) parameters).getValue());
		} catch (CodingException | RuntimeException e) {
			// Parse and runtime failures from the spec constructors are reported as invalid
			// parameters.
			throw new InvalidAlgorithmParameterException("Invalid parameters for " + toMessageString() + ": " + e.getMessage());
		}
		// Any other parameter form for any other algorithm is rejected.
		throw new InvalidAlgorithmParameterException("Unsupported parameters for " + toMessageString());
	}

	/** The name and the dotted identifier, for messages. */
	public String toMessageString() {
		// For example "desCBC (1.3.14.3.2.7)".
		return getAlgorithm().getName() + " (" + getAlgorithm().getID() + ")";
	}
}
