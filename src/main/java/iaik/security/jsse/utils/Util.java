/*
 * Translates cipher suite name strings into IAIK CipherSuite constants through two parallel
 * arrays. Converts certificate arrays between the javax.security.cert and java.security.cert forms
 * by re-encoding each certificate and parsing the bytes into the other class.
 */
package iaik.security.jsse.utils;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;

import javax.security.cert.X509Certificate;

/**
 * Some convenience methods.
 */
public class Util {

  
  /**
   * Index j here names the suite at index j of CIPHER_SUITES, and fromStringArray depends on both
   * arrays having the same length and order, so an entry added or moved must change both.
   */
  public static final String[] CIPHER_SUITE_NAMES = {
    "SSL_RSA_WITH_NULL_MD5",
    "SSL_RSA_WITH_NULL_SHA",
    "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
    "SSL_RSA_WITH_RC4_128_MD5",
    "SSL_RSA_WITH_RC4_128_SHA",
    "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
    "SSL_RSA_WITH_IDEA_CBC_SHA",
    "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
    "SSL_RSA_WITH_DES_CBC_SHA",
    "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
    "SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA",
    "SSL_DH_DSS_WITH_DES_CBC_SHA",
    "SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
    "SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA",
    "SSL_DH_RSA_WITH_DES_CBC_SHA",
    "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
    "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
    "SSL_DHE_DSS_WITH_DES_CBC_SHA",
    "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
    "SSL_DHE_RSA_WITH_DES_CBC_SHA",
    "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
    "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
    "SSL_DH_anon_WITH_RC4_128_MD5",
    "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
    "SSL_DH_anon_WITH_DES_CBC_SHA",
    "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
    "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA",
    "SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
    "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA",
    "SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA",
    "SSL_DHE_DSS_WITH_RC4_128_SHA"
  };

  public static final CipherSuite[] CIPHER_SUITES = {
    CipherSuite.SSL_RSA_WITH_NULL_MD5,
    CipherSuite.SSL_RSA_WITH_NULL_SHA,
    CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5,
    CipherSuite.SSL_RSA_WITH_RC4_128_MD5,
    CipherSuite.SSL_RSA_WITH_RC4_128_SHA,
    CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
    CipherSuite.SSL_RSA_WITH_IDEA_CBC_SHA,
    CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_RSA_WITH_DES_CBC_SHA,
    CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DH_RSA_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
    CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5,
    CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA,
    CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
    CipherSuite.SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA,
    CipherSuite.SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
    CipherSuite.SSL_RSA_EXPORT1024_WITH_RC4_56_SHA,
    CipherSuite.SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,
    CipherSuite.SSL_DHE_DSS_WITH_RC4_128_SHA
  };

  /**
   * Checks each requested name against every entry of CIPHER_SUITE_NAMES and adds the matching
   * constant in input order, skipping unknown names. The list is created on the first match, so an
   * empty array or one with no known names returns null rather than an empty list. For example,
   * {"SSL_RSA_WITH_RC4_128_MD5", "FOO"} matches index 3 only, giving a list that starts with
   * CipherSuite.SSL_RSA_WITH_RC4_128_MD5. A name given twice is passed to add twice.
   */
  public static CipherSuiteList fromStringArray(String[] tmp) {
    CipherSuiteList list = null;

    for (int i = 0; i < tmp.length; i++) {
      for (int j = 0; j < CIPHER_SUITE_NAMES.length; j++) {
        if (CIPHER_SUITE_NAMES[j].equals(tmp[i])) {
          if (list == null) {
            list = new CipherSuiteList(CIPHER_SUITES[j]);
          } else {
            list.add(CIPHER_SUITES[j]);
          }
        }
      }
    }


    return list;
  }

  /**
   * The result always has the input's length; a certificate that recode cannot convert leaves null
   * at its index.
   */
  public static X509Certificate[] convert(java.security.cert.X509Certificate[] certs) {
    X509Certificate[] tmp = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      tmp[i] = recode(certs[i]);
    }
    return tmp;
  }

  public static java.security.cert.X509Certificate[] convert(X509Certificate[] certs) {
    // The array's runtime type is the IAIK class, and recode below returns only that type or null,
    // so every store succeeds.
    java.security.cert.X509Certificate[] tmp = new iaik.x509.X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      tmp[i] = recode(certs[i]);
    }
    return tmp;
  }

  /**
   * Casts to the IAIK certificate class to get its bytes through toByteArray, then parses them as
   * a javax certificate; any failure, including a ClassCastException for another certificate
   * class, is swallowed and null is returned.
   */
  public static X509Certificate recode(java.security.cert.X509Certificate cert) {
    X509Certificate tmp = null;
    try {
      tmp = X509Certificate.getInstance(
                  ((iaik.x509.X509Certificate)cert).toByteArray());
    } catch (Exception e) {        
    }
    return tmp;
  }

  /**
   * Builds an IAIK certificate from the getEncoded bytes; an encoding or parsing error, or a null
   * argument, gives null instead of an exception.
   */
  public static java.security.cert.X509Certificate recode(X509Certificate cert) {
    java.security.cert.X509Certificate tmp = null;
    try {
      byte[] enc;
      enc = cert.getEncoded();
      tmp = new iaik.x509.X509Certificate(enc);
    } catch (Exception e) {
    }
    return tmp;
  }


}
