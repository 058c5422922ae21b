/*
 * Drives ArchiveCreator end to end. A user logged in from an in-memory PKCS#12 archives a file for
 * one recipient under several option sets. parse checks the text framing, the complemented
 * counters and the checksums of the output. read passes the extracted PEM header and body to
 * PemInputStream to get back the content and whether the signature is valid. Certificates come
 * from a small CA built once in setUp and shared through static fields. One test reads an archive
 * back in a separate JVM through main, so reading cannot rely on state left in the writing
 * process.
 */
package com.solrator.toolkit.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveCreatorTest {

	@TempDir
	static Path dir;

	static final String PASSWORD = "archive password";

	static User user;
	static KeyPair recipientKeys;
	static X509Certificate recipient, stranger;

	@BeforeAll
	static void setUp() throws Exception {
		Initializer.getInstance().setProviders(1);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair caKeys = g.generateKeyPair(), sigKeys = g.generateKeyPair(), encKeys = g.generateKeyPair(), strangerKeys = g.generateKeyPair();
		recipientKeys = g.generateKeyPair();
		// The CA signs its own certificate, and through cert it is the only one that gets
		// basicConstraints.
		X509Certificate ca = cert("CN=CA", caKeys, "CN=CA", caKeys, KeyUsage.keyCertSign);
		X509Certificate sigCert = cert("CN=User", sigKeys, "CN=CA", caKeys, KeyUsage.digitalSignature);
		X509Certificate encCert = cert("CN=User", encKeys, "CN=CA", caKeys, KeyUsage.keyEncipherment);
		recipient = cert("CN=Recipient", recipientKeys, "CN=CA", caKeys, KeyUsage.keyEncipherment);
		// The stranger is self-signed and outside the CA's chain;
		// addRecipientsRefusesACertificateThatDoesNotValidate expects to get it back as refused.
		stranger = cert("CN=Stranger", strangerKeys, "CN=Stranger", strangerKeys, KeyUsage.keyEncipherment);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// Separate signing and encryption entries, each with its chain up to the CA, give the
		// logged-in user one key for each role.
		p12.setKeyEntry("signing", sigKeys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { sigCert, ca });
		p12.setKeyEntry("encryption", encKeys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { encCert, ca });
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		p12.store(file, PASSWORD.toCharArray());
		user = new User();
		user.login(new PKCS12Reader(new ByteArrayInputStream(file.toByteArray())), new SecureStringBuffer(PASSWORD));
	}

	/**
	 * Builds a certificate that is back-dated by a minute and valid for a day, with
	 * System.nanoTime as its serial and a critical keyUsage. Only keyCertSign usage also gets
	 * critical basicConstraints marking a CA. The Bouncy Castle result is parsed again as an IAIK
	 * X509Certificate from its DER.
	 */
	static X509Certificate cert(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, int usage) throws Exception {
		Date now = new Date();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), new X500Name(subject), keys.getPublic())
				.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		if (usage == KeyUsage.keyCertSign)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())).getEncoded());
	}

	/** Archives the content with the options for the recipient. */
	static byte[] create(byte[] content, PemOptions options) throws Exception {
		// Each call overwrites the same plain.txt; main later reads that file as the content to
		// compare against.
		File file = dir.resolve("plain.txt").toFile();
		Files.write(file.toPath(), content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ArchiveCreator creator = new ArchiveCreator(user, file, options, out);
		// Encrypted archives need a recipient. addRecipients returns the certificates it refused,
		// so an empty array means the recipient was accepted.
		if (options.isEncrypted())
			assertEquals(0, creator.addRecipients(new X509Certificate[] { recipient }).length);
		// process is called until it returns -1, which ends the archive; its other return values
		// are ignored here.
		while (creator.process() != -1)
			;
		return out.toByteArray();
	}

	static int b64Int(String s, int at) throws Exception {
		// Each number in the framing is eight base64 characters, decoded to bytes and turned into
		// an int by Base64Checksum.bytesToInt.
		return Base64Checksum.bytesToInt(Util.Base64Decode(Util.toASCIIBytes(s.substring(at, at + 8))));
	}

	/**
	 * Checks the framing, complements and checksums of an archive of the content and returns the
	 * PEM header and the body, {header, body}.
	 */
	static byte[][] parse(byte[] archive, byte[] content, PemOptions options) throws Exception {
		String s = new String(archive, StandardCharsets.ISO_8859_1);
		String start = "[ENTRUST ARCHIVE START]\r\nNTFAaa";
		assertTrue(s.startsWith(start));
		// The archive header starts at p with the complement of a count, followed eight characters
		// later by the count n itself; the checksum of the base64 run follows at p + 16.
		int p = start.length(), n = b64Int(s, p + 8);
		assertEquals(~n, b64Int(s, p));
		int end = s.indexOf("\r\n[ENTRUST FILE START]\r\nac");
		// The base64 run starts 28 characters after p, that is past three eight-character numbers
		// and four more characters, and ends right before the file start marker.
		byte[] a = Util.toASCIIBytes(s.substring(p + 28, end));
		int[] count = new int[1];
		// base64ChecksumCounted writes its count into count[0], a one-element array used as an out
		// parameter; that count must equal n.
		assertEquals(b64Int(s, p + 16), Base64Checksum.base64ChecksumCounted(a, count));
		assertEquals(n, count[0]);
		Archive info = new Archive();
		info.decode(DerCoder.decode(Util.Base64Decode(a)));
		// The first file entry's getKeyIndex must equal the content length.
		assertEquals(content.length, info.getFiles()[0].getKeyIndex());

		// 26 is the length of the searched marker string, so p lands just past its trailing two
		// characters, at the file header's numbers.
		p = end + 26;
		int f = b64Int(s, p + 8), h = b64Int(s, p + 16), e = b64Int(s, p + 24), b = b64Int(s, p + 32);
		// Four counts f, h, e and b follow the complement of their sum. For example, h = 100, e =
		// 40 and b = 500 require f = 660 and a stored value of ~1300.
		assertEquals(~(f + h + e + b), b64Int(s, p));
		assertEquals(20 + h + e + b, f);
		// The CRC stored at p + 48 is zero for signed archives. Otherwise it is a Crc16 seeded
		// with MAGIC_VALUE and run over the raw content.
		int crc = options.isSigned() ? 0 : new Crc16(Base64Checksum.MAGIC_VALUE).updateBytes(0, content, 0, content.length);
		assertEquals(crc, b64Int(s, p + 48));
		end = s.indexOf("\r\n[ENTRUST HEADER START]\r\n");
		// The base64 run from p + 60 up to the header start marker is checked against the checksum
		// at p + 40, and its counted number must equal e.
		byte[] i = Util.toASCIIBytes(s.substring(p + 60, end));
		count[0] = 0;
		assertEquals(b64Int(s, p + 40), Base64Checksum.base64ChecksumCounted(i, count));
		assertEquals(e, count[0]);
		// 26 is again the marker's length, so p is now the first byte of the PEM header. The
		// header is h bytes long and must be followed directly by the header end marker.
		p = end + 26;
		assertTrue(s.startsWith("[ENTRUST HEADER END]\r\n", p + h));
		// The body begins after the 22-character header end marker. LengthLimitedInputStream reads
		// up to b from there, decoding base64 when the options say so. Whatever is left must be
		// exactly the file end marker.
		ByteArrayInputStream in = new ByteArrayInputStream(archive, p + h + 22, archive.length);
		byte[] body = new LengthLimitedInputStream(in, b, options.isBase64Encoded()).readAllBytes();
		assertEquals("\r\n[ENTRUST FILE END]\r\n", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		// ISO-8859-1 maps each char of s back to the byte it was read from, so the header bytes
		// come back unchanged.
		return new byte[][] { s.substring(p, p + h).getBytes(StandardCharsets.ISO_8859_1), body };
	}

	/**
	 * Reads the protected content back, with the key source or the key; checks the parsed header's
	 * options and returns the content, and whether the signature is valid as {1} or {0}.
	 */
	static byte[][] read(byte[][] parts, PemOptions o, KeyAndCertificateSource source, PrivateKey key, X509Certificate keyCert)
			throws Exception {
		InputStream body = new ByteArrayInputStream(parts[1]), header = new ByteArrayInputStream(parts[0]);
		// With a key source the stream is built to find the key itself. Without one, the caller's
		// key and the history name taken from keyCert are set before getHeader is called.
		PemInputStream in = source != null ? new PemInputStream(source, body, o.isBase64Encoded(), header, parts[0].length)
				: new PemInputStream(body, o.isBase64Encoded(), header, parts[0].length);
		if (key != null)
			in.setDecryptionKey(key, new X509CertificateWrapper(keyCert).getHistoryName());
		PemOptions parsed = in.getHeader().getOptions();
		// Comparing the three flags as lists reports all of them in a single failure message.
		assertEquals(List.of(o.isSigned(), o.isEncrypted(), o.isCompressed()), List.of(parsed.isSigned(), parsed.isEncrypted(), parsed.isCompressed()));
		// The cipher is compared by OID alone, and only for encrypted options.
		assertTrue(!o.isEncrypted() || parsed.getEncryptionAlgorithm().equalOIDs(o.getEncryptionAlgorithm()));
		byte[] content = in.readAllBytes();
		in.close();
		// The signature state is read only after the whole body has been read and the stream
		// closed.
		return new byte[][] { content, { (byte) (in.isSignatureValid() ? 1 : 0) } };
	}

	static PemOptions options(boolean signed, boolean encrypted, boolean compressed, boolean base64) {
		PemOptions o = new PemOptions();
		o.setSigned(signed);
		o.setEncrypted(encrypted);
		o.setCompressed(compressed);
		o.setBase64Encoded(base64);
		return o;
	}

	@Test
	void createAndReadBack() throws Exception {
		byte[] content = new byte[20000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i % 251 / 3);
		PemOptions tripleDes = options(true, true, true, true);
		// Each cipher is given its own key length: 192 for triple DES and 40 for RC2.
		tripleDes.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.des_EDE3_CBC, 192);
		PemOptions rc2 = options(true, true, false, false);
		rc2.setEncryptionAlgorithm(AlgorithmID.CipherAlgs.rc2CBC, 40);
		// Seven option sets: signed only, encrypted only, signed and encrypted, the same
		// compressed, encrypted in base64, and the two explicit ciphers above.
		PemOptions[] all = { options(true, false, false, false), options(false, true, false, false), options(true, true, false, false),
				options(true, true, true, false), options(false, true, false, true), tripleDes, rc2 };
		for (PemOptions o : all) {
			byte[][] parts = parse(create(content, o), content, o);
			String header = new String(parts[0], StandardCharsets.US_ASCII);
			// The Proc-Type line depends only on encryption: ENCRYPTED if the archive is
			// encrypted, MIC-ONLY if not.
			assertTrue(header.startsWith(o.isEncrypted() ? "Proc-Type: 4,ENCRYPTED\r\n" : "Proc-Type: 4,MIC-ONLY\r\n"), header);
			// Archives that are not encrypted are read with no key at all.
			byte[][] back = read(parts, o, null, o.isEncrypted() ? recipientKeys.getPrivate() : null, recipient);
			assertArrayEquals(content, back[0]);
			// Signature validity must match signing: 1 for a signed archive, 0 otherwise.
			assertEquals(o.isSigned() ? 1 : 0, back[1][0]);
			if (o.isEncrypted()) // the originator reads it with his own key too
				assertArrayEquals(content, read(parts, o, new KeyAndCertificateSource(user), null, null)[0]);
		}
		// an empty file
		PemOptions o = options(true, true, false, false);
		// An empty file must still round-trip through create, parse and read, coming back as zero
		// bytes.
		assertArrayEquals(new byte[0], read(parse(create(new byte[0], o), new byte[0], o), o, null, recipientKeys.getPrivate(), recipient)[0]);
		// a fresh JVM reads an archive written here
		Path archive = Files.write(dir.resolve("plain.arc"), create(content, all[0]));
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The child JVM runs main with the same class path and inherited output. An exception
		// thrown from main makes the exit code nonzero, so 0 means its assertions held.
		assertEquals(0, new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ArchiveCreatorTest.class.getName(),
				archive.toString(), dir.resolve("plain.txt").toString()).inheritIO().start().waitFor());
	}

	/** Run by createAndReadBack in a fresh JVM: reads back the signed archive (args[0]) of the file args[1]. */
	public static void main(String[] args) throws Exception {
		Initializer.getInstance().setProviders(1);
		byte[] content = Files.readAllBytes(Path.of(args[1]));
		PemOptions o = options(true, false, false, false);
		// No key and no key source are needed, because the archive is signed but not encrypted.
		byte[][] back = read(parse(Files.readAllBytes(Path.of(args[0])), content, o), o, null, null, null);
		assertArrayEquals(content, back[0]);
		assertEquals(1, back[1][0]);
	}

	@Test
	void changedBodyByteBreaksTheSignature() throws Exception {
		byte[] content = "The content of the archived file.".getBytes(StandardCharsets.US_ASCII);
		for (PemOptions o : new PemOptions[] { options(true, false, false, false), options(true, true, false, false) }) {
			byte[][] parts = parse(create(content, o), content, o);
			// Flipping the low bit of the fourth body byte must leave the content readable but
			// make the signature invalid, for both the plain and the encrypted archive.
			parts[1][3] ^= 1;
			assertEquals(0, read(parts, o, null, o.isEncrypted() ? recipientKeys.getPrivate() : null, recipient)[1][0]);
		}
	}

	@Test
	void addRecipientsRefusesACertificateThatDoesNotValidate() throws Exception {
		File file = dir.resolve("r.txt").toFile();
		Files.write(file.toPath(), new byte[] { 1 });
		ArchiveCreator creator = new ArchiveCreator(user, file, new PemOptions(), new ByteArrayOutputStream());
		// addRecipients returns the certificates it did not add: the self-signed stranger is
		// refused and the recipient is accepted.
		assertArrayEquals(new X509Certificate[] { stranger }, creator.addRecipients(new X509Certificate[] { stranger, recipient }));
	}
}
