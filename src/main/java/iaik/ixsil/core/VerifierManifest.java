package iaik.ixsil.core;

/**
 * A Manifest element as seen when verifying.
 */
public interface VerifierManifest {
}
