package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether a client trusts the certificate chain a server presents. This one trusts what
 * the JDK trusts by default: the trust anchors of the JDK's default trust store (cacerts, or the
 * store named by the system property javax.net.ssl.trustStore). Subclasses decide otherwise.
 */
public class ChainVerifier {

  /**
   * @param certificateChain the server's chain, its own certificate first (iaik.x509 certificates)
   * @return true if the chain is trusted
   */
  public boolean verifyChain(X509Certificate[] certificateChain) {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Passing null, not an empty KeyStore, makes the factory load the default trust store.
      factory.init((KeyStore) null);
      TrustManager[] managers = factory.getTrustManagers();
      // Only the first X509TrustManager decides. If there is none, the chain is not trusted.
      for (int i = 0; i < managers.length; i++) {
        if (managers[i] instanceof X509TrustManager) {
          // "UNKNOWN": the key exchange is not known here, as in TLS 1.3
          ((X509TrustManager) managers[i]).checkServerTrusted(certificateChain, "UNKNOWN");
          // The check returns only for a trusted chain. Otherwise it throws a
          // CertificateException, which is a GeneralSecurityException and is caught below.
          return true;
        }
      }
    } catch (GeneralSecurityException e) {
      // not trusted
    }
    return false;
  }
}
