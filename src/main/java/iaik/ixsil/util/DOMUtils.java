package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Static DOM helpers: parsing, child lookup, ID registration and serialization.
 */
public class DOMUtils {

    /** Parse mode: validate against the schemas given by the caller and the init property DOMUtils.SignatureSchema. */
    public static final int VALIDATING_ = 0;

    /**
     * Parses an XML instance. Every element's unqualified Id attribute is registered as DOM ID,
     * so same-document references and the XPath id() function find it.
     *
     * @param in the XML octets
     * @param baseURI the base URI of the instance, or null
     * @param mode VALIDATING_, or 1 (not validating) or 2 (the octet input of a transform), both namespace aware, not validating
     * @param schemaLocations pairs "namespace location" separated by white space (mode VALIDATING_)
     * @param schemaImports further schema locations separated by white space (mode VALIDATING_)
     */
    public static Document createDocumentFromXMLInstance(InputStream in, URI baseURI, int mode,
            String schemaLocations, String schemaImports) throws DOMUtilsException {
        // in must not be null; baseURI may be null, and then relative references in the instance
        // have no base to resolve against.
        Utils.checkArgForNull(in, "in");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // CDATA sections join the text beside them in one text node, as XPath and the canonicalizer see it
            dbf.setCoalescing(true);
            // These three features keep the parser from reading external entities or an external
            // DTD, so parsing opens no resource besides the given stream.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Only mode VALIDATING_ attaches a schema; modes 1 and 2 are treated the same here.
            if (mode == VALIDATING_) {
                List sources = new ArrayList();
                if (schemaLocations != null) {
                    StringTokenizer st = new StringTokenizer(schemaLocations);
                    // every second token is a location
                    while (st.hasMoreTokens()) {
                        st.nextToken();
                        if (st.hasMoreTokens())
                            sources.add(new StreamSource(st.nextToken()));
                    }
                }
                if (schemaImports != null) {
                    StringTokenizer st = new StringTokenizer(schemaImports);
                    while (st.hasMoreTokens())
                        sources.add(new StreamSource(st.nextToken()));
                }
                // The signature schema location is resolved against IXSILInit.getInitPropertiesURI
                // when that is known, otherwise used as given.
                String sigSchema = IXSILInit.getInitProperty(IXSILConstants.INITPROP_DOMUTILS_SIGNATURE_SCHEMA_);
                if (sigSchema != null) {
                    URI base = IXSILInit.getInitPropertiesURI();
                    URI loc = base == null ? new URI(sigSchema) : URI.absolutizeURI(base, new URI(sigSchema));
                    sources.add(new StreamSource(loc.toString()));
                }
                // Validating with no schema at all fails as DOMUtils.01 instead of parsing without
                // validation.
                if (sources.isEmpty())
                    throw new DOMUtilsException("DOMUtils.01");
                dbf.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
                        (Source[]) sources.toArray(new Source[sources.size()])));
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Warnings are ignored, but any error, including a validity error, aborts the parse
            // and ends up as DOMUtils.02.
            db.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            InputSource source = new InputSource(in);
            // The system ID gives relative references inside the instance their base.
            if (baseURI != null)
                source.setSystemId(baseURI.toString());
            Document doc = db.parse(source);
            // Without a DTD or a schema ID type, Id is an ordinary attribute; registering it is
            // what lets getElementById find it.
            registerIdAttributes(doc.getDocumentElement());
            return doc;
        } catch (DOMUtilsException e) {
            throw e;
        } catch (Exception e) {
            throw new DOMUtilsException("DOMUtils.02", e);
        }
    }

    private static void registerIdAttributes(Element elem) {
        // A null namespace matches only an unqualified Id, never a prefixed one.
        Attr id = elem.getAttributeNodeNS(null, "Id");
        if (id != null)
            elem.setIdAttributeNode(id, true);
        // Recursion depth equals the element nesting depth of the document.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                registerIdAttributes((Element) n);
    }

    /**
     * Creates an empty, namespace aware document.
     */
    public static Document createDocumentFromScratch() throws DOMUtilsException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new DOMUtilsException("DOMUtils.03", e);
        }
    }

    /**
     * Returns the child element with the given expanded name at the given position (starting with
     * 1) among the children with that name, or null.
     */
    public static Element getChildElementByTagNameNS(Element parent, String namespaceURI, String localName, int position) {
        // Only matching elements advance count, so position 2 is the second matching child;
        // position 0 or below never matches and gives null.
        int count = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && checkExpandedElementName((Element) n, namespaceURI, localName)
                    && ++count == position)
                return (Element) n;
        }
        return null;
    }

    /**
     * Checks whether the element has the given namespace URI (null for none) and local name.
     */
    public static boolean checkExpandedElementName(Element elem, String namespaceURI, String localName) {
        if (elem == null)
            return false;
        String ns = elem.getNamespaceURI();
        // A null namespaceURI matches only elements in no namespace; localName must not be null.
        return (namespaceURI == null ? ns == null : namespaceURI.equals(ns)) && localName.equals(elem.getLocalName());
    }

    /**
     * Wraps a list of nodes as node list.
     */
    public static NodeList listToNodeList(final List list) {
        // A view, not a copy: changes to the list show through; an index out of range gives null.
        return new NodeList() {
            public Node item(int index) {
                return (index < 0 || index >= list.size()) ? null : (Node) list.get(index);
            }

            public int getLength() {
                return list.size();
            }
        };
    }

    /**
     * Declares the attribute of the element that holds the given value (Id preferred) as its ID.
     * Fails if another element of the document already carries that ID.
     */
    public static void registerID(Document doc, Element elem, String id) throws DOMUtilsException {
        // Registering the same value again on the same element is allowed.
        Element present = doc.getElementById(id);
        if (present != null && present != elem)
            throw new DOMUtilsException("DOMUtils.04", new java.lang.Object[] { id });
        // After Id, any attribute whose value equals id is taken, the first in attribute map
        // order.
        Attr attr = findAttr(elem, id);
        if (attr == null)
            throw new DOMUtilsException("DOMUtils.05", new java.lang.Object[] { id });
        elem.setIdAttributeNode(attr, true);
    }

    /**
     * Removes the ID declaration for the given value; an unknown ID is ignored.
     */
    public static void unregisterID(Document doc, String id) throws DOMUtilsException {
        Element elem = doc.getElementById(id);
        if (elem == null)
            return;
        Attr attr = findAttr(elem, id);
        // Only an attribute still declared as ID is cleared; other attributes with the value stay
        // untouched.
        if (attr != null && attr.isId())
            elem.setIdAttributeNode(attr, false);
    }

    private static Attr findAttr(Element elem, String value) {
        Attr attr = elem.getAttributeNodeNS(null, "Id");
        if (attr != null && value.equals(attr.getValue()))
            return attr;
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            if (value.equals(attrs.item(i).getNodeValue()))
                return (Attr) attrs.item(i);
        return null;
    }

    /**
     * Sets an attribute; a null value removes it. An empty prefix gives an unprefixed name.
     */
    public static void setAttribute(Element elem, String namespaceURI, String prefix, String localName, String value) {
        // Removal goes by namespace and local name; the prefix plays no part.
        if (value == null)
            elem.removeAttributeNS(namespaceURI, localName);
        else
            elem.setAttributeNS(namespaceURI, (prefix == null || prefix.length() == 0) ? localName : prefix + ":"
                    + localName, value);
    }

    /**
     * Serializes an element as UTF-8 XML. Namespace declarations in scope at the element are
     * written on it, so the output is a well-formed document by itself.
     */
    public static void serializeElement(Element elem, OutputStream out) throws DOMUtilsException {
        try {
            Document doc = createDocumentFromScratch();
            // The element is copied into a new document, so the caller's tree is never changed.
            Element copy = (Element) doc.importNode(elem, true);
            doc.appendChild(copy);
            // Ancestors are walked from nearest to farthest; because existing declarations are
            // kept, the nearest one for a prefix wins, e.g. xmlns:a on the parent beats xmlns:a on
            // the grandparent.
            for (Node n = elem.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr a = (Attr) attrs.item(i);
                    // Only namespace declarations are copied; inherited attributes such as
                    // xml:lang are not.
                    if (IXSILConstants.NAMESPACE_URI_NAMESPACES_.equals(a.getNamespaceURI())
                            && !copy.hasAttributeNS(a.getNamespaceURI(), a.getLocalName()))
                        copy.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
                }
            }
            serializeDocument(doc, out);
        } catch (DOMUtilsException e) {
            throw e;
        } catch (Exception e) {
            throw new DOMUtilsException("DOMUtils.06", e);
        }
    }

    /**
     * Serializes a document as UTF-8 XML.
     */
    public static void serializeDocument(Document doc, OutputStream out) throws DOMUtilsException {
        try {
            // If the implementation lacks LS 3.0 the cast or the null result fails here, and that
            // is reported as DOMUtils.06.
            DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0");
            LSSerializer serializer = ls.createLSSerializer();
            LSOutput output = ls.createLSOutput();
            output.setEncoding("UTF-8");
            output.setByteStream(out);
            serializer.write(doc, output);
        } catch (Exception e) {
            throw new DOMUtilsException("DOMUtils.06", e);
        }
    }

    /**
     * Returns the traversal view of the document.
     */
    public static DocumentTraversal getDocumentTraversal(Document doc) {
        // Throws ClassCastException if the DOM implementation does not offer traversal.
        return (DocumentTraversal) doc;
    }
}
