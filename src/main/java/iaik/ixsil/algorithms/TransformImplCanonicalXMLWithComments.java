package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * Canonical XML 1.0 with comments, as canonicalization method and as transform.
 */
public class TransformImplCanonicalXMLWithComments extends TransformImplCanonicalXML {

	public TransformImplCanonicalXMLWithComments() {
		// Keeps comments in the canonical output.
		omitComments_ = false;
		try {
			// Overwrites the plain URI the parent constructor already set.
			setURI(new URI(DEFAULT_ALGORITHM_URI_ + "#WithComments")); //$NON-NLS-1$
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
