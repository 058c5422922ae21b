package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The RSA-SHA1 signature algorithm (PKCS #1 v1.5).
 */
public class SignatureAlgorithmImplRSA extends SignatureAlgorithm {

	/**
	 * Default URI referencing the algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#rsa-sha1"; //$NON-NLS-1$

	public SignatureAlgorithmImplRSA() {
		jcaName_ = "SHA1withRSA"; //$NON-NLS-1$
		// Engine name in the fallback provider, used only when the default provider rejects the
		// signer key.
		entrustName_ = "SHA-1/RSA"; //$NON-NLS-1$
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
