package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import org.w3c.dom.Element;

/**
 * Interface for the SignerKeyManager in the KeyInfo package.
 * It provides an id and can generate the XML Signature KeyInfo
 * element from its list of KeyProvider objects.
 */
 
public interface SignerKeyManager
{     
  /**
   * Get all current key providers as an array.
   * @return all current key providers as an array.
   */
  public KeyProviderInterface[] getKeyProviders();
    
  /**
   * Gets the id of the KeyInfo element generated.
   * @return id of the KeyInfo element generated.
   */
  public String getId();
  /**
   * Get all current key info subelements as a filled KeyInfo element or
   * null if none are present. Calling this method results in calling all
   * KeyProvider objects that are stored in the SignerKeyManager for
   * providing their subelements.
   * @return filled KeyInfo element or null if none are present.
   * @exception iaik.ixsil.exceptions.KeyManagerException thrown if any
   *   error occurred.
   */
  public Element getKeyInfo() throws KeyManagerException;
}
