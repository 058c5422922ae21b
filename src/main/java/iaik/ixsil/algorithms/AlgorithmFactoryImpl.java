package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 * Maps an algorithm URI to the class named for it in the algorithm properties.
 */
public class AlgorithmFactoryImpl extends AlgorithmFactory {

	/**
	 * Creates an instance of the class configured for the URI, which must be of the given type.
	 */
	protected Algorithm create(URI algorithmURI, Class type) throws AlgorithmFactoryException {
		// The algorithm properties map the URI string to a class name; an unmapped URI fails with
		// AlgorithmFactory.02.
		String cName = IXSILInit.getAlgorithmProperty(algorithmURI.toString());
		if (cName == null) {
			throw new AlgorithmFactoryException("AlgorithmFactory.02", new Object[] { algorithmURI.toString() }); //$NON-NLS-1$
		}
		Object algorithm;
		try {
			// The class needs a public no-argument constructor; any instantiation error becomes
			// AlgorithmFactory.01.
			algorithm = IXSILInit.forName(cName).newInstance();
		} catch (Exception e) {
			throw new AlgorithmFactoryException("AlgorithmFactory.01", new Object[] { cName }, e); //$NON-NLS-1$
		}
		// Guards the casts below: a configured class of the wrong kind, e.g. a digest under a
		// transform URI, fails with AlgorithmFactory.03 instead of ClassCastException.
		if (!type.isInstance(algorithm)) {
			throw new AlgorithmFactoryException("AlgorithmFactory.03", new Object[] { //$NON-NLS-1$
					algorithmURI.toString(), type.getName() });
		}
		return (Algorithm) algorithm;
	}

	public Transform createTransform(URI algorithmURI) throws AlgorithmFactoryException {
		return (Transform) create(algorithmURI, Transform.class);
	}

	public DigestAlgorithm createDigestAlgorithm(URI algorithmURI) throws AlgorithmFactoryException {
		return (DigestAlgorithm) create(algorithmURI, DigestAlgorithm.class);
	}

	public SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI) throws AlgorithmFactoryException {
		return (SignatureAlgorithm) create(algorithmURI, SignatureAlgorithm.class);
	}

	public CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI) throws AlgorithmFactoryException {
		return (CanonicalizationAlgorithm) create(algorithmURI, CanonicalizationAlgorithm.class);
	}
}
