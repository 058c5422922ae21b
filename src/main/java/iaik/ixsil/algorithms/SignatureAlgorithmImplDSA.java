package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * The DSA-SHA1 signature algorithm; the value is r and s, each 20 octets.
 */
public class SignatureAlgorithmImplDSA extends SignatureAlgorithm {

	/**
	 * Default URI referencing the algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#dsa-sha1"; //$NON-NLS-1$

	public SignatureAlgorithmImplDSA() {
		// The P1363 format yields raw r then s, 20 + 20 = 40 octets, rather than DER.
		jcaName_ = "SHA1withDSAinP1363Format"; //$NON-NLS-1$
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
