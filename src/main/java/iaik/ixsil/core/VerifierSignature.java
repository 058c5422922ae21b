/*
 * Verifying view of a Signature element, as returned by Verifier.getSignature(), giving its key
 * manager and SignedInfo.
 */
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

/**
 * A Signature element as seen when verifying.
 */
public interface VerifierSignature {

    public void verify() throws SignatureException;

    public VerifierKeyManager getKeyManager() throws SignatureException;

    public VerifierSignedInfo getVerifierSignedInfo();

    public String getId();
}
