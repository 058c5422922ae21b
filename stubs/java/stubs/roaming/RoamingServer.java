// Stand-in for the Roaming Server that com.solrator.toolkit.roaming talks to. It speaks the roaming messages of
// roaming.RoamingConnection: on the plain port login (operation 1: a SPEKE exchange from the user's shared
// secret, then, encrypted under the agreed key, the profile key wrapped under a seed and the requested files
// encrypted under it, and the client's confirmation; a wrong password fails the exchange and counts as a
// failure, 5 failures lock the user) and the server version (operation 3); on the TLS port, which needs a
// client certificate of the stand-in CA, update/registration (4), deregistration (2) and the update of another
// user's files (5, for a client certificate with policy 1.2.840.113533.7.75.3). Per user it keeps the shared
// secret, the profile key and the files encrypted under it, in memory. Its TLS certificate (extended key usage
// 1.2.840.113533.7.74.1) is issued with the key of the stand-in CA's folder (stubs.ca). In directory mode it
// runs an UnboundID in-memory LDAP server holding each user's entry (roaming id field, entrustRoamFileEncInfo,
// entrustRoamingProfile).
package stubs.roaming;

import com.solrator.toolkit.roaming.ChoiceOfUserInfo;
import com.solrator.toolkit.roaming.CombinedUpdateRegReq;
import com.solrator.toolkit.roaming.EntrustFileContentType;
import com.solrator.toolkit.roaming.EntrustFileDesc;
import com.solrator.toolkit.roaming.EntrustFileOperation;
import com.solrator.toolkit.roaming.EntrustFiles;
import com.solrator.toolkit.roaming.PakeClient;
import com.solrator.toolkit.roaming.RoamResult;
import com.solrator.toolkit.roaming.RoamingConnection;
import com.solrator.toolkit.roaming.RoamingConnection2;
import com.solrator.toolkit.roaming.RoamingResponseDecoder;
import com.solrator.toolkit.roaming.RoamingTransport.RoamingMessage;
import com.solrator.toolkit.roaming.speke.SPEKEKeyPairGenerator;
import com.solrator.toolkit.roaming.speke.SPEKEParameterSpec;
import com.solrator.toolkit.roaming.speke.SPEKEPrivateKey;
import com.solrator.toolkit.roaming.speke.SPEKEPublicKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class RoamingServer implements Closeable {

	static final String ROAMING_SERVER_EKU = "1.2.840.113533.7.74.1";
	static final String PRIVILEGED_POLICY = "1.2.840.113533.7.75.3";
	static final String CAST5_MAC = "1.2.840.113533.7.66.11";
	static final int MAX_FAILURES = 5;

	/** A roaming user. */
	private static final class Account {
		final String id;
		String dn;
		byte[] sharedSecret;
		final byte[] profileKey;
		final AlgorithmID fileCipher; // with the IV of the user's files
		final Map<ObjectID, byte[]> files = new HashMap<>(); // encrypted under the profile key
		int failures;

		Account(String id, String dn, byte[] profileKey, AlgorithmID fileCipher) {
			this.id = id;
			this.dn = dn;
			this.profileKey = profileKey;
			this.fileCipher = fileCipher;
		}
	}

	private final BouncyCastleProvider bc = new BouncyCastleProvider();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<>();
	private final SSLContext tls;
	private ServerSocket plain;
	private SSLServerSocket secure;
	private InMemoryDirectoryServer directory;
	private String base, idField;

	/** @param caFolder the stand-in CA's folder (ca.key, ca.crt) for the TLS port; null: no TLS port */
	public RoamingServer(File caFolder) throws Exception {
		tls = caFolder == null ? null : tlsContext(caFolder);
	}

	/** Listens on 127.0.0.1 (port 0: a free one); returns the plain and the TLS port (0 without TLS). */
	public synchronized int[] start(int plainPort, int tlsPort) throws IOException {
		plain = new ServerSocket(plainPort, 50, InetAddress.getLoopbackAddress());
		accept(plain, false);
		if (tls != null) {
			secure = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getLoopbackAddress());
			secure.setNeedClientAuth(true);
			accept(secure, true);
		}
		return new int[] { plain.getLocalPort(), secure == null ? 0 : secure.getLocalPort() };
	}

	/**
	 * Directory mode: starts an in-memory LDAP server on 127.0.0.1 (port 0: a free one), schema off, with the
	 * entry base; users' entries go below it as idField=id. Returns the LDAP port.
	 */
	public synchronized int startDirectory(int port, String base, String idField) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		directory = new InMemoryDirectoryServer(config);
		directory.add(new Entry(base, new Attribute("objectClass", "top", "organization")));
		directory.startListening();
		this.base = base;
		this.idField = idField;
		return directory.getListenPort();
	}

	/** Registers a user directly: the shared secret (PakeClient.computeSharedSecret), its certificate DN, its files. */
	public void addUser(String id, byte[] sharedSecret, String dn, EntrustFiles files) throws Exception {
		CombinedUpdateRegReq req = new CombinedUpdateRegReq();
		req.setFileEncKeyType(AlgorithmID.cast5_CBC);
		req.setFiles(files);
		req.setSharedSecret(new OCTET_STRING(sharedSecret));
		RoamResult r = update(req, id, dn, true);
		if (r.getResultCode() != 0)
			throw new IOException(r.getResultMessage());
	}

	public void close() throws IOException {
		if (plain != null)
			plain.close();
		if (secure != null)
			secure.close();
		if (directory != null)
			directory.shutDown(true);
	}

	/** java stubs.roaming.RoamingServer PLAINPORT TLSPORT CAFOLDER [--directory LDAPPORT BASE IDFIELD] */
	public static void main(String[] args) throws Exception {
		RoamingServer server = new RoamingServer(new File(args[2]));
		if (args.length > 6 && args[3].equals("--directory"))
			System.out.println("LDAP listening on 127.0.0.1:" + server.startDirectory(Integer.parseInt(args[4]), args[5], args[6]));
		int[] ports = server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("Stand-in Roaming Server listening on 127.0.0.1:" + ports[0] + " (plain) and " + ports[1] + " (TLS)");
		Thread.currentThread().join();
	}

	private void accept(ServerSocket server, boolean secure) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s, secure), "stand-in Roaming Server connection");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "stand-in Roaming Server");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket, boolean secure) {
		RoamingConnection c = null;
		try {
			socket.setSoTimeout(60000);
			c = new RoamingConnection2(socket);
			RoamingMessage m = c.receive();
			int op = m.getHeader().getOperation(), type = m.getHeader().getMessageType();
			if (!secure && op == 1 && type == 3) {
				login(c, m.getBody());
			} else if (!secure && op == 3 && type == 7) {
				c.send(3, 8, RoamingConnection2.VERSION_51);
			} else if (secure && (op == 2 && type == 5 || op == 4 && type == 9 || op == 5 && type == 11)) {
				X509Certificate client = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
				String dn = client.getSubjectX500Principal().getName();
				RoamResult r;
				ASN1Object body = DerCoder.decode(m.getBody());
				if (op == 2) {
					r = deregister((String) body.getValue(), dn);
				} else if (op == 4) {
					r = update(new CombinedUpdateRegReq(body), null, dn, false);
				} else if (!privileged(client)) {
					r = new RoamResult(RoamResult.FAILURE, "-10176", "Not privileged to update another user's files", "");
				} else {
					r = update(new CombinedUpdateRegReq(body.getComponentAt(1)), (String) body.getComponentAt(0).getValue(), null, false);
				}
				c.send(op, type + 1, DerCoder.encode(r.toASN1Object()));
			}
		} catch (Exception e) {
			// the client went away or sent something else: the connection ends
		} finally {
			if (c != null)
				c.close();
		}
	}

	private void login(RoamingConnection c, byte[] request) throws Exception {
		ASN1Object req = DerCoder.decode(request);
		AlgorithmID cipher = new AlgorithmID(req.getComponentAt(0));
		ChoiceOfUserInfo who = new ChoiceOfUserInfo();
		who.decode(req.getComponentAt(1));
		byte[] q = ((OCTET_STRING) req.getComponentAt(2)).getWholeValue();
		ASN1Object wanted = req.getComponentAt(3);
		String id = who.getUserId() != null ? who.getUserId() : new String(who.getFileEncInfo(), StandardCharsets.UTF_8);
		Account a;
		synchronized (this) {
			a = accounts.get(id);
		}
		if (a == null) {
			c.send(1, 4, RoamingResponseDecoder.encode(new RoamResult(RoamResult.FAILURE, "-1652", "No roaming user " + id, ""), null, null, null));
			return;
		}
		synchronized (this) {
			if (a.failures >= MAX_FAILURES) {
				c.send(1, 4, RoamingResponseDecoder.encode(new RoamResult(RoamResult.LOCKED, "-1651", "Too many failed logins", ""), null, null, null));
				return;
			}
		}
		SPEKEParameterSpec spec = PakeClient.parameters(a.sharedSecret);
		SPEKEKeyPairGenerator generator = new SPEKEKeyPairGenerator();
		generator.initialize(spec);
		KeyPair pair = generator.generateKeyPair();
		c.setIdentifierType(2);
		c.send(1, 2, ((SPEKEPublicKey) pair.getPublic()).getQ().toByteArray());
		boolean confirmed = false;
		try {
			byte[] secret = PakeClient.agree((SPEKEPrivateKey) pair.getPrivate(), new BigInteger(1, q), spec.getP());
			c.enableEncryption(cipher.getCipherInstance(), PakeClient.deriveKey(secret, cipher.getName()), cipher.getAlgorithmParameters());
			EntrustFiles files = null;
			if (who.getUserId() != null) {
				files = new EntrustFiles();
				for (int i = 0; i < wanted.countComponents(); i++) {
					byte[] file;
					synchronized (this) {
						file = a.files.get(wanted.getComponentAt(i));
					}
					if (file != null)
						files.addFile(new EntrustFileDesc((ObjectID) wanted.getComponentAt(i), EntrustFileOperation.REPLACE, new OCTET_STRING(file)));
				}
			}
			byte[] confirmation = new byte[16];
			random.nextBytes(confirmation);
			c.send(1, 4, RoamingResponseDecoder.encode(new RoamResult(RoamResult.SUCCESS, "", "", ""), wrappedProfileKey(a), files, confirmation));
			confirmed = MessageDigest.isEqual(confirmation, c.receive(1, 3).getBody());
		} finally {
			synchronized (this) {
				a.failures = confirmed ? 0 : a.failures + 1;
			}
		}
	}

	/**
	 * SEQUENCE { fileCipher, OCTET STRING wrappedKey, OCTET STRING seed, cast5MAC {iv, keyBits} }: the profile
	 * key encrypted with CAST5-CBC under the key and IV ExtendedHasher(seed) gives (keyBits/8, then 8 bytes).
	 */
	private byte[] wrappedProfileKey(Account a) throws Exception {
		byte[] seed = new byte[20];
		random.nextBytes(seed);
		ExtendedHasher hasher = new ExtendedHasher();
		hasher.setInput(seed);
		byte[] key = hasher.getOutput(16, 2000);
		byte[] iv = hasher.getOutput(8, 2000);
		Cipher wrap = Cipher.getInstance("CAST5/CBC/PKCS5Padding", bc);
		wrap.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "CAST5"), new IvParameterSpec(iv));
		SEQUENCE macParams = new SEQUENCE();
		macParams.addComponent(new OCTET_STRING(new byte[8]));
		macParams.addComponent(new INTEGER(128));
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(a.fileCipher.toASN1Object());
		seq.addComponent(new OCTET_STRING(wrap.doFinal(a.profileKey)));
		seq.addComponent(new OCTET_STRING(seed));
		seq.addComponent(new AlgorithmID(new ObjectID(CAST5_MAC), macParams).toASN1Object());
		return DerCoder.encode(seq);
	}

	/**
	 * Registers (id given, with a shared secret) or updates a user: the user named by id, else the one of the
	 * client certificate's DN; the user's files are replaced, and the shared secret if the request has one.
	 */
	private synchronized RoamResult update(CombinedUpdateRegReq req, String forId, String dn, boolean register) throws Exception {
		String id = forId != null ? forId : req.getUserId();
		Account a = id != null ? accounts.get(id) : null;
		if (id == null) {
			for (Account x : accounts.values())
				if (Objects.equals(x.dn, dn))
					a = x;
		}
		if (a == null && (id == null || req.getSharedSecret() == null || forId != null && !register))
			return new RoamResult(RoamResult.FAILURE, "-1652", "No roaming user " + (id != null ? id : dn), "");
		if (a != null && dn != null && !Objects.equals(a.dn, dn) && !register)
			return new RoamResult(RoamResult.FAILURE, "-10176", "The roaming user " + a.id + " belongs to another certificate", "");
		if (a == null) {
			AlgorithmID fileCipher = (AlgorithmID) req.getFileEncKeyType().clone();
			javax.crypto.SecretKey key = fileCipher.getKeyGeneratorInstance().generateKey();
			Cipher c = fileCipher.getCipherInstance();
			c.init(Cipher.ENCRYPT_MODE, key, random);
			fileCipher.setParameter(DerCoder.decode(c.getParameters().getEncoded("ASN.1")));
			a = new Account(id, dn, key.getEncoded(), fileCipher);
			accounts.put(id, a);
		}
		if (req.getSharedSecret() != null)
			a.sharedSecret = req.getSharedSecret();
		Cipher c = a.fileCipher.getCipherInstance();
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(a.profileKey, a.fileCipher.getName()), a.fileCipher.getAlgorithmParameters());
		for (EntrustFileDesc file : req.getFiles().toArray()) {
			byte[] encrypted = c.doFinal((byte[]) file.getValue());
			a.files.put(file.getFileType(), encrypted);
			if (directory != null && file.getFileType().equals(EntrustFileContentType.entrustRoamingProfile))
				saveEntry(a, encrypted);
		}
		return new RoamResult(RoamResult.SUCCESS, "", "", "");
	}

	private synchronized RoamResult deregister(String id, String dn) throws Exception {
		Account a = accounts.get(id);
		if (a == null)
			return new RoamResult(RoamResult.FAILURE, "-1652", "No roaming user " + id, "");
		if (!Objects.equals(a.dn, dn))
			return new RoamResult(RoamResult.FAILURE, "-10176", "The roaming user " + id + " belongs to another certificate", "");
		accounts.remove(id);
		if (directory != null && directory.getEntry(entryDN(id)) != null)
			directory.delete(entryDN(id));
		return new RoamResult(RoamResult.SUCCESS, "", "", "");
	}

	private String entryDN(String id) {
		return new com.unboundid.ldap.sdk.RDN(idField, id) + "," + base;
	}

	/** The user's directory entry: roaming id, entrustRoamFileEncInfo (UTF-8 of the id), the encrypted profile. */
	private void saveEntry(Account a, byte[] profile) throws Exception {
		String dn = entryDN(a.id);
		if (directory.getEntry(dn) == null) {
			directory.add(new Entry(dn, new Attribute("objectClass", "top", "extensibleObject"), new Attribute(idField, a.id),
					new Attribute("entrustRoamFileEncInfo", a.id.getBytes(StandardCharsets.UTF_8)),
					new Attribute("entrustRoamingProfile", profile)));
		} else {
			directory.modify(dn, new Modification(ModificationType.REPLACE, "entrustRoamingProfile", profile));
		}
	}

	private static boolean privileged(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
		if (ext == null)
			return false;
		for (PolicyInformation p : CertificatePolicies.getInstance(org.bouncycastle.asn1.ASN1OctetString.getInstance(ext).getOctets()).getPolicyInformation())
			if (p.getPolicyIdentifier().getId().equals(PRIVILEGED_POLICY))
				return true;
		return false;
	}

	/**
	 * TLS with a certificate for this server (extended key usage serverAuth and the roaming server's) issued
	 * under the stand-in CA's key, trusting client certificates of that CA.
	 */
	private SSLContext tlsContext(File caFolder) throws Exception {
		PrivateKey caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(caFolder, "ca.key").toPath())));
		X509Certificate caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new java.io.ByteArrayInputStream(Files.readAllBytes(new File(caFolder, "ca.crt").toPath())));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, random);
		KeyPair pair = g.generateKeyPair();
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				new BigInteger(63, random).add(BigInteger.ONE), new Date(now - 3600000L), new Date(now + 730L * 86400000L),
				new X500Name("CN=Roaming Server,O=Solrator,C=CA"), pair.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth,
				KeyPurposeId.getInstance(new ASN1ObjectIdentifier(ROAMING_SERVER_EKU)) }));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey)));
		char[] pwd = "roaming".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("server", pair.getPrivate(), pwd, new X509Certificate[] { cert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pwd);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
		return context;
	}
}
