package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.CanonicalXMLSerializerImpl;
import iaik.ixsil.util.URI;

import java.io.InputStream;

/**
 * Canonical XML 1.0 without comments, as canonicalization method and as transform.
 */
public class TransformImplCanonicalXML extends CanonicalizationAlgorithm {

	/**
	 * Default URI referencing the algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"; //$NON-NLS-1$

	/**
	 * iff true then comments are omitted
	 */
	protected boolean omitComments_ = true;

	public InputStream canonicalize() throws AlgorithmException {
		// Unlike transform(), this accepts no octets; they must go through transform() to be
		// parsed first.
		if (inputNodeSet_ == null) {
			throw new AlgorithmException("Algorithm.07"); //$NON-NLS-1$
		}
		try {
			// omitComments_ is the only difference from the with-comments subclass.
			return CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(inputNodeSet_, omitComments_).serialize();
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.08", e); //$NON-NLS-1$
		}
	}

	public TransformImplCanonicalXML() {
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
