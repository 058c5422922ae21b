/*
 * Signing view of a Signature element. It adds or creates Object elements, sets the key manager,
 * reaches the SignedInfo, and sign() completes the signature.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.Element;

/**
 * A Signature element as built when signing.
 */
public interface SignerSignature {

    public void sign() throws SignatureException;

    public Object addObject(Object object);

    public Object createObject(Element arbContent);

    public void setKeyManager(SignerKeyManager keyManager) throws SignatureException;

    public SignerSignedInfo getSignerSignedInfo();

    public String getId();
}
