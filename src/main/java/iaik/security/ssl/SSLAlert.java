package iaik.security.ssl;

/**
 * An alert of the TLS protocol. The JSSE layer below reports alerts as its own exceptions, so no
 * alert is ever built here; the type exists for SSLException, which may carry one.
 */
public class SSLAlert {

  /**
   * Package-private, so no code outside this package creates an alert.
   */
  SSLAlert() {
  }
}
