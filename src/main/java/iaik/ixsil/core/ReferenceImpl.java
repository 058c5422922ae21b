package iaik.ixsil.core;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Every instance of this class represents a SignedInfo/Reference element (Reference).
 */
class ReferenceImpl implements VerifierReference, SignerReference {

  /** Flag specifying if it was already added to a reference container. */
  protected boolean addedToContainer_;

  /** Points to the last invoked transform */
  protected int posOfLastInvokedTransform_;

  /** 
    * Caches the data input into the next transform or after all transforms to
    * a subsequent call to one of the transform invocation methods can directly
    * start from there on.
    */
  protected java.lang.Object cachedTransformInput_;

  /** The digest algorithm of this reference. */
  protected DigestAlgorithm digestAlgorithm_;

  /** All transforms for this reference. */
  protected List transforms_;

  /** A reference to a factory for creating algorithm instances. */
  protected AlgorithmFactory algorithmFactory_;

  /** 
    * The URI resolver parameters set to be used to dereference URIs during 
    * processing transforms.
    */
  protected ResolverParameters uriResolverParameters_;

  /** Holds a reference to the <code>Type</code> attribute. */
  protected Attr typeAttr_;

  /** Holds a reference to the <code>URI</code> attribute. */
  protected Attr uriAttr_;

  /** Holds a reference to the <code>Id</code> attribute. */
  protected Attr idAttr_;

  /** Holds a reference to the <code>DigestValue</code> element. */
  protected Element digestValueDOMElem_;

  /** Holds a reference to the <code>Reference</code> element. */
  protected Element referenceDOMElem_;

  /**
    * Dereferences the referred special element (Object, SignatureProperties,
    * SignatureProperty, or Manifest). If this reference does not point to such
    * an element a <code>ReferenceException</code> will be thrown.
    *
    * @param expectedLocalName The referred element must have the given local
    *                          name.
    * @return The referred special element.
    * @exception ReferenceException if an exception occurred while dereferencing
    *                               a special element or the referred element 
    *                               does not refer to the expected element type 
    *                               (i.e., Object, SignatureProperties, 
    *                               SignatureProperty, or Manifest).
    */
  protected Element dereferenceSpecialElement(String expectedLocalName) 
    throws ReferenceException
  {
    if (uriAttr_ == null) {
      throw new ReferenceException("Reference.05");
    }
    try {
      // A fragment URI is looked up by ID in the document that contains this Reference; any other
      // URI is parsed as a new XML document from the external resolver.
      URI uri = new URI(uriAttr_.getValue());
      if (uri.isEmpty()) {
        java.lang.Object[] exInserts = new java.lang.Object[] {
          expectedLocalName
        };
        throw new ReferenceException("Reference.11");    
      }
      Element resultElem = null;
      if (uri.isReference()) {
        resultElem = 
          referenceDOMElem_.getOwnerDocument().getElementById(uri.getReference());
      } else {
        Document result = 
          DOMUtils.createDocumentFromXMLInstance(
            uriResolverParameters_.externalRefResolver.resolve(uri), uri,
            1, null, null);
        resultElem = result.getDocumentElement();
      }
      // The target must be a dsig-namespace element with the expected local name, so a Manifest
      // reference cannot resolve to an Object.
      if (!DOMUtils.checkExpandedElementName(
        resultElem, "http://www.w3.org/2000/09/xmldsig#", 
        expectedLocalName)) {
        java.lang.Object[] exInserts = new java.lang.Object[] {
          expectedLocalName, uriAttr_.getValue()
        };
        throw new ReferenceException("Reference.10", exInserts);    
      }
      return resultElem;
    } catch (Exception ex) {
      java.lang.Object[] exInserts = new java.lang.Object[] {
        expectedLocalName, uriAttr_.getValue()
      };
      throw new ReferenceException("Reference.09", exInserts, ex);
    }
  }

