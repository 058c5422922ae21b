package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the KeyProvider interface for a signature key 
 * represented by only the public verifierKey.<BR>
 * <BR>
 * This class in its current version supports the following
 * key algorithms ("RSA", "DSA")
 * <BR>
 * Passing one RSAKeyValue / DSAKeyValue element works in the following way:
 * <UL>
 *   <LI><B>RSA:</B> the Modulus and the Exponent are read from the 
 *   RSAKeyValue Element (inside Modulus/Exponent subelements) and a 
 *   KeyFactory created using "RSA" to reconstruct the verifier key.</LI>
 *   <LI><B>DSA:</B> the DSAKeyValue Element structure is analyzed and all required
 *   parameters are read from subelements. A KeyFactory is created using "DSA" to 
 *   reconstruct the verifier key.</LI>
 * </UL>
 * Generating a RSAKeyValue or DSAKeyValue element works in the following way:
 * <UL>
 *   <LI>Just a new KeyValue element is created which then contains the
 *   RSAKeyValue element with respective subelements or the DSAKeyValue 
 *   element.</LI>
 * </UL>
 */

public class KeyProviderImplKeyValue implements KeyProviderInterface
{
  /**Document for which this KeyProvider is instantiated.*/
  protected Document signatureDOMDoc_;
  
  /**The verification key contained in the signature.*/
  protected Key verifierKey_;  
  
  /**Default Java Cryptographics Extension algorithm identifier for RSA keys.*/
  protected static final String RSA_JCA_ALGID_ = "RSA";
  
  /**Default Java Cryptographics Extension algorithm identifier for DSA keys.*/
  protected static final String DSA_JCA_ALGID_ = "DSA";
  
  /**
   * Gets the Base64 decoded value of an Element whose first child is
   * a base64 encoded text.
   * @param base64DecElement element containing the base64 encoded value
   * @return decoded bytes of the element text
   */
  protected byte[] getBase64DecodedText(Element base64DecElement)
    throws KeyProviderException
  {
    //check if first child is text
    Node child = base64DecElement.getFirstChild();
    // Only a text node directly as first child is accepted; a leading comment or a value split
    // into several nodes is rejected as KeyProvider.03.
    if(child == null || child.getNodeType() != Node.TEXT_NODE)
    {
      Object[] objArr = new Object[1];
      objArr[0] = base64DecElement.getNodeName();
      throw new KeyProviderException("KeyProvider.03", objArr);
    }
    //decode base64 text                                    
    byte[] certBytes = null;
    try {
      // Base64 text is ASCII, so ISO-8859-1 maps each character to one byte.
      certBytes = Utils.base64Decode(
        child.getNodeValue().getBytes(
        IXSILConstants.JAVA_ENCODING_ISO88591_));
    } catch(Exception e) {
      Object[] objArr = new Object[1];
      objArr[0] = base64DecElement.getNodeName();
      // The decoding cause is dropped; only the element name is reported.
      throw new KeyProviderException("KeyProvider.04", objArr);
    }
    return certBytes;
  }

  /**
   * Gets a passed child element from a Element. Throws an
   * exception if the element does not exist.
   * @param parentNode parent node that is searched for the child element
   * @param childElemName child element to get from the parent node
   * @return the element
   */
  protected Element getChildElement(Element parentNode, String childElemName)
    throws KeyProviderException
  {
    //get the child element and check if present
    Element childElement = DOMUtils.getChildElementByTagNameNS(parentNode,
      "http://www.w3.org/2000/09/xmldsig#", childElemName, 1);
    if(childElement == null)
    {
      Object[] objArr = new Object[2];
      objArr[0] = childElemName;
      objArr[1] = parentNode.getNodeName();
      throw new KeyProviderException("KeyProvider.02", objArr);
    }
    return childElement;
  }
  
  /**
   * Converts a BigInteger into a Base64 value.<BR>
   * <UL>
   *   <LI><B>bigPositiveInt:</B> BigInteger value that should be positive</LI>
   * </UL>
   * @return Base64 representation of the BigInteger.
   */
  protected String bigInteger2Base64(BigInteger bigPositiveInt)
  {
    // Rejects zero and negative values; the condition fails the check when signum is not 1.
    Utils.checkArgForCondition("bigPositiveInt", bigPositiveInt.signum() != 1);
    byte[] signum = bigPositiveInt.toByteArray();
    // toByteArray is two's complement and adds a leading 0x00 when the top bit is set; e.g. 255
    // gives {0x00, 0xFF}, stripped to {0xFF}, the unsigned big-endian form the KeyValue elements
    // use.
    if(signum[0] == 0)
    {
      //if first byte of the array of the BigInteger is zero, strip it
      //as it is only the sign byte
      byte[] fixedSignum = signum;
      signum = new byte[fixedSignum.length-1];
      System.arraycopy(fixedSignum, 1, signum, 0, fixedSignum.length-1);
    }
    byte[] base64 = null;
    try {
      base64 = Utils.base64Encode(signum);
    } catch(Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01");
    }
    try {
      return new String(base64, IXSILConstants.JAVA_ENCODING_ISO88591_);
    } catch(Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01");
    }
  }
    
