package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

/**
 * The certificate extension by which the CA permits the export of the user's keys to a PKCS#12 file:
 * PKCS12ExportPermission ::= BOOLEAN. Its identifier is not given in the toolkit's sources; it is chosen
 * here once.
 */
public class PKCS12ExportPermission extends V3Extension {

	/**
	 * Certificates carrying this extension must use this same identifier, or it is not read as
	 * this class.
	 */
	public static final ObjectID oid = new ObjectID("1.2.840.113533.7.78.1", "PKCS12ExportPermission");

	static {
		// Runs when the class is loaded. Before that, the library does not map the identifier to
		// this class.
		X509Extensions.register(oid, PKCS12ExportPermission.class);
	}

	/**
	 * False until init has read a value.
	 */
	private boolean permitted;

	/**
	 * Used when the library creates the extension for a registered identifier, before init.
	 */
	public PKCS12ExportPermission() {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public boolean exportPermitted() {
		return permitted;
	}

	public void init(ASN1Object value) throws X509ExtensionException {
		if (!(value instanceof BOOLEAN))
			throw new X509ExtensionException("PKCS12ExportPermission must be a BOOLEAN");
		// Anything other than a BOOLEAN was refused above, so the value is a Boolean.
		permitted = (Boolean) value.getValue();
	}

	public ASN1Object toASN1Object() {
		return new BOOLEAN(permitted);
	}
}
