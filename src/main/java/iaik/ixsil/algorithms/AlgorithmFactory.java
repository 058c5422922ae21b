/*
 * Abstract factory that maps algorithm URIs to transform, digest, signature and canonicalization
 * objects; createFactory takes the concrete subclass name from an init property and instantiates
 * it by reflection.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 * Creates algorithm instances from algorithm URIs. The implementing class is taken from the
 * init property <I>AlgorithmFactory.ImplementingClass</I>.
 */
public abstract class AlgorithmFactory {

	public static AlgorithmFactory createFactory() throws AlgorithmFactoryException {
		String cName = null;
		try {
			cName = IXSILInit.getInitProperty(IXSILConstants.INITPROP_ALGFACTORY_);
			return (AlgorithmFactory) IXSILInit.forName(cName).newInstance();
		} catch (Exception e) {
			throw new AlgorithmFactoryException("AlgorithmFactory.01", new Object[] { cName }, e); //$NON-NLS-1$
		}
	}

	public abstract Transform createTransform(URI algorithmURI) throws AlgorithmFactoryException;

	public abstract DigestAlgorithm createDigestAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;

	public abstract SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;

	public abstract CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI)
			throws AlgorithmFactoryException;
}
