package com.solrator.toolkit.xencrypt.core;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A DataReference of an EncryptedKey's ReferenceList.
 */
final class KeyReference implements ReferenceStatus {

	private final Element reference;

	KeyReference(Element reference) {
		this.reference = reference;
	}

	String getURI() {
		return reference.getAttributeNS(null, "URI");
	}

	/**
	 * A same-document reference is resolved once its document holds no EncryptedData with that Id,
	 * i.e. the data has been decrypted.
	 */
	public boolean isResolved() {
		String uri = getURI();
		// Only a same-document reference ("#id") can be checked here; any other URI always counts
		// as unresolved.
		if (!uri.startsWith("#"))
			return false;
		NodeList l = reference.getOwnerDocument().getElementsByTagNameNS(EncryptedItem.XENC, "EncryptedData");
		// The fragment after '#' must match an EncryptedData Id; "#" alone matches an
		// EncryptedData without an Id.
		for (int i = 0; i < l.getLength(); i++)
			if (uri.substring(1).equals(((Element) l.item(i)).getAttributeNS(null, "Id")))
				return false;
		return true;
	}
}
