package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the digest algorithms of references (DigestMethod).
 */
public abstract class DigestAlgorithm extends Algorithm {

	/**
	 * The data to digest.
	 */
	protected InputStream input_;

	/**
	 * The JCA name of the message digest.
	 */
	protected String jcaName_;

	public void setInput(InputStream input) {
		input_ = input;
	}

	/**
	 * Digests the input.
	 *
	 * @return the digest value
	 */
	public InputStream digest() throws AlgorithmException {
		// Input must be set first; the whole stream is read into memory.
		if (input_ == null) {
			throw new AlgorithmException("Algorithm.01"); //$NON-NLS-1$
		}
		try {
			// jcaName_ comes from the subclass; an unknown name or a read error becomes
			// Algorithm.02.
			MessageDigest md = MessageDigest.getInstance(jcaName_);
			return new ByteArrayInputStream(md.digest(Utils.readFromInputStream(input_)));
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.02", new Object[] { jcaName_ }, e); //$NON-NLS-1$
		}
	}

	/**
	 * Digest methods take no parameters.
	 */
	public void setParameters(Element digestMethodElement) throws AlgorithmException {
	}

	public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
		return createAlgorithmElement(signatureDOMDoc, "DigestMethod"); //$NON-NLS-1$
	}
}
