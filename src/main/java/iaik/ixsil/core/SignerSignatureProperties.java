package iaik.ixsil.core;

/**
 * A SignatureProperties element to be put into an Object when signing.
 */
public interface SignerSignatureProperties {
}
