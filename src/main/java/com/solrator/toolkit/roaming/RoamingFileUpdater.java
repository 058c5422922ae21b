package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.ssl.EntrustChainVerifier;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.ASN1;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.DefaultSessionManager;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.SessionManager;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.PrivateKey;

/**
 * This class contains the methods necessary to submit updated files to the
 * Roaming Server
 * <P>
 * In order to initialize a RoamingFileUpdater object, the caller needs :
 * </P>
 * <UL>
 * <LI>a RoamingConfiguration object, containing the parameters necessary to
 * connect to the Roaming Service</LI>
 * <LI>credentials for the SSL connection, in the form of a Certificate
 * chain and a PrivateKey</LI>
 * <LI>optionally a Shared Secret, created using the PakeClient class, to
 * protect the integrity of the request. If none is supplied the update request
 * will not be protected</LI>
 * </UL>
 * 
 * 
 * @see com.solrator.toolkit.roaming.EntrustFileDesc
 */
public class RoamingFileUpdater {
  private String sslLogPath;
  private boolean useUserId;
  private String userId;
  private SecureStringBuffer sharedSecret;
  private PrivateKey signingKey;
  private X509Certificate[] certChain;
  private User user;
  private RoamingConfiguration configuration;
  /**
   * openSslSocket rejects any server whose leaf certificate does not list this identifier in its
   * extended key usage.
   */
  private static final ObjectID roamingServerOid = new ObjectID(
      "1.2.840.113533.7.74.1");
  public static final byte[] SERVER_VERSION_51 = RoamingConnection2.VERSION_51;
  public static final byte[] SERVER_VERSION_50 = RoamingConnection2.VERSION_50;

  /**
   * Decodes the bytes as ISO-8859-1 text and encodes them again as ISO-8859-1, so every byte value,
   * also above 0x7F, comes back unchanged. An unsupported encoding name is reported as
   * RoamingException.
   */
  static byte[] toIso8859Bytes(byte[] b) throws RoamingException {
    try {
      return new String(b, Util.ISO8859_1)
          .getBytes(Util.ISO8859_1);
    } catch (UnsupportedEncodingException e) {
      throw new RoamingException("Failed to get ISO8859-1 encoded bytes", e);
    }
  }

  /**
   * Null turns off SSL debug output. The file is opened in append mode, so every connection adds
   * to the same log.
   */
  void setSslLogPath(String s) {
    sslLogPath = s;
  }

  /**
   * Sends a GetServerVersion request to the Roaming Service. May be used when
   * no Private key or certificates are available.
   * 
   * @return the server version information returned by the Roaming Service
   */
  public byte[] getServerVersion(String un) throws IOException,
      RoamingException {
    // This request goes over a plain Socket rather than SSL, so the certificate chain, key and
    // user are never touched. The username is BMP-encoded, the same as in deregister.
    BMPString unicodeUsername = new BMPString(un);
    ASN1 asn;
    try {
      asn = new ASN1(unicodeUsername);
    } catch (CodingException e) {
      throw new RoamingException("Failed creating request message. "
          + e.getMessage());
    }
    byte[] messageBytes = asn.toByteArray();
    Socket socket = new Socket(configuration.getRoamingServerIP(),
        configuration.getRoamingServerPort());
    RoamingConnection2 connection = new RoamingConnection2(socket);
    RoamingTransport.RoamingMessage message;
    try {
      // Each operation uses a fixed request/reply code pair: 3/7 to 3/8 here, 2/5 to 2/6 for
      // deregister, 4/9 to 4/10 for update and 5/11 to 5/12 for updateFilesFor. Within an
      // operation the reply code is always the request code plus one.
      connection.send(3, 7, messageBytes);
      message = connection.receive(3, 8);
    } finally {
      // Closing in finally releases the socket even when send or receive throws.
      connection.close();
    }
    // The raw content is returned unparsed; unlike the other requests, no RoamResult check is
    // made.
    return message.getContent().getValue();
  }

