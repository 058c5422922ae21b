package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the SignerKeyManager / VerifierKeyManager interfaces.<BR>
 * <BR>
 * For signing, it collects the KeyInfo subelements of all added key providers
 * into one KeyInfo element. For verification, it analyzes a KeyInfo element:
 * for every subelement name configured by the key manager properties
 * "Subelement.01", "Subelement.02", ... (given as "namespaceURI:localName")
 * it looks for matching subelements in the KeyInfo and instantiates the key
 * provider class configured for that subelement name.<BR>
 * <BR>
 * This class internally holds the Vector of key providers.
 */

public class KeyManagerImpl implements SignerKeyManager, VerifierKeyManager
{
  /**Reference to the key provider currently used.*/
  private KeyProviderInterface currentKeyProvider = null;

  /**The signature document used to create the KeyInfo element.*/
  protected Document signatureDOMDoc_;
  
  /**The list of all currently used key providers.*/
  protected Vector keyProviders_ = new Vector();

  /**The Id attribute of the KeyInfo element.*/
  protected String id_;
    
  /**
   * Get the subelement name configured by the key manager property for the
   * given subelement number.
   * @param subelementNumber number of the subelement.
   * @return subelement name, or null if none is configured.
   * @exception iaik.ixsil.exceptions.InitException thrown if any error occured
   *   while reading the property.
   */
  protected String getSubelementName(int subelementNumber) throws InitException
  {
    // The "00" pattern pads to two digits, so 1 becomes "Subelement.01" and 12 becomes
    // "Subelement.12"; property keys must use that spelling.
    NumberFormat numberFormat = new DecimalFormat("00");
    return IXSILInit.getKeyManagerProperty("Subelement." + 
      numberFormat.format(subelementNumber));
  }
  
  /**
   * Returns the key provider currently processed.
   * @return currently processed key provider.
   */
  public KeyProviderInterface getKeyProvider()
  {
    return currentKeyProvider;  
  }
  
  /**
   * Returns all key providers as an array of key providers.
   * @return array of key providers, or null if there are none.
   */
  public KeyProviderInterface[] getKeyProviders()
  {
    if(keyProviders_.size() == 0)
    {
      return null;
    }
    KeyProviderInterface[] keyProviders = new KeyProviderInterface[keyProviders_.size()];
    for(int count=0; count<keyProviders_.size(); count++)
    {
      keyProviders[count] = (KeyProviderInterface)keyProviders_.get(count);  
    }
    return keyProviders;
  }
  
