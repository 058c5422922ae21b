package iaik.security.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The settings of a TLS client: the cipher suites it offers, its credentials for client
 * authentication, the ChainVerifier that decides on the server's certificates and the
 * SessionManager that decides on resuming sessions. Connections are made by the JDK's TLS
 * implementation (JSSE) with these settings.
 */
public class SSLClientContext {

  private CipherSuiteList enabledSuites;
  private Vector credentials = new Vector();
  private ChainVerifier chainVerifier = new ChainVerifier();
  /**
   * All contexts share the one default manager until setSessionManager is called.
   */
  private SessionManager sessionManager = SessionManager.getDefault();

  /** The JSSE context of these settings, kept while sessions may be resumed; null after a change. */
  private SSLContext context;

  /** A context that offers the JDK's default cipher suites and has no client credentials. */
  public SSLClientContext() {
  }

  /** A context with the settings of the template (none if it is null). */
  public SSLClientContext(SSLClientContext template) {
    // The suite list and the credential list are copied, so later changes to either context leave
    // the other's lists unchanged. The verifier and session manager objects are shared.
    if (template != null) {
      if (template.enabledSuites != null)
        enabledSuites = new CipherSuiteList(template.enabledSuites.toArray());
      credentials.addAll(template.credentials);
      chainVerifier = template.chainVerifier;
      sessionManager = template.sessionManager;
    }
  }

  public synchronized void setEnabledCipherSuites(CipherSuite[] suites) {
    // The cached JSSE context is kept, because suites are applied to each socket as it is made.
    enabledSuites = new CipherSuiteList(suites);
  }

  public synchronized void setEnabledCipherSuiteList(CipherSuiteList suites) {
    // The list is kept, not copied, so suites added to it later apply to sockets made afterwards.
    enabledSuites = suites;
  }

  public synchronized void clearClientCredentials() {
    credentials.clear();
    // Dropping the cached context makes the next socket use the new settings; sessions of the old
    // context are no longer resumed.
    context = null;
  }

  /**
   * Adds a certificate chain (the client's certificate first; null entries are left out) with its
   * private key, for servers that ask for client authentication.
   */
  public synchronized void addClientCredentials(X509Certificate[] chain, PrivateKey key) {
    Vector certificates = new Vector();
    for (int i = 0; chain != null && i < chain.length; i++) {
      if (chain[i] != null)
        certificates.addElement(chain[i]);
    }
    // A null chain, or one with only null entries, gives an empty chain stored with the key.
    X509Certificate[] certificateChain = new X509Certificate[certificates.size()];
    certificates.copyInto(certificateChain);
    credentials.addElement(new KeyAndCert(certificateChain, key));
    context = null;
  }

  public synchronized void setChainVerifier(ChainVerifier verifier) {
    chainVerifier = verifier;
    context = null;
  }

  public synchronized void setSessionManager(SessionManager manager) {
    sessionManager = manager;
    context = null;
  }

  /**
   * Starts TLS over a connected socket (the handshake runs on first use). Closing the TLS socket
   * closes the given one.
   */
  synchronized javax.net.ssl.SSLSocket createSocket(Socket socket, String host, int port) throws IOException {
    // A period of 0 or less builds a new context for every socket, so no session is ever resumed.
    long period = sessionManager.resumePeriod();
    SSLContext sslContext = context;
    try {
      if (sslContext == null || period <= 0) {
        // A new JSSE context has a session cache of its own, so nothing earlier is resumed
        sslContext = SSLContext.getInstance("TLS");
        // CredentialManager copies the credentials now, so credentials added later reach only
        // contexts made after that. A null SecureRandom lets JSSE use its default.
        sslContext.init(new KeyManager[] { new CredentialManager() },
            new TrustManager[] { new VerifierTrustManager(chainVerifier) }, null);
      }
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot set up TLS: " + e.getMessage(), e);
    }
    if (period > 0) {
      // The timeout is in seconds, clamped to 1..Integer.MAX_VALUE. For example, 86,400,000 ms
      // gives 86,400 s, and 500 ms gives 1 s rather than 0, which would mean no limit.
      sslContext.getClientSessionContext().setSessionTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, period / 1000)));
      // The context is cached only when resumption is allowed, so the next socket shares its
      // session cache.
      context = sslContext;
    }
    javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true);
    // null keeps the JDK's default suites.
    if (enabledSuites != null) {
      Set supported = new HashSet();
      String[] names = tls.getSupportedCipherSuites();
      for (int i = 0; i < names.length; i++)
        supported.add(names[i]);
      Vector enabled = new Vector();
      CipherSuite[] suites = enabledSuites.toArray();
      for (int i = 0; i < suites.length; i++) {
        // Unsupported suites are dropped and the order of preference is kept. If none are left, no
        // suite is offered.
        if (supported.contains(suites[i].getName()))
          enabled.addElement(suites[i].getName());
      }
      String[] enabledNames = new String[enabled.size()];
      enabled.copyInto(enabledNames);
      tls.setEnabledCipherSuites(enabledNames);
    }
    return tls;
  }

  /** Offers the client credentials: the first whose key is of a type the server accepts. */
  private class CredentialManager implements X509KeyManager {

    private final KeyAndCert[] keys;

    CredentialManager() {
      keys = new KeyAndCert[credentials.size()];
      credentials.copyInto(keys);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      for (int i = 0; i < keys.length; i++) {
        for (int j = 0; j < keyTypes.length; j++) {
          // Earlier credentials win. The issuers named by the server are not considered.
          if (keyTypes[j].equals(keys[i].getPrivateKey().getAlgorithm()))
            return Integer.toString(i);
        }
      }
      return null;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      String alias = chooseClientAlias(new String[] { keyType }, issuers, null);
      return alias == null ? null : new String[] { alias };
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return keys[Integer.parseInt(alias)].getCertificateChain();
    }

    public PrivateKey getPrivateKey(String alias) {
      return keys[Integer.parseInt(alias)].getPrivateKey();
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      // A client context never acts as a server.
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }
  }

  /** Asks the ChainVerifier about the server's chain, given as iaik.x509 certificates. */
  private static class VerifierTrustManager implements X509TrustManager {

    private final ChainVerifier verifier;

    VerifierTrustManager(ChainVerifier verifier) {
      this.verifier = verifier;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      X509Certificate[] certificates = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++)
        certificates[i] = new iaik.x509.X509Certificate(chain[i].getEncoded());
      // With no verifier, every chain is rejected.
      if (verifier == null || !verifier.verifyChain(certificates))
        throw new CertificateException("The server's certificate chain is not trusted");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("A client context does not authenticate clients");
    }

    public X509Certificate[] getAcceptedIssuers() {
      // Empty, which matches checkClientTrusted refusing every client.
      return new X509Certificate[0];
    }
  }
}
