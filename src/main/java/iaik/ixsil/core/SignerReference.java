/*
 * Signing view of one Reference: setting its URI, digest algorithm and transform chain, and
 * reading intermediate transform output. SignedInfoImpl.createReference hands out ReferenceImpl
 * instances of it.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

/**
 * A Reference element as built when signing.
 */
public interface SignerReference {

    public java.lang.Object processTransforms(int positionOfLastIncludedTransform) throws ReferenceException;

    public int getTransformsNumber();

    public void insertTransformAt(Transform transform, int position) throws ReferenceException;

    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) throws ReferenceException;

    public String getURI();

    public void setURI(URI uri);

    public String getId();
}
