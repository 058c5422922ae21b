package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;

import org.w3c.dom.Element;

/**
 * A Manifest element as built when signing.
 */
public interface SignerManifest {

    public Element toElement();

    public SignerReference addReference(SignerReference signerReference) throws ManifestException;

    public SignerReference createReference();

    public SignerReference[] getSignerReferences();

    public String getId();

    public void setId(String id);
}
