/*
 * Holds one SignedInfo element in two modes. When signing, the constructor leaves the element
 * empty. The set methods then write CanonicalizationMethod and SignatureMethod, and
 * createReference followed by addReference appends Reference elements. When verifying, the
 * constructor reads the children, building the algorithms through AlgorithmFactory and a
 * ReferenceImpl per Reference element. It fails if any required child is missing. In both modes
 * references_ lists the References in document order, and replaceOrInsert keeps the children
 * ordered as CanonicalizationMethod, SignatureMethod, then References, whatever the call order.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignedInfoException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SignedInfo element of a signature, used both for signing and for verifying. Its references
 * are stored as children of the SignedInfo element, after CanonicalizationMethod and
 * SignatureMethod.
 */
class SignedInfoImpl implements SignerSignedInfo, VerifierSignedInfo {

    /** The SignedInfo element. */
    protected Element signedInfoDOMElem_;

    /** Parameters for URI resolution. */
    protected ResolverParameters uriResolverParameters_;

    /** The references (ReferenceImpl). */
    protected List references_;

    /**
     * Null until set by setCanonicalizationAlgorithm or parsed by the verifying constructor;
     * likewise signatureAlgorithm_.
     */
    protected CanonicalizationAlgorithm canonicalizationAlgorithm_;

    protected SignatureAlgorithm signatureAlgorithm_;

