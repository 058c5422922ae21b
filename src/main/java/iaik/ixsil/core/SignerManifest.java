package iaik.ixsil.core;

/**
 * A Manifest element as built when signing.
 */
public interface SignerManifest {

    /**
     * Returns the manifest's references as signer references.
     */
    public SignerReference[] getSignerReferences();
}
