// Stand-in for the certification authority (the Security Manager's CMP service) that
// com.solrator.toolkit.credentials.EntrustPKIXCMPv1 talks to: RFC 2510 CMP (pvno 1) over the TCP framing
// (uint32 big-endian length of the DER plus one, one flag byte, the DER PKIMessage). Written with
// BouncyCastle's CMP/CRMF classes; it answers genm, ir, krr and kur, takes pkiconf and error without a
// reply, verifies the password-based MAC or the signature and the proof of possession, issues real
// certificates, and generates, archives and returns encryption keys as EncryptedValue. Its state lives in
// a folder: ca.key/ca.crt (the CA), cmp.key/cmp.crt (signs the CA's replies), enc.key/enc.crt (protocol
// encryption), users.properties (reference number -> authorization code and DN), issued/ and archive/,
// ca.crl (its revocation list). User certificates permit the export of their keys to PKCS#12.
// It publishes to an LDAP directory (one it is given, or UnboundID's in-memory server it starts): each
// user's current encryption certificate as userCertificate;binary of the user's entry, its certificate
// and revocation list as cACertificate;binary and certificateRevocationList;binary of its own entry.
package stubs.ca;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.PKMACValue;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public final class CertificationAuthority implements Closeable {

	/** The arc of the general key management info types, as chosen in com.solrator.toolkit.asn1.cmpv1.gkm. */
	static final String GKM = "1.2.840.113533.7.77";
	static final ASN1ObjectIdentifier CLIENT_INFO = new ASN1ObjectIdentifier(GKM + ".1");
	/** The extension by which user certificates permit the export of their keys to PKCS#12 (x509.extensions). */
	static final ASN1ObjectIdentifier PKCS12_EXPORT_PERMISSION = new ASN1ObjectIdentifier("1.2.840.113533.7.78.1");
	static final ASN1ObjectIdentifier DES_EDE_MAC = new ASN1ObjectIdentifier("1.3.14.3.2.17");
	static final ASN1ObjectIdentifier DES_MAC = new ASN1ObjectIdentifier("1.3.14.3.2.10");
	static final ASN1ObjectIdentifier DES_EDE3_CBC = PKCSObjectIdentifiers.des_EDE3_CBC;
	static final AlgorithmIdentifier SHA1_RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);

	private static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	private static final int ENCRYPT = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;

	private final File folder;
	private final BouncyCastleProvider bc = new BouncyCastleProvider();
	private final SecureRandom random = new SecureRandom();
	private final Properties users = new Properties();
	private X500Name caName;
	private PrivateKey caKey, cmpKey;
	private X509Certificate caCert, cmpCert, encCert;
	private ServerSocket server;
	/** where certificates and the revocation list are published (null: nowhere); the in-memory server started here */
	private LDAPInterface directory;
	private InMemoryDirectoryServer inMemory;
	private final List<Socket> connections = new ArrayList<>();
	private final List<Thread> workers = new ArrayList<>();
	/** connections holding issued keys that wait for their pkiconf or error */
	private int unconfirmed;

	/** Opens the CA kept in folder, creating its keys and certificates on first use. */
	public CertificationAuthority(File folder) throws Exception {
		this.folder = folder;
		new File(folder, "issued").mkdirs();
		new File(folder, "archive").mkdirs();
		File u = new File(folder, "users.properties");
		if (u.exists())
			try (InputStream in = new FileInputStream(u)) {
				users.load(in);
			}
		if (!new File(folder, "ca.crt").exists()) {
			KeyPair ca = newKeyPair();
			caName = name("CN=Stand-in CA,O=Solrator,C=CA");
			caKey = ca.getPrivate();
			caCert = issue(caName, ca.getPublic(), KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
			save("ca", caKey, caCert);
			KeyPair cmp = newKeyPair();
			save("cmp", cmp.getPrivate(), issue(name("CN=CMP Protocol Signing,O=Solrator,C=CA"), cmp.getPublic(), SIGN, false));
			KeyPair enc = newKeyPair();
			save("enc", enc.getPrivate(), issue(name("CN=CA Protocol Encryption,O=Solrator,C=CA"), enc.getPublic(), ENCRYPT, false));
		}
		caKey = loadKey("ca.key");
		caCert = loadCert(new File(folder, "ca.crt"));
		caName = X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
		cmpKey = loadKey("cmp.key");
		cmpCert = loadCert(new File(folder, "cmp.crt"));
		encCert = loadCert(new File(folder, "enc.crt"));
		if (!new File(folder, "ca.crl").exists())
			revoke(null);
	}

	/** Adds (or replaces) a user the CA will initialize: reference number, authorization code, DN. */
	public synchronized void addUser(String refNum, String authCode, String dn) throws IOException {
		users.setProperty(refNum + ".authCode", authCode);
		users.setProperty(refNum + ".dn", dn);
		try (OutputStream out = new FileOutputStream(new File(folder, "users.properties"))) {
			users.store(out, "reference number -> authorization code and DN");
		}
	}

	public X509Certificate getCaCertificate() {
		return caCert;
	}

	public X509Certificate getProtocolEncryptionCertificate() {
		return encCert;
	}

	/** Revokes the certificate with this serial number (null: none, a new list): a new revocation list, published. */
	public synchronized void revoke(BigInteger serial) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder crl = new X509v2CRLBuilder(caName, now);
		File file = new File(folder, "ca.crl");
		if (file.exists())
			crl.addCRL(new X509CRLHolder(Files.readAllBytes(file.toPath())));
		if (serial != null)
			crl.addCRLEntry(serial, now, 0); // no reason code
		Files.write(file.toPath(), crl.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey)).getEncoded());
		publishTo(directory);
	}

	/**
	 * Publishes to this directory from now on (null: to none): the CA's entry now, a user's as the user's
	 * certificates are confirmed, with the entries above it that are missing.
	 */
	public synchronized void publishTo(LDAPInterface directory) throws Exception {
		this.directory = directory;
		publish(caCert, "cACertificate;binary", caCert.getEncoded(), "certificateRevocationList;binary", Files.readAllBytes(new File(folder, "ca.crl").toPath()));
	}

	/**
	 * Starts UnboundID's in-memory LDAP server on 127.0.0.1 (port 0: a free one), schema off, whose base is the
	 * entry above the CA's, and publishes to it. Returns its port.
	 */
	public synchronized int startDirectory(int port) throws Exception {
		String base = new DN(caCert.getSubjectX500Principal().getName()).getParentString();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		inMemory = new InMemoryDirectoryServer(config);
		inMemory.add(new Entry(base, new Attribute("objectClass", "top", "extensibleObject")));
		inMemory.startListening();
		publishTo(inMemory);
		return inMemory.getListenPort();
	}

	/** Replaces the attributes (name, value, name, value...) of the subject's entry, adding the entry if there is none. */
	private void publish(X509Certificate subject, Object... attributes) throws LDAPException {
		if (directory == null)
			return;
		String dn = subject.getSubjectX500Principal().getName();
		List<Modification> changes = new ArrayList<>();
		for (int i = 0; i < attributes.length; i += 2)
			changes.add(new Modification(ModificationType.REPLACE, (String) attributes[i], (byte[]) attributes[i + 1]));
		// the entry and those above it that are missing, topmost first
		Deque<DN> missing = new ArrayDeque<>();
		for (DN entry = new DN(dn); entry != null && !entry.isNullDN() && directory.getEntry(entry.toString()) == null; entry = entry.getParent())
			missing.push(entry);
		for (DN entry : missing)
			directory.add(new Entry(entry, new Attribute("objectClass", "top", "extensibleObject")));
		directory.modify(dn, changes);
	}

	/** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
	public synchronized int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "stand-in CA connection");
					c.setDaemon(true);
					synchronized (workers) {
						connections.add(s);
						workers.add(c);
					}
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "stand-in CA");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** Stops listening, closes the open connections and waits until their work (files) is done. */
	public void close() throws IOException {
		if (server != null)
			server.close();
		if (inMemory != null)
			inMemory.shutDown(true);
		synchronized (workers) {
			for (Socket s : connections)
				s.close();
			for (Thread t : workers)
				try {
					t.join(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
	}

	/**
	 * java stubs.ca.CertificationAuthority PORT FOLDER [--directory ldap://HOST:PORT | --directory LDAPPORT]
	 * [--user REF:AUTHCODE:DN]... [--users FILE] (FILE: one "REF AUTHCODE DN" a line). Without a directory's
	 * URL it starts its in-memory directory (on LDAPPORT; by default a free port).
	 */
	public static void main(String[] args) throws Exception {
		CertificationAuthority ca = new CertificationAuthority(new File(args[1]));
		String directory = "0";
		for (int i = 2; i + 1 < args.length; i += 2) {
			if (args[i].equals("--directory")) {
				directory = args[i + 1];
			} else if (args[i].equals("--user")) {
				String[] u = args[i + 1].split(":", 3);
				ca.addUser(u[0], u[1], u[2]);
			} else if (args[i].equals("--users")) {
				for (String line : Files.readAllLines(new File(args[i + 1]).toPath()))
					if (!line.isBlank()) {
						String[] u = line.trim().split("\\s+", 3);
						ca.addUser(u[0], u[1], u[2]);
					}
			}
		}
		if (directory.startsWith("ldap://")) {
			LDAPURL url = new LDAPURL(directory);
			ca.publishTo(new LDAPConnection(url.getHost(), url.getPort()));
		} else {
			directory = "ldap://127.0.0.1:" + ca.startDirectory(Integer.parseInt(directory));
		}
		System.out.println("Stand-in CA listening on 127.0.0.1:" + ca.start(Integer.parseInt(args[0])) + ", publishing to " + directory);
		Thread.currentThread().join();
	}

	/**
	 * One connection: a request and its reply, then pkiconf or error (no reply) for the issued keys. A
	 * request waits (up to 10 s) while another connection's issued keys are not yet confirmed, since the
	 * client sends its confirmation without waiting for an answer.
	 */
	private void serve(Socket socket) {
		List<Object[]> pending = new ArrayList<>();
		boolean holding = false;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					return;
				}
				// The flag byte is read and dropped, so every frame is taken as a pkiMsg (flag 0
				// in the RFC 2510 TCP transport); the value of a polling or errorMsgRep frame goes
				// to PKIMessage.getInstance all the same.
				in.readUnsignedByte();
				byte[] der = new byte[length - 1];
				in.readFully(der);
				if (!holding)
					awaitConfirmations();
				PKIMessage reply = answer(der, pending);
				holding = hold(holding, !pending.isEmpty());
				if (reply != null) {
					byte[] r = reply.getEncoded(ASN1Encoding.DER);
					// Every reply goes out with flag 0 (pkiMsg). This CA never sends the
					// transport's polling or errorMsgRep frames; a refusal travels as a CMP error
					// body inside a pkiMsg.
					out.writeInt(r.length + 1);
					out.writeByte(0);
					out.write(r);
					out.flush();
				}
			}
		} catch (Exception e) {
			// the connection ends
		} finally {
			hold(holding, false);
		}
	}

	private synchronized boolean hold(boolean holding, boolean keys) {
		if (holding != keys) {
			unconfirmed += keys ? 1 : -1;
			notifyAll();
		}
		return keys;
	}

	private synchronized void awaitConfirmations() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (unconfirmed > 0 && System.currentTimeMillis() < end)
			wait(1000);
	}

	/** A request the CA turns down; the text goes back in an error body. */
	private static final class Refusal extends Exception {
		final int failInfo;

		Refusal(String text, int failInfo) {
			super(text);
			this.failInfo = failInfo;
		}
	}

	/** Who sent a message: the DN, and the authorization code (MAC mode) or the certificate (signed). */
	private static final class Requester {
		X500Name dn;
		String authCode;
		X509Certificate cert;
	}

	PKIMessage answer(byte[] der, List<Object[]> pending) throws Exception {
		PKIMessage req = PKIMessage.getInstance(der);
		int type = req.getBody().getType();
		if (type == PKIBody.TYPE_ERROR) {
			pending.clear();
			return null;
		}
		try {
			Requester who = authenticate(req, der);
			if (type == PKIBody.TYPE_CONFIRM) {
				commit(pending);
				return null;
			}
			PKIBody body;
			if (type == PKIBody.TYPE_GEN_MSG)
				body = new PKIBody(PKIBody.TYPE_GEN_REP, generalResponse(GenMsgContent.getInstance(req.getBody().getContent())));
			else if (type == PKIBody.TYPE_INIT_REQ || type == PKIBody.TYPE_KEY_UPDATE_REQ || type == PKIBody.TYPE_KEY_RECOVERY_REQ)
				body = certify(type, CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray(), who, pending);
			else
				throw new Refusal("Message type " + type + " is not supported", PKIFailureInfo.badRequest);
			return reply(req, body, who.authCode);
		} catch (Refusal e) {
			if (type == PKIBody.TYPE_CONFIRM)
				return null;
			PKIStatusInfo status = new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(e.getMessage()), new PKIFailureInfo(e.failInfo));
			return reply(req, new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(status, null, new PKIFreeText(e.getMessage()))), null);
		}
	}

	/** Verifies the protection: the password-based MAC (senderKID = reference number) or the signature of a certificate issued here. */
	private Requester authenticate(PKIMessage req, byte[] der) throws Exception {
		PKIHeader header = req.getHeader();
		AlgorithmIdentifier alg = header.getProtectionAlg();
		if (alg == null || req.getProtection() == null)
			throw new Refusal("The message is not protected", PKIFailureInfo.badMessageCheck);
		if (header.getSenderKID() == null)
			throw new Refusal("The message has no senderKID", PKIFailureInfo.badMessageCheck);
		byte[] kid = header.getSenderKID().getOctets();
		byte[] protectedPart = protectedPart(der);
		Requester who = new Requester();
		if (CMPObjectIdentifiers.passwordBasedMac.equals(alg.getAlgorithm())) {
			String ref = new String(kid, StandardCharsets.US_ASCII);
			synchronized (this) {
				who.authCode = users.getProperty(ref + ".authCode");
				if (who.authCode == null)
					throw new Refusal("Unknown reference number " + ref, PKIFailureInfo.badRequest);
				who.dn = name(users.getProperty(ref + ".dn"));
			}
			if (!Arrays.equals(passwordBasedMac(alg, who.authCode, protectedPart), req.getProtection().getBytes()))
				throw new Refusal("The authorization code is not valid for reference number " + ref, PKIFailureInfo.badMessageCheck);
		} else {
			who.cert = issuedCertificate(kid);
			if (who.cert == null)
				throw new Refusal("No certificate issued by this CA has the senderKID of the message", PKIFailureInfo.signerNotTrusted);
			try {
				who.cert.checkValidity();
			} catch (GeneralSecurityException e) {
				throw new Refusal("The signer's certificate is not valid now", PKIFailureInfo.signerNotTrusted);
			}
			if (!verify(SubjectPublicKeyInfo.getInstance(who.cert.getPublicKey().getEncoded()), alg, protectedPart, req.getProtection().getBytes()))
				throw new Refusal("The signature on the message is not valid", PKIFailureInfo.badMessageCheck);
			who.dn = X500Name.getInstance(who.cert.getSubjectX500Principal().getEncoded());
		}
		return who;
	}

	/** genp: the client information and the protocol encryption certificate, whatever else was asked. */
	private GenRepContent generalResponse(GenMsgContent genm) throws Exception {
		List<InfoTypeAndValue> info = new ArrayList<>();
		for (InfoTypeAndValue asked : genm.toInfoTypeAndValueArray()) {
			if (asked.getInfoType().equals(CLIENT_INFO))
				info.add(new InfoTypeAndValue(CLIENT_INFO, new DERSequence(new ASN1Encodable[] {
						new DERSequence(new ASN1Encodable[] { new DERUTF8String("PermitP12Export"), new ASN1Integer(1) }),
						new DERSequence(new ASN1Encodable[] { new DERUTF8String("P12ExportMinimumHashCount"), new ASN1Integer(2000) }) })));
			else if (asked.getInfoType().equals(CMPObjectIdentifiers.it_caProtEncCert))
				info.add(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert, cmpCertificate(encCert)));
		}
		return new GenRepContent(info.toArray(new InfoTypeAndValue[0]));
	}

	/**
	 * ir, kur, krr. A request with a public key (and a proof of possession) gets a signing certificate; a
	 * request without one gets a key pair the CA generates, certifies for encryption and archives. The
	 * private keys go back as EncryptedValue under the protocolEncrKey control of the request. krr gets the
	 * new signing certificate and every archived encryption key of the user.
	 */
	private PKIBody certify(int type, CertReqMsg[] reqs, Requester who, List<Object[]> pending) throws Exception {
		PublicKey transport = null;
		for (CertReqMsg m : reqs) {
			if (m.getCertReq().getControls() != null)
				for (AttributeTypeAndValue c : m.getCertReq().getControls().toAttributeTypeAndValueArray())
					if (c.getType().equals(CRMFObjectIdentifiers.id_regCtrl_protocolEncrKey))
						transport = publicKey(SubjectPublicKeyInfo.getInstance(c.getValue()));
		}
		pending.clear();
		List<CertResponse> responses = new ArrayList<>();
		X509Certificate newSigCert = null;
		for (CertReqMsg m : reqs) {
			ASN1Integer id = m.getCertReq().getCertReqId();
			SubjectPublicKeyInfo key = checkProofOfPossession(m, who);
			if (key != null) {
				newSigCert = issue(who.dn, publicKey(key), SIGN, false);
				pending.add(new Object[] { newSigCert, null });
				responses.add(new CertResponse(id, new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(new CertOrEncCert(cmpCertificate(newSigCert))), null));
			} else if (type != PKIBody.TYPE_KEY_RECOVERY_REQ) {
				if (transport == null)
					throw new Refusal("A request for a CA generated key needs a protocolEncrKey control", PKIFailureInfo.badRequest);
				KeyPair pair = newKeyPair();
				X509Certificate cert = issue(who.dn, pair.getPublic(), ENCRYPT, false);
				pending.add(new Object[] { cert, pair.getPrivate() });
				responses.add(new CertResponse(id, new PKIStatusInfo(PKIStatus.granted),
						new CertifiedKeyPair(new CertOrEncCert(cmpCertificate(cert)), encrypt(pair.getPrivate(), transport), null), null));
			}
		}
		if (type != PKIBody.TYPE_KEY_RECOVERY_REQ)
			return new PKIBody(type + 1, new CertRepMessage(new CMPCertificate[] { cmpCertificate(caCert) }, responses.toArray(new CertResponse[0])));
		if (transport == null)
			throw new Refusal("Key recovery needs a protocolEncrKey control", PKIFailureInfo.badRequest);
		ASN1EncodableVector history = new ASN1EncodableVector();
		for (Object[] archived : archivedKeys(who.dn))
			history.add(new CertifiedKeyPair(new CertOrEncCert(cmpCertificate((X509Certificate) archived[0])), encrypt((PrivateKey) archived[1], transport), null));
		if (history.size() == 0)
			throw new Refusal("No archived keys for " + who.dn, PKIFailureInfo.badRequest);
		ASN1EncodableVector krp = new ASN1EncodableVector();
		krp.add(new PKIStatusInfo(PKIStatus.granted));
		if (newSigCert != null)
			krp.add(new DERTaggedObject(true, 0, cmpCertificate(newSigCert)));
		krp.add(new DERTaggedObject(true, 1, new DERSequence(cmpCertificate(caCert))));
		krp.add(new DERTaggedObject(true, 2, new DERSequence(history)));
		return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, new DERSequence(krp));
	}

	/**
	 * The key a signature proof of possession proves, null for a request without a public key. Input
	 * with a PKMACValue needs the requester's authorization code; input with a sender needs the
	 * requester's DN.
	 */
	private SubjectPublicKeyInfo checkProofOfPossession(CertReqMsg m, Requester who) throws Exception {
		SubjectPublicKeyInfo key = m.getCertReq().getCertTemplate().getPublicKey();
		ProofOfPossession pop = m.getPop();
		POPOSigningKey sk = pop != null && pop.getType() == ProofOfPossession.TYPE_SIGNING_KEY ? POPOSigningKey.getInstance(pop.getObject()) : null;
		POPOSigningKeyInput input = sk == null ? null : sk.getPoposkInput();
		if (key == null && input != null)
			key = input.getPublicKey();
		if (key == null)
			return null;
		if (sk == null)
			throw new Refusal("The request has no signature proof of possession", PKIFailureInfo.badPOP);
		byte[] signed;
		if (input == null) {
			signed = m.getCertReq().getEncoded(ASN1Encoding.DER);
		} else {
			if (!input.getPublicKey().equals(key))
				throw new Refusal("The proof of possession is for another key", PKIFailureInfo.badPOP);
			PKMACValue mac = input.getPublicKeyMAC();
			if (mac != null) {
				if (who.authCode == null || !Arrays.equals(passwordBasedMac(mac.getAlgId(), who.authCode, key.getEncoded(ASN1Encoding.DER)), mac.getValue().getBytes()))
					throw new Refusal("The public key MAC of the proof of possession is not valid", PKIFailureInfo.badPOP);
			} else if (!who.dn.equals(X500Name.getInstance(input.getSender().getName()))) {
				throw new Refusal("The proof of possession names another sender", PKIFailureInfo.badPOP);
			}
			signed = input.getEncoded(ASN1Encoding.DER);
		}
		if (!verify(key, sk.getAlgorithmIdentifier(), signed, sk.getSignature().getBytes()))
			throw new Refusal("The proof of possession signature is not valid", PKIFailureInfo.badPOP);
		return key;
	}

	/**
	 * pkiconf: the certificates and archived keys of the exchange become the CA's; a new encryption
	 * certificate is published as the user's.
	 */
	private synchronized void commit(List<Object[]> pending) throws IOException, GeneralSecurityException, LDAPException {
		for (Object[] p : pending) {
			X509Certificate cert = (X509Certificate) p[0];
			String name = cert.getSerialNumber().toString(16);
			Files.write(new File(folder, "issued/" + name + ".crt").toPath(), cert.getEncoded());
			if (p[1] != null) {
				// archive/NUMBER-SERIAL.key, numbered in the order of archiving
				String archived = String.format("archive/%08d-%s.key", new File(folder, "archive").list().length, name);
				Files.write(new File(folder, archived).toPath(), ((PrivateKey) p[1]).getEncoded());
				publish(cert, "userCertificate;binary", cert.getEncoded());
			}
		}
		pending.clear();
	}

	/** The reply: sender the CA, the request's transaction and nonce, protected like the request. */
	private PKIMessage reply(PKIMessage req, PKIBody body, String authCode) throws Exception {
		PKIHeader rh = req.getHeader();
		PKIHeaderBuilder b = new PKIHeaderBuilder(PKIHeader.CMP_1999, new GeneralName(caName), rh.getSender());
		b.setMessageTime(new ASN1GeneralizedTime(new Date()));
		b.setTransactionID(rh.getTransactionID());
		b.setRecipNonce(rh.getSenderNonce());
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		b.setSenderNonce(nonce);
		if (body.getType() == PKIBody.TYPE_ERROR)
			return new PKIMessage(b.build(), body);
		CMPCertificate[] extra;
		if (authCode != null) {
			PBMParameter p = PBMParameter.getInstance(rh.getProtectionAlg().getParameters());
			byte[] salt = new byte[p.getSalt().getOctets().length];
			random.nextBytes(salt);
			b.setProtectionAlg(new AlgorithmIdentifier(CMPObjectIdentifiers.passwordBasedMac, new PBMParameter(new DEROctetString(salt), p.getOwf(), p.getIterationCount(), p.getMac())));
			extra = new CMPCertificate[] { cmpCertificate(caCert) };
		} else {
			b.setProtectionAlg(SHA1_RSA);
			b.setSenderKID(SubjectKeyIdentifier.fromExtensions(new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cmpCert).getExtensions()).getKeyIdentifier());
			extra = new CMPCertificate[] { cmpCertificate(cmpCert), cmpCertificate(caCert) };
		}
		PKIHeader header = b.build();
		byte[] part = new DERSequence(new ASN1Encodable[] { header, body }).getEncoded(ASN1Encoding.DER);
		byte[] protection;
		if (authCode != null) {
			protection = passwordBasedMac(header.getProtectionAlg(), authCode, part);
		} else {
			ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider(bc).build(cmpKey);
			signer.getOutputStream().write(part);
			protection = signer.getSignature();
		}
		return new PKIMessage(header, body, new DERBitString(protection), extra);
	}

	/**
	 * The password-based MAC (PBM): the key is the one-way function applied iterationCount times to
	 * secret || salt, extended by H("1" || that) || H("2" || that) ... to the key length of the MAC
	 * (24 bytes for the Triple-DES CBC-MAC, 8 for the DES CBC-MAC); the MAC is the whole last CBC block.
	 */
	static byte[] passwordBasedMac(AlgorithmIdentifier alg, String secret, byte[] data) throws Exception {
		PBMParameter p = PBMParameter.getInstance(alg.getParameters());
		ASN1ObjectIdentifier macAlg = p.getMac().getAlgorithm();
		BlockCipher engine;
		if (DES_EDE_MAC.equals(macAlg))
			engine = new DESedeEngine();
		else if (DES_MAC.equals(macAlg))
			engine = new DESEngine();
		else
			throw new Refusal("Unsupported MAC algorithm " + macAlg, PKIFailureInfo.badAlg);
		MessageDigest digest = MessageDigest.getInstance(p.getOwf().getAlgorithm().getId(), new BouncyCastleProvider());
		byte[] s = secret.getBytes(StandardCharsets.US_ASCII);
		byte[] base = Arrays.copyOf(s, s.length + p.getSalt().getOctets().length);
		System.arraycopy(p.getSalt().getOctets(), 0, base, s.length, p.getSalt().getOctets().length);
		for (int i = Math.max(1, p.getIterationCount().intValueExact()); i > 0; i--)
			base = digest.digest(base);
		byte[] key = new byte[engine instanceof DESedeEngine ? 24 : 8];
		byte[] block = base;
		for (int off = 0, n = 1; off < key.length; n++) {
			int c = Math.min(block.length, key.length - off);
			System.arraycopy(block, 0, key, off, c);
			off += c;
			digest.update(Integer.toString(n).getBytes(StandardCharsets.US_ASCII));
			block = digest.digest(base);
		}
		ASN1Encodable params = p.getMac().getParameters();
		byte[] iv = params instanceof ASN1OctetString ? ((ASN1OctetString) params).getOctets() : new byte[8];
		CBCBlockCipherMac mac = new CBCBlockCipherMac(engine, 64);
		mac.init(new ParametersWithIV(new KeyParameter(key), iv));
		mac.update(data, 0, data.length);
		byte[] out = new byte[8];
		mac.doFinal(out, 0);
		return out;
	}

	/** SEQUENCE { header, body } as it came in the message: what its protection covers. */
	static byte[] protectedPart(byte[] der) {
		int start = contentOffset(der, 0);
		int end = contentOffset(der, start) + length(der, start);
		end = contentOffset(der, end) + length(der, end);
		int n = end - start;
		int lengthBytes = n < 0x80 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : 3;
		byte[] out = new byte[2 + lengthBytes + n];
		out[0] = 0x30;
		out[1] = (byte) (lengthBytes == 0 ? n : 0x80 | lengthBytes);
		for (int i = 0; i < lengthBytes; i++)
			out[2 + i] = (byte) (n >>> (8 * (lengthBytes - 1 - i)));
		System.arraycopy(der, start, out, 2 + lengthBytes, n);
		return out;
	}

	private static int contentOffset(byte[] d, int tlv) {
		int l = d[tlv + 1] & 0xff;
		return tlv + 2 + (l < 128 ? 0 : l & 0x7f);
	}

	private static int length(byte[] d, int tlv) {
		int l = d[tlv + 1] & 0xff;
		if (l < 128)
			return l;
		int n = 0;
		for (int i = 0; i < (l & 0x7f); i++)
			n = (n << 8) | (d[tlv + 2 + i] & 0xff);
		return n;
	}

	private boolean verify(SubjectPublicKeyInfo key, AlgorithmIdentifier alg, byte[] data, byte[] signature) throws Exception {
		try {
			ContentVerifier v = new JcaContentVerifierProviderBuilder().setProvider(bc).build(key).get(alg);
			v.getOutputStream().write(data);
			return v.verify(signature);
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new Refusal("Unsupported signature algorithm " + alg.getAlgorithm(), PKIFailureInfo.badAlg);
		}
	}

	/** A private key as EncryptedValue: PKCS#8 under a fresh Triple-DES key (CBC), that key RSA-encrypted for the client. */
	private EncryptedValue encrypt(PrivateKey key, PublicKey transport) throws GeneralSecurityException {
		byte[] k = new byte[24], iv = new byte[8];
		random.nextBytes(k);
		random.nextBytes(iv);
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding", bc);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
		byte[] value = c.doFinal(key.getEncoded());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", bc);
		rsa.init(Cipher.ENCRYPT_MODE, transport);
		AlgorithmIdentifier rsaAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		return new EncryptedValue(rsaAlg, new AlgorithmIdentifier(DES_EDE3_CBC, new DEROctetString(iv)), new DERBitString(rsa.doFinal(k)), null, null,
				new DERBitString(value));
	}

	/** The certificate issued here (and confirmed) whose subject key identifier is kid, null if none. */
	private synchronized X509Certificate issuedCertificate(byte[] kid) throws Exception {
		for (File f : new File(folder, "issued").listFiles()) {
			X509Certificate cert = loadCert(f);
			byte[] ski = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
			if (ski != null && Arrays.equals(kid, ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets()))
				return cert;
		}
		return null;
	}

	/** The archived encryption keys of dn with their certificates, newest first (in the reverse order of archiving). */
	private synchronized List<Object[]> archivedKeys(X500Name dn) throws Exception {
		List<Object[]> keys = new ArrayList<>();
		File[] files = new File(folder, "archive").listFiles();
		Arrays.sort(files, java.util.Collections.reverseOrder());
		for (File f : files) {
			String name = f.getName().replaceAll("^\\d+-|\\.key$", "");
			X509Certificate cert = loadCert(new File(folder, "issued/" + name + ".crt"));
			if (X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).equals(dn))
				keys.add(new Object[] { cert, loadKey("archive/" + f.getName()) });
		}
		return keys;
	}

	/** A certificate signed by the CA (self-signed while the CA has none), with key identifiers and key usage. */
	private X509Certificate issue(X500Name subject, PublicKey key, int usage, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		X500Name issuer = caCert == null ? subject : caName;
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, random).add(BigInteger.ONE),
				new Date(now - 3600000L), new Date(now + (ca ? 3650L : 730L) * 86400000L), subject, key);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
		if (caCert != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		b.addExtension(Extension.basicConstraints, ca, new BasicConstraints(ca));
		if (!ca)
			b.addExtension(PKCS12_EXPORT_PERMISSION, false, org.bouncycastle.asn1.ASN1Boolean.TRUE);
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey);
		return new JcaX509CertificateConverter().getCertificate(b.build(signer));
	}

	/** A DN in RFC 2253 form (the most significant RDN last, as it is not encoded). */
	private static X500Name name(String dn) {
		return X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
	}

	private static CMPCertificate cmpCertificate(X509Certificate cert) throws GeneralSecurityException {
		return new CMPCertificate(org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded()));
	}

	private PublicKey publicKey(SubjectPublicKeyInfo spki) throws Exception {
		return KeyFactory.getInstance(spki.getAlgorithm().getAlgorithm().getId(), bc).generatePublic(new java.security.spec.X509EncodedKeySpec(spki.getEncoded(ASN1Encoding.DER)));
	}

	private KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, random);
		return g.generateKeyPair();
	}

	private void save(String name, PrivateKey key, X509Certificate cert) throws Exception {
		Files.write(new File(folder, name + ".key").toPath(), key.getEncoded());
		Files.write(new File(folder, name + ".crt").toPath(), cert.getEncoded());
	}

	private PrivateKey loadKey(String name) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(folder, name).toPath())));
	}

	private static X509Certificate loadCert(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
