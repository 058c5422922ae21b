package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithm;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmFactory;
import com.solrator.toolkit.xencrypt.algorithms.EncryptionAlgorithmImplCBC;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedTypeException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * An EncryptedData: either data an Encryptor encrypts (an element or its content, or binary data
 * from a stream) with the content key of its element set, or an EncryptedData element read from a
 * document to decrypt. Each entry registers itself in its handler's EncryptedData map.
 */
final class EncryptedDataEntry extends EncryptedItem {

	static final String ELEMENT = XENC + "Element";

	static final String CONTENT = XENC + "Content";

	private final EncryptionHandler handler;

	/** Element or InputStream to encrypt; null for an entry read from a document. */
	private Object target;

	private String type;

	private String cipherURI;

	private Element encryptedData;

	private byte[] decryptedData;

	private boolean updated;

	/** Id of the EncryptedData. */
	String m_id;

	/**
	 * Data of the element set to encrypt: an element, the Id of an element of the handler's
	 * document, or a stream of binary data. Registered in the map under the given object.
	 */
	EncryptedDataEntry(ElementSetState set, Object data) throws EncryptedDataException {
		elementSet = set;
		handler = set.getHandler();
		target = data instanceof String ? findById(handler.getDocument(), (String) data) : data;
		if (!(target instanceof Element || target instanceof InputStream))
			throw new EncryptedDataException("EncryptedData.01");
		handler.getEncryptedDataMap().put(data, this);
	}

	/**
	 * An EncryptedData element to decrypt, registered in the map under the element.
	 */
	EncryptedDataEntry(EncryptionHandler handler, Element encryptedData) throws EncryptedDataException {
		if (!DOMUtils.checkExpandedElementName(encryptedData, XENC, "EncryptedData"))
			throw new EncryptedDataException("EncryptedData.02");
		this.handler = handler;
		this.encryptedData = encryptedData;
		m_id = encryptedData.getAttributeNS(null, "Id");
		type = encryptedData.getAttributeNS(null, "Type");
		handler.getEncryptedDataMap().put(encryptedData, this);
	}

	String getType() {
		return type;
	}

	void setContentOnly(boolean contentOnly) throws EncryptedDataException {
		if (!(target instanceof Element))
			throw new EncryptedDataException("EncryptedData.03");
		type = contentOnly ? CONTENT : ELEMENT;
	}

	/**
	 * Makes the CipherData a CipherReference to this URI; the cipher text is then kept by the
	 * Encryptor (getCipherText) for the application to store there.
	 */
	void setCipherURI(String uri) {
		cipherURI = uri;
	}

	void setEncryptedDataId(String id) throws EncryptedTypeException {
		if (id == null || id.length() == 0)
			throw new EncryptedTypeException("EncryptedType.01");
		m_id = id;
	}

	void markUpdated() {
		updated = true;
	}

	Element getEncryptedDataElement() {
		return encryptedData;
	}

	Node getEncryptedDataNode() {
		return encryptedData;
	}

	Element getElement() {
		return encryptedData;
	}

	byte[] getDecryptedData() {
		return decryptedData;
	}

	/**
	 * The certificates the content key is encrypted for (entries of an Encryptor).
	 */
	X509Certificate[] getRecipients() {
		return elementSet == null ? null : elementSet.getRecipients();
	}

	/**
	 * The names of the recipients of the EncryptedData's keys (subject, issuer or key name).
	 */
	Vector getRecipientNames() throws EncryptedDataException {
		Vector names = new Vector();
		try {
			Vector keys = EncryptedKeyItem.find(encryptedData);
			for (int i = 0; i < keys.size(); i++) {
				String name = ((EncryptedKeyItem) keys.elementAt(i)).getRecipientName();
				if (name != null && !names.contains(name))
					names.addElement(name);
			}
		} catch (Exception e) {
			throw new EncryptedDataException("EncryptedData.04", e);
		}
		return names;
	}

	Method getEncryptionMethod() {
		return new Method();
	}

	Method getEncryptionAlgorithm() {
		return new Method();
	}

	/**
	 * The content encryption method: of the element set, or named by the EncryptionMethod element.
	 */
	final class Method {

		String getAlgorithm() throws Exception {
			if (encryptedData == null)
				return elementSet.getEncryptionMethod().getURI().toString();
			return child(encryptedData, XENC, "EncryptionMethod").getAttributeNS(null, "Algorithm");
		}

		EncryptionAlgorithm getAlgorithmIdentifier() throws Exception {
			return EncryptionAlgorithmFactory.createEncryptionAlgorithm(new URI(getAlgorithm()));
		}
	}

