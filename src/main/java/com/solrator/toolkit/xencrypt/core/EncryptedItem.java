package com.solrator.toolkit.xencrypt.core;

import iaik.ixsil.util.DOMUtils;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An EncryptedData or EncryptedKey, with the element set it belongs to when it is created by an
 * Encryptor (null when read from a document). Also holds the DOM helpers of the model classes.
 */
abstract class EncryptedItem {

	static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

	static final String DS = "http://www.w3.org/2000/09/xmldsig#";

	ElementSetState elementSet;

	ElementSetState getElementSet() {
		return elementSet;
	}

	/**
	 * Creates an XML Encryption (prefix xenc) or XML Signature (prefix ds) element, declaring its
	 * namespace unless the parent is in the same one, appended to the parent and holding the text
	 * if these are given.
	 */
	static Element create(Document doc, Element parent, String ns, String localName, String text) {
		// Every namespace other than XML Encryption gets the ds prefix.
		String prefix = ns.equals(XENC) ? "xenc" : "ds";
		Element e = doc.createElementNS(ns, prefix + ":" + localName);
		// The declaration is left out only under a parent in the same namespace, which then
		// supplies the prefix binding.
		if (parent == null || !ns.equals(parent.getNamespaceURI()))
			e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
		if (text != null)
			e.appendChild(doc.createTextNode(text));
		if (parent != null)
			parent.appendChild(e);
		return e;
	}

	static Element child(Element parent, String ns, String localName) {
		return parent == null ? null : DOMUtils.getChildElementByTagNameNS(parent, ns, localName, 1);
	}

	/**
	 * Sets the Id attribute and declares it as the element's ID.
	 */
	static void setId(Element e, String id) {
		e.setAttributeNS(null, "Id", id);
		// Declaring it as ID lets getElementById find the new element; findById below walks the
		// tree and does not need it.
		e.setIdAttributeNS(null, "Id", true);
	}

	/**
	 * The element at or below the node whose Id attribute has the value, or null.
	 */
	static Element findById(Node node, String id) {
		if (node.getNodeType() == Node.ELEMENT_NODE && id.equals(((Element) node).getAttributeNS(null, "Id")))
			return (Element) node;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element e = findById(n, id);
			if (e != null)
				return e;
		}
		return null;
	}

	static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	static byte[] base64(String text) {
		// The MIME decoder accepts line breaks inside the Base64 text; trim drops surrounding
		// whitespace.
		return Base64.getMimeDecoder().decode(text.trim());
	}
}
