/*
 * Represents one XML Signature element, either read from an existing document for verification or
 * built up for signing; the constructor picks the path. sign() digests each reference and
 * canonicalizes the SignedInfo subtree as an XPath node set. It then runs the signature algorithm
 * and writes the Base64 result into a new SignatureValue child. verify() checks every reference
 * digest, canonicalizes SignedInfo the same way and checks the decoded SignatureValue, using a key
 * manager built from KeyInfo when the algorithm needs a key. Object and KeyInfo children are
 * inserted and removed while their Id values are registered with the owner document.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class SignatureImpl implements VerifierSignature, SignerSignature {
    // ############################## FIELDS #######################################
    protected Element keyInfoDOMElem_;

    /**
     * Taken from the parsed element on the verifying path. On the signing path it stays null until
     * sign() creates it, and each later sign() replaces it.
     */
    protected Element signatureValueDOMElem_;

    protected Element signatureDOMElem_;

    /**
     * Null when the signature holds no Object elements. getObjects returns null both for that case
     * and for an empty list.
     */
    protected List objects_;

    /**
     * Created lazily from the KeyInfo child by verify() or getKeyManager(), or set directly, and
     * then reused.
     */
    protected VerifierKeyManager verifierKeyManager_;

    /**
     * Cached Id attribute node; getId reads its value and setId refreshes it.
     */
    protected Attr idAttr_;

    protected SignedInfoImpl signedInfo_;

    // ############################## METHODS ######################################
    protected void verifyingInit(Element signatureDOMElem, ResolverParameters uriResolverParameters) throws SignatureException {
        // Reads an existing Signature element. The first SignedInfo and SignatureValue children
        // are required, while any number of Object children may follow.
        try {
            // set signature elem
            signatureDOMElem_ = signatureDOMElem;

            // get signature id attr
            idAttr_ = signatureDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");

            // get signed info
            Element tmp = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                    "SignedInfo", 1);
            // A missing SignedInfo maps to Signature.01 and a missing SignatureValue to
            // Signature.02.
            if (tmp == null)
                throw new SignatureException("Signature.01");
            // false selects SignedInfoImpl's verifying setup, matching the flag this class's
            // constructor received.
            signedInfo_ = new SignedInfoImpl(tmp, uriResolverParameters, false);

            // get signature value
            signatureValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                    "SignatureValue", 1);
            if (signatureValueDOMElem_ == null)
                throw new SignatureException("Signature.02");

            // get objects
            int idx = 1;
            // The index counts Object children from 1. With two Objects, idx 1 and 2 return
            // elements and idx 3 returns null, which ends the loop. With no Objects, objects_
            // stays null.
            do {
                tmp = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "Object", idx);
                if (tmp != null) {
                    if (objects_ == null)
                        objects_ = new ArrayList();
                    objects_.add(new Object(tmp, signatureDOMElem_.getOwnerDocument()));
                }
                idx++;

            }
            while (tmp != null);
        }
        catch (Exception e) {
            // SignatureExceptions raised above keep their own codes; only other exceptions are
            // wrapped as Signature.03.
            if (e instanceof SignatureException)
                throw (SignatureException) e;
            else
                throw new SignatureException("Signature.03", e);
        }
    }

    /**
     * Prepares an empty signature. A new SignedInfo element is appended, then the value element
     * and the object list are cleared so that sign() and addObject start from nothing.
     */
    protected void signingInit(Element signatureDOMElem, ResolverParameters uriResolverParameters) throws SignatureException {
        try {
            // set signature elem
            signatureDOMElem_ = signatureDOMElem;

            // set signature id attr
            idAttr_ = null;

            if (signatureDOMElem_ != null) {
                // the DOM implementation must support DOM Level 2 Core
                if (!signatureDOMElem_.getOwnerDocument().getImplementation().hasFeature("Core", "2.0")) {
                    // not supported
                    throw new SignatureException("Signature.101");
                }
            }

            // create signed info
            Element tmp = signatureDOMElem.getOwnerDocument().createElementNS("http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignedInfo");
            // SignedInfo is appended before anything else, so the SignatureValue, KeyInfo and
            // Object elements inserted later all follow it.
            signatureDOMElem.appendChild(tmp);

            signedInfo_ = new SignedInfoImpl(tmp, uriResolverParameters, true);

            // set signature value dom elem to null
            signatureValueDOMElem_ = null;

            // set objects refs to null
            objects_ = null;
        }
        catch (Exception e) {
            // Every failure here, including the Signature.101 check, reaches the caller wrapped as
            // Signature.04.
            throw new SignatureException("Signature.04", e);
        }
    }

    public void verify() throws SignatureException {
        try {
            // verify all refs
            ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_.getSignerReferences();
            // All digests are checked before the signature value. A mismatch at t = 0 is reported
            // with the argument 1, so the number in Signature.09 is the reference's 1-based
            // position.
            for (int t = 0; t < references.length; t++) {
                // verify the digest of the reference
                if (references[t].verifyDigest() == false)
                    throw new SignatureException("Signature.09", new java.lang.Object[] { new Integer(t + 1) });
            }

            // switch to the SignedInfo element to canonicalize it
            XPathUtilsInterface xPathEvaluator = XPathUtilsInterface.getInstance();
            // The expression selects every node in SignedInfo's subtree, including attribute and
            // namespace nodes, so the canonicalizer receives the whole element as a node set.
            xPathEvaluator.setupContext("(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_, null, null);
            NodeList nodeSet = xPathEvaluator.selectNodeSet(signedInfo_.signedInfoDOMElem_);
            CanonicalizationAlgorithm canonicalizationAlgo = signedInfo_.getCanonicalizationAlgorithm();
            canonicalizationAlgo.setInput(nodeSet);
            InputStream inCanonStream = canonicalizationAlgo.canonicalize();

            // get signature value
            byte[] signatureValue = Utils.base64Decode(signatureValueDOMElem_.getFirstChild().getNodeValue().getBytes(
                    IXSILConstants.JAVA_ENCODING_ISO88591_));

            // configure the signature algorithm
            SignatureAlgorithm signatureAlgo = signedInfo_.getSignatureAlgorithm();

            // configure verifier key if required
            if (signatureAlgo.verifierKeyUnknown()) {
                // A manager installed with setKeyManager, or built earlier by getKeyManager, is
                // reused. Otherwise one is instantiated from the class named in the
                // VerifierKeyManager.ImplementingClass property and given the first KeyInfo child.
                if (verifierKeyManager_ == null) {

                    Element keyInfo = DOMUtils.getChildElementByTagNameNS(this.signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                            "KeyInfo", 1);
                    // With no KeyInfo child and no preset manager, verification stops with
                    // Signature.05.
                    if (keyInfo == null)
                        throw new SignatureException("Signature.05");
                    verifierKeyManager_ = (VerifierKeyManager) IXSILInit.forName(
                            IXSILInit.getInitProperty("VerifierKeyManager.ImplementingClass")).newInstance();
                    verifierKeyManager_.setKeyInfo(keyInfo);
                }
                signatureAlgo.setVerifierKey(verifierKeyManager_.getVerifierKey());
            }

            // process the signature algorithm
            signatureAlgo.setInput(inCanonStream);
            // A false result becomes Signature.10. verify() therefore returns normally only when
            // all reference digests and the signature value check out.
            boolean sigOk = signatureAlgo.verify(new ByteArrayInputStream(signatureValue));
            if (sigOk == false)
                throw new SignatureException("Signature.10");

            // increase the counter
            XMLCounter.getInstance().trigger(9);
        }
        catch (Exception e) {
            // As in verifyingInit, specific SignatureExceptions pass through and anything else
            // becomes Signature.08.
            if (e instanceof SignatureException)
                throw (SignatureException) e;
            else
                throw new SignatureException("Signature.08", e);
        }
    }

    public void sign() throws SignatureException {
        try {
            // compute the digest value for all refs
            ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_.getSignerReferences();
            // Every reference is digested before SignedInfo is canonicalized. A failure at t = 2
            // is reported as reference 3 in Signature.13.
            for (int t = 0; t < references.length; t++) {
                try {
                    references[t].computeDigest();
                }
                catch (Exception e) {
                    throw new SignatureException("Signature.13", new java.lang.Object[] { new Integer(t + 1) }, e);
                }
            }

            // switch to the SignedInfo element to canonicalize it
            XPathUtilsInterface xPathEvaluator = XPathUtilsInterface.getInstance();
            xPathEvaluator.setupContext("(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_, null, null);
            NodeList nodeSet = xPathEvaluator.selectNodeSet(signedInfo_.signedInfoDOMElem_);
            CanonicalizationAlgorithm canonicalizationAlgo = signedInfo_.getCanonicalizationAlgorithm();
            // A missing canonicalization algorithm is reported as Signature.11 and a missing
            // signature algorithm as Signature.06.
            if (canonicalizationAlgo == null)
                throw new SignatureException("Signature.11");

            canonicalizationAlgo.setInput(nodeSet);
            InputStream inCanonStream = canonicalizationAlgo.canonicalize();

            // configure the signature algorithm
            SignatureAlgorithm signatureAlgo = signedInfo_.getSignatureAlgorithm();
            if (signatureAlgo == null)
                throw new SignatureException("Signature.06");
            signatureAlgo.setInput(inCanonStream);

            // actually sign the data
            byte[] signatureValue = Utils.base64Encode(Utils.readFromInputStream(signatureAlgo.sign()));

            // create signature value
            if (signatureValueDOMElem_ != null)
                signatureDOMElem_.removeChild(signatureValueDOMElem_);
            // Any earlier SignatureValue was removed just above, so signing twice leaves a single
            // value element that holds the latest result.
            signatureValueDOMElem_ = signatureDOMElem_.getOwnerDocument().createElementNS("http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureValue");
            // Base64 output is ASCII, so decoding it as ISO-8859-1 maps each byte to exactly one
            // character.
            Text dataNode = signatureDOMElem_.getOwnerDocument().createTextNode(
                    new String(signatureValue, IXSILConstants.JAVA_ENCODING_ISO88591_));
            signatureValueDOMElem_.appendChild(dataNode);

            // append signature value
            Element keyInfo = DOMUtils.getChildElementByTagNameNS(this.signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                    "KeyInfo", 1);
            // The value goes before KeyInfo, otherwise before the first Object, otherwise at the
            // end. Since SignedInfo is already first, the children end up in the order SignedInfo,
            // SignatureValue, KeyInfo, Object.
            if (keyInfo == null)
                keyInfo = DOMUtils.getChildElementByTagNameNS(this.signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                        "Object", 1);
            if (keyInfo == null)
                signatureDOMElem_.appendChild(signatureValueDOMElem_);
            else
                signatureDOMElem_.insertBefore(signatureValueDOMElem_, keyInfo);

            // counters manipulation
            XMLCounter.getInstance().trigger(8);
        }
        catch (Exception e) {
            // Specific SignatureExceptions pass through; everything else is wrapped as
            // Signature.07.
            if (e instanceof SignatureException)
                throw (SignatureException) e;
            else
                throw new SignatureException("Signature.07", e);
        }
    }

    /**
     * Runs all transforms of each reference without computing a digest, since the count passed is
     * the reference's total number of transforms. A failure names the reference by its 1-based
     * position in Signature.14.
     */
    public void computeDigestInputs() throws SignatureException {
        ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_.getSignerReferences();
        for (int t = 0; t < references.length; t++) {
            try {
                references[t].processTransforms(references[t].getTransformsNumber());
            }
            catch (Exception e) {
                throw new SignatureException("Signature.14", new java.lang.Object[] { new Integer(t + 1) }, e);
            }
        }
    }

    /**
     * Returns null when the object is not currently added, so a second remove changes nothing.
     */
    public Object removeObject(Object object) {
        Utils.checkArgForNull(object, "object");
        if (object.addedToSignature_ == false)
            return null;
        object.addedToSignature_ = false;

        // unregister all IDs in the object
        try {
            // get all contained elements with a valid id attr in the object
            Set elemsWithID = object.containedElemsWithID_;
            // The Id of each contained element and the object's own id are unregistered from the
            // owner document, undoing what addObject registered.
            if (elemsWithID != null) {
                Iterator it = elemsWithID.iterator();
                while (it.hasNext()) {
                    Element tmp = (Element) it.next();
                    String id = tmp.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                    DOMUtils.unregisterID(this.signatureDOMElem_.getOwnerDocument(), id);
                }
            }

            // unregister the object id
            if (object.id_ != null)
                DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), object.id_);
        }
        catch (DOMUtilsException e) {
            // DOM ID errors surface as the unchecked IXSILRuntimeException.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

        // The object leaves both the list and the Signature element.
        objects_.remove(object);
        signatureDOMElem_.removeChild(object.containerDOMElem_);
        return object;
    }

    public Object[] getObjects() {
        if (objects_ == null || objects_.size() == 0)
            return null;
        // A new array is filled, so changing the returned array leaves objects_ unchanged.
        Object[] objects = new Object[objects_.size()];
        for (int t = 0; t < objects_.size(); t++)
            objects[t] = (Object) objects_.get(t);
        return objects;
    }

    public Object addObject(Object object) {
        Utils.checkArgForNull(object, "object");
        // Adding an object that is already added returns null and changes nothing.
        if (object.addedToSignature_)
            return null;
        object.addedToSignature_ = true;

        // register all IDs in the object
        try {
            // get all contained elements with a valid id attr in the object
            Set elemsWithID = object.containedElemsWithID_;
            if (elemsWithID != null) {
                Iterator it = elemsWithID.iterator();
                while (it.hasNext()) {
                    Element tmp = (Element) it.next();
                    String id = tmp.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                    DOMUtils.registerID(this.signatureDOMElem_.getOwnerDocument(), tmp, id);
                }
            }

            // register the object id
            if (object.id_ != null)
                DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), object.containerDOMElem_, object.id_);
        }
        catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

        // The list is created on the first add. The container element is appended at the end of
        // the Signature element, after any KeyInfo.
        if (objects_ == null)
            objects_ = new ArrayList();
        objects_.add(object);
        signatureDOMElem_.appendChild(object.containerDOMElem_);
        return object;
    }

    /**
     * Builds an Object tied to this signature's owner document. addObject is what registers its
     * IDs and appends it to the signature.
     */
    public Object createObject(SignerManifest manifest) {
        Utils.checkArgForNull(manifest, "manifest");
        return new Object(this.signatureDOMElem_.getOwnerDocument(), (ManifestImpl) manifest);
    }

    public Object createObject(SignerSignatureProperties signatureProperties) {
        Utils.checkArgForNull(signatureProperties, "signatureProperties");
        return new Object(this.signatureDOMElem_.getOwnerDocument(), (SignatureProperties) signatureProperties);
    }

    public Object createObject(Element arbContent) {
        Utils.checkArgForNull(arbContent, "content");
        return new Object(this.signatureDOMElem_.getOwnerDocument(), arbContent);
    }

    public Object createObject(DocumentFragment arbContent) {
        Utils.checkArgForNull(arbContent, "content");
        return new Object(this.signatureDOMElem_.getOwnerDocument(), arbContent);
    }

    public Object createObject(String text) {
        Utils.checkArgForNull(text, "content");
        return new Object(this.signatureDOMElem_.getOwnerDocument(), text);
    }

    /**
     * Lazily creates a manager from the first KeyInfo child and caches it for later calls and for
     * verify(). Returns null when there is no KeyInfo and no manager was set.
     */
    public VerifierKeyManager getKeyManager() throws SignatureException {
        if (verifierKeyManager_ == null) {
            try {
                Element keyInfo = DOMUtils.getChildElementByTagNameNS(this.signatureDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
                        "KeyInfo", 1);
                if (keyInfo != null) {
                    verifierKeyManager_ = (VerifierKeyManager) IXSILInit.forName(
                            IXSILInit.getInitProperty("VerifierKeyManager.ImplementingClass")).newInstance();
                    verifierKeyManager_.setKeyInfo(keyInfo);
                }
            }
            catch (Exception e) {
                throw new SignatureException("Signature.12", e);
            }
        }
        return verifierKeyManager_;
    }

    /**
     * Passing null clears the cached manager, so the next verify() that needs a key builds one
     * from KeyInfo again.
     */
    public void setKeyManager(VerifierKeyManager keyManager) {
        verifierKeyManager_ = keyManager;
    }

    public void setKeyManager(SignerKeyManager keyManager) throws SignatureException {
        try {
            // get the elem that will be used to contain the key info
            Element keyInfoDOMElem = null;
            // A null manager leaves keyInfoDOMElem null, which removes the current KeyInfo if
            // there is one.
            if (keyManager != null)
                keyInfoDOMElem = keyManager.getKeyInfo();

            // if there was no keyinfo previously present
            if (keyInfoDOMElem_ == null) {
                // if the key info is not null
                if (keyInfoDOMElem != null) {
                    // register the keyinfo id
                    if (keyManager.getId() != null)
                        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), keyInfoDOMElem, keyManager.getId());

                    // get the first object element where to put the keyinfo before the object elem
                    Element objectDOMElem = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_,
                            "http://www.w3.org/2000/09/xmldsig#", "Object", 1);
                    // With no Object child, KeyInfo goes at the end; otherwise it goes just before
                    // the first Object, so Objects stay last.
                    if (objectDOMElem == null)
                        signatureDOMElem_.appendChild(keyInfoDOMElem);
                    else
                        signatureDOMElem_.insertBefore(keyInfoDOMElem, objectDOMElem);
                } // else -> nothing to do here
            }
            else {
                // get the keyinfo id
                String keyInfoId = keyInfoDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                // getAttributeNS returns an empty string when the attribute is absent, so only an
                // Id that is actually present gets unregistered.
                if (!"".equals(keyInfoId))
                    DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), keyInfoId);
                // if the key info is not null
                if (keyInfoDOMElem != null) {
                    // register the keyinfo id
                    if (keyManager.getId() != null)
                        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), keyInfoDOMElem, keyManager.getId());

                    // replace the two elements
                    signatureDOMElem_.replaceChild(keyInfoDOMElem, keyInfoDOMElem_);
                }
                else
                    signatureDOMElem_.removeChild(keyInfoDOMElem_);
            }
            // Remembered so the next call can unregister, replace or remove exactly this element.
            keyInfoDOMElem_ = keyInfoDOMElem;
        }
        catch (Exception e) {
            throw new SignatureException("Signature.100", e);
        }
    }

    /**
     * Both getters return the same SignedInfoImpl, viewed through either its verifier or its
     * signer interface.
     */
    public VerifierSignedInfo getVerifierSignedInfo() {
        return this.signedInfo_;
    }

    public SignerSignedInfo getSignerSignedInfo() {
        return this.signedInfo_;
    }

    /**
     * Returns null when the element had no Id attribute or after setId(null).
     */
    public String getId() {
        return idAttr_ == null ? null : idAttr_.getValue();
    }

    public void setId(String id) {
        // The previous id is read before the attribute is written, so it can be unregistered.
        String oldId = getId();
        DOMUtils.setAttribute(signatureDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
        try {
            if (oldId != null)
                DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), oldId);
            if (id != null)
                DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), signatureDOMElem_, id);
        }
        catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
        // The attribute node is read again from the element after the write instead of reusing the
        // old one.
        idAttr_ = id == null ? null : signatureDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
    }

    /**
     * useCase true runs signingInit and false runs verifyingInit, each receiving the same element
     * and resolver parameters.
     */
    protected SignatureImpl(Element signatureDOMElem, ResolverParameters uriResolverParameters, boolean useCase) throws SignatureException {
        if (useCase)
            signingInit(signatureDOMElem, uriResolverParameters);
        else
            verifyingInit(signatureDOMElem, uriResolverParameters);
    }
}
