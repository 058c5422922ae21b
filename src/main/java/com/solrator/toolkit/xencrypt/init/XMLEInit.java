package com.solrator.toolkit.xencrypt.init;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 * Configuration of the XML encryption classes. They parse, serialize and select with the XML
 * signature engine, so creating an instance initializes IXSIL from the given init properties; the
 * encryption keys (e.g. <code>KeyWrapAlgorithmFactory.ImplementingClass</code>) are read from the
 * same file. Encryptors and decryptors lock on their instance while they parse.
 */
public class XMLEInit {

	/**
	 * @param initPropertiesLocation the init properties, as for <code>IXSILInit.init(URI)</code>
	 */
	public XMLEInit(URI initPropertiesLocation) throws InitException {
		// Initialization is static, so the properties apply process-wide rather than to this
		// instance.
		IXSILInit.init(initPropertiesLocation);
	}

	/**
	 * Reads the static configuration that the constructor set up.
	 */
	public static String getInitProperty(String name) {
		return IXSILInit.getInitProperty(name);
	}
}
