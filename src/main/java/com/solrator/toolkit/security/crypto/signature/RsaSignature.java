package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.Initializer;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * RSA PKCS #1 v1.5 signatures over a digest. Signing with a CAPI key goes to the CAPI signature of
 * the digest, every other signing key and every verification to the software signature (the RSA
 * operation then runs in the "Entrust" RSA cipher, which also serves token keys).
 */
public class RsaSignature extends Signature {

	/**
	 * The digests that RSA signs. "SSL-compatible" ones are computed in Java; rawSslSha1Md5 takes the
	 * 36-byte MD5 and SHA-1 digest of an SSL handshake as its data. The SSL forms sign the bare digest,
	 * without a DigestInfo.
	 */
	public enum MessageDigestAlgorithmId {
		md2("MD2", AlgorithmID.MessageDigestAlgs.md2),
		md5("MD5", AlgorithmID.MessageDigestAlgs.md5),
		sha1("SHA-1", AlgorithmID.MessageDigestAlgs.id_sha1),
		/**
		 * Both SSL forms carry the name "SSL3_SHAMD5" and no algorithmId. This means
		 * getMessageDigest throws for both of them.
		 */
		sslSha1Md5("SSL3_SHAMD5", null),
		rawSslSha1Md5("SSL3_SHAMD5", null);

		private final String name;
		private final AlgorithmID algorithmId;

		MessageDigestAlgorithmId(String name, AlgorithmID algorithmId) {
			this.name = name;
			this.algorithmId = algorithmId;
		}

		/**
		 * True for every value except rawSslSha1Md5.
		 */
		public boolean isSslCompatible() {
			return this != rawSslSha1Md5;
		}

		/** The digest identifier of the DigestInfo, null for the SSL forms. */
		public AlgorithmID getAlgorithmId() {
			return algorithmId;
		}

		public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
			// Only the SSL forms lack an algorithmId. They never yield a software MessageDigest.
			if (algorithmId == null)
				throw new NoSuchAlgorithmException("No software digest " + name);
			return MessageDigest.getInstance(name);
		}

		public String getAlgorithmName() {
			return name;
		}
	}

	private static final String PACKAGE = "com.solrator.toolkit.security.crypto.signature.";
	private static final String[] CAPI_KEYS = { "com.solrator.toolkit.credentials.CapiRsaPrivateKey",
		"com.solrator.toolkit.credentials.CapiDummyPrivateKey" };

	private final MessageDigestAlgorithmId digestAlgorithm;
	/** The software or CAPI signature that does the work of a facade. */
	private RsaSignature engine;

	protected RsaSignature(MessageDigestAlgorithmId digestAlgorithmId) {
		// The algorithm name reads, for example, "SHA-1/RSA" for sha1. This matches the Entrust
		// provider's service name.
		super(digestAlgorithmId.getAlgorithmName() + "/RSA");
		this.digestAlgorithm = digestAlgorithmId;
		Initializer.getInstance().setProviders(1);
	}

	public final MessageDigestAlgorithmId getDigestAlgorithm() {
		return digestAlgorithm;
	}

	private RsaSignature software() {
		switch (digestAlgorithm) {
		case md2:
			return new Md2RsaSignatureImpl();
		case md5:
			return new Md5RsaSignatureImpl();
		case rawSslSha1Md5:
			return new RawSslRsaSignatureImpl();
		default:
			// sha1 and sslSha1Md5 both come here.
			return new RsaSignatureImpl(digestAlgorithm) {
			};
		}
	}

	private RsaSignature capi(PrivateKey key) throws InvalidKeyException {
		// md2 and sslSha1Md5 have no CAPI engine and map to null.
		String capi = digestAlgorithm == MessageDigestAlgorithmId.md5 ? "Md5RsaSignatureCapi"
				: digestAlgorithm == MessageDigestAlgorithmId.sha1 ? "Sha1RsaSignatureCapi"
				: digestAlgorithm == MessageDigestAlgorithmId.rawSslSha1Md5 ? "RawSslRsaSignatureCapi" : null;
		// Without a CAPI engine, a CAPI key is refused outright. Any other key returns null, so
		// the software signature is used.
		if (capi == null) {
			if (Arrays.asList(CAPI_KEYS).contains(key.getClass().getName()))
				throw new InvalidKeyException(getAlgorithm() + " cannot sign with a CAPI key");
			return null;
		}
		// Null when the key is of neither CAPI class, or when those classes cannot be loaded.
		return (RsaSignature) Entrust.handOff(key, new String[][] { { CAPI_KEYS[0], PACKAGE + capi },
			{ CAPI_KEYS[1], PACKAGE + capi } });
	}

	/**
	 * Any update, sign or verify made before an init throws SignatureException.
	 */
	private RsaSignature engine() throws SignatureException {
		if (engine == null)
			throw new SignatureException("Signature not initialized");
		return engine;
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		RsaSignature capi = capi(privateKey);
		// A fresh engine is made on every init, so state from an earlier init is dropped.
		engine = capi != null ? capi : software();
		engine.engineInitSign(privateKey);
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// Verification always runs in software, even for signatures made with a CAPI key.
		engine = software();
		engine.engineInitVerify(publicKey);
	}

	protected void engineUpdate(byte b) throws SignatureException {
		engine().engineUpdate(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		engine().engineUpdate(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		return engine().engineSign();
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		return engine().engineVerify(sigBytes);
	}

	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException("No parameters to set");
	}

	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("No parameters to get");
	}
}