  /**
   * Set the verifier key object. Only a key of the type java.security.interfaces.RSAPublicKey
   * or java.security.interfaces.DSAPublicKey is allowed.
   * @param verifierKey verifier key.
   */
  public void setVerifierKey(java.security.Key verifierKey)
  {
    // Other key types are rejected here because getKeyInfoSubelements can encode only RSA and DSA
    // public keys.
    Utils.checkArgForCondition("verifierKey",
      !((verifierKey instanceof RSAPublicKey) || (verifierKey instanceof DSAPublicKey)));
    this.verifierKey_ = verifierKey;
  }
  
  /**
   * Signals the KeyInfo KeyValue subelements to the KeyProvider object. Only
   * the first KeyValue subelement is used; a RSAKeyValue / DSAKeyValue
   * subelement is expected in it. If neither is present, no verifier key
   * is set.
   * @param keyInfoSubelement array of key elements. The first subelement of the array
   *   should be a "KeyValue" element of the XML Signature namespace that has 
   *   subelements from the XML Signature namespace as well.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if the
   *   RSAKeyValue / DSAKeyValue element has invalid subelements or the
   *   verifier key could not be created.
   */
  public void setKeyInfoSubelements(Element[] keyInfoSubelement)
    throws KeyProviderException
  {
    Utils.checkArgForNull(keyInfoSubelement, "keyValueSubelements");
    // An empty array is rejected; elements after the first are ignored.
    Utils.checkArgForCondition("keyValueSubelements", keyInfoSubelement.length < 1);
    
    //only the first KeyValue subelement is used here
    Element rsaKeyValueElement = DOMUtils.getChildElementByTagNameNS(keyInfoSubelement[0], 
      "http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue", 1);
    
    // RSAKeyValue takes precedence: DSAKeyValue is only looked at when no RSAKeyValue child
    // exists.
    if(rsaKeyValueElement != null)
    {
      //create verification key from the RSAKeyValue element

      //create values for exponent subelement
      byte[] exponentValue = 
        getBase64DecodedText(getChildElement(rsaKeyValueElement, "Exponent"));
      // Signum 1 reads the decoded bytes as unsigned, matching the sign-byte stripping in
      // bigInteger2Base64.
      BigInteger exponent = new BigInteger(1, exponentValue);

      //create values for modulus subelement
      byte[] modulusValue = 
        getBase64DecodedText(getChildElement(rsaKeyValueElement, "Modulus"));
      BigInteger modulus = new BigInteger(1, modulusValue);
      
      try {
        //create verification Key
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
          modulus,
          exponent);
        // The named JCA provider must be installed, otherwise getInstance fails and this surfaces
        // as KeyProvider.16.
        verifierKey_ = 
          KeyFactory.getInstance(RSA_JCA_ALGID_, "Entrust").generatePublic(keySpec);
        
      } catch(Exception e) {
        throw new KeyProviderException("KeyProvider.16", e);
      }                  
    } else {
      //create verification key from the DSAKeyValue element
      Element dsaKeyValueElement = DOMUtils.getChildElementByTagNameNS(keyInfoSubelement[0], 
        "http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue", 1);
      // With neither child present verifierKey_ stays as it was, and getVerifierKey throws
      // KeyProvider.01 if it was never set.
      if(dsaKeyValueElement != null)
      { 
        //create values for P subelement
        byte[] pValue = getBase64DecodedText(getChildElement(dsaKeyValueElement, "P"));
        BigInteger pInt = new BigInteger(1, pValue);
        
        //create values for Q subelement
        byte[] qValue = getBase64DecodedText(getChildElement(dsaKeyValueElement, "Q"));
        BigInteger qInt = new BigInteger(1, qValue);
        
        //create values for G subelement
        byte[] gValue = getBase64DecodedText(getChildElement(dsaKeyValueElement, "G"));
        BigInteger gInt = new BigInteger(1, gValue);
        
        //create values for Y subelement
        byte[] yValue = getBase64DecodedText(getChildElement(dsaKeyValueElement, "Y"));
        BigInteger yInt = new BigInteger(1, yValue);
        
        try {
          //create verification Key
          DSAPublicKeySpec keySpec = new DSAPublicKeySpec(
            yInt,
            pInt,
            qInt,
            gInt);
          verifierKey_ = 
            KeyFactory.getInstance(DSA_JCA_ALGID_, "Entrust").generatePublic(keySpec);
            
        } catch(Exception e) {
          throw new KeyProviderException("KeyProvider.16", e);
        }

      } //no else, getVerifierKey() throws a KeyProviderException when no key was set
    }
  }

  /**
   * Get all current key info subelements as an array of Elements. The
   * KeyProvider creates the correspondent KeyValue / RSAKeyValue / 
   * DSAKeyValue subelement.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if any
   *   error occurred.
   * @return array of Elements representing the present KeyInfo subelements.
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException
  {
    // The document is required to create elements, so an instance built with the no-argument
    // constructor cannot sign.
    if(signatureDOMDoc_ == null)
    {
      throw new KeyProviderException("KeyProvider.12");
    }    
    //no verification key gives no element
    if(verifierKey_ == null)
    {
      // An empty array, not null, so KeyManagerImpl can loop over it without a check.
      return new Element[0];
    }
      
    //create a KeyValue key info subelement
    Element subelement = signatureDOMDoc_.createElementNS(
      "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty(
          "namespacePrefix.XMLSignature")+
            "KeyValue");
          
    if(verifierKey_ instanceof RSAPublicKey)
    {
      BigInteger exponent = ((RSAPublicKey)verifierKey_).getPublicExponent();
      BigInteger modulus = ((RSAPublicKey)verifierKey_).getModulus();
                                                
      //create RSAKeyValue element
      Node rsaKeyValueElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "RSAKeyValue");
                
      //create Modulus subelement
      Node modulusElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "Modulus");
        
      //build base64 encoded key value for modulus
      modulusElement.appendChild(signatureDOMDoc_.createTextNode(
        new String(bigInteger2Base64(modulus))));
      // Modulus is appended before Exponent, the order in which the RSAKeyValue content is
      // written.
      rsaKeyValueElement.appendChild(modulusElement);
            
      //create Exponent subelement
      Node exponentElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "Exponent");
        
      //build base64 encoded key value for exponent
      exponentElement.appendChild(signatureDOMDoc_.createTextNode(
        new String(bigInteger2Base64(exponent))));
      rsaKeyValueElement.appendChild(exponentElement);

      //now add the RSAKeyValue element to the KeyValue element
      subelement.appendChild(rsaKeyValueElement);
    
    
    } else if(verifierKey_ instanceof DSAPublicKey) {
      //get public key parameters
      BigInteger pInt = ((DSAPublicKey)verifierKey_).getParams().getP();
      BigInteger qInt = ((DSAPublicKey)verifierKey_).getParams().getQ();
      BigInteger gInt = ((DSAPublicKey)verifierKey_).getParams().getG();
      BigInteger yInt = ((DSAPublicKey)verifierKey_).getY();
          
      //create DSAKeyValue element
      Node dsaKeyValueElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "DSAKeyValue");
          
    
      //create P subelement
      Node pElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "P");
        
      pElement.appendChild(signatureDOMDoc_.createTextNode(
        new String(bigInteger2Base64(pInt))));
      // Children are appended in P, Q, G, Y order, which is the order written into DSAKeyValue.
      dsaKeyValueElement.appendChild(pElement);
            
      //create Q subelement
      Node qElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "Q");
        
      qElement.appendChild(signatureDOMDoc_.createTextNode(
        new String(bigInteger2Base64(qInt))));
      dsaKeyValueElement.appendChild(qElement);
            
      //create G subelement
      Node gElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "G");
        
      gElement.appendChild(signatureDOMDoc_.createTextNode(
        new String(bigInteger2Base64(gInt))));
      dsaKeyValueElement.appendChild(gElement);
            
      //create Y subelement
      Node yElement = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty(
            "namespacePrefix.XMLSignature")+
              "Y");
        
      yElement.appendChild(signatureDOMDoc_.createTextNode(
        new String(bigInteger2Base64(yInt))));
      dsaKeyValueElement.appendChild(yElement);
      
      //now add the DSAKeyValue element to the KeyValue element
      subelement.appendChild(dsaKeyValueElement);
    
    } else {
      //neither an RSA nor a DSA public key
      throw new IXSILRuntimeException("IXSILRuntime.01");
    }
    Element[] subElements = new Element[1];
    subElements[0] = subelement;
    return subElements;
  }

  /**
   * Get the verifier key as a Key object.
   * @return Key object containing the verifier key.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if the
   *   verifier key could not be successfully returned.
   */
  public Key getVerifierKey() throws KeyProviderException
  {
    if(verifierKey_ == null)
    {
      throw new KeyProviderException("KeyProvider.01");
    }
    //return the verification key
    return verifierKey_;
  }
  
  /**
   * Constructor where a Document is supplied. This Document
   * is used to create the KeyInfo subelements.
   * @param signatureDOMDoc document in which the KeyInfo subelements
   *   will be created.
   */
  public KeyProviderImplKeyValue(Document signatureDOMDoc)
  {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;    
  }

  /**
   * Standard constructor.
   */
  public KeyProviderImplKeyValue()
  {
  }
}
