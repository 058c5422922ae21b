package iaik.ixsil.core;

/**
 * A SignatureProperties element as seen when verifying.
 */
public interface VerifierSignatureProperties {
}