  /**
   * Removes a key provider.
   * @param keyProvider key provider to remove.
   */
  public void removeKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");
    keyProviders_.remove(keyProvider);
  }
  
  /**
   * Adds another key provider to the end of the key provider list.
   * @param keyProvider key provider to add.
   */
  public void addKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");
    keyProviders_.add(keyProvider);
  }
  
  /**
   * Reads the KeyInfo specific information from a KeyInfo element. All
   * configured subelements are read from it and key providers of the proper
   * types are instantiated to reflect the information contained in the
   * KeyInfo subelements.
   * @param keyInfoElement KeyInfo element to analyze.
   * @exception iaik.ixsil.exceptions.KeyManagerException thrown if the KeyInfo
   *   element is invalid or any other error occurred.
   */
  public void setKeyInfo(Element keyInfoElement) throws KeyManagerException
  {
    try
    {
      // getAttributeNS returns an empty string when the attribute is absent, so empty is folded to
      // null to mean "no Id".
      id_ = keyInfoElement.getAttributeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
      if("".equals(id_))
      {
        id_ = null;
      }
      // Numbering starts at 1 and stops at the first missing property, so a gap (01, 03 without
      // 02) hides every later entry.
      int subelementNumber = 1;
      String subelementName = getSubelementName(subelementNumber);
      
      //search through the list of all allowed subelements
      while(subelementName != null)
      {
        String subelementNamespaceUri = subelementName.substring(0, subelementName.lastIndexOf(':'));
        String subelementLocalName = subelementName.substring(subelementName.lastIndexOf(':')+1);
        
        //search for subelement in the KeyInfo
        Element subelement = DOMUtils.getChildElementByTagNameNS(keyInfoElement, 
          subelementNamespaceUri, subelementLocalName, 1);
        if(subelement != null)
        {
          //subelement found: get name of key provider from property
          String keyProviderName = 
            IXSILInit.getKeyManagerProperty(subelementName);
          // A configured subelement with no provider class mapped to its full name is an error,
          // not a skip.
          if(keyProviderName == null)
          {
            Object[] objArr = new Object[1];
            objArr[0] = subelementName;
            throw new KeyManagerException("KeyManager.01", objArr);
          }

          //handle multiple instances of the subelement                  
          Vector keyInfoSubelements = new Vector();
          //look for all subelements present in the KeyInfo
          int occurrenceNumber=2;
          // The first occurrence is already known to exist, so the loop adds it before looking for
          // the next; occurrenceNumber-1 is the 1-based index fetched next (2, 3, ...).
          do {
            keyInfoSubelements.add(subelement);
            occurrenceNumber++;
            subelement = DOMUtils.getChildElementByTagNameNS(keyInfoElement, 
              subelementNamespaceUri, subelementLocalName, occurrenceNumber-1);
          } while(subelement != null);
          
          //create key provider and signal subelements to it
          KeyProviderInterface keyProvider = 
            (KeyProviderInterface)IXSILInit.forName(keyProviderName).newInstance();      
            
          Element[] keyInfoSubelementsArray = new Element[keyInfoSubelements.size()];
          
          for(int count=0; count<keyInfoSubelements.size(); count++)
          {
            keyInfoSubelementsArray[count] = (Element)keyInfoSubelements.get(count);
          }
          keyProvider.setKeyInfoSubelements(keyInfoSubelementsArray);  
          
          //add key provider to list of providers
          keyProviders_.add(keyProvider);
        }
        subelementNumber++;
        //get next subelement name
        subelementName = getSubelementName(subelementNumber);
      }
    } catch(Exception e) {
      // KeyManagerExceptions raised above pass through unchanged; anything else, including class
      // loading and instantiation failures, is wrapped as KeyManager.02.
      if(e instanceof KeyManagerException)
      {
        throw (KeyManagerException)e;
      } else {
        throw new KeyManagerException("KeyManager.02", e); 
      }
    }
  }
  
  /**
   * Get all current key info subelements as a XML Signature KeyInfo element.
   * @exception iaik.ixsil.exceptions.KeyManagerException thrown if any
   *   error occurred.
   * @return the KeyInfo element that has as subelements all previously added
   *   key provider subelements. If there is no subelement at all, null is 
   *   returned.
   */
  public Element getKeyInfo() throws KeyManagerException
  {
    // count is declared outside the try so the catch can report the 1-based position of the
    // failing provider.
    int count=0;
    try {
      //create root element for key info structure
      Element keyInfo = signatureDOMDoc_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
        "KeyInfo");
      
      if(id_ != null)
      {
        keyInfo.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, 
          "Id", id_);
      }
            
      //add all subelements for the key providers
      for(count=0; count<keyProviders_.size(); count++)
      {
        KeyProviderInterface keyProvider = (KeyProviderInterface)keyProviders_.get(count);
        Element[] subelements = keyProvider.getKeyInfoSubelements();
        for(int innerCount=0; innerCount<subelements.length; innerCount++)
        {
          keyInfo.appendChild(subelements[innerCount]);
        }
      }
      // Providers without a key contribute nothing, so an Id-only element with no children yields
      // null.
      return (keyInfo.getChildNodes().getLength() == 0? null : keyInfo);
    } catch(KeyProviderException e) { 
      Object[] objArr = new Object[1];
      objArr[0] = new Integer(count+1);
      throw new KeyManagerException("KeyManager.05", objArr, e);
    }
  }

  /**
   * Get the verifier key as a Key object. The KeyManagerImpl
   * iterates all key providers until it finds a provider that
   * is able to supply a verifier key.
   * @return Key object containing the verifier key.
   * @exception iaik.ixsil.exceptions.KeyManagerException thrown if the
   *   verifier key could not be successfully returned.
   */
  public Key getVerifierKey() throws KeyManagerException
  {
    // An empty list is reported separately from the case where every provider failed.
    if(keyProviders_.size() == 0)
    {
      throw new KeyManagerException("KeyManager.03");
    }
      
    int count=0;
    while(count<keyProviders_.size())
    {
      try {
        KeyProviderInterface keyProvider = (KeyProviderInterface)keyProviders_.get(count);
        // Set before the call, so after a total failure getKeyProvider() returns the last provider
        // tried, not one that succeeded.
        currentKeyProvider = keyProvider;
        // The first provider that returns without throwing wins; any exception moves on to the
        // next in list order.
        return keyProvider.getVerifierKey();
      } catch(Exception e) {
        //try the next key provider
        count++;
      }
    }
    
    //we are here if no key object could be found
    throw new KeyManagerException("KeyManager.04");
  }
  
  /* (non-Javadoc)
   * @see iaik.ixsil.keyinfo.SignerKeyManager#getId()
   */
  public String getId()
  {
    return id_;
  }
  
  /**
   * Set the Id attribute of the KeyInfo element.
   * @param id KeyInfo id.
   */
  public void setId(String id)
  {
    id_ = id;
  }

  /**
   * Constructor where a Document is supplied. This Document
   * is used to create the KeyInfo element.
   * @param signatureDOMDoc document in which the KeyInfo element
   *   will be created.
   */
  public KeyManagerImpl(Document signatureDOMDoc)
  {
    this();
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;    
  }

  /**
   * Standard constructor.
   */
  public KeyManagerImpl()
  {
  }

}
