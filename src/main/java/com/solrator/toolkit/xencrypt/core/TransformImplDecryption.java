/*
 * Runs an XML decryption transform in one of two modes, chosen by whether setParameters has been
 * called. With parameters, transform() repeatedly collects EncryptedData Ids from the node set,
 * drops those listed in Except elements, decrypts the rest with a fresh Decryptor, and continues
 * on the decrypted document. Without parameters, the input passes through unchanged and an Except
 * child is written for each EncryptedData Id found. In that case toElement must be called before
 * transform(), because the Except elements are added to the element it built. Users registered
 * through setUser are handed to every Decryptor created, and the recipient names found are
 * gathered in recipients.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.CanonicalXMLSerializerException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerImpl;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformImplDecryption extends Transform {
	Vector recipients;
	Vector users;
	private static XMLEInit initializer = null;
	private Decryptor decryptor;
	private Vector pendingIds;
	private String encryptedDataIds[];
	private Vector exceptUris;
	private boolean parametersSet;
	private Element transformElement;
	private Document document = null;
	private static boolean trace = true;

	protected static final String DEFAULT_ALGORITHM_URI =
		"http://www.w3.org/2001/04/decrypt#";

	/**
	 * The Decryptor uses the initializer shared by the whole class. Every user added through
	 * setUser is registered with it, in the order they were added. The recipients vector fetched
	 * here is only used for the trace count.
	 */
	private Decryptor createDecryptor(InputStream inputStream) throws UserNotLoggedInException, EncryptionHandlerException {
		Decryptor decryptor = new Decryptor(initializer, inputStream);
		Vector recipients = decryptor.getRecipients();
		if (trace) {
			System.out.println("There are " + recipients.size() + " recipients for this document:");
		}
		for (int i=0; i<users.size(); i++) {
			decryptor.addUser( (User)users.elementAt(i));
		}
		return decryptor;
	}

	/**
	 * Returns the first xenc EncryptedData element in the decryptor's document whose Id matches
	 * keyName ignoring case, or null if none matches.
	 */
	private Element findEncryptedData(String keyName) throws DecryptorException {
		Element key = null;
		boolean validated = decryptor.isValidated();
		if (validated) {
			Element e = decryptor.getDocument().getElementById(keyName);
		}

		NodeList nl = decryptor.getDocument().getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
		for (int i = 0; i < nl.getLength(); i++) {
			Element k = (Element) nl.item(i);
			if (k.getAttribute("Id").equalsIgnoreCase(keyName)) {
				key = k;
				// Setting i to the length ends the scan, so a later element with the same Id,
				// compared ignoring case, is never returned.
				i = nl.getLength();	// Can only be one key w/specified ID
			}
		}
		return key;
	}

	/**
	 * Does nothing when pendingIds is empty. Otherwise it serializes the node set canonically,
	 * parses it into a new Decryptor, merges the recipient names of each pending element into
	 * recipients, and then decrypts those elements in pendingIds order.
	 */
	private void decryptAll(NodeList nl) throws UnsupportedEncodingException, CanonicalXMLSerializerException, IOException, UserNotLoggedInException, FileNotFoundException, DecryptorException, EncryptionHandlerException
	{
		if (pendingIds.size() == 0) {
			return;
		}
		InputStream in = CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(nl, true).serialize();

		byte[] inData = new byte[in.available()];
		in.read(inData);
		in.close();
		String decrypt = new String(inData, "UTF8");
		// The canonical output may hold several top-level nodes, so it is wrapped in a single root
		// to make it parse as one document.
		String wrapped = "<dummy>" + decrypt + "</dummy>";

		decryptor = createDecryptor( new ByteArrayInputStream(wrapped.getBytes("UTF8")));

		// keys runs parallel to pendingIds, so index i in each refers to the same Id; an Id with
		// no matching element adds null.
		Vector keys = new Vector();
		for (int i = 0; i < pendingIds.size(); i++) {
			keys.addElement(findEncryptedData((String) pendingIds.elementAt(i)));
		}

		for (int i=0; i<keys.size(); i++) {
			Vector rec = decryptor.getRecipients(((Element)keys.elementAt(i)));

			for (int j=0; j<rec.size(); j++) {
				String dn = (String) rec.elementAt(j);
				if (trace) {
					System.out.println(dn);
				}
				boolean b = false;
				// A name is added only if no stored entry equals it ignoring case, so recipients
				// stays free of case-insensitive duplicates across every call.
				for (int k=0; k<recipients.size(); k++) {
					if ((((String) recipients.elementAt(k)).equalsIgnoreCase(dn))) {
						b = true;
						k = recipients.size();
					}
				}
				if (!b) {
					recipients.addElement(dn);
				}
			}
		}

		for (int i = 0; i < keys.size(); i++) {
			decryptor.decrypt( (Element) keys.elementAt(i));
			if (trace) {
				System.out.println("Decrypted: " + (String)pendingIds.elementAt(i) );
			}
		}

		decryptor.decryptComplete();
	}

	/**
	 * getElementsByTagNameNS returns all descendants, so the parent check keeps only direct
	 * children of docElem.
	 */
	private Vector getChildElements(Element docElem, String namespaceUri, String keyEncrption) {
		Element myElement = docElem;
		Vector children = new Vector();
		NodeList nl = docElem.getElementsByTagNameNS(namespaceUri, keyEncrption);

		if (trace) {
			System.out.println("Decrypt Transform has " + nl.getLength() + " " + keyEncrption + " descendents.");
		}
		for (int i=0; i<nl.getLength(); i++) {
			Node nd = nl.item(i);
			if (nd.getParentNode().equals(docElem)) {
				children.addElement(nd);
			}
		}
		return children;
	}

	/**
	 * Stores the URI of each direct Except child of the transform element, rebuilt through URI, in
	 * exceptUris. Any failure while reading them becomes "Algorithm.109". The Algorithm attribute
	 * is only traced.
	 */
	private void readExcepts() throws AlgorithmException {
		Attr a = transformElement.getAttributeNode("Algorithm");
		if (a != null) {
			String value = a.getValue();
			if (trace) {
				System.out.println("\"Algorithm\" attribute = " + value);
			}
		}
		try {
			Vector except = getChildElements( transformElement, DEFAULT_ALGORITHM_URI, "Except");
			if (trace) {
				System.out.println("There are " + except.size() + " " + "Except" + " elements");
			}
			for (int i=0; i<except.size(); i++) {
				Attr uri = ( (Element) except.elementAt(i)).getAttributeNode("URI");
				if (uri != null ) {
					URI xuri = new URI(uri.getValue());

					this.exceptUris.addElement((xuri.toString()));
					if (trace) {
						System.out.println("URI = " + xuri.toString());
					}
				}
			}
		}catch (Exception e) {
			throw new AlgorithmException( "Algorithm.109" );
		}
	}

	/**
	 * Requires toElement to have run first, since it uses both document and transformElement.
	 */
	private void writeExcepts() {


		// Adds an Except element for each collected EncryptedData Id.
		if (encryptedDataIds == null) {
			return;
		}

		if (encryptedDataIds.length == 0) {
			return;
		}

		// Prepare URIs in a vector for Except elements
		Vector uris = new Vector();
		for (int i=0; i<encryptedDataIds.length; i++) {
			// Only the fragment part is set, giving a same-document reference. computeIdsToDecrypt
			// builds its URIs the same way, so the strings can be compared.
			URI uri = new URI(null, null, null, null, encryptedDataIds[i]);
			uris.addElement(uri.toString());
		}

		String ns = "http://www.w3.org/2001/04/decrypt#";
		String tg = "dcrpt:";

		for (int i=0; i<uris.size(); i++ ) {

			Element newElement = document.createElementNS(ns, tg + "Except");
			// "dcrpt:" minus its trailing colon gives "dcrpt", so each element declares
			// xmlns:dcrpt for the decrypt namespace.
			String prefix = tg.substring(0, tg.length() - 1);
			newElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);

			newElement.setAttributeNS(null,"URI", (String) uris.elementAt(i) );
			transformElement.appendChild(newElement);
		}
	}


	/**
	 * Rebuilds pendingIds from scratch with each collected Id whose fragment URI string does not
	 * exactly equal an exceptUris entry. This match is case-sensitive, unlike the one in
	 * findEncryptedData.
	 */
	private void computeIdsToDecrypt() {
		pendingIds.clear();

		if (encryptedDataIds == null) {
			return;
		}

		if (encryptedDataIds.length == 0) {
			return;
		}

		for (int i = 0; i < encryptedDataIds.length; i++) {
			URI u = new URI(null, null, null, null, encryptedDataIds[i]);
			String uri = u.toString();
			boolean bl = false;
			for (int j=0; j < exceptUris.size(); j++) {
				if (uri.equals((String)exceptUris.elementAt(j))) {
					bl = true;
					j = exceptUris.size();
				}
			}
			if (!bl) {
				pendingIds.addElement(encryptedDataIds[i]);
			}
		}

		if (trace) {
			System.out.println("There are " + pendingIds.size() + " EncryptedData elements that must be decrypted.");
		}
	}

	/**
	 * Matches on local name alone, so an element named EncryptedData in any namespace counts.
	 * encryptedDataIds stays null when no Id is found.
	 */
	private void collectEncryptedDataIds(NodeList nl) {
		Vector temp = new Vector();
		encryptedDataIds = null;

		if (trace) {
			System.out.println("There are " + nl.getLength() + " nodes to search");
		}
		// Walked backwards, so ids come out in reverse document order. An EncryptedData without an
		// Id attribute is skipped.
		for (int i = nl.getLength() - 1; i >= 0; i--) {
			Node c = nl.item(i);
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				if (c.getLocalName().equals("EncryptedData")) {
					Attr idAttr = ( (Element) c).getAttributeNode("Id");
					if (idAttr != null) {
						temp.addElement(idAttr.getValue());
					}
				}
			}
		}
		if (trace) {
			System.out.println("There are " + temp.size() + " EncryptedData elements");
		}
		if (temp.size() == 0) {
			return;
		} else {
			encryptedDataIds = new String[temp.size()];
			temp.copyInto(encryptedDataIds);
		}
	}

	/**
	 * In this mode the input node set is returned unchanged; the only effect is the Except
	 * elements added to the transform element.
	 */
	private NodeList transformNodeSet() {
		collectEncryptedDataIds(inputNodeSet_);
		writeExcepts();
		return inputNodeSet_;
	}

	/**
	 * Each pass replaces nodeSet with the nodes of the decrypted document, so EncryptedData
	 * elements revealed by one pass are found by the next. The loop ends once every remaining Id
	 * is excepted or none are left. Any failure inside a pass becomes "Algorithm.107".
	 */
	private NodeList decryptIteratively(NodeList nodeSet) throws AlgorithmException {
		for (; ; ) {
			collectEncryptedDataIds(nodeSet);
			computeIdsToDecrypt(); // fills pendingIds
			if (pendingIds.size() == 0) {
				break;
			}

			try {
				decryptAll(nodeSet);
				Document doc = decryptor.toDocument();

				XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
				// The expression selects every node below the root, together with all attributes
				// and namespace nodes.
				xpathUtils.setupContext( "(.//. | .//@* | .//namespace::*)", doc, null, null );
				NodeList nsNodeSet = xpathUtils.selectNodeSet( doc );

				ArrayList list = new ArrayList();
				// skip the first two nodes
				for (int i = 2; i < nsNodeSet.getLength(); i++) {
					list.add( nsNodeSet.item(i) );
				}
				nodeSet = DOMUtils.listToNodeList(list);
				if (trace)
				{
					System.out.println("AFTER decryption: " + nodeSet.getLength() + " nodes.");
				}

			} catch (Exception e) {
				throw new AlgorithmException( "Algorithm.107", e );
			}
		}
		return nodeSet;
	}

	/**
	 * Needs an input node set or octet stream; having neither raises "Algorithm.108". An octet
	 * stream is parsed and turned into a node set of every node, attribute and namespace node,
	 * which replaces inputNodeSet_.
	 */
	public Object transform() throws AlgorithmException {
		if (inputNodeSet_ != null || inputOctetStream_ != null) {
			if (inputNodeSet_ == null) {
				try {
					Document doc = DOMUtils.createDocumentFromXMLInstance( inputOctetStream_, inputURI_,
											 2,
											 null, null );
					XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
					xpathUtils.setupContext( "(.//. | .//@* | .//namespace::*)", doc, null, null );
					inputNodeSet_ = xpathUtils.selectNodeSet( doc );
				} catch (Exception e) {
					throw new AlgorithmException( "Algorithm.106", e );
				}
			}
			if (trace) {
				System.out.println("BEFORE decryption: " + inputNodeSet_.getLength() + " nodes.");
			}
			Element ele=null;
			return (parametersSet ? decryptIteratively(inputNodeSet_) : transformNodeSet());
		} else {
			throw new AlgorithmException( "Algorithm.108" );
		}
	}

	/**
	 * Builds an empty signature Transform element whose Algorithm attribute is this transform's
	 * URI. It keeps the document and the element so writeExcepts can append to them later. Fails
	 * with "Algorithm.20" when no URI is set.
	 */
	public Element toElement(Document doc) throws AlgorithmException {
		Utils.checkArgForNull( doc, "document" );
		if (uri_ == null)
			throw new AlgorithmException("Algorithm.20");
		this.document = doc;
		this.transformElement = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
								IXSILInit.getInitProperty( "namespacePrefix.XMLSignature") + "Transform");
		transformElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", uri_.toString());
		return transformElement;
	}

	/**
	 * Switches to decrypt mode. exceptUris is never cleared, so calling this again adds the new
	 * Excepts to the earlier ones.
	 */
	public void setParameters(Element paramsElement) throws AlgorithmException {
		Utils.checkArgForNull(paramsElement, "transformElement");
		parametersSet = true;
		transformElement = paramsElement;
		readExcepts();
	}

	/**
	 * Returns null until setParameters has run; after that it returns the field itself, which
	 * grows with each decryptAll.
	 */
	public Vector getRecipients() {
		if (!parametersSet) {
			return null;
		}
		return recipients;
	}

	public Vector getUsers() {
		if (!parametersSet) {
			return null;
		}
		return users;
	}

	public void setUser(User u) {
		users.addElement(u);
	}

	/**
	 * The field is static, so this changes the initializer used by the Decryptors of every
	 * instance.
	 */
	public void setInitializer(XMLEInit initializer) {
		TransformImplDecryption.initializer = initializer;
	}

	/**
	 * trace is enabled when the system property holds an integer above 0. Because trace is static,
	 * each construction resets it for all instances. A URIException raised here is rethrown
	 * unchecked as "XMLERuntime.01".
	 */
	public TransformImplDecryption() {
		document = null;
		transformElement = null;
		parametersSet = false;
		exceptUris = new Vector();
		encryptedDataIds = null;
		pendingIds = new Vector();
		users = new Vector();
		recipients = new Vector();
		trace = (Integer.getInteger("com.solrator.toolkit.xencrypt.core.TransformImplDecryption.trace", 0).intValue() > 0);
		try {
			setURI(new URI("http://www.w3.org/2001/04/decrypt#"));
		} catch (URIException e) {
			throw new XMLERuntimeException( "XMLERuntime.01", e );
		}
	}
}
