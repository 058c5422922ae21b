/*
 * Verifying view of SignedInfo, which SignedInfoImpl fills by parsing the element's children.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

/**
 * A SignedInfo element as seen when verifying.
 */
public interface VerifierSignedInfo {

    /**
     * In SignedInfoImpl, null rather than an empty array when there are no references.
     */
    public VerifierReference[] getVerifierReferences();

    public CanonicalizationAlgorithm getCanonicalizationAlgorithm();

    public SignatureAlgorithm getSignatureAlgorithm();
}
