/*
 * Verifying view of one Reference, implemented by the ReferenceImpl objects SignedInfoImpl builds
 * from parsed Reference elements.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

/**
 * A Reference element as seen when verifying.
 */
public interface VerifierReference {

    public java.lang.Object processTransforms(int positionOfLastIncludedTransform) throws ReferenceException;

    public boolean verifyDigest() throws ReferenceException;

    public Transform[] getTransforms();

    public int getTransformsNumber();

    public String getURI();

    public String getId();
}
