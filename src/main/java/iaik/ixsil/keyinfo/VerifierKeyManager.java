package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Interface for the VerifierKeyManager in the KeyInfo package.
 * A VerifierKeyManager takes the information from a KeyInfo element
 * and returns a java.security.Key object representing the
 * verification key.
 */
 
public interface VerifierKeyManager
{     
  /**
   * Get the key provider currently used. This method returns the key
   * provider instance that is / has been used to retrieve the
   * verification key.
   * @return the key provider currently used. 
   */
  public KeyProviderInterface getKeyProvider();
  /**
   * Get all current key providers as an array.
   * @return all current key providers as an array.
   */
  public KeyProviderInterface[] getKeyProviders();
  
  /**
   * Gets the id from the KeyInfo element.
   * @return id from the KeyInfo element.
   */
  public String getId();
  /**
   * Get the verifier key as a Key object. Calling this method may result in
   * searching for the verification key with the key providers signaled to
   * the VerifierKeyManager object.
   * @return Key object containing the verifier key.
   * @exception iaik.ixsil.exceptions.KeyManagerException thrown if the
   *   verifier key could not be successfully returned.
   */
  public Key getVerifierKey() throws KeyManagerException;
  
  
  /**
   * Pass the XML Signature KeyInfo element to the VerifierKeyManager in order to 
   * integrate all the KeyInfo information into the process of retrieving the
   * verification key. This often means analyzing the different KeyInfo
   * subelements through generated key providers for the retrieval of
   * the required keys.
   * @param keyInfoElement the KeyInfo element used for the current signature.
   * @exception iaik.ixsil.exceptions.KeyManagerException thrown if an
   *   error occurred during analyzing the KeyInfo element.
   */
  public void setKeyInfo(Element keyInfoElement) throws KeyManagerException;
}
