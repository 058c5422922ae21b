package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Node;

/**
 * The base64 transform: decodes the input octets, or the text nodes of an input node set.
 */
public class TransformImplBase64 extends Transform {

	/**
	 * Default URI referencing the algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#base64"; //$NON-NLS-1$

	public Object transform() throws AlgorithmException {
		if (inputNodeSet_ == null && inputOctetStream_ == null) {
			throw new AlgorithmException("Algorithm.27"); //$NON-NLS-1$
		}
		try {
			byte[] encoded;
			// Octet input is decoded as it is.
			if (inputOctetStream_ != null) {
				encoded = Utils.readFromInputStream(inputOctetStream_);
			} else {
				// the string value of the text nodes of the set (self::text())
				StringBuffer text = new StringBuffer();
				for (int i = 0; i < inputNodeSet_.getLength(); i++) {
					Node node = inputNodeSet_.item(i);
					// Only text and CDATA nodes contribute; other selected nodes, such as elements
					// and attributes, are skipped.
					if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
						text.append(node.getNodeValue());
					}
				}
				// Base64 text is ASCII, so ISO-8859-1 maps each char to exactly one byte.
				encoded = text.toString().getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_);
			}
			// Malformed base64 or a read error becomes Algorithm.10.
			return new ByteArrayInputStream(Utils.base64Decode(encoded));
		} catch (Exception e) {
			throw new AlgorithmException("Algorithm.10", e); //$NON-NLS-1$
		}
	}

	public TransformImplBase64() {
		try {
			setURI(new URI(DEFAULT_ALGORITHM_URI_));
		} catch (URIException uriEx) {
			throw new IXSILRuntimeException("IXSILRuntime.01", uriEx); //$NON-NLS-1$
		}
	}
}
