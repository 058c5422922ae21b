package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * A Signature element as built when signing.
 */
public interface SignerSignature {

    public void sign() throws SignatureException;

    public Object addObject(Object object);

    public Object createObject(SignerManifest manifest);

    public Object createObject(SignerSignatureProperties signatureProperties);

    public Object createObject(Element arbContent);

    public Object createObject(DocumentFragment arbContent);

    public Object createObject(String text);

    public void setKeyManager(SignerKeyManager keyManager) throws SignatureException;

    public SignerSignedInfo getSignerSignedInfo();

    public String getId();

    public void setId(String id);
}
