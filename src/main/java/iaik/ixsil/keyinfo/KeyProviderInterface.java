package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyProviderException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Interface for KeyProvider implementations in the KeyInfo package. Provides
 * the methods needed to transport key info parameters from outside objects
 * (like a KeyManagerImpl) to the key provider object and back to fill KeyInfo
 * subelements as well as retrieving a Key representing the verification key.
 */
 
public interface KeyProviderInterface
{     
  /**
   * Signals the KeyInfo subelements to the KeyProvider object. This happens
   * before the KeyProvider is using them to provide a verification key. If
   * the necessary KeyInfo subelement is not available, or the information
   * contained there isn't sufficient to find the verification key, the
   * KeyProvider must generate a KeyProviderException during the following
   * getVerifierKey() call.
   * @param keyInfoSubelements array of key info subelements.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if any of
   *   the subelements is invalid or any other error occurred.
   */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements) 
    throws KeyProviderException;

  /**
   * Get all current key info subelements as an array of Elements. This
   * array should be passed to the KeyInfo element of the generated signature.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if any
   *   error occurred.
   * @return array of all current key info subelements as an array of Elements.
   */
  public Element[] getKeyInfoSubelements() throws KeyProviderException;
  
  /**
   * Get the verifier key as a Key object.
   * @return Key object containing the verifier key.
   * @exception iaik.ixsil.exceptions.KeyProviderException thrown if the
   *   verifier key could not be successfully returned.
   */
  public Key getVerifierKey() throws KeyProviderException;
}