  /**
    * Dereference the URI and apply the transforms specified.
    *
    * @param positionOfLastIncludedTransform The number of transforms to
    *                                        include.
    * @param reuseInput If <code>true</code>, a resulting stream is buffered
    *                   so that the cached input stays readable.
    * @return The output of the transform at the specified position
    *         (starting with 1).
    * @exception ReferenceException if a dereferencing error occurs.
    */
  protected java.lang.Object processTransforms(
    int positionOfLastIncludedTransform, boolean reuseInput) 
    throws ReferenceException
  {
    // The position must lie in 0..transforms_.size(); 0 means only the dereferenced, untransformed
    // data is returned.
    Utils.checkArgForCondition(
      "positionOfLastIncludedTransform", 
      positionOfLastIncludedTransform > transforms_.size());
    if (uriAttr_ == null && posOfLastInvokedTransform_ < 0) {
      throw new ReferenceException("Reference.05");
    }

    // in the unfortunate case when reerence is called with a smaller number than
    // the one to which the input data is already processed, reset the cached input
    if (positionOfLastIncludedTransform < posOfLastInvokedTransform_) {
      cachedTransformInput_ = null;
      posOfLastInvokedTransform_ = -1;
    }

    try {
      // create URI for current document (dereferencing URI or containing
      // signature document; for transforms)
      URI uri = 
        (uriAttr_ != null) ? new URI(uriAttr_.getValue()) : null;
      URI newDocURI = null;
      // Only external URIs give transforms a new document base; for same-document references
      // newDocURI stays null.
      if ((uri != null) && !uri.isEmpty() && !uri.isReference()) {
        newDocURI = URI.absolutizeURI(uriResolverParameters_.baseURI, uri);
      }

      // A negative position means nothing is cached yet; after this step position 0 holds the raw
      // dereferenced data, which is the input to the first transform.
      if (posOfLastInvokedTransform_ < 0) {
        URI referenceURI = new URI(uriAttr_.getValue());
        // dereference URI
        List tmpNodeList = new ArrayList();
        tmpNodeList.add(referenceDOMElem_);
        // Same-document URIs (empty or fragment-only) go to the internal resolver with the
        // Reference element as context node; any other URI goes to the external resolver.
        cachedTransformInput_ = 
          (referenceURI.isEmpty() || referenceURI.isReference()) ?
            uriResolverParameters_.internalRefResolver.resolve(
            referenceURI, referenceDOMElem_.getOwnerDocument(),
            DOMUtils.listToNodeList(tmpNodeList)) :
            (uriResolverParameters_.externalRefResolver.resolve(referenceURI));
        posOfLastInvokedTransform_ = 0;
      }

      // invoke transforms in list...reusing cached data when possible
      for (int i = posOfLastInvokedTransform_; i < positionOfLastIncludedTransform; i++) {
        // set input
        if (cachedTransformInput_ instanceof InputStream) {
          ((Transform)transforms_.get(i)).setInput((InputStream)cachedTransformInput_, newDocURI);
        } else {
          ((Transform)transforms_.get(i)).setInput((NodeList)cachedTransformInput_, newDocURI);
        }

        // apply transform
        cachedTransformInput_ = ((Transform)transforms_.get(i)).transform();
      }
      posOfLastInvokedTransform_ = positionOfLastIncludedTransform;

      // check if transforms were already applied, but cached data is a DOM data structure;
      // canonicalize DOM
      if ((posOfLastInvokedTransform_ == transforms_.size()) &&
        (cachedTransformInput_ instanceof NodeList)) {
        Transform c14nTransform = new TransformImplCanonicalXML();
        c14nTransform.setInput((NodeList)cachedTransformInput_, newDocURI);
        cachedTransformInput_ = c14nTransform.transform();
      }

      // A stream can be read only once, so when the caller also needs the cache intact, both the
      // returned stream and the cache get their own stream over the same buffered bytes.
      if (reuseInput && (cachedTransformInput_ instanceof InputStream)) {
        // buffer because it is to be reused --> mark/reset not supported
        byte[] inArray =
          Utils.readFromInputStream((InputStream)cachedTransformInput_);
        cachedTransformInput_ = new ByteArrayInputStream(inArray);
        return new ByteArrayInputStream(inArray);
      } else {
        return cachedTransformInput_;
      }
    } catch (Exception ex) {
      throw new ReferenceException("Reference.12", ex);
    }

  }

  /**
    * Dereference the URI and apply the transforms specified.
    *
    * @param positionOfLastIncludedTransform The number of transforms to
    *                                        include.
    * @return The output of the transform at the specified position
    *         (starting with 1).
    * @exception ReferenceException if a dereferencing error occurs.
    */
  public java.lang.Object processTransforms(int positionOfLastIncludedTransform) 
    throws ReferenceException
  {
    return processTransforms(positionOfLastIncludedTransform, true);
  }

