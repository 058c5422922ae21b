package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An Object element (ds:Object) of a signature, holding a Manifest, SignatureProperties or
 * arbitrary content.
 */
public class Object {

    /** Whether the object is part of a signature. */
    protected boolean addedToSignature_;

    /** The elements with an Id attribute inside the object. */
    protected Set containedElemsWithID_;

    /** The Id of the object, or null. */
    protected String id_;

    /** The Object element. */
    protected Element containerDOMElem_;

    /**
     * Sets the Id; null removes it. Ignored once the object is added to a signature.
     */
    public void setId(String id) {
        if (addedToSignature_)
            return;
        DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
                IXSILConstants.OBJECT_ATTR_ID_, id);
        id_ = id;
    }

    /**
     * Appends content to the new Object element (imported if it is from another document) and
     * records the elements with an Id attribute.
     */
    protected void append(Node content) {
        Document doc = containerDOMElem_.getOwnerDocument();
        // A node from another document is deep-copied by import before appending, or DOM would
        // refuse it; the caller's node then stays where it was.
        if (content.getOwnerDocument() != doc)
            content = doc.importNode(content, true);
        // A DocumentFragment appends its children, not itself.
        containerDOMElem_.appendChild(content);
        // Rescans the whole element; the set makes repeated finds harmless.
        collectElemsWithID(containerDOMElem_);
    }

    protected void collectElemsWithID(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            // An absent or empty Id attribute does not count.
            if (!"".equals(((Element) n).getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id")))
                containedElemsWithID_.add(n);
            // Recurses into every element, so nested Ids are found at any depth.
            collectElemsWithID((Element) n);
        }
    }

    /**
     * An Object element of a parsed signature.
     */
    protected Object(Element objectDOMElem, Document signatureDOMDoc) {
        containerDOMElem_ = objectDOMElem;
        id_ = objectDOMElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
        // DOM returns the empty string for an absent attribute; it is normalized to null.
        if ("".equals(id_))
            id_ = null;
        // A parsed object already belongs to a signature, so setId ignores it.
        addedToSignature_ = true;
        containedElemsWithID_ = new HashSet();
        collectElemsWithID(objectDOMElem);
    }

    private Object(Document signatureDOMDoc) {
        // The prefix property must include its colon, as it is concatenated directly.
        containerDOMElem_ = signatureDOMDoc.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                IXSILInit.getInitProperty(IXSILConstants.INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_)
                        + IXSILConstants.OBJECT_TAG_);
        // addedToSignature_ stays false, so setId still works on a new object.
        containedElemsWithID_ = new HashSet();
    }

    protected Object(Document signatureDOMDoc, ManifestImpl manifest) {
        this(signatureDOMDoc);
        // Marks the manifest as placed in a container before its element is moved here.
        manifest.addedToContainer_ = true;
        append(manifest.manifestDOMElem_);
    }

    protected Object(Document signatureDOMDoc, SignatureProperties signatureProperties) {
        this(signatureDOMDoc);
        append(signatureProperties.signaturePropertiesDOMElem_);
    }

    protected Object(Document signatureDOMDoc, Element content) {
        this(signatureDOMDoc);
        append(content);
    }

    protected Object(Document signatureDOMDoc, DocumentFragment content) {
        this(signatureDOMDoc);
        append(content);
    }

    protected Object(Document signatureDOMDoc, String text) {
        this(signatureDOMDoc);
        append(signatureDOMDoc.createTextNode(text));
    }
}