	/**
	 * Encrypts the data with the content key of the element set into a new EncryptedData element
	 * (not yet in the document). The first EncryptedData of the set holds the set's EncryptedKeys
	 * in its KeyInfo, the others a RetrievalMethod to each.
	 */
	void encrypt() throws EncryptedDataException {
		try {
			byte[] plain;
			if (target instanceof InputStream) {
				plain = Utils.readFromInputStream((InputStream) target);
			} else {
				if (type == null)
					type = ELEMENT;
				plain = serialize((Element) target, CONTENT.equals(type));
			}
			EncryptedKeyItem[] keys = elementSet.prepare();
			EncryptionAlgorithm cipher = elementSet.getEncryptionMethod();
			cipher.initEncrypt();
			byte[] cipherText = cipher.encrypt(plain);

			Document doc = handler.getDocument();
			Element ed = create(doc, null, XENC, "EncryptedData", null);
			setId(ed, m_id);
			if (type != null)
				ed.setAttributeNS(null, "Type", type);
			create(doc, ed, XENC, "EncryptionMethod", null).setAttributeNS(null, "Algorithm", cipher.getURI().toString());
			Element keyInfo = create(doc, ed, DS, "KeyInfo", null);
			for (int i = 0; i < keys.length; i++) {
				Element key = keys[i].getElement();
				if (key.getParentNode() == null) {
					keyInfo.appendChild(key);
				} else {
					Element method = create(doc, keyInfo, DS, "RetrievalMethod", null);
					method.setAttributeNS(null, "URI", "#" + key.getAttributeNS(null, "Id"));
					method.setAttributeNS(null, "Type", XENC + "EncryptedKey");
				}
			}
			Element cipherData = create(doc, ed, XENC, "CipherData", null);
			if (cipherURI == null) {
				create(doc, cipherData, XENC, "CipherValue", base64(cipherText));
			} else {
				create(doc, cipherData, XENC, "CipherReference", null).setAttributeNS(null, "URI", cipherURI);
				((Encryptor) handler).setCipherText(m_id, cipherText);
			}
			encryptedData = ed;
		} catch (EncryptedDataException e) {
			throw e;
		} catch (Exception e) {
			throw new EncryptedDataException("EncryptedData.05", e);
		}
	}

	/**
	 * Puts the EncryptedData in place of the element (or its content) once.
	 */
	void update() {
		if (updated || !(target instanceof Element) || ((Element) target).getParentNode() == null)
			return;
		Element e = (Element) target;
		if (CONTENT.equals(type)) {
			while (e.hasChildNodes())
				e.removeChild(e.getFirstChild());
			e.appendChild(encryptedData);
		} else {
			e.getParentNode().replaceChild(encryptedData, e);
		}
		markUpdated();
	}

	/**
	 * Decrypts the cipher text with the content key from the EncryptedKeys the handler can open.
	 * Decrypted binary data (neither Element nor Content) is also added to the Decryptor's list.
	 */
	void decrypt() throws EncryptedDataException, ReferenceResolverException {
		DecryptionState state = handler instanceof Decryptor ? ((Decryptor) handler).getState()
				: ((Encryptor) handler).getProcessor();
		byte[] key = state.getContentKey(encryptedData);
		byte[] cipherText = readCipherText();
		try {
			EncryptionAlgorithmImplCBC cipher = (EncryptionAlgorithmImplCBC) getEncryptionAlgorithm().getAlgorithmIdentifier();
			cipher.setSecretKey(key);
			cipher.initDecrypt(null, null);
			decryptedData = cipher.decrypt(cipherText);
		} catch (Exception e) {
			throw new EncryptedDataException("EncryptedData.06", e);
		}
		if (!ELEMENT.equals(type) && !CONTENT.equals(type) && handler instanceof Decryptor)
			((Decryptor) handler).m_decryptedBinary.addElement(decryptedData);
	}

	private byte[] readCipherText() throws ReferenceResolverException {
		Element cipherData = child(encryptedData, XENC, "CipherData");
		Element value = child(cipherData, XENC, "CipherValue");
		if (value != null)
			return base64(value.getTextContent());
		Element reference = child(cipherData, XENC, "CipherReference");
		try {
			java.net.URL url = new java.net.URL(reference.getAttributeNS(null, "URI"));
			// only cipher text on a web server: no local file, and no host of this machine or its network
			InetAddress host = InetAddress.getByName(url.getHost());
			if (!url.getProtocol().matches("https?") || host.isLoopbackAddress() || host.isAnyLocalAddress()
					|| host.isLinkLocalAddress() || host.isSiteLocalAddress())
				throw new IOException("CipherReference to a local file or host: " + url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			InputStream in = connection.getInputStream();
			try {
				return Utils.readFromInputStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new ReferenceResolverException("ReferenceResolver.01", e);
		}
	}

	/**
	 * The element, or its child nodes, as UTF-8 XML.
	 */
	private static byte[] serialize(Element e, boolean contentOnly) throws Exception {
		DOMImplementationLS ls = (DOMImplementationLS) e.getOwnerDocument().getImplementation().getFeature("LS", "3.0");
		LSSerializer serializer = ls.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		Node node = e;
		if (contentOnly) {
			DocumentFragment content = e.getOwnerDocument().createDocumentFragment();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				content.appendChild(n.cloneNode(true));
			node = content;
		}
		return serializer.writeToString(node).getBytes("UTF-8");
	}
}
