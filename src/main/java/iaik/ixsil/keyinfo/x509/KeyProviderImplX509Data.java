package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the KeyProvider interface for a signature key given by an
 * X509Data element.<BR>
 * <BR>
 * Signing: the X509Data element holds the X509IssuerSerial of the first
 * certificate set (the signer's) and an X509Certificate element for each
 * certificate set.<BR>
 * Verifying: the signer's certificate is the first X509Certificate of an
 * X509Data element; without one it is looked up in the X509 trust manager by
 * X509IssuerSerial, X509SKI or X509SubjectName. Its public key is the
 * verifier key only if the trust manager trusts the certificate. Unless one is
 * set, the trust manager is an instance of the class named by the key manager
 * property "KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass".
 */

public class KeyProviderImplX509Data implements KeyProviderInterface
{
  /**Key manager property naming the default trust manager class.*/
  public static final String TRUST_MANAGER_PROPERTY_ = 
    "KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass";

  /**Document for which this KeyProvider is instantiated.*/
  protected Document signatureDOMDoc_;

  /**The certificates written, the signer's first.*/
  protected X509Certificate[] certificates_;

  /**The X509Data elements read.*/
  protected Element[] x509DataElements_;

  /**The trust manager deciding on the signer's certificate.*/
  protected X509TrustManagerInterface trustManager_;

  /**
   * Sets the certificates to write, the signer's first.
   * @param certificates the signer's certificate, optionally followed by its CA certificates.
   */
  public void setCertificates(X509Certificate[] certificates)
  {
    Utils.checkArgForNull(certificates, "certificates");
    // At least one certificate is required. The first one supplies the X509IssuerSerial.
    Utils.checkArgForCondition("certificates", certificates.length < 1);
    certificates_ = certificates;
  }

  /**
   * Returns the trust manager; if none is set, an instance of the configured
   * default class is created.
   * @return the trust manager.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if the
   *   default trust manager cannot be created.
   */
  public X509TrustManagerInterface getX509TrustManager() throws KeyProviderException
  {
    // Created lazily once. Later calls return the same instance.
    if(trustManager_ == null)
    {
      String className = IXSILInit.getKeyManagerProperty(TRUST_MANAGER_PROPERTY_);
      try {
        // The class needs a public no-argument constructor. A failure to load or instantiate it,
        // or to cast it to the interface, gives KeyProvider.20 with the class name.
        trustManager_ = (X509TrustManagerInterface)IXSILInit.forName(className).newInstance();
      } catch(Exception e) {
        Object[] objArr = new Object[1];
        objArr[0] = className;
        throw new KeyProviderException("KeyProvider.20", objArr, e);
      }
    }
    return trustManager_;
  }

  /**
   * Signals the X509Data subelements of a KeyInfo to the KeyProvider object.
   * @param keyInfoSubelements the X509Data elements.
   */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements)
    throws KeyProviderException
  {
    Utils.checkArgForNull(keyInfoSubelements, "keyInfoSubelements");
    // At least one X509Data element is required.
    Utils.checkArgForCondition("keyInfoSubelements", keyInfoSubelements.length < 1);
    x509DataElements_ = keyInfoSubelements;
  }

  /**
   * Creates an element of the XML Signature namespace.
   */
  protected Element createElement(String localName, String text)
  {
    Element element = signatureDOMDoc_.createElementNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_,
      IXSILInit.getInitProperty(IXSILConstants.INITPROP_NS_PREFIX_XMLSIGNATURE_ELEM_) + localName);
    // Null text leaves the element empty.
    if(text != null)
    {
      element.appendChild(signatureDOMDoc_.createTextNode(text));
    }
    return element;
  }

  /**
   * Get the X509Data element for the certificates set.
   * @return one X509Data element, or none if no certificates are set.
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException
  {
    // Only the Document constructor sets the document, so an instance made with the no-argument
    // constructor cannot write elements.
    if(signatureDOMDoc_ == null)
    {
      throw new KeyProviderException("KeyProvider.12");
    }
    // With no certificates, no X509Data is written and an empty array is returned.
    if(certificates_ == null)
    {
      return new Element[0];
    }
    Element x509Data = createElement(IXSILConstants.X509DATA_TAG_, null);
    Element issuerSerial = createElement(IXSILConstants.X509ISSUERSERIAL_TAG_, null);
    issuerSerial.appendChild(createElement(IXSILConstants.X509ISSUERNAME_TAG_, 
      certificates_[0].getIssuerX500Principal().getName()));
    issuerSerial.appendChild(createElement(IXSILConstants.X509SERIALNUMBER_TAG_, 
      certificates_[0].getSerialNumber().toString()));
    x509Data.appendChild(issuerSerial);
    // Every certificate is written, the signer's included, as base64 of its encoding. Base64
    // output is ASCII, so ISO-8859-1 converts it without loss.
    for(int count=0; count<certificates_.length; count++)
    {
      try {
        x509Data.appendChild(createElement(IXSILConstants.X509CERTIFICATE_TAG_, new String(
          Utils.base64Encode(certificates_[count].getEncoded()), IXSILConstants.JAVA_ENCODING_ISO88591_)));
      } catch(Exception e) {
        throw new KeyProviderException("KeyProvider.21", e);
      }
    }
    return new Element[] { x509Data };
  }

  /**
   * The first child element of the given name, or null.
   */
  protected Element getChild(Element parent, String localName)
  {
    return DOMUtils.getChildElementByTagNameNS(parent, 
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, localName, 1);
  }

  /**
   * The signer's certificate an X509Data element gives or names, null if none.
   */
  protected X509Certificate getCertificate(Element x509Data) throws Exception
  {
    // The trust manager is obtained first. A default class that cannot be created fails the lookup
    // even when a certificate is embedded.
    X509TrustManagerInterface trustManager = getX509TrustManager();
    Element element = getChild(x509Data, IXSILConstants.X509CERTIFICATE_TAG_);
    // An embedded certificate takes precedence over every naming form. Only the first
    // X509Certificate is read.
    if(element != null)
    {
      return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(Utils.base64Decode(element.getTextContent().getBytes(
          IXSILConstants.JAVA_ENCODING_ISO88591_))));
    }
    element = getChild(x509Data, IXSILConstants.X509ISSUERSERIAL_TAG_);
    if(element != null)
    {
      // Text is trimmed before parsing. The serial number is read as a decimal integer, for
      // example "12345" gives 12345.
      return trustManager.getCertificate(
        new X500Principal(getChild(element, IXSILConstants.X509ISSUERNAME_TAG_).getTextContent().trim()),
        new BigInteger(getChild(element, IXSILConstants.X509SERIALNUMBER_TAG_).getTextContent().trim()));
    }
    element = getChild(x509Data, IXSILConstants.X509SKI_TAG_);
    if(element != null)
    {
      // The SKI text is base64-decoded to the raw key identifier bytes.
      return trustManager.getCertificate(Utils.base64Decode(element.getTextContent().getBytes(
        IXSILConstants.JAVA_ENCODING_ISO88591_)));
    }
    element = getChild(x509Data, IXSILConstants.X509SUBJECTNAME_TAG_);
    if(element != null)
    {
      X509Certificate[] certificates = trustManager.getCertificates(
        new X500Principal(element.getTextContent().trim()));
      // When several certificates share the subject, the first is used. Null from the trust
      // manager gives null.
      return (certificates == null ? null : certificates[0]);
    }
    return null;
  }

  /**
   * Get the public key of the signer's certificate, if the trust manager
   * trusts it.
   * @return the verifier key.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if no
   *   certificate is found or it is not trusted.
   */
  public Key getVerifierKey() throws KeyProviderException
  {
    // setKeyInfoSubelements must be called before this method.
    if(x509DataElements_ == null)
    {
      throw new KeyProviderException("KeyProvider.01");
    }
    // The first X509Data element that yields a certificate decides the result. An untrusted
    // certificate throws instead of moving on to later elements.
    for(int count=0; count<x509DataElements_.length; count++)
    {
      X509Certificate certificate;
      try {
        certificate = getCertificate(x509DataElements_[count]);
      } catch(Exception e) {
        // Any lookup or decoding failure stops the search with KeyProvider.22.
        throw new KeyProviderException("KeyProvider.22", e);
      }
      if(certificate != null)
      {
        Object[] objArr = new Object[1];
        objArr[0] = certificate.getSubjectX500Principal().getName();
        try {
          if(getX509TrustManager().isTrusted(certificate))
          {
            return certificate.getPublicKey();
          }
        } catch(Exception e) {
          throw new KeyProviderException("KeyProvider.23", objArr, e);
        }
        // The certificate was found but not trusted. The error carries the subject name.
        throw new KeyProviderException("KeyProvider.23", objArr);
      }
    }
    // No X509Data element gave or named a certificate.
    throw new KeyProviderException("KeyProvider.24");
  }

  /**
   * Constructor where a Document is supplied. This Document
   * is used to create the KeyInfo subelements.
   * @param signatureDOMDoc document in which the KeyInfo subelements
   *   will be created.
   */
  public KeyProviderImplX509Data(Document signatureDOMDoc)
  {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;
  }

  /**
   * Standard constructor.
   */
  public KeyProviderImplX509Data()
  {
  }
}