  /**
   * The message is a SEQUENCE holding the target user's name as a UTF8String, followed by the
   * request. No shared secret or user id is added, unlike in update.
   */
  void updateFilesFor(String un, EntrustFiles f) throws IOException,
      RoamingException {
    // create the ASN1Object to send
    SEQUENCE conversation = new SEQUENCE();
    conversation.addComponent(new UTF8String(un));
    CombinedUpdateRegReq f1 = new CombinedUpdateRegReq();
    f1.setFileEncKeyType(configuration.getFileEncKeyType());
    f1.setFiles(f);
    conversation.addComponent(f1.toASN1Object());
    // create the DER-encoded binary
    byte[] messageBytes;
    messageBytes = DerCoder.encode(conversation);
    SSLSocket socket = openSslSocket();
    byte[] responseBytes;
    RoamingConnection2 connection = new RoamingConnection2(socket);
    // send/receive
    try {
      connection.send(5, 11, messageBytes);
      RoamingTransport.RoamingMessage message = connection.receive(5, 12);
      responseBytes = message.getBody();
    } finally {
      connection.close();
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
    DerInputStream dis = new DerInputStream(bais);
    RoamResult reply;
    try {
      reply = new RoamResult(dis);
    } catch (CodingException e) {
      throw new RoamingException("Failed decoding response.", e);
    }

    int result;
    result = reply.getResultCode();
    // A result code of 0 means success. Any other value becomes a RoamingException carrying the
    // server's message, error code and result string.
    if (result == 0) {
      return;
    }
    throw new RoamingException(reply.getResultMessage() + " error code "
        + reply.getErrorCode() + " " + reply.getResultString());
  }

  /**
   * Sends a Deregister request to the Roaming Service.
   * 
   * @param un
   *          the name of the user
   */
  public void deregister(String un) throws IOException, RoamingException {
    // create the ASN1Object to send
    BMPString unicodeUsername = new BMPString(un);
    ASN1 asn;
    try {
      asn = new ASN1(unicodeUsername);
    } catch (CodingException e) {
      throw new RoamingException("Failed creating request message. "
          + e.getMessage());
    }
    // create the DER-encoded binary
    byte[] messageBytes;
    messageBytes = asn.toByteArray();
    SSLSocket socket = openSslSocket();
    byte[] responseBytes;
    // connect, send and receive
    RoamingConnection2 connection = new RoamingConnection2(socket);
    try {
      connection.send(2, 5, messageBytes);
      RoamingTransport.RoamingMessage message = connection.receive(2, 6);
      responseBytes = message.getBody();
    } finally {
      connection.close();
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
    DerInputStream dis = new DerInputStream(bais);
    RoamResult reply;
    try {
      reply = new RoamResult(dis);
    } catch (CodingException e) {
      throw new RoamingException("Failed decoding response. " + e.getMessage());
    }

    int result;
    result = reply.getResultCode();
    if (result == 0) {
      return;
    }
    throw new RoamingException(reply.getResultMessage() + " error code "
        + reply.getErrorCode() + " " + reply.getResultString());
  }

  /**
   * Opens a client-authenticated SSL connection. The caller owns the returned socket and must
   * close it; on every failure path the socket is closed here first.
   */
  private SSLSocket openSslSocket() throws IOException, RoamingException {
    // create a client context
    SSLClientContext context = new SSLClientContext();
    // get the default session manager
    DefaultSessionManager sessMgr = (DefaultSessionManager) SessionManager
        .getDefault();
    // With a resume period of 0, no session is reused, so every connection performs a full
    // handshake with the client credentials.
    sessMgr.setResumePeriod(0L);
    // set the session manager
    context.setSessionManager(sessMgr);
    // restrict to RSA cipher suites
    context.setEnabledCipherSuiteList(new CipherSuiteList(CipherSuite.CS_RSA));
    EntrustChainVerifier chainVerifier = null;
    try {
      context.addClientCredentials(certChain, signingKey);
      // A logged-in user verifies the server with its own trust settings. Otherwise the last entry
      // of certChain is used as the trusted certificate, which depends on the order built by the
      // constructor.
      if (user.isLoggedIn()) {
        chainVerifier = new EntrustChainVerifier(user);
      } else {
        X509Certificate trustedCert = certChain[certChain.length - 1];
        chainVerifier = new EntrustChainVerifier(
            new CertVerifier(trustedCert, user
                .getDirectory(), user.getClientSettings()), certChain[1]);
      }
    } catch (UserNotLoggedInException e) {
      // Reached when a user call inside the try throws UserNotLoggedInException.
      throw new RoamingException(
          "Cannot write to Roaming Server, user is not logged in");
    }
    context.setChainVerifier(chainVerifier);
    SSLSocket socket = new SSLSocket(configuration.getRoamingServerIP(),
        configuration.getRoamingSSLPort(), context);
    java.security.cert.X509Certificate[] peerChain;
    boolean started = false;
    try {
      if (sslLogPath != null) {
        socket.setDebugStream(new FileOutputStream(sslLogPath, true));
      }
      // Reads time out after 60 seconds. The peer chain is only available after startHandshake
      // completes.
      socket.setSoTimeout(60000);
      socket.startHandshake();
      peerChain = socket.getPeerCertificateChain();
      started = true;
    } finally {
      if (!started) {
        try {
          socket.close();
        } catch (IOException ioe) {
        }
      }
    }
    if (peerChain == null) {
      socket.close();
      throw new RoamingException(
          "Could not get Roaming Server's certificate");
    }
    // check the server certificate to see if it has the proper server oid
    boolean valid = false;
    try {
      // Only the leaf certificate is checked, and a missing extension counts as invalid.
      // ClassCastException covers certificate or extension objects that are not the expected iaik
      // types.
      ExtendedKeyUsage serverCertsExts = (ExtendedKeyUsage) ((X509Certificate) peerChain[0])
          .getExtension(ExtendedKeyUsage.oid);
      if (serverCertsExts != null) {
        ObjectID[] keyUsage;
        keyUsage = serverCertsExts.getKeyPurposeIDs();
        for (int i = 0; i < keyUsage.length; i++) {
          if (keyUsage[i].equals(roamingServerOid)) {
            valid = true;
            break;
          }
        }
      }
      if (!valid) {
        throw new RoamingException(
            "Roaming Server's certificate is not valid for running a Roaming Server.");
      }
    } catch (X509ExtensionInitException x509cx) {
      throw new RoamingException("Could not validate Roaming Server's"
          + " certificate", x509cx);
    } catch (ClassCastException x509cx) {
      throw new RoamingException("Could not validate Roaming Server's"
          + " certificate", x509cx);
    } finally {
      // valid becomes true only once the identifier has been found, so this closes the socket on
      // the rejection path and on both caught exceptions, but leaves it open when returning.
      if (!valid) {
        try {
          socket.close();
        } catch (IOException ioe) {
        }
      }
    }
    return socket;
  }

  private void sendUpdate(CombinedUpdateRegReq f1) throws IOException,
      RoamingException {
    byte[] responseBytes;
    RoamingConnection2 transport = null;
    // The request is encoded before connecting, so an encoding failure never opens a socket.
    byte[] messageBytes = DerCoder.encode(f1.toASN1Object());

    try {
      SSLSocket socket = openSslSocket();
      transport = new RoamingConnection2(socket);
      transport.send(4, 9, messageBytes);
      RoamingTransport.RoamingMessage message = transport.receive(4, 10);
      responseBytes = message.getBody();
    } finally {
      // transport stays null when openSslSocket throws; that method has already closed its own
      // socket.
      if (transport != null) {
        transport.close();
      }
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
    DerInputStream dis = new DerInputStream(bais);
    RoamResult reply;
    try {
      reply = new RoamResult(dis);
    } catch (CodingException e) {
      throw new RoamingException(
          "Failed decoding response from Roaming Server", e);
    }

    int result;
    result = reply.getResultCode();
    if (result == 0) {
      return;
    }
    throw new RoamingException(reply.getResultMessage() + " error code "
        + reply.getErrorCode() + " " + reply.getResultString());
  }

  /**
   * Updates the specified files in the Roaming Service.
   * 
   * @param f
   *          the files to be updated.
   * @see com.solrator.toolkit.roaming.EntrustFiles
   */
  public void update(EntrustFiles f) throws IOException, RoamingException {
    // Create the request
    CombinedUpdateRegReq f1 = new CombinedUpdateRegReq();
    // Provide the encryption type
    f1.setFileEncKeyType(configuration.getFileEncKeyType());
    // Store the passed files into the request
    f1.setFiles(f);
    // if the password info has been entered, then protect the request using it
    if (sharedSecret != null) {
      // The shared secret is derived from userId and the stored password. setPasswordInfo always
      // sets both together.
      ByteArray sharedKey = PakeClient.computeSharedSecret(userId,
          sharedSecret);
      f1.setSharedSecret(new OCTET_STRING(sharedKey.getArray()));
    }
    // if the use the user Id is requested, provide the user id
    if (useUserId) {
      f1.setUserId(new BMPString(userId));
    }
    sendUpdate(f1);
  }

  /**
   * Wraps the profile as a single REPLACE of the roaming profile type. It uses the same ISO-8859-1
   * conversion as files read from disk.
   */
  public void update(byte[] profile) throws IOException, RoamingException {
    CombinedUpdateRegReq f1 = new CombinedUpdateRegReq();
    f1.setFileEncKeyType(configuration.getFileEncKeyType());
    EntrustFileDesc desc = new EntrustFileDesc();
    desc.setContent(new OCTET_STRING(toIso8859Bytes(profile)));
    desc.setFileOperation(EntrustFileOperation.REPLACE);
    desc.setFileType(EntrustFileContentType.entrustRoamingProfile);
    EntrustFiles files = new EntrustFiles();
    files.addFile(desc);
    f1.setFiles(files);
    if (sharedSecret != null) {
      ByteArray sharedKey = PakeClient.computeSharedSecret(userId,
          sharedSecret);
      f1.setSharedSecret(new OCTET_STRING(sharedKey.getArray()));
    }
    if (useUserId) {
      f1.setUserId(new BMPString(userId));
    }
    sendUpdate(f1);
  }

  /**
   * Sets the name of the current user and the password K<sub>s</sub>
   * necessary to protect the integrity of the request.
   * 
   * @param un
   *          the user's name
   * @param s2k
   *          the password entered by the user
   * @param ui
   *          whether to include the user's name in the request
   * @see com.solrator.toolkit.roaming.PakeClient
   */
  public void setPasswordInfo(String un, SecureStringBuffer s2k, boolean ui) {
    // The buffer is stored by reference. If the caller wipes s2k before update, the shared secret
    // is derived from the wiped buffer.
    userId = un;
    sharedSecret = s2k;
    useUserId = ui;
  }

  /**
   * Creates a RoamingFileUpdater for use with the specified RoamingService
   * using the Certificate chain and PrivateKey that were passed as parameters
   * in order to authenticate the SSL connection to the service.
   * 
   * @param config
   *          the parameters necessary to connect to the Roaming Service
   * @param user
   *          the user who is attempting to update the files
   * @param certs
   *          the Certificate chain used in the SSL connection
   * @param key
   *          the private key used in the SSL connection
   * @see com.solrator.toolkit.roaming.RoamingConfiguration
   */
  public RoamingFileUpdater(RoamingConfiguration config, User user,
      X509Certificate[] certs, PrivateKey key) {
    this.configuration = config;
    this.certChain = certs;
    this.signingKey = key;
    this.user = user;
  }

  /**
   * Creates a RoamingFileUpdater to be used with the specified RoamingService,
   * using the specified User's signing credentials.
   * 
   * @param config
   *          the parameters necessary to communicate with the Roaming Service
   * @param user
   *          the user who is attempting to update the files
   * @exception UserNotLoggedInException
   *              if the user is not logged in
   */
  public RoamingFileUpdater(RoamingConfiguration config, User user)
      throws UserNotLoggedInException, RoamingException {
    this.configuration = config;
    this.user = user;
    this.signingKey = user.getSigningKey();
    try {
      X509Certificate[] typeChain = user.getCertificateStore().validate(
          this.user.getVerificationCertificate());
      // The chain from validate is stored in reverse order. With three certificates, entry 0
      // becomes entry 2 and entry 2 becomes entry 0. openSslSocket relies on this order because it
      // treats the last entry as trusted.
      this.certChain = new X509Certificate[typeChain.length];
      for (int i = 0; i < typeChain.length; i++) {
        this.certChain[i] = typeChain[typeChain.length - i - 1];
      }
    } catch (CertificationException x509ce) {
      throw new RoamingException("Could not find a certificate chain"
          + " for the user");
    }
  }
}