  /**
    * Calculates the digest value of the implied data (see
    * processTransforms()).
    *
    * @return The calculated digest value.
    * @exception ReferenceException This exception can occur for the following
    *                               reasons:
    *                               <ul>
    *                               <li>No digest algorithm is set.</li>
    *                               <li>An exception has been caught while
    *                                 computing the digest value.</li>
    *                               </ul>
    */
  protected byte[] calculateDigestValue() throws ReferenceException {
    // A reference created for signing has no digest algorithm until setDigestAlgorithm is called.
    if (digestAlgorithm_ == null) {
      throw new ReferenceException("Reference.04");
    }
    byte[] result = null;
    try {
      // 1: dereference URI and pass on through transform (chain); no buffering necessary
      processTransforms(transforms_.size(), false);
      // 2: input data for digesting
      digestAlgorithm_.setInput((InputStream)cachedTransformInput_);
      // 3: perform digest operation
      result = Utils.readFromInputStream(digestAlgorithm_.digest());
    } catch (Exception ex) {
      throw new ReferenceException("Reference.06", ex);
    } finally {
      // required for propre operation of digestValue() in SignerReference
      cachedTransformInput_ = null;
      posOfLastInvokedTransform_ = -1;
    }
    return result;
  }

  /**
    * Create a <code>Transforms</code> element and insert it as child
    * node into the <code>Reference</code> element represented by the
    * <code>referenceDOMElem_</code> field. Upon successful creation of
    * the <code>Transforms</code> element, the element is returned as
    * result of this method.
    * This method requires that the <code>referenceDOMElem_</code> field
    * is already initialized prior to invocation.
    *
    * @return The created <code>Transforms</code> element. 
    */
  protected Element createAndInsertTransforms() {
    Element transformsElem = 
      (referenceDOMElem_.getOwnerDocument()).createElementNS(
      "http://www.w3.org/2000/09/xmldsig#",
      IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
      "Transforms");
    // Transforms is placed before DigestMethod, or before DigestValue if there is no DigestMethod,
    // and appended only when neither exists, which keeps the child order Transforms, DigestMethod,
    // DigestValue.
    Element positionElem = 
      DOMUtils.getChildElementByTagNameNS(
      referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
      "DigestMethod", 1);
    if (positionElem == null) {
      positionElem = DOMUtils.getChildElementByTagNameNS(
        referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
        "DigestValue", 1);
    }
    if (positionElem == null) {
      referenceDOMElem_.appendChild(transformsElem);
    } else {
      referenceDOMElem_.insertBefore(transformsElem, positionElem);
    }
    return transformsElem;
  }

  /**
    * Initializes a <code>ReferenceImpl</code> instance for use in the 
    * verification process.
    *
    * @param referenceDOMElem A <code>Reference</code> element containing
    *                         the data to be used for initializing the 
    *                         <code>ReferenceImpl</code> instance. 
    * @exception ReferenceException if a syntactical or other error occurs.
    */
  protected void verifyingInit(Element referenceDOMElem)
    throws ReferenceException
  {
    try {
      referenceDOMElem_ = referenceDOMElem;
      idAttr_ = referenceDOMElem_.getAttributeNodeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
      uriAttr_ = referenceDOMElem_.getAttributeNodeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "URI");
      typeAttr_ = referenceDOMElem_.getAttributeNodeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Type");

      algorithmFactory_ = AlgorithmFactory.createFactory();
      transforms_ = new ArrayList();
      Element transformsElem =
        DOMUtils.getChildElementByTagNameNS(
          referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
          "Transforms", 1);
      Element currentElem = null;
      int i = 1;
      if (transformsElem != null) {
        // Transform children are fetched by 1-based index until none is left; an unknown algorithm
        // URI or bad parameters end initialization with Reference.01.
        do {
          currentElem =
            DOMUtils.getChildElementByTagNameNS(
              transformsElem, "http://www.w3.org/2000/09/xmldsig#",
              "Transform", i);
          if (currentElem != null) {
            String algURIString = currentElem.getAttributeNS(
              IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
            // algorithm factory creates Transform instance if it knows the URI
            Algorithm transform =
              algorithmFactory_.createTransform(new URI(algURIString));
            transform.setParameters(currentElem);
            transforms_.add(transform);
            i += 1;
          }
        } while (currentElem != null);
      }

      // Any failure to find or build DigestMethod, for example a missing element, is caught and
      // reported as Reference.01.
      Element digestMethodElem =
        DOMUtils.getChildElementByTagNameNS(
          referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
          "DigestMethod", 1);
      String digestAlgURIString =
        digestMethodElem.getAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
      digestAlgorithm_ =
        algorithmFactory_.createDigestAlgorithm(new URI(digestAlgURIString));
      digestAlgorithm_.setParameters(digestMethodElem);

      digestValueDOMElem_ =
        DOMUtils.getChildElementByTagNameNS(
          referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
          "DigestValue", 1);

      // Verification always starts with an empty cache, so the first digest dereferences the URI.
      cachedTransformInput_ = null;
      posOfLastInvokedTransform_ = -1;
    } catch (Exception ex) {
      throw new ReferenceException("Reference.01", ex);
    }
  }

