package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

/**
 * A Reference element as built when signing.
 */
public interface SignerReference {

    public java.lang.Object processTransforms(int positionOfLastIncludedTransform) throws ReferenceException;

    public InputStream getExplicitData(boolean lastTransformOnly);

    public void setExplicitData(InputStream is, boolean lastTransformOnly);

    public Transform[] getTransforms();

    public void removeTransformAt(int position);

    public int getTransformsNumber();

    public void insertTransformAt(Transform transform, int position) throws ReferenceException;

    public DigestAlgorithm getDigestAlgorithm();

    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) throws ReferenceException;

    public String getType();

    public void setType(URI type);

    public String getURI();

    public void setURI(URI uri);

    public String getId();

    public void setId(String id);
}