    /**
     * Position counts from 1 among children of that local name in the XML Signature namespace;
     * null if there are fewer.
     */
    protected Element getChild(String localName, int position) {
        return DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                localName, position);
    }

    /**
     * Puts the element in place of the child with the same local name, or else before the given
     * node (at the end for null).
     */
    protected void replaceOrInsert(Element elem, Node before) {
        // Only the first same-named child is replaced, and the new element takes its place, so a
        // second call to a set method swaps the element without moving it.
        Element old = getChild(elem.getLocalName(), 1);
        if (old != null)
            signedInfoDOMElem_.replaceChild(elem, old);
        else
            signedInfoDOMElem_.insertBefore(elem, before);
    }

    /**
     * The new Reference element is created in the owner document but stays detached; it joins
     * SignedInfo only through addReference.
     */
    public SignerReference createReference() {
        try {
            Element elem = signedInfoDOMElem_.getOwnerDocument().createElementNS(
                    IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                    IXSILInit.getInitProperty(IXSILConstants.INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_)
                            + IXSILConstants.REFERENCE_TAG_);
            return new ReferenceImpl(elem, uriResolverParameters_, true);
        } catch (ReferenceException e) {
            // createReference declares no checked exception, so a ReferenceException is wrapped in
            // a runtime exception.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }

    /**
     * Adds a reference created by createReference; returns null if it already belongs to a
     * container.
     */
    public SignerReference addReference(SignerReference signerReference) {
        Utils.checkArgForNull(signerReference, "signerReference");
        // Any SignerReference not created as a ReferenceImpl fails here with a ClassCastException.
        ReferenceImpl referenceImpl = (ReferenceImpl) signerReference;
        // The flag stops the same reference being appended twice or taken from another container;
        // that case yields null rather than an exception.
        if (referenceImpl.addedToContainer_)
            return null;
        referenceImpl.addedToContainer_ = true;
        // Appending at the end keeps References last, because CanonicalizationMethod and
        // SignatureMethod are inserted before them when set later.
        signedInfoDOMElem_.appendChild(referenceImpl.referenceDOMElem_);
        references_.add(referenceImpl);
        return referenceImpl;
    }

    /**
     * Returns the references; the runtime type of the array is ReferenceImpl[].
     */
    public SignerReference[] getSignerReferences() {
        // With no references this yields an empty array, whereas getVerifierReferences yields
        // null.
        return (ReferenceImpl[]) references_.toArray(new ReferenceImpl[references_.size()]);
    }

    public VerifierReference[] getVerifierReferences() {
        // The verifying constructor requires at least one Reference, so null here arises only for
        // a signing SignedInfo with no references added.
        if (references_.size() == 0)
            return null;
        return (VerifierReference[]) references_.toArray(new VerifierReference[references_.size()]);
    }

    public CanonicalizationAlgorithm getCanonicalizationAlgorithm() {
        return canonicalizationAlgorithm_;
    }

    /**
     * Sets the canonicalization algorithm; its Transform element's content becomes the content
     * of the CanonicalizationMethod element.
     */
    public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm canonicalizationAlgorithm)
        throws SignedInfoException {
        // The null check is outside the try, so a null argument is not wrapped into
        // SignedInfoException.
        Utils.checkArgForNull(canonicalizationAlgorithm, "canonicalizationAlgorithm");
        try {
            Element transformElem = canonicalizationAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument());
            Element elem = signedInfoDOMElem_.getOwnerDocument().createElementNS(
                    IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
                    IXSILInit.getInitProperty(IXSILConstants.INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_)
                            + IXSILConstants.CANONICALIZATIONMETHOD_TAG_);
            elem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                    IXSILConstants.CANONICALIZATIONMETHOD_ATTR_ALGORITHM_, canonicalizationAlgorithm.getURI().toString());
            // appendChild removes each node from transformElem, so the first child keeps changing
            // and the loop ends once transformElem is empty.
            while (transformElem.getFirstChild() != null)
                elem.appendChild(transformElem.getFirstChild());
            // Inserting before the current first child makes CanonicalizationMethod first, even if
            // SignatureMethod or References already exist; with no children it is appended.
            replaceOrInsert(elem, signedInfoDOMElem_.getFirstChild());
            // The field is updated only after the DOM change succeeded; on failure it keeps its
            // old value.
            canonicalizationAlgorithm_ = canonicalizationAlgorithm;
        } catch (Exception e) {
            throw new SignedInfoException("SignedInfo.01", e);
        }
    }

    public SignatureAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm_;
    }

    public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) throws SignedInfoException {
        Utils.checkArgForNull(signatureAlgorithm, "signatureAlgorithm");
        try {
            // The SignatureMethod element goes before the first Reference, or at the end if none;
            // either way it follows any CanonicalizationMethod.
            replaceOrInsert(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()),
                    getChild(IXSILConstants.REFERENCE_TAG_, 1));
            signatureAlgorithm_ = signatureAlgorithm;
        } catch (Exception e) {
            throw new SignedInfoException("SignedInfo.02", e);
        }
    }

    /**
     * @param signedInfoDOMElem the SignedInfo element; empty when signing
     * @param uriResolverParameters parameters for URI resolution of the references
     * @param signing true to build a new SignedInfo, false to parse the element
     */
    protected SignedInfoImpl(Element signedInfoDOMElem, ResolverParameters uriResolverParameters, boolean signing)
        throws SignedInfoException {
        signedInfoDOMElem_ = signedInfoDOMElem;
        uriResolverParameters_ = uriResolverParameters;
        references_ = new ArrayList();
        // A signing SignedInfo starts with no algorithms and no references; the getters return
        // null until the set methods run.
        if (signing)
            return;
        try {
            AlgorithmFactory factory = AlgorithmFactory.createFactory();
            Element elem = getChild(IXSILConstants.CANONICALIZATIONMETHOD_TAG_, 1);
            // Only the first CanonicalizationMethod child is used, and its position among the
            // children is not checked here.
            if (elem == null)
                throw new SignedInfoException("SignedInfo.03", new java.lang.Object[] {
                        IXSILConstants.CANONICALIZATIONMETHOD_TAG_ });
            canonicalizationAlgorithm_ = factory.createCanonicalizationAlgorithm(new URI(elem.getAttributeNS(
                    IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, IXSILConstants.CANONICALIZATIONMETHOD_ATTR_ALGORITHM_)));
            // The algorithm reads its parameters from the method element's content.
            canonicalizationAlgorithm_.setParameters(elem);
            elem = getChild(IXSILConstants.SIGNATUREMETHOD_TAG_, 1);
            if (elem == null)
                throw new SignedInfoException("SignedInfo.03", new java.lang.Object[] {
                        IXSILConstants.SIGNATUREMETHOD_TAG_ });
            signatureAlgorithm_ = factory.createSignatureAlgorithm(new URI(elem.getAttributeNS(
                    IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, IXSILConstants.SIGNATUREMETHOD_ATTR_ALGORITHM_)));
            signatureAlgorithm_.setParameters(elem);
            // Positions start at 1 and stop at the first missing one, so the loop reads every
            // Reference child in order.
            for (int i = 1; (elem = getChild(IXSILConstants.REFERENCE_TAG_, i)) != null; i++) {
                ReferenceImpl reference = new ReferenceImpl(elem, uriResolverParameters_, false);
                // Marking parsed references as added makes addReference refuse them.
                reference.addedToContainer_ = true;
                references_.add(reference);
            }
            if (references_.size() == 0)
                throw new SignedInfoException("SignedInfo.03", new java.lang.Object[] { IXSILConstants.REFERENCE_TAG_ });
        } catch (SignedInfoException e) {
            throw e;
        } catch (Exception e) {
            throw new SignedInfoException("SignedInfo.04", e);
        }
    }
}
