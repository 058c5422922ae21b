package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the signature algorithms (SignatureMethod), done by the JCA signature engine named in
 * <code>jcaName_</code>.
 */
public abstract class SignatureAlgorithm extends Algorithm {

	/**
	 * The data to sign or verify (canonical SignedInfo).
	 */
	protected InputStream input_;

	/**
	 * verify() casts this to PublicKey; any other key fails with Algorithm.06.
	 */
	protected Key verifierKey_;

	protected PrivateKey signerKey_;

	/**
	 * The JCA name of the signature engine; its output must be the XML signature value format.
	 */
	protected String jcaName_;

	/**
	 * The name of the same engine in the toolkit's provider "Entrust", which signs with the keys
	 * no other provider takes (a logged-in user's); null if it has none.
	 */
	protected String entrustName_;

	/**
	 * True until a non-null key is set.
	 */
	public boolean verifierKeyUnknown() {
		return verifierKey_ == null;
	}

	public void setVerifierKey(Key verifierKey) {
		verifierKey_ = verifierKey;
	}

	public void setSignerKey(PrivateKey signerKey) {
		signerKey_ = signerKey;
	}

	public void setInput(InputStream input) {
		input_ = input;
	}

	/**
	 * Signs the input with the signer key.
	 *
	 * @return the signature value
	 */
	public InputStream sign() throws AlgorithmException {
		// Both the input and the signer key must be set before signing.
		if (input_ == null || signerKey_ == null) {
			throw new AlgorithmException("Algorithm.03"); //$NON-NLS-1$
		}
		try {
			Signature signature = Signature.getInstance(jcaName_);
			// The default provider is tried first; only a key it rejects falls back to the engine
			// named by entrustName_.
			try {
				signature.initSign(signerKey_);
			} catch (InvalidKeyException e) {
				// Without a fallback name the rejection surfaces as Algorithm.04.
				if (entrustName_ == null)
					throw e;
				signature = Signature.getInstance(entrustName_, "Entrust"); //$NON-NLS-1$
				signature.initSign(signerKey_);
			}
			// The whole input is read into memory before the update.
			signature.update(Utils.readFromInputStream(input_));
			return new ByteArrayInputStream(signature.sign());
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.04", new Object[] { jcaName_ }, e); //$NON-NLS-1$
		}
	}

	/**
	 * Verifies the signature value over the input with the verifier key. A value that is not even
	 * well-formed for the algorithm does not verify.
	 */
	public boolean verify(InputStream signatureValue) throws AlgorithmException {
		if (input_ == null || verifierKey_ == null) {
			throw new AlgorithmException("Algorithm.05"); //$NON-NLS-1$
		}
		try {
			Signature signature = Signature.getInstance(jcaName_);
			signature.initVerify((PublicKey) verifierKey_);
			signature.update(Utils.readFromInputStream(input_));
			// Only SignatureException is caught here, so a malformed value returns false while
			// setup errors still throw Algorithm.06.
			try {
				return signature.verify(Utils.readFromInputStream(signatureValue));
			} catch (SignatureException e) {
				return false;
			}
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.06", new Object[] { jcaName_ }, e); //$NON-NLS-1$
		}
	}

	/**
	 * These signature methods take no parameters.
	 */
	public void setParameters(Element signatureMethodElement) throws AlgorithmException {
	}

	public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
		return createAlgorithmElement(signatureDOMDoc, "SignatureMethod"); //$NON-NLS-1$
	}
}
