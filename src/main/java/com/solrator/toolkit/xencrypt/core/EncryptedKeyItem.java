package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.exceptions.DataReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;

import iaik.ixsil.util.DOMUtils;
import iaik.x509.X509Certificate;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An EncryptedKey: a content key encrypted for a recipient certificate (KeyInfo X509Data with
 * issuer, serial number and subject) or under a named key encryption key (KeyInfo KeyName), with
 * the references to the EncryptedData it opens.
 */
final class EncryptedKeyItem extends EncryptedItem {

	private final Element element;

	private X509Certificate recipient;

	/**
	 * Reads an EncryptedKey element.
	 */
	EncryptedKeyItem(Element element) throws EncryptedKeyException {
		if (!DOMUtils.checkExpandedElementName(element, XENC, "EncryptedKey"))
			throw new EncryptedKeyException("EncryptedKey.01");
		this.element = element;
	}

	/**
	 * Creates the EncryptedKey of an element set: the content key encrypted with the algorithm (its
	 * key and init already set), for the recipient or else the key name.
	 */
	EncryptedKeyItem(ElementSetState set, String id, EncryptionAlgorithm algorithm, byte[] contentKey,
			X509Certificate recipient, String keyName, String[] dataIds) throws EncryptedKeyException {
		elementSet = set;
		this.recipient = recipient;
		try {
			Document doc = set.getHandler().getDocument();
			// The content key is encrypted during construction, with the algorithm exactly as the
			// caller set it up.
			element = create(doc, null, XENC, "EncryptedKey", null);
			setId(element, id);
			create(doc, element, XENC, "EncryptionMethod", null).setAttributeNS(null, "Algorithm",
					algorithm.getURI().toString());
			Element keyInfo = create(doc, element, DS, "KeyInfo", null);
			if (recipient != null) {
				Element x509Data = create(doc, keyInfo, DS, "X509Data", null);
				Element issuerSerial = create(doc, x509Data, DS, "X509IssuerSerial", null);
				// Written in the forms DecryptionState matches: RFC 2253 names it parses again,
				// and the serial as a decimal string compared exactly.
				create(doc, issuerSerial, DS, "X509IssuerName", recipient.getIssuerDN().getRFC2253String());
				create(doc, issuerSerial, DS, "X509SerialNumber", recipient.getSerialNumber().toString());
				create(doc, x509Data, DS, "X509SubjectName", recipient.getSubjectDN().getRFC2253String());
			} else {
				create(doc, keyInfo, DS, "KeyName", keyName);
			}
			create(doc, create(doc, element, XENC, "CipherData", null), XENC, "CipherValue",
					base64(algorithm.encrypt(contentKey)));
			Element list = create(doc, element, XENC, "ReferenceList", null);
			for (int i = 0; i < dataIds.length; i++)
				create(doc, list, XENC, "DataReference", null).setAttributeNS(null, "URI", "#" + dataIds[i]);
		} catch (Exception e) {
			throw new EncryptedKeyException("EncryptedKey.02", e);
		}
	}

	/**
	 * The EncryptedKeys of an EncryptedData: those in its KeyInfo, then those of its document whose
	 * ReferenceList points to it.
	 */
	static Vector find(Element encryptedData) throws EncryptedKeyException {
		// Keys inside KeyInfo come first, then referencing keys in document order; DecryptionState
		// tries them in this order. Each element is listed once.
		Vector keys = new Vector();
		Vector elements = new Vector();
		for (Node n = encryptedData.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && DOMUtils.checkExpandedElementName((Element) n, DS, "KeyInfo"))
				for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling())
					if (k.getNodeType() == Node.ELEMENT_NODE && DOMUtils.checkExpandedElementName((Element) k, XENC, "EncryptedKey"))
						elements.addElement(k);
		// Searches the whole owner document, so referencing keys are found only when the
		// EncryptedData is in it and its Id matches the DataReference URI.
		NodeList refs = encryptedData.getOwnerDocument().getElementsByTagNameNS(XENC, "DataReference");
		for (int i = 0; i < refs.getLength(); i++) {
			Element ref = (Element) refs.item(i);
			// The grandparent is the EncryptedKey only when the DataReference sits in that key's
			// ReferenceList.
			Node key = ref.getParentNode().getParentNode();
			if (("#" + encryptedData.getAttributeNS(null, "Id")).equals(ref.getAttributeNS(null, "URI"))
					&& key != null && key.getNodeType() == Node.ELEMENT_NODE
					&& DOMUtils.checkExpandedElementName((Element) key, XENC, "EncryptedKey")
					&& !elements.contains(key))
				elements.addElement(key);
		}
		for (int i = 0; i < elements.size(); i++)
			keys.addElement(new EncryptedKeyItem((Element) elements.elementAt(i)));
		return keys;
	}

	KeyReference[] getDataReferences() throws DataReferenceException {
		Element list = child(element, XENC, "ReferenceList");
		NodeList refs = list == null ? null : list.getElementsByTagNameNS(XENC, "DataReference");
		// A missing ReferenceList gives an empty array; one DataReference without a URI fails the
		// whole call.
		KeyReference[] result = new KeyReference[refs == null ? 0 : refs.getLength()];
		for (int i = 0; i < result.length; i++) {
			if (!((Element) refs.item(i)).hasAttributeNS(null, "URI"))
				throw new DataReferenceException("DataReference.01");
			result[i] = new KeyReference((Element) refs.item(i));
		}
		return result;
	}

	/**
	 * The recipient's certificate, known for keys created by an Encryptor.
	 */
	X509Certificate getRecipientCertificate() {
		return recipient;
	}

	Element getElement() {
		return element;
	}

	String getAlgorithm() {
		return child(element, XENC, "EncryptionMethod").getAttributeNS(null, "Algorithm");
	}

	byte[] getCipherValue() {
		return base64(child(child(element, XENC, "CipherData"), XENC, "CipherValue").getTextContent());
	}

	/**
	 * The text of the first KeyInfo descendant with this local name in the XML Signature namespace
	 * (KeyName, X509IssuerName, X509SerialNumber, X509SubjectName), or null.
	 */
	String getKeyInfoText(String localName) {
		Element keyInfo = child(element, DS, "KeyInfo");
		// Searches all KeyInfo descendants, so nested X509Data counts; only the first match is
		// used, with its text trimmed.
		Node n = keyInfo == null ? null : keyInfo.getElementsByTagNameNS(DS, localName).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	/**
	 * The recipient's subject, else the issuer of the recipient's certificate, else the key name.
	 */
	String getRecipientName() {
		// Subject first; the issuer fallback names the certificate's issuer, not the recipient.
		String name = getKeyInfoText("X509SubjectName");
		if (name == null)
			name = getKeyInfoText("X509IssuerName");
		return name == null ? getKeyInfoText("KeyName") : name;
	}
}
