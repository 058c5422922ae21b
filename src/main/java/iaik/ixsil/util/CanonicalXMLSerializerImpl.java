package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A helper class that canonicalizes <code>org.w3c.dom.Node</code> objects.

 <div class="protocol">
	The canonicalization implementation conforms to the <a href = "http://www.w3.org/TR/xml-c14n">C14N Canonical XML</a>
	as well as to the <a href="http://www.w3.org/TR/xml-exc-c14n"> Exclusive Canonical XML</a> specifications. The
	classes implementing the <code>ExclusiveCanonicalXMLSerializerInterface</code> and
	<code>CanonicalXMLSerializerInterface</code> interfaces are used to canonicalize <code>Node</code> object according
	to the <a href = "http://www.w3.org/TR/xml-c14n">C14N Canonical XML</a> specification and the <a
	href="http://www.w3.org/TR/xml-exc-c14n"> Exclusive Canonical XML</a>.
 </div>*/
public class CanonicalXMLSerializerImpl implements ExclusiveCanonicalXMLSerializerInterface,
        CanonicalXMLSerializerInterface {
    /**
     * An inner class for sorting two namespace-attributes together

     <div class="protocol">
    A class implementing the <code>Comparator</code> interface that is used by a <code>TreeSet</code>
    to order attribute nodes that declare or redefines namespaces.
     </div>*/
    protected class NSAttributeComparator implements java.util.Comparator {
        /**
         * Method compare.
         *
         * @param ns1 object of a class implementing the org.w3c.dom.Attr interface.
         * @param ns2 object of a class implementing the org.w3c.dom.Attr interface.
         * @return int 0 if both arguments have no prefix, -1 if only the first has no prefix, +1 if only the second
         *              has no prefix, and the comparison of the local names otherwise.

     <div class="protocol">
     This method compares its two arguments for order. Returns a negative integer, zero, or a positive integer as the
     first argument is less than, equal to, or greater than the second.
     </div>*/
        public int compare(Object ns1, Object ns2) {
            Attr ns1_ = (Attr) ns1;
            Attr ns2_ = (Attr) ns2;

            String ns1Prefix = ns1_.getPrefix();
            
            String ns2Prefix = ns2_.getPrefix();
            
            // Two unprefixed declarations compare as equal, so a TreeSet keeps only the first one
            // added.
            if (ns1Prefix == null && ns2Prefix == null)
                // default namespaces must be the same
                return 0;
            // The default namespace declaration is always ordered before prefixed ones.
            if (ns1Prefix == null && ns2Prefix != null)
                return -1;
            if (ns1Prefix != null && ns2Prefix == null)
                return +1;
            
            // For xmlns:p the local name is p, so prefixed declarations are ordered by prefix. For
            // example, xmlns:a comes before xmlns:b.
            return ns1_.getLocalName().compareTo(ns2_.getLocalName());
        }
    }

    /**
     * A comparator for two attributes together

     <div class="protocol">
    A class implementing the <code>Comparator</code> interface that is used by a <code>TreeSet</code>
    to order attribute nodes that do not declare or redefine namespaces.
     </div>*/
    protected class AttributeComparator implements java.util.Comparator {
        /**
         * Returns null for unprefixed attributes, so they sort first. For a prefixed attribute it
         * returns the namespace URI, and a prefix that cannot be resolved throws an exception
         * instead of falling back to a default order.
         */
        protected String getPrimaryKey(Attr attr) {
            String prefix = attr.getPrefix();
            
            String result = null;
            if (prefix != null) {
                result = resolvePrefix(attr);
                if (result == null) {
                    Object[] exArgs = { prefix };
                    throw new IXSILRuntimeException("IXSILRuntime.03", exArgs);
                }
            }

            return result;
        }

        protected String resolvePrefix(Attr attr) {
            String prefix = attr.getPrefix();
            
            // The xml prefix is bound implicitly and is never declared by an attribute.
            if ("xml".equals(prefix)) {
                return "http://www.w3.org/XML/1998/namespace";
            }
            Node element = attr.getOwnerElement();
            // The search goes from the owning element up through its ancestors and stops at the
            // first non-element, typically the document.
            while (element != null && element.getNodeType() == Node.ELEMENT_NODE) {
                Attr namespaceDecl = ((Element) element).getAttributeNode("xmlns:" + prefix);
                if (namespaceDecl != null) {
                    return namespaceDecl.getNodeValue();
                } else {
                    element = element.getParentNode();
                }
            }
            return null;
        }

        public int compare(Object obj1, Object obj2) {
            Attr attr1 = (Attr) obj1;
            Attr attr2 = (Attr) obj2;
            int result = 0;

            String attr1Key = getPrimaryKey(attr1);
            
            String attr2Key = getPrimaryKey(attr2);
            
            if (attr1Key == null && attr2Key == null) {
                result = 0;
            } else if (attr1Key == null && attr2Key != null) {
                result = -1;
            } else if (attr1Key != null && attr2Key == null) {
                result = +1;
            } else {
                // Attributes are ordered by namespace URI, not by prefix. For example, b:x with
                // URI "urn:a" sorts before a:x with URI "urn:b".
                result = attr1Key.compareTo(attr2Key);
            }
            if (result != 0)
                return result;

            String attr1LocalName = attr1.getLocalName();
            
            String attr2LocalName = attr2.getLocalName();
            
            // When the URIs are equal, attributes are ordered by local name.
            return attr1LocalName.compareTo(attr2LocalName);
        }
    }

    // the writer to which to serialize the input node
    protected CharArrayWriter serializationResultSink_;
    // the processing position relative to the document element
    protected int processingPosition_;
    // the namespace and xml axes
    protected java.util.Map namespaceAndXMLAxes_;
    // the input node iterator
    protected NodeIterator allNodesIterator_;
    // the set of all nodes to canonicalize
    protected HashMap allOutputNodesMap_;
    // the list of the input node set used to canonicalize
    protected NodeList allOutputNodesList_;
    // the flag for omitting comments
    protected boolean omitComments_;
    // the prefixes for inclusive namespace
    protected HashMap inclusiveNamespacePrefixMap_;
    // the type of canonicalization
    protected int canonMode_;
    // a namespace representing elements in the default namespace
    public static final String EXC_C14N_DEFAULT_NS_PREFIX_ = "#default";
    // type of canonicalization

    public static final int EXCLUSIVE_C14N_ = 1;
    
    public static final int C14N_ = 0;
    // position in the stream

    protected static final int AFTER_DOC_ELEMENT_ = 2;
    
    protected static final int IN_DOC_ELEMENT_ = 1;
    
    protected static final int BEFORE_DOC_ELEMENT_ = 0;

    protected CanonicalXMLSerializerImpl(NodeList nodeSet, int canonMode, boolean omitComments, String inclusivePrefixes) {
        allOutputNodesList_ = nodeSet;
        canonMode_ = canonMode;
        omitComments_ = omitComments;

        // A null or empty node set leaves all lookup structures null. serialize() then returns an
        // empty stream, and the other helpers must not be called.
        if (allOutputNodesList_ != null && allOutputNodesList_.getLength() != 0) {
            // prepare the map containing all output nodes
            allOutputNodesMap_ = new HashMap();
            for (int i = 0; i < allOutputNodesList_.getLength(); i++) {
                Node node = allOutputNodesList_.item(i);
                allOutputNodesMap_.put(node, node);
                // An XPath text node is a run of adjacent Text and CDATA nodes, of which the set holds
                // the first; all of them are output.
                while (isText(node) && isText(node.getNextSibling())) {
                    node = node.getNextSibling();
                    allOutputNodesMap_.put(node, node);
                }
            }

            // get the document
            Node firstNode = allOutputNodesList_.item(0);
            
            // The first node may itself be the document. Otherwise its owner document is used. All
            // nodes in the set are expected to share this document.
            Document doc = (firstNode.getNodeType() == Node.DOCUMENT_NODE) ? (Document) firstNode : firstNode
                    .getOwnerDocument();
            // set the iterator over the document
            allNodesIterator_ = DOMUtils.getDocumentTraversal(doc).createNodeIterator(doc, NodeFilter.SHOW_ALL, null,
                    true);

            // calculate the xml and namespace axes in a single preprocessing step
            namespaceAndXMLAxes_ = computeNamespaceAndXMLAxes(doc);

            // initialize in case of exclusive canonicalization
            if (canonMode_ == EXCLUSIVE_C14N_) {
                // process the inclusive prefixes
                inclusiveNamespacePrefixMap_ = new HashMap();
                if (inclusivePrefixes != null) {
                    // Prefixes are separated by spaces. Only the map keys are used, and repeated
                    // prefixes are stored once.
                    java.util.StringTokenizer st = new java.util.StringTokenizer(inclusivePrefixes, " ");
                    while (st.hasMoreTokens())
                        inclusiveNamespacePrefixMap_.put(st.nextToken(), null);
                }
            }
        } else {
            allOutputNodesMap_ = null;
            allNodesIterator_ = null;
            namespaceAndXMLAxes_ = null;
            inclusiveNamespacePrefixMap_ = null;
        }
    }

    /**
     * Checks if there are relative namespace URIs in the data.

     <div class="protocol">
     Relative namespace URIs are not allowed according to the exclusive canonical xml specification. This function checks
     the input node set for relative namespace URIs.
     </div>
     <div class="exceptions">
     <span class="element">CanonicalXMLSerializerException</span> thrown if the input set contains one of more relative
     namespace URIs .
     </div>*/
    protected void checkForRelativeNamespaceURIs() throws CanonicalXMLSerializerException {
        // The current attribute is kept so that a URI parse failure can report which attribute
        // caused it.
        Attr curAttr_Saved = null;

        // loop for attributes
        try {
            for (int i = 0; i < allOutputNodesList_.getLength(); i++) {
                // only interested in ATTR
                if (allOutputNodesList_.item(i).getNodeType() != Node.ATTRIBUTE_NODE)
                    continue;

                // get the ATTR
                Attr curAttr = (Attr) allOutputNodesList_.item(i);
                curAttr_Saved = curAttr;
                if (isNSAttribute(curAttr)) {
                    // create a URI object for the attribute value
                    URI nsURI = new URI(curAttr.getValue());
                    // check for relative URI; "" is not seen as relative URI
                    if (!nsURI.isEmpty() && !nsURI.isAbsolute())
                        throw new CanonicalXMLSerializerException("CanonicalXMLSerializer.01", new Object[] {
                                curAttr.getName(), curAttr.getValue() });
                }
            }
        } catch (URIException uriEx) {
            throw new CanonicalXMLSerializerException("CanonicalXMLSerializer.02", new Object[] { curAttr_Saved.getName(),
                    curAttr_Saved.getValue() }, uriEx);
        }
    }

    /**
     * Checks if the parameter is the root element of the document.

     <div class="protocol">
     </div>
     @param nodeToCheck a node to check for being the root. <div class="exceptions"> <span
     class="element">returns</span> <span class="protocol">true </span>if the input node represents the root element;
     <span class="protocol">false</span> otherwise. </div>*/
    protected boolean isDocumentElement(Element nodeToCheck) {
        // This throws if the element has no owner document.
        return nodeToCheck == nodeToCheck.getOwnerDocument().getDocumentElement();
    }

    /**
     * Checks if a namespace declaration represents an output namespace.

     <div class="protocol">
    In order to determine if a namespace declaration represents an output namespace method checks if a namespace is
    defined as a default or which is more important, if it's visibly utilized by the current element or its attributes.
     </div>
     @param prefix the prefix to check for vivisible utilization.
     @param elementNode the node to start with.
     @return <span class="protocol">true</span> if the prefix is either the prefix of the node or is present in one of
     its attributes; <span class="protocol">false</span> otherwise.*/
    protected boolean isVisiblyUtilized(String prefix, Element elementNode) {
        // handle the default namespace
        if (prefix.equals("xmlns") && elementNode.getPrefix() == null)
            return true;
        // if the prefix is the prefix of the node then it's visibly utilized
        if (prefix.equals(elementNode.getPrefix()))
            return true;
        // if the prefix appears in any attributes then it's visibly utilized as well
        NamedNodeMap attrs = elementNode.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            if (!isNSAttribute((Attr) attrs.item(i)) && prefix.equals(attrs.item(i).getPrefix()))
                return true;
                
        return false;
    }

    /**
     * Returns the list of output ancestors of a namespace declaration.

     <div class="protocol">
    In order to determine if a namespace declaration represents an output namespace it's handy to determine the list of
    all elements from the output document that are considered output ancestors of a namespace declaration. The same
    instance of the Vector class is then queried for the namespace declarations in effect.
     </div>
     @param node the element whose list of output ancestors we're getting.
     @return a list of output ancestors for the input node.*/
    protected java.util.Vector getOutputAncestors(Element node) {
        java.util.Vector outputAncestors = new java.util.Vector();
        // The list is ordered nearest first. getOutputNSAttrs relies on this when it reads index 0
        // as the output parent.
        Element outputAncestor = getOutputParent(node);
        while (outputAncestor != null) {
            outputAncestors.add(outputAncestor);
            outputAncestor = getOutputParent(outputAncestor);
        }

        return outputAncestors;
    }

    /**
     * Returns the nearest ancestor of the node that is part of the output.

     <div class="protocol">The method may be used for walking up the output ancestors of the passed
        node.
     </div>
     @param node the element node whose output parent we're interested in.
     @return <span class="protocol">parent</span> if the next ancestor is found; <span class="element">null</span>
     otherwise.*/
    protected Element getOutputParent(Element node) {
        // return null in case of the document element
        if (isDocumentElement(node))
            return null;
        // return the first parent part of the document
        Node potentialOutputParent = node.getParentNode();
        // The walk skips ancestors that are not in the node set. It stops at the document, and a
        // null return means no output ancestor exists.
        while (true) {
            // stop if document
            if (potentialOutputParent == node.getOwnerDocument()) {
                potentialOutputParent = null;
                break;
            }
            // stop if XML output parent found
            if (allOutputNodesMap_.containsKey(potentialOutputParent))
                break;

            potentialOutputParent = potentialOutputParent.getParentNode();
        }

        return (Element) potentialOutputParent;
    }

    /**
     * Checks if an element is an orphan.

     <div class="protocol">
    If the parent of an element node is not in the output document, and the element node is not the document element
    then the element node is an orphan. Orphans need special processing for inherited xml: attributes.
     </div>
     @param nodeToCheck the node to check for orphanity.
     @return <span class="protocol">true</span> if the element is an orphan; <span class="protocol">false</span>
     otherwise.*/
    protected boolean isOrphan(Element nodeToCheck) {
        if (isDocumentElement(nodeToCheck))
            return false;

        // The document element is never an orphan, even though its parent, the document, may be
        // missing from the set.
        return !allOutputNodesMap_.containsKey(nodeToCheck.getParentNode());
    }

    /**
     * Checks if an attribute is an XML attribute.

     <div class="protocol">
     Attributes representing XML attributes are those that have names starting with the &quot;xml:&quot;.
     </div>
     @param attrToCheck the attribute to check.
     @return <span class="protocol">true</span> if the attribute is an XML attribute; <span
     class="protocol">false</span> otherwise.*/
    protected boolean isXMLAttribute(Attr attrToCheck) {
        // The test is by qualified name only, so any attribute whose name begins with xml: counts.
        return attrToCheck.getName().startsWith("xml:");
    }

    /**
     * Checks if an attribute is a namespace declaration.

     <div class="protocol">
     The method returns <span class="element">true</span> if the input parameter is a namespace declaration.
     </div>
     <p>
     Namespaces are hard-coded by ATTR names so the decision if an attribute is a namespace attribute is made based on
     its name.
     @param attrToCheck the object to check for being a namespace declaration.
     @return boolean
     <span class="element">true</span> if the attribute is a namespace declaration; <span
     class="element">false</span> otherwise.*/
    protected boolean isNSAttribute(Attr attrToCheck) {
        String attrName = attrToCheck.getName();
        
        // The test is by name only. Either the default declaration xmlns or any xmlns:p
        // declaration matches.
        return attrName.equals("xmlns") || attrName.startsWith("xmlns:");
    }

    /**
     * Calculates all namespace axes at once offline.

     <div class="protocol">This approach is somewhat space consuming as every element node in the tree will have at
        least two hashmaps describing the namespace and XML axes it is in. This method builds up these axes for the
        passed document. For performance sake it needs to be called only once per input set. </div>
     @param doc the document whose elements are processed.
     @return Map from each element to a Vector holding
     <ul>
     <li>the namespace axis for the current element node.
     <li>the XML axis for the current element node.
     </ul>*/
    protected java.util.Map computeNamespaceAndXMLAxes(Document doc) {
        // Maps each element to a Vector. Index 0 holds the in-scope namespace declarations by
        // attribute name, and index 1 holds the inherited xml: attributes. getOutputNSAttrs may
        // later append index 2, holding the declarations this element actually renders.
        java.util.HashMap namespaceAndXMLAxes = new java.util.HashMap();

        NodeIterator nodeIterator = DOMUtils.getDocumentTraversal(doc).createNodeIterator(doc, NodeFilter.SHOW_ALL, null,
                true);

        // loop for elements
        Node currentNode = nodeIterator.nextNode();
        // Document order guarantees that a parent element is processed before its children, so the
        // parent's axes are already in the map when the child looks them up.
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                Element curElement = (Element) currentNode;
                NamedNodeMap curElementAttrs = curElement.getAttributes();
                java.util.HashMap curElementNamespaceAxis;
                java.util.HashMap curElementXMLAxis;

                // The document element starts with empty axes because there is nothing above it to
                // inherit from.
                if (curElement == curElement.getOwnerDocument().getDocumentElement()) {
                    curElementNamespaceAxis = new java.util.HashMap(curElementAttrs.getLength());
                    curElementXMLAxis = new java.util.HashMap(curElementAttrs.getLength());
                } else {
                    // The parent maps are copied, so the child inherits its ancestors' entries.
                    // Its own declarations then overwrite those with the same name, for example a
                    // child's xmlns:a replaces the parent's xmlns:a.
                    java.util.Vector curElementParentAxes = (java.util.Vector) namespaceAndXMLAxes
                            .get(((Element) curElement.getParentNode()));
                    curElementNamespaceAxis = new java.util.HashMap(
                            (HashMap) curElementParentAxes.get(0));
                    curElementXMLAxis = new java.util.HashMap(
                            (HashMap) curElementParentAxes.get(1));
                }

                // loop for attributes
                for (int i = 0; i < curElementAttrs.getLength(); i++) {
                    Attr curAttr = (Attr) curElementAttrs.item(i);
                    String curAttrName = curAttr.getName();
                    
                    if (curAttrName.equals("xmlns") || curAttrName.startsWith("xmlns:"))
                        curElementNamespaceAxis.put(curAttrName, curAttr);
                    
                    if (curAttrName.startsWith("xml:"))
                        curElementXMLAxis.put(curAttrName, curAttr);
                }

                java.util.Vector axes = new java.util.Vector(2);
                axes.add(0, curElementNamespaceAxis);
                axes.add(1, curElementXMLAxis);
                namespaceAndXMLAxes.put(curElement, axes);
            }

            currentNode = nodeIterator.nextNode();
        }

        return namespaceAndXMLAxes;
    }

    /**
     * Returns a list of namespace declarations affecting output.

     <div class="protocol">The method implements the algorithm for processing namespace declarations described in the
        canonical xml specifications.
     </div>
     @param processedElement the element whose namespace declarations are computed.
     @return SortedSet the namespace nodes of the provided node.*/
    protected java.util.SortedSet getOutputNSAttrs(Element processedElement) {
        // ignore elements that are not part of the output
        if (!allOutputNodesMap_.containsKey(processedElement))
            return new TreeSet(new NSAttributeComparator());

        java.util.HashMap outputAttrsBag = new java.util.HashMap();
        
        // The axis is cumulative, so this bag holds every declaration in scope, not only those
        // written on this element.
        java.util.HashMap namespaceAxis = (java.util.HashMap) ((java.util.Vector) namespaceAndXMLAxes_
                .get(processedElement)).get(0);
        java.util.Iterator namespaceAxisIterator = namespaceAxis.values().iterator();
        while (namespaceAxisIterator.hasNext()) {
            Attr namespaceCur = (Attr) namespaceAxisIterator.next();
            outputAttrsBag.put(namespaceCur.getNodeName(), namespaceCur);
        }

        // When no default namespace is in scope but the output parent declares a non-empty one, an
        // xmlns="" is synthesized so the canonical form still undeclares it.
        if (outputAttrsBag.get("xmlns") == null) {
            // no default namespace in scope: add an empty one if the output parent declares a non-empty default
            int theoreticalXMLNSDecl = -1;
            Element outputParent = getOutputParent(processedElement);
            if (outputParent != null) {
                Attr ancestorDefaultNSAttr = (Attr) ((java.util.HashMap) ((java.util.Vector) namespaceAndXMLAxes_
                        .get(outputParent)).get(0)).get("xmlns");
                theoreticalXMLNSDecl = ancestorDefaultNSAttr == null || ancestorDefaultNSAttr.getValue().equals("") ? 0
                        : 1;
            } else {
                theoreticalXMLNSDecl = 0;
            }
            // set apropriately the decl
            if (allOutputNodesMap_.containsKey(processedElement) && (theoreticalXMLNSDecl != 0)) {
                // create new namespace attr
                Attr newNamespace = processedElement.getOwnerDocument().createAttributeNS(
                        "http://www.w3.org/2000/xmlns/", "xmlns");
                // The attribute is created only for output and is never attached to the document.
                newNamespace.setNodeValue("");
                
                outputAttrsBag.put(newNamespace.getNodeName(), newNamespace);
            }
        }

        // if the xml namespace appears, then delete it as well
        Attr xml = (Attr) outputAttrsBag.get("xmlns:xml");
        // The xml prefix binding is implicit and is never rendered.
        if (xml != null && xml.getNodeValue().equalsIgnoreCase("http://www.w3.org/XML/1998/namespace"))
            outputAttrsBag.remove("xmlns:xml");

        // for all declarations
        java.util.Iterator outputAttrsIt = outputAttrsBag.values().iterator();
        java.util.Vector outputAttrsToRemove = new java.util.Vector();
        while (outputAttrsIt.hasNext()) {
            Attr curNamespaceDecl = (Attr) outputAttrsIt.next();

            // declaration based on InclusiveNamespace-PrefixList rules
            if (canonMode_ != C14N_
                    && !(inclusiveNamespacePrefixMap_.containsKey(curNamespaceDecl.getLocalName()) || "xmlns"
                            .equals(curNamespaceDecl.getLocalName())
                            && inclusiveNamespacePrefixMap_.containsKey(EXC_C14N_DEFAULT_NS_PREFIX_))) {
                // get a list of ancestors
                java.util.Vector outputAncestors = getOutputAncestors(processedElement);

                // an empty default namespace declaration is removed unless an ancestor declares a non-empty one
                if (curNamespaceDecl.getNodeName().equals("xmlns") && curNamespaceDecl.getNodeValue().equals("")) {
                    boolean propose = true;
                    // get the decl in the parent
                    if (outputAncestors.size() != 0) {
                        Attr ancestorDecl = (Attr) ((java.util.HashMap) ((java.util.Vector) namespaceAndXMLAxes_
                                .get(outputAncestors.get(0))).get(0)).get(curNamespaceDecl.getNodeName());
                        // non null and different from "" ? don't propose for removal
                        propose = ancestorDecl == null || "".equals(ancestorDecl.getNodeValue());
                    }

                    if (propose)
                        outputAttrsToRemove.add(curNamespaceDecl);
                }

                boolean markAsDelete = true;

                // collect the declarations already rendered by the output ancestors
                java.util.HashMap visiblyUtilizedInheritedPrefixes = new java.util.HashMap();
                // The loop walks from the outermost output ancestor inwards, so a nearer
                // ancestor's rendered declaration overrides a farther one with the same name.
                for (int i = outputAncestors.size() - 1; i >= 0; i--) {
                    java.util.Vector ancestorAxes = (java.util.Vector) namespaceAndXMLAxes_
                            .get(outputAncestors.get(i));
                    // Index 2 exists only once an ancestor has rendered at least one declaration.
                    if (ancestorAxes.size() > 2)
                        visiblyUtilizedInheritedPrefixes.putAll((java.util.HashMap) ancestorAxes.get(2));
                }
                Attr inheritedNamespaceAttr = (Attr) visiblyUtilizedInheritedPrefixes.get(curNamespaceDecl.getNodeName());
                // An equal declaration already rendered by an output ancestor is not repeated.
                if (inheritedNamespaceAttr != null && inheritedNamespaceAttr.getNodeValue().equals(curNamespaceDecl.getNodeValue()))
                    markAsDelete = true;
                else
                    markAsDelete = false;

                
                // check for visible utilztion
                if (isVisiblyUtilized(curNamespaceDecl.getLocalName(), processedElement) && !markAsDelete) {
                    // get the proper visibly utilized collection
                    java.util.Vector temp = (java.util.Vector) namespaceAndXMLAxes_.get(processedElement);
                    java.util.HashMap visiblyUtilized = null;
                    if (temp.size() > 2) {
                        visiblyUtilized = (java.util.HashMap) temp.get(2);
                    } else {
                        visiblyUtilized = new java.util.HashMap(((java.util.HashMap) temp.get(0)).size());
                        temp.add(visiblyUtilized);
                    }
                    // The rendered declaration is recorded so that descendants can see it has
                    // already been output.
                    visiblyUtilized.put(curNamespaceDecl.getNodeName(), curNamespaceDecl);
                } else {
                    // not visibly utilized or already rendered by an ancestor
                    outputAttrsToRemove.add(curNamespaceDecl);
                }
            } else {
                // get the declaration in parent
                Attr proposedParentAttr = null;
                // In inclusive mode a declaration is dropped when the nearest output ancestor has
                // the same name and value in scope.
                Element outputParent = getOutputParent(processedElement);
                if (outputParent != null) {
                    proposedParentAttr = (Attr) ((java.util.HashMap) ((java.util.Vector) namespaceAndXMLAxes_
                            .get(outputParent)).get(0)).get(curNamespaceDecl.getNodeName());
                    if (proposedParentAttr != null && proposedParentAttr.getNodeValue().equals(curNamespaceDecl.getNodeValue()))
                        outputAttrsToRemove.add(curNamespaceDecl);
                }
                
                // an empty default namespace declaration is removed unless the parent declares a non-empty one
                if (curNamespaceDecl.getNodeName().equals("xmlns") && curNamespaceDecl.getNodeValue().equals("")) {
                    // An empty default declaration is kept only when the output parent binds a
                    // non-empty default namespace.
                    boolean propose = true;
                    // get the decl in the parent
                    if (proposedParentAttr != null) {
                        // non null and different from "" ? don't propose for removal
                        propose = "".equals(proposedParentAttr.getNodeValue());
                    }
                    
                    if (propose)
                        outputAttrsToRemove.add(curNamespaceDecl);
                }
            }

        }

        // remove all output declarations
        for (int i = 0; i < outputAttrsToRemove.size(); i++)
            outputAttrsBag.remove(((Attr) outputAttrsToRemove.get(i)).getNodeName());

        // return a sorted set of the declarations
        java.util.SortedSet rc = new TreeSet(new NSAttributeComparator());
        // The TreeSet treats entries that compare as equal as duplicates, so at most one default
        // declaration survives.
        rc.addAll(outputAttrsBag.values());

        return rc;
    }

    protected java.util.SortedSet getOutputAttrs(Element processedElement) {
        java.util.ArrayList outputAttrsBag = new java.util.ArrayList();

        // An inclusive-mode orphan, meaning an element whose parent is not in the output, inherits
        // the xml: attributes in scope at its parent, because they would otherwise be lost from
        // the output.
        if (canonMode_ == C14N_ && isOrphan(processedElement) && allOutputNodesMap_.containsKey(processedElement)) {
            java.util.HashMap outputXMLAxis = new java.util.HashMap();
            if (!isDocumentElement(processedElement)) {
                Element processedElementParent = (Element) processedElement.getParentNode();
                // The parent's XML axis is already cumulative. It is cloned so that removals here
                // do not change the shared map.
                outputXMLAxis = (java.util.HashMap) ((java.util.HashMap) ((java.util.Vector) namespaceAndXMLAxes_
                        .get(processedElementParent)).get(1)).clone();
            }
            NamedNodeMap attributes = processedElement.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr curAttr = (Attr) attributes.item(i);
                // The element's own xml: attributes replace inherited ones even when they are not
                // in the output set.
                if (isXMLAttribute(curAttr))
                    outputXMLAxis.remove(curAttr.getNodeName());
            }

            for (int i = 0; i < attributes.getLength(); i++) {
                Attr curAttr = (Attr) attributes.item(i);
                if (isNSAttribute(curAttr))
                    continue;
                // The element's own attributes are added after the inherited ones and override any
                // inherited attribute of the same name.
                if (allOutputNodesMap_.containsKey(curAttr))
                    outputXMLAxis.put(curAttr.getNodeName(), curAttr);
            }
            outputAttrsBag.addAll(outputXMLAxis.values());
        }
        else {
            NamedNodeMap attrs = processedElement.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr curAttr = (Attr) attrs.item(i);
                if (allOutputNodesMap_.containsKey(curAttr) && !isNSAttribute(curAttr))
                    outputAttrsBag.add(curAttr);
            }
        }

        // The order is unprefixed attributes first, then attributes by namespace URI, then by
        // local name.
        java.util.SortedSet rc = new java.util.TreeSet(new AttributeComparator());
        rc.addAll(outputAttrsBag);

        return rc;
    }

    protected void serializeComment(Comment commentNode) throws IOException {
        if (!omitComments_) {
            // After the document element the newline goes before the node. Before the document
            // element it goes after the node. Inside the element no newline is added.
            if (processingPosition_ == AFTER_DOC_ELEMENT_)
                serializationResultSink_.write("\n");

            serializationResultSink_.write("<!--" + commentNode.getNodeValue() + "-->");

            if (processingPosition_ == BEFORE_DOC_ELEMENT_)
                serializationResultSink_.write("\n");
        }
    }

    protected void serializeProcessingInstruction(ProcessingInstruction processingInstruction) throws IOException {
        StringBuffer processingInstructionsData = new StringBuffer(processingInstruction.getData());
        // The shift is 4 because one character becomes five, "&#xD;", and the loop's increment
        // moves past the remaining character. For example, "a\rb" becomes "a&#xD;b" and scanning
        // continues at b.
        for (int i = 0; i < processingInstructionsData.length(); i++)
            if (processingInstructionsData.charAt(i) == ((char) 13)) {
                processingInstructionsData.deleteCharAt(i);
                processingInstructionsData.insert(i, "&#xD;");
                i += 4;
            }

        if (processingPosition_ == AFTER_DOC_ELEMENT_)
            serializationResultSink_.write("\n");

        serializationResultSink_.write("<?" + processingInstruction.getTarget());
        // do we have any data at all?
        if (processingInstructionsData.length() != 0)
            serializationResultSink_.write(" " + processingInstructionsData);

        serializationResultSink_.write("?>");

        if (processingPosition_ == BEFORE_DOC_ELEMENT_)
            serializationResultSink_.write("\n");
    }

    protected void serializeText(Node textNode) throws IOException {
        StringBuffer outputData = new StringBuffer(textNode.getNodeValue());
        for (int i = 0; i < outputData.length(); i++) {
            char curChar = outputData.charAt(i);
            if (curChar == '&') {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&amp;");
                // "&" becomes "&amp;", which is 5 characters, so i moves 4 ahead and the loop's
                // increment skips the inserted text. Without this, the ampersand just inserted
                // would be escaped again without end.
                i += 4;
            } else if (curChar == '<') {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&lt;");
                // "<" becomes "&lt;", which is 4 characters, so i moves 3 ahead.
                i += 3;
            } else if (curChar == '>') {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&gt;");
                i += 3;
            } else if (curChar == ((char) 13)) {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&#xD;");
                i += 4;
            }
        }

        serializationResultSink_.write(outputData.toString());
    }

    protected void serializeAttribute(Attr outputAttr) throws IOException {
        StringBuffer outputData = new StringBuffer(outputAttr.getNodeValue());
        for (int i = 0; i < outputData.length(); i++) {
            char curChar = outputData.charAt(i);
            if (curChar == '&') {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&amp;");
                i += 4;
            } else if (curChar == '<') {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&lt;");
                i += 3;
            } else if (curChar == '"') {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&quot;");
                // '"' becomes "&quot;", which is 6 characters, so i moves 5 ahead.
                i += 5;
            } else if (curChar == ((char) 9)) {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&#x9;");
                i += 4;
            } else if (curChar == ((char) 10)) {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&#xA;");
                i += 4;
            } else if (curChar == ((char) 13)) {
                outputData.deleteCharAt(i);
                outputData.insert(i, "&#xD;");
                i += 4;
            }
        }

        // Every attribute is written with a leading space and a double-quoted value, which is why
        // '"' is escaped but apostrophes are not.
        serializationResultSink_.write(" " + outputAttr.getNodeName() + "=\"" + outputData.toString() + "\"");
    }

    protected void serializeElement(Element outputNode) throws IOException {
        // Elements outside the node set still have their descendants visited, but no tags are
        // written for them. Their output attributes and namespace declarations are still computed,
        // and both methods return an empty set for an element not in the set.
        boolean writeTag = allOutputNodesMap_.containsKey(outputNode);
        if (writeTag)
            serializationResultSink_.write("<" + outputNode.getNodeName());

        // output the namespace declarations
        java.util.SortedSet outputAttrs = getOutputNSAttrs(outputNode);
        java.util.Iterator curAttrsIt = outputAttrs.iterator();
        while (curAttrsIt.hasNext()) {
            Attr toWrite = (Attr) curAttrsIt.next();
            // don't output default xml: namespace
            if (!toWrite.getNodeName().equals("xmlns:xml")
                    || !toWrite.getNodeValue().equals("http://www.w3.org/XML/1998/namespace"))
                serializeAttribute(toWrite);
        }

        // output the attributes as well
        outputAttrs = getOutputAttrs(outputNode);
        curAttrsIt = outputAttrs.iterator();
        while (curAttrsIt.hasNext()) {
            Attr toWrite = (Attr) curAttrsIt.next();
            serializeAttribute(toWrite);
        }

        if (writeTag)
            serializationResultSink_.write(">");

        // write this node's output value
        serialize(outputNode);

        if (writeTag)
            serializationResultSink_.write("</" + outputNode.getNodeName() + ">");
    }

    /**
     * Walks the single shared document-order iterator. With rootList null it drives the whole
     * output. Otherwise it is called again from serializeElement and consumes only the children of
     * rootList. The first node whose parent is not rootList ends this level and is pushed back
     * with previousNode, so the caller's loop sees it next. Because the iterator is shared, each
     * node is visited exactly once across all nesting levels.
     */
    protected void serialize(Node rootList) {
        try {
            boolean noSibling = false;
            // This relies on the iterator being positioned by earlier calls. A serializer instance
            // therefore produces a correct result only on its first serialize() call.
            Node curNode = allNodesIterator_.nextNode();
            while (curNode != null && !noSibling) {
                switch (curNode.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element element = (Element) curNode;
                    // check if current element is a document element
                    if (element == element.getOwnerDocument().getDocumentElement())
                        processingPosition_ = IN_DOC_ELEMENT_;

                    // Descendants have already been consumed by the nested call for their parent,
                    // so at this level a node with another parent must belong to an ancestor
                    // level.
                    if (rootList == null || curNode.getParentNode() == rootList) {
                        serializeElement((Element) curNode);
                        // check if current element is a document element
                        if (element == element.getOwnerDocument().getDocumentElement())
                            processingPosition_ = AFTER_DOC_ELEMENT_;
                    } else {
                        // The iterator is stepped back so the enclosing serialize call reads this
                        // node again. Without this, the first sibling after a closed element would
                        // be lost.
                        noSibling = true;
                        if (rootList != null)
                            allNodesIterator_.previousNode();
                    }

                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    if (rootList == null || curNode.getParentNode() == rootList) {
                        if (allOutputNodesMap_.containsKey(curNode))
                            serializeText(curNode);
                    } else {
                        noSibling = true;
                        if (rootList != null)
                            allNodesIterator_.previousNode();
                    }
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    ProcessingInstruction currentPI = (ProcessingInstruction) curNode;
                    if (rootList == null || currentPI.getParentNode() == rootList) {
                        if (allOutputNodesMap_.containsKey(curNode))
                            serializeProcessingInstruction(currentPI);
                    } else {
                        noSibling = true;
                        if (rootList != null)
                            allNodesIterator_.previousNode();
                    }
                    break;
                case Node.COMMENT_NODE:
                    Comment currentComment = (Comment) curNode;
                    if (rootList == null || currentComment.getParentNode() == rootList) {
                        if (allOutputNodesMap_.containsKey(curNode))
                            serializeComment(currentComment);
                    } else {
                        noSibling = true;
                        if (rootList != null)
                            allNodesIterator_.previousNode();
                    }
                    break;
                }

                // After a step back, the loop must not advance, or the pushed-back node would be
                // skipped.
                if (!noSibling)
                    curNode = allNodesIterator_.nextNode();
            }
        } catch (java.io.IOException writeThroughFilterEx) {
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }

    private static boolean isText(Node node) {
        return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
    }

    /**
     * Returns a new instance of the <code>ExclusiveCanonicalXMLSerializerInterface</code> that can be used for
     * exclusively canonicalizing the <code>Xpath</code> dataflows.

     <div class="protocol">
    The method is used to get a new object that implements the <code>ExclusiveCanonicalXMLSerializerInterface</code>
    interface. The object may be used to canonicalize the input node set using the <a
    href="http://www.w3.org/TR/xml-exc-c14n/">Exclusive XML Canonicalization 1.0</a>XML Canonicalization specification.
     </div>*/
    public static ExclusiveCanonicalXMLSerializerInterface getExclusiveCanonicalXMLSerializer(NodeList inputNodeSet,
            String namespacesToIncludeInline, boolean omitComments) {
        return new CanonicalXMLSerializerImpl(inputNodeSet, EXCLUSIVE_C14N_, omitComments, namespacesToIncludeInline);
    }

    /**
     * Returns a new instance of the <code>CanonicalXMLSerializerInterface</code> that can be used for non-exclusively
     * canonicalizing the <code>Xpath</code> data flows.

     <div class="protocol">
    The method is used to get a new object that implements the <code>CanonicalXMLSerializerInterface</code> interface.
    The object may be used to canonicalize the input node set using the
    <a href = "http://www.w3.org/TR/xml-c14n">Canonical XML</a>
    canonicalization specification.
     </div>*/
    public static CanonicalXMLSerializerInterface getCanonicalXMLSerializer(NodeList inputNodeSet, boolean omitComments) {
        return new CanonicalXMLSerializerImpl(inputNodeSet, C14N_, omitComments, null);
    }

    /**
     * Returns the result of canonicalizing a node.

     <div class="protocol">
     <ol>
     *      <li>The input node may not contain any relative namespace URIs.
     <li>All nodes from the input list are sent to the output.
     <li>Character references to markup delimiters are used
     <li>Line breaks normalization is not performed
     <li>Character references for entity references are used
     <li>Namespace declaration precede attributes
     <li>Namespace normalization is performed
     <li>Attributes are sorted
     </ol>
     </div>
     @return InputStream the UTF-8 encoded canonicalized data.*/
    public InputStream serialize() throws CanonicalXMLSerializerException {
        // there is nothing to be canonicalized
        if (allOutputNodesMap_ == null)
            return new ByteArrayInputStream(new byte[0]);

    	// Relative namespace URIs are rejected before any output is written, so a failure never
    	// yields a partial result.
    	checkForRelativeNamespaceURIs();

        // The position is reset before each run so comment and processing-instruction newlines
        // start from before the document element.
        processingPosition_ = BEFORE_DOC_ELEMENT_;

        // create a serialization sink
        serializationResultSink_ = new CharArrayWriter();

        // do the actual serialization
        serialize(null);

        // return the result as a stream of UTF-8 bytes
        try {
        	String result = serializationResultSink_.toString();
        	// The output is always UTF-8, as canonical XML requires.
        	return new ByteArrayInputStream(result.getBytes("UTF8"));
        } catch (Exception checkedEx) {
            // should not happen because UTF8 is guaranteed to be available
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }
}
