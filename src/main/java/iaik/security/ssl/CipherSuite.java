/*
 * Names TLS cipher suites by their JSSE strings. Each instance is a value whose whole identity is
 * its name, so two instances built from the same string are equal, hash alike and print as that
 * string. The SSL_ constants name single suites, and CS_RSA groups the suites for a server holding
 * an RSA certificate, in the order they are listed.
 */
package iaik.security.ssl;

/**
 * A cipher suite, named as the JDK's TLS implementation (JSSE) names it. A suite that the running
 * JDK does not support is left out when a connection enables its suites.
 */
public class CipherSuite {

  /**
   * Because equality is by name, a constant here and a suite built elsewhere from the same string
   * count as one suite, so a CipherSuiteList keeps only the first of them.
   */
  public static final CipherSuite SSL_RSA_WITH_NULL_MD5 = new CipherSuite("SSL_RSA_WITH_NULL_MD5");
  public static final CipherSuite SSL_RSA_WITH_NULL_SHA = new CipherSuite("SSL_RSA_WITH_NULL_SHA");
  public static final CipherSuite SSL_RSA_EXPORT_WITH_RC4_40_MD5 = new CipherSuite("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
  public static final CipherSuite SSL_RSA_WITH_RC4_128_MD5 = new CipherSuite("SSL_RSA_WITH_RC4_128_MD5");
  public static final CipherSuite SSL_RSA_WITH_RC4_128_SHA = new CipherSuite("SSL_RSA_WITH_RC4_128_SHA");
  public static final CipherSuite SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = new CipherSuite("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
  public static final CipherSuite SSL_RSA_WITH_IDEA_CBC_SHA = new CipherSuite("SSL_RSA_WITH_IDEA_CBC_SHA");
  public static final CipherSuite SSL_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_RSA_WITH_DES_CBC_SHA = new CipherSuite("SSL_RSA_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DH_DSS_WITH_DES_CBC_SHA = new CipherSuite("SSL_DH_DSS_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DH_RSA_WITH_DES_CBC_SHA = new CipherSuite("SSL_DH_RSA_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_WITH_DES_CBC_SHA = new CipherSuite("SSL_DHE_DSS_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DHE_RSA_WITH_DES_CBC_SHA = new CipherSuite("SSL_DHE_RSA_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
  /**
   * The DH_anon suites authenticate no server, so a handshake on one of them gives no server
   * certificate chain to check.
   */
  public static final CipherSuite SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = new CipherSuite("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5");
  public static final CipherSuite SSL_DH_anon_WITH_RC4_128_MD5 = new CipherSuite("SSL_DH_anon_WITH_RC4_128_MD5");
  public static final CipherSuite SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA");
  public static final CipherSuite SSL_DH_anon_WITH_DES_CBC_SHA = new CipherSuite("SSL_DH_anon_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = new CipherSuite("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
  public static final CipherSuite SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite("SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite("SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA");
  public static final CipherSuite SSL_RSA_EXPORT1024_WITH_RC4_56_SHA = new CipherSuite("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
  public static final CipherSuite SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = new CipherSuite("SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA");
  public static final CipherSuite SSL_DHE_DSS_WITH_RC4_128_SHA = new CipherSuite("SSL_DHE_DSS_WITH_RC4_128_SHA");

  /**
   * The suites whose server authenticates with an RSA certificate: the TLS 1.2 AES-GCM suites with
   * RSA authentication, and the TLS 1.3 suites (which an RSA certificate also serves).
   */
  public static final CipherSuite[] CS_RSA = {
    new CipherSuite("TLS_AES_256_GCM_SHA384"),
    new CipherSuite("TLS_AES_128_GCM_SHA256"),
    new CipherSuite("TLS_CHACHA20_POLY1305_SHA256"),
    new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
    new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"),
    new CipherSuite("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"),
    new CipherSuite("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"),
    new CipherSuite("TLS_RSA_WITH_AES_256_GCM_SHA384"),
    new CipherSuite("TLS_RSA_WITH_AES_128_GCM_SHA256")
  };

  /**
   * This is the only state; equals, hashCode and toString all derive from it, so it must not be
   * null, or equals and hashCode throw a NullPointerException.
   */
  private final String name;

  /**
   * The constructor is package-private, so code outside iaik.security.ssl works with the constants
   * and CS_RSA and cannot make new suites.
   */
  CipherSuite(String name) {
    this.name = name;
  }

  /** @return the JSSE name of this suite */
  public String getName() {
    return name;
  }

  public boolean equals(Object obj) {
    // Compares names by exact, case-sensitive match, so "ssl_rsa_with_null_md5" does not equal
    // SSL_RSA_WITH_NULL_MD5; null or any object that is not a CipherSuite gives false.
    return obj instanceof CipherSuite && ((CipherSuite) obj).name.equals(name);
  }

  public int hashCode() {
    // Equal names give equal hashes, matching equals, which hash-based collections such as HashSet
    // rely on.
    return name.hashCode();
  }

  public String toString() {
    // Returns the bare JSSE name, so a suite prints or concatenates as the string the JDK uses for
    // it.
    return name;
  }
}