  /**
    * Initializes a <code>ReferenceImpl</code> instance for use in the signature
    * generation process.
    *
    * @param referenceDOMElem A <code>Reference</code> element containing
    *                         the data to be used for initializing the 
    *                         <code>ReferenceImpl</code> instance. 
    */
  protected void signingInit(Element referenceDOMElem) {
    referenceDOMElem_ = referenceDOMElem;
    // For signing, everything is built up later through the setters; uriAttr_ stays null until
    // setURI, and without it dereferencing throws Reference.05.
    digestValueDOMElem_ = null;
    idAttr_ = null;
    uriAttr_ = null;
    typeAttr_ = null;
    algorithmFactory_ = null;
    transforms_ = new ArrayList();
    digestAlgorithm_ = null;
    cachedTransformInput_ = null;
    posOfLastInvokedTransform_ = -1;
    addedToContainer_ = false;
  }

  /**
    * Computes the digest value and write it into the reference element.
    *
    * @exception ReferenceException if a processing error occurs.
    */
  protected void computeDigest() throws ReferenceException {
    try {
      // compute digest value
      byte[] digestValue =
        Utils.base64Encode(calculateDigestValue());
      Element digestValueElem =
        (referenceDOMElem_.getOwnerDocument()).createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
        "DigestValue");
      digestValueElem.appendChild(
        (referenceDOMElem_.getOwnerDocument()).createTextNode(
        new String(digestValue, IXSILConstants.JAVA_ENCODING_ISO88591_)));

      // insert the digest value into the XML tree
      if (digestValueDOMElem_ != null) {
        referenceDOMElem_.replaceChild(
          digestValueElem, digestValueDOMElem_);
      } else {
        referenceDOMElem_.appendChild(digestValueElem);
      }
      digestValueDOMElem_ = digestValueElem;
    } catch (Exception ex) {
      // Exceptions from calculateDigestValue keep their own code instead of being wrapped as
      // Reference.07.
      if (ex instanceof ReferenceException) {
        throw (ReferenceException)ex;
      }
      throw new ReferenceException("Reference.07", ex);
    }
  }

  /**
    * Dereferences the referred Object. If this reference does not point to a 
    * <code>Object</code> element a <code>ReferenceException</code> will be 
    * thrown.
    *
    * @return The referred <code>Object</code> element.
    * @exception ReferenceException if an exception occurred while dereferencing
    *                               a special element or the referred element 
    *                               does not refer to the expected element type
    *                               (<code>Object</code>).
    */
  public Object dereferenceObject() throws ReferenceException {
    try {
      Element newObjectDOMElem = dereferenceSpecialElement("Object");
      return 
        new Object(
          newObjectDOMElem, 
          referenceDOMElem_.getOwnerDocument());
    } catch (Exception ex) {
      java.lang.Object[] exInserts = new java.lang.Object[] {
        "Object", uriAttr_.getValue()
      };
      throw new ReferenceException("Reference.09", exInserts, ex);
    }
  }

  /**
    * Dereferences the referred SignatureProperty. If this reference does not 
    * point to a <code>SignatureProperty</code> element a 
    * <code>ReferenceException</code> will be thrown.
    *
    * @return The referred <code>SignatureProperty</code> element.
    * @exception ReferenceException if an exception occurred while dereferencing
    *                               a special element or the referred element 
    *                               does not refer to the expected element type
    *                               (<code>SignatureProperty</code>)
    */
  public SignatureProperty dereferenceSignatureProperty() 
    throws ReferenceException
  {
    try {
      Element newSignaturePropertyDOMElem = 
        dereferenceSpecialElement("SignatureProperty");
      return
        new SignatureProperty(
          newSignaturePropertyDOMElem, referenceDOMElem_.getOwnerDocument());
    } catch (Exception ex) {
      java.lang.Object[] exInserts = new java.lang.Object[] {
        "SignatureProperty", uriAttr_.getValue()
      };
      throw new ReferenceException("Reference.09", exInserts, ex);
    }
  }

  /**
    * Dereferences the referred SignatureProperties. If this reference does not 
    * point to a <code>SignatureProperties</code> element a 
    * <code>ReferenceException</code> will be thrown.<br>
    *
    * @return The referred <code>SignatureProperties</code> element.
    * @exception ReferenceException if an exception occurred while dereferencing
    *                               a special element or the referred element 
    *                               does not refer to the expected element type
    *                               (<code>SignatureProperties</code>).
    */
  public VerifierSignatureProperties dereferenceSignatureProperties() 
    throws ReferenceException
  {
    try {
      Element newSignaturePropertiesDOMElem = 
        dereferenceSpecialElement("SignatureProperties");
      return new SignatureProperties(newSignaturePropertiesDOMElem, referenceDOMElem_.getOwnerDocument());
    } catch (Exception ex) {
      java.lang.Object[] exInserts = new java.lang.Object[] {
        "SignatureProperties", uriAttr_.getValue()
      };
      throw new ReferenceException("Reference.09", exInserts, ex);
    }
  }

  /**
    * Dereferences the referred Manifest. If this reference does not point to a 
    * <code>Manifest</code> element a <code>ReferenceException</code> will be 
    * thrown.
    *
    * @return The referred <code>Manifest</code> element.
    * @exception ReferenceException if an exception occurred while dereferencing
    *                               a special element or the referred element 
    *                               does not refer to the expected element type
    *                               (<code>Manifest</code>).
    */
  public VerifierManifest dereferenceManifest() throws ReferenceException {
    try {
      Element newManifestDOMElem =
        dereferenceSpecialElement("Manifest");
      // determine the base URI for the manifest/dereferenced document
      URI absoluteMDocumentURI =
        URI.absolutizeURI(
          uriResolverParameters_.baseURI, new URI(uriAttr_.getValue()));
      ResolverParameters newURIResParams =
        new ResolverParameters(uriResolverParameters_);
      newURIResParams.baseURI =
        absoluteMDocumentURI;
      return new ManifestImpl(newManifestDOMElem, newURIResParams, false);
    } catch (Exception ex) {
      java.lang.Object[] exInserts = new java.lang.Object[] {
        "Manifest", uriAttr_.getValue()
      };
      throw new ReferenceException("Reference.09", exInserts, ex);
    }
  }

  /**
    * Returns a flag indicating whether this reference points to a 
    * SignatureProperty.
    *
    * @return <code>true</code> if this reference points to a 
    *         SignatureProperty, <code>false</code> if not.
    */
  public boolean refersToSignatureProperty() {
    if (typeAttr_ == null) {
      return false;
    }
    if (typeAttr_.getValue() == null) {
      return false;
    } else {
      return typeAttr_.getValue().equals(
        "http://www.w3.org/2000/09/xmldsig#SignatureProperty");
    }
  }

  /**
    * Returns a flag indicating whether this reference points to a
    * SignatureProperties.
    *
    * @return <code>true</code> if this reference points to a 
    *         SignatureProperties, <code>false</code> if not.
    */
  public boolean refersToSignatureProperties() {
    if (typeAttr_ == null) {
      return false;
    }
    if (typeAttr_.getValue() == null) {
      return false;
    } else {
      return typeAttr_.getValue().equals(
        "http://www.w3.org/2000/09/xmldsig#SignatureProperties");
    }
  }

  /**
    * Returns a flag indicating whether this reference points to a 
    * <code>Object</code>.
    *
    * @return <code>true</code> if this reference points to a 
    *         <code>Object</code>, <code>false</code> if not.
    */
  public boolean refersToObject() {
    if (typeAttr_ == null) {
      return false;
    }
    if (typeAttr_.getValue() == null) {
      return false;
    } else {
      return typeAttr_.getValue().equals(
        "http://www.w3.org/2000/09/xmldsig#Object");
    }
  }

  /**
    * Returns a flag indicating whether this reference points to a 
    * <code>Manifest</code>.
    *
    * @return <code>true</code> if this reference points to a 
    *         <code>Manifest</code>, <code>false</code> if not.
    */
  public boolean refersToManifest() {
    if (typeAttr_ == null) {
      return false;
    }
    if (typeAttr_.getValue() == null) {
      return false;
    } else {
      return typeAttr_.getValue().equals(
        "http://www.w3.org/2000/09/xmldsig#Manifest");
    }
  }

  /**
    * Verifies the digest value of the implied data (see
    * processTransforms()).
    *
    * @return <code>true</code> if the digest value matches (and
    *         thus the reference is successfully verified),
    *         <code>false</code> otherwise.
    * @exception ReferenceException if an exception has been caught
    *                               while verifying the digest
    *                               value.
    */
  public boolean verifyDigest() throws ReferenceException {
    try {
      byte[] calculatedDigestValue = 
        calculateDigestValue();
      // Expects DigestValue to have a Text node as its first child; a missing or non-text child
      // ends in Reference.08.
      byte[] digestValue = 
        Utils.base64Decode(
          ((Text)digestValueDOMElem_.getFirstChild()).getNodeValue().getBytes(
          IXSILConstants.JAVA_ENCODING_ISO88591_));
      // Arrays.equals compares length and every byte, so a truncated stored value never matches.
      return Arrays.equals(calculatedDigestValue, digestValue);
    } catch (Exception ex) {
      if (ex instanceof ReferenceException) {
        throw (ReferenceException)ex;
      }
      throw new ReferenceException("Reference.08", ex);
    }
  }

  /**
    * Returns the most recent explicit data assigned via an invocation of
    * setExplicitData() or <code>null</code>. The explicit data set is
    * only returned, if the explicit data represents the data input to
    * either the final transform in the reference's transform list (if
    * <code>lastTransformOnly</code> is <code>true</code>) or the data
    * input to the first transform (if <code>lastTransformOnly</code>
    * is <code>false</code>). If explicit data input flag represents
    * another constellation (also <code>null</code> if no explicit
    * data was set) <code>null</code> is returned.
    *
    * @param lastTransformOnly Specifies if the explicit data to check
    *                          represents the input to the last
    *                          transform (<code>true</code>) or to the
    *                          first (<code>false</code>).
    * @return The most recent explicit data specified for the reference
    *         or <code>null</code>.
    */
  public InputStream getExplicitData(boolean lastTransformOnly) {
    // Explicit data is returned only while the cache sits exactly at the requested end of the
    // chain, at 0 for the first transform or at size() for the last; any later processing makes
    // this null.
    if (((!lastTransformOnly) && (posOfLastInvokedTransform_ != 0)) ||
      (lastTransformOnly && 
       (posOfLastInvokedTransform_ != transforms_.size()))) {
      return null;
    }
    return ((cachedTransformInput_ instanceof InputStream) ?
      (InputStream)cachedTransformInput_ : null);
  }

  /**
    * Sets the explicit data to be used as input to either the first
    * transform in the reference's transforms list (if
    * <code>lastTransformOnly</code> is <code>false</code>) or the
    * last transform in the list (if <code>lastTransformOnly</code> is
    * <code>true</code>).
    *
    * @param is The explicit data.
    * @param lastTransformOnly Specifies if the explicit data represent
    *                          the input to the first transform in the
    *                          list (<code>false</code>) or the last
    *                          transform in the list (<code>true</code>).
    */
  public void setExplicitData(InputStream is, boolean lastTransformOnly) {
    Utils.checkArgForNull(is, "explicitData");
    cachedTransformInput_ = is;
    // The supplied stream stands in for dereferencing: at 0 all transforms still run on it, at
    // size() it is digested directly, apart from a NodeList being canonicalized.
    posOfLastInvokedTransform_ = (!lastTransformOnly) ? 0 : transforms_.size();
  }

  /**
    * Returns an array containing all <code>Transform's</code> added for this
    * reference.
    *
    * @return Array of <code>Transform</code> s applied on the referenced
    *         resource or null if no transforms are set.
    */
  public Transform[] getTransforms() {
    if (transforms_.size() == 0) {
      return null;
    }
    Transform[] result = new Transform[transforms_.size()];
    for (int i = 0; i < transforms_.size(); i++) {
      result[i] = (Transform)transforms_.get(i);
    }
    return result;
  }

  /**
    * Removes the transform at the specified position in the transforms list.
    *
    * @param position The position of the transform to remove (starting with
    *                 0).
    */
  public void removeTransformAt(int position) {
    // Position is 0-based here, while DOM lookup by tag is 1-based, hence position + 1 below.
    Utils.checkArgForCondition(
      "position", ((position < 0) || (position >= transforms_.size())));
    int remainingSize = transforms_.size() - 1;
    transforms_.remove(position);
    // Looks up the Transforms element among the children of Reference by name, wherever
    // createAndInsertTransforms placed it.
    Element transformElem =
      DOMUtils.getChildElementByTagNameNS(
        referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
        "Transforms", 1);
    // Removing the last transform removes the whole Transforms element rather than leaving it
    // empty.
    if (remainingSize == 0) {
      referenceDOMElem_.removeChild(transformElem);
    } else {
      transformElem.removeChild(
        DOMUtils.getChildElementByTagNameNS(
          transformElem, "http://www.w3.org/2000/09/xmldsig#",
          "Transform", position + 1));
    }
  }

  /**
    * Returns the number of transforms present in the reference's transforms
    * list.
    *
    * @return Number of transforms present in the reference.
    */
  public int getTransformsNumber() {
    return transforms_.size();
  }

  /**
    * Inserts a <code>Transform</code> into the reference's transform list at
    * the specified position. The position must be between 0 and the value
    * returned by <code>getTransformsNumber()</code>.
    * Since transform algorithms are applied sequentially, each subsequent
    * transform working on the previous output, the transform added to position
    * j will be applied as the j-th step.
    * Inserting a transform into an invalid position or somehow invalid
    * transform (e.g. expecting NodeList instead of InputStream) might result
    * in a <code>ReferenceException</code>, when trying to compute the digest
    * later.
    *
    * @param transform The transform to add.
    * @param position The position in the transforms list where the transform
    *                 shall be added (starting with 0).
    */
  public void insertTransformAt(Transform transform, int position) 
    throws ReferenceException
  {
    Utils.checkArgForNull(transform, "transform");
    Utils.checkArgForCondition(
      "position", ((position < 0) || (position > transforms_.size())));
    int previousSize = transforms_.size();

    try {
      // The list and the DOM are kept parallel: the list entry at index position matches the
      // Transform child at 1-based position + 1.
      transforms_.add(position, transform);

      Element transformsElem =
        DOMUtils.getChildElementByTagNameNS(
          referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
          "Transforms", 1);
      if (transformsElem == null) {
        transformsElem = createAndInsertTransforms();
      }

      // Inserting in the middle goes before the Transform element now at that position; inserting
      // at the end appends.
      if (position < previousSize) {
        Element transformElem =
          DOMUtils.getChildElementByTagNameNS(
            transformsElem, "http://www.w3.org/2000/09/xmldsig#",
            "Transform", position + 1);
        transformsElem.insertBefore(
          transform.toElement(referenceDOMElem_.getOwnerDocument()), transformElem);
      } else {
        transformsElem.appendChild(
          transform.toElement(referenceDOMElem_.getOwnerDocument()));
      }
    } catch (Exception ex) {
      throw new ReferenceException("Reference.03", ex);
    }

  }

  /**
    * Returns the digest algorithm used to compute the reference's digest
    * value.
    *
    * @return The digest algorithm used to compute the reference's digest
    *         value.
    */
  public DigestAlgorithm getDigestAlgorithm() {
    return digestAlgorithm_;
  }

  /**
    * Sets the digest algorithm used to compute the reference's digest
    * value.
    *
    * @param digestAlgorithm The digest algorithm used to compute the
    *                        reference's digest value.
    */
  public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) 
    throws ReferenceException
  {
    Utils.checkArgForNull(digestAlgorithm, "digestAlgorithm");
    try {
      // A first algorithm is placed before an existing DigestMethod element; later calls replace
      // the first DigestMethod child.
      if (digestAlgorithm_ == null) {
        Element positionElem = 
          DOMUtils.getChildElementByTagNameNS(
            referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
            "DigestMethod", 1);
        if (positionElem == null) {
          referenceDOMElem_.appendChild(
            digestAlgorithm.toElement(referenceDOMElem_.getOwnerDocument()));
        } else {
          referenceDOMElem_.insertBefore(
            digestAlgorithm.toElement(referenceDOMElem_.getOwnerDocument()),
            positionElem);
        }
      } else {
        Element algNameElem =
          DOMUtils.getChildElementByTagNameNS(
            referenceDOMElem_, "http://www.w3.org/2000/09/xmldsig#",
            "DigestMethod", 1);
        referenceDOMElem_.replaceChild(
          digestAlgorithm.toElement(referenceDOMElem_.getOwnerDocument()), algNameElem);
      }
      // Set only after the DOM change succeeds, so a failed toElement leaves the old algorithm in
      // place.
      digestAlgorithm_ = digestAlgorithm;
    } catch (AlgorithmException ex) {
      throw new ReferenceException("Reference.02", ex);
    }
  }

  /**
    * Returns the value for the <code>Type</code> attribute or <code>null</code>
    * if no attribute is set.
    *
    * @return The value of the <code>Type</code> attribute or <code>null</code>
    *         if no attribute is set.
    */
  public String getType() {
    return ((typeAttr_ == null) ? null : typeAttr_.getValue());
  }

  /**
    * Sets the value of the <code>Type</code> attribute. Setting a 
    * <code>null</code> value for the attribute removes it.
    *
    * @param type A valid URI reference for the value of the
    *             <code>Type</code> attribute.
    */
  public void setType(URI type) {
    String newValue = ((type == null) ? null : type.toString());
    DOMUtils.setAttribute(
      referenceDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", 
      "Type", newValue);
    // The attribute node is fetched again because the old Attr may have been removed or replaced.
    typeAttr_ = referenceDOMElem_.getAttributeNodeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Type");
  }

  /**
    * Returns the value for the <code>URI</code> attribute or <code>null</code>
    * if no attribute is set.
    *
    * @return The value of the <code>URI</code> attribute or <code>null</code>
    *         if no attribute is set.
    */
  public String getURI() {
    return ((uriAttr_ == null) ? null : uriAttr_.getValue());
  }

  /**
    * Sets the value of the <code>URI</code> attribute. Setting a 
    * <code>null</code> value for the attribute removes it.<br>
    * <b>Attention:</b> Setting a <code>null</code> value for the 
    * <code>URI</code> attribute will cause subsequent invocations of 
    * <code>dereferenceXXX</code> or <code>processTransforms()</code> to 
    * throw a <code>ReferenceException</code> (an exception will be throwm 
    * during dereferencing steps regardless of whether transformations using 
    * data provided via an input stream (e.g., by using 
    * <code>setExplicitData()</code> or whether transforms work on cached data).
    *
    * @param uri A valid URI reference for the value of the
    *            <code>URI</code> attribute.
    */
  public void setURI(URI uri) {
    String newValue = ((uri == null) ? null : uri.toString());
    DOMUtils.setAttribute(
      referenceDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", 
      "URI", newValue);
    uriAttr_ = referenceDOMElem_.getAttributeNodeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "URI");
  }

  /**
    * Returns the value for the <code>Id</code> attribute or <code>null</code> 
    * if no attribute is set.
    *
    * @return The value of the <code>Id</code> attribute or <code>null</code> 
    *         if no attribute is set.
    */
  public String getId() {
    return ((idAttr_ == null) ? null : idAttr_.getValue());
  }

  /**
    * Sets the value of the <code>Id</code> attribute. Setting a
    * <code>null</code> value for the attribute removes it.
    * The call is ignored for a reference that is already added to a
    * container.
    *
    * @param id A value for the <code>Id</code> attribute.
    */
  public void setId(String id) {
    // Once the reference belongs to a container its Id no longer changes, so anything that refers
    // to it keeps matching.
    if (addedToContainer_) {
      // silently ignored once the reference belongs to a container
      return;
    }
    DOMUtils.setAttribute(
      referenceDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", 
      "Id", id);
    // The Attr is cached only for a non-null id; a null id leaves the field null.
    idAttr_ = ((id == null) ? null :
      referenceDOMElem_.getAttributeNodeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id"));
  }

  /**
    * Creates a new <code>ReferenceImpl</code> instance for use in either the
    * signature creation or the verification procedure.
    *
    * @param referenceDOMElem A <code>Reference</code> element containing
    *                         the data that are to be used for initializing the 
    *                         <code>ReferenceImpl</code> instance. 
    * @param uriResolverParameters A set of URI resolver parameters
    *                              that specifies the environment of the
    *                              reference when it is dereferenced during
    *                              signing or verification.
    * @param signing <code>true</code> for use during signature creation,
    *                <code>false</code> for use during verification.
    */
  protected ReferenceImpl(
    Element referenceDOMElem, ResolverParameters uriResolverParameters,
    boolean signing) throws ReferenceException 
  {
    uriResolverParameters_ = uriResolverParameters;
    // The URI resolver parameters are set before either init, because both dereferencing paths
    // read them.
    if (signing) {
      signingInit(referenceDOMElem);
    } else {
      verifyingInit(referenceDOMElem);
    }
  }

}

/*
 * vim:ts=2:expandtab
 */
