/*
 * SHA-1 digest: the constructor sets the MessageDigest name that digest() uses and the URI written
 * into DigestMethod.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The SHA-1 digest algorithm.
 */
public class DigestAlgorithmImplSHA1 extends DigestAlgorithm {

	/**
	 * Default URI referencing the algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#sha1"; //$NON-NLS-1$

	public DigestAlgorithmImplSHA1() {
		jcaName_ = "SHA-1"; //$NON-NLS-1$
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
