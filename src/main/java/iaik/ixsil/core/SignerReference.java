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

    public Transform[] getTransforms();

    public int getTransformsNumber();

    public void insertTransformAt(Transform transform, int position) throws ReferenceException;

    public DigestAlgorithm getDigestAlgorithm();

    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) throws ReferenceException;

    public String getType();

    public String getURI();

    public void setURI(URI uri);

    public String getId();

    public void setId(String id);
}
