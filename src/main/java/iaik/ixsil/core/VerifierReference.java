package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

/**
 * A Reference element as seen when verifying.
 */
public interface VerifierReference {

    public java.lang.Object processTransforms(int positionOfLastIncludedTransform) throws ReferenceException;

    public boolean verifyDigest() throws ReferenceException;

    public InputStream getExplicitData(boolean lastTransformOnly);

    public void setExplicitData(InputStream is, boolean lastTransformOnly);

    public Transform[] getTransforms();

    public int getTransformsNumber();

    public DigestAlgorithm getDigestAlgorithm();

    public String getType();

    public String getURI();

    public String getId();

    public Object dereferenceObject() throws ReferenceException;

    public SignatureProperty dereferenceSignatureProperty() throws ReferenceException;

    public VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException;

    public VerifierManifest dereferenceManifest() throws ReferenceException;

    public boolean refersToSignatureProperty();

    public boolean refersToSignatureProperties();

    public boolean refersToObject();

    public boolean refersToManifest();
}
