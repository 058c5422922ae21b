package iaik.ixsil.core;

import org.w3c.dom.Element;

/**
 * A Manifest element as seen when verifying.
 */
public interface VerifierManifest {

    public Element toElement();

    public VerifierReference[] getVerifierReferences();

    public String getId();
}
