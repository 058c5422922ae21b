/*
 * Signing view of SignedInfo, implemented by SignedInfoImpl. References made by createReference
 * become part of SignedInfo only through addReference.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignedInfoException;

/**
 * A SignedInfo element as built when signing.
 */
public interface SignerSignedInfo {

    public SignerReference createReference();

    /**
     * In SignedInfoImpl, returns null without adding when the reference already belongs to a
     * container.
     */
    public SignerReference addReference(SignerReference signerReference);

    public SignerReference[] getSignerReferences();

    public CanonicalizationAlgorithm getCanonicalizationAlgorithm();

    public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm canonicalizationAlgorithm)
        throws SignedInfoException;

    public SignatureAlgorithm getSignatureAlgorithm();

    public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) throws SignedInfoException;
}
