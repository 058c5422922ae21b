// Stand-in for Windows CryptoAPI (the advapi32 Crypt* functions) as the JNI library behind
// com.solrator.toolkit.capi.JniCapi calls them: cryptographic service providers, key containers
// holding real RSA and DSA keys, MD2/MD5/SHA-1/SSL3-SHAMD5 hashes, RSA (PKCS#1 v1.5) and DSA
// signatures, RSA encryption, PRIVATEKEYBLOB import. Done with the JDK; containers are kept as files
// in the folder named by the system property stubs.capi.dir. Data crosses this interface in CAPI's
// own formats (little-endian DWORDs, signatures and RSA ciphertext least significant byte first);
// the C shim stubs/capi/jnicapi.c converts them to what JniCapi's callers read. A failed call throws
// LastError with the code GetLastError would give; the shim throws it on as CapiException.
package stubs.capi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public final class CryptoApi {

	/** System property naming the folder that holds the key containers and certificate stores. */
	public static final String DIR_PROPERTY = "stubs.capi.dir";

	static final int NTE_BAD_UID = 0x80090001, NTE_BAD_HASH = 0x80090002, NTE_BAD_KEY = 0x80090003,
			NTE_BAD_LEN = 0x80090004, NTE_BAD_DATA = 0x80090005, NTE_BAD_ALGID = 0x80090008,
			NTE_BAD_TYPE = 0x8009000A, NTE_BAD_HASH_STATE = 0x8009000C, NTE_NO_KEY = 0x8009000D,
			NTE_EXISTS = 0x8009000F, NTE_BAD_PROV_TYPE = 0x80090014, NTE_BAD_KEYSET = 0x80090016,
			NTE_KEYSET_NOT_DEF = 0x80090019, NTE_PROV_TYPE_NO_MATCH = 0x8009001B,
			ERROR_FILE_NOT_FOUND = 2, ERROR_INVALID_HANDLE = 6, ERROR_INVALID_PARAMETER = 87, ERROR_NO_MORE_ITEMS = 259;

	static final int CALG_MD2 = 0x8001, CALG_MD5 = 0x8003, CALG_SHA1 = 0x8004, CALG_SSL3_SHAMD5 = 0x8008,
			CALG_RSA_SIGN = 0x2400, CALG_RSA_KEYX = 0xA400, CALG_DSS_SIGN = 0x2200;

	/** A failed call, carrying the error code GetLastError would return. */
	public static final class LastError extends RuntimeException {
		public final int code;

		LastError(String function, int code) {
			super(function + " failed: error 0x" + Integer.toHexString(code));
			this.code = code;
		}
	}

	private static final String[] PROVIDER_NAMES = {"Microsoft Base Cryptographic Provider v1.0",
			"Microsoft Enhanced Cryptographic Provider v1.0", "Microsoft Strong Cryptographic Provider",
			"Microsoft Base DSS Cryptographic Provider"};
	private static final int[] PROVIDER_TYPES = {1, 1, 1, 3};
	private static final String[] TYPE_NAMES = {"RSA Full (Signature and Key Exchange)", "DSS Signature"};
	private static final int[] TYPE_CODES = {1, 3};
	/** Per provider type: algorithm id, default, minimum and maximum length, short and long name. */
	private static final Object[][][] ALGORITHMS = {
			{{CALG_MD2, 128, 128, 128, "MD2", "Message Digest 2 (MD2)"},
			 {CALG_MD5, 128, 128, 128, "MD5", "Message Digest 5 (MD5)"},
			 {CALG_SHA1, 160, 160, 160, "SHA-1", "Secure Hash Algorithm (SHA-1)"},
			 {CALG_SSL3_SHAMD5, 288, 288, 288, "SSL3 SHAMD5", "SSL3 SHAMD5"},
			 {CALG_RSA_SIGN, 1024, 384, 16384, "RSA_SIGN", "RSA Signature"},
			 {CALG_RSA_KEYX, 1024, 384, 16384, "RSA_KEYX", "RSA Key Exchange"}},
			{{CALG_SHA1, 160, 160, 160, "SHA-1", "Secure Hash Algorithm (SHA-1)"},
			 {CALG_MD5, 128, 128, 128, "MD5", "Message Digest 5 (MD5)"},
			 {CALG_DSS_SIGN, 1024, 512, 1024, "DSA_SIGN", "Digital Signature Algorithm"}}};

	// ---------------------------------------------------------------- handle table

	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long lastHandle = 0x10000;

	static synchronized long open(Object object) {
		handles.put(++lastHandle, object);
		return lastHandle;
	}

	static synchronized <T> T get(long handle, Class<T> type, String function, int error) {
		Object object = handles.get(handle);
		if (!type.isInstance(object))
			throw new LastError(function, error);
		return type.cast(object);
	}

	static synchronized <T> T close(long handle, Class<T> type, String function, int error) {
		T object = get(handle, type, function, error);
		handles.remove(handle);
		return object;
	}

	// ---------------------------------------------------------------- providers and containers

	static final class Provider {
		final String name;
		final int type;
		final String container; // null for CRYPT_VERIFYCONTEXT
		final Map<Integer, PrivateKey> sessionKeys = new HashMap<Integer, PrivateKey>();
		List<String> containers;
		int nextContainer, nextAlgorithm;

		Provider(String name, int type, String container) {
			this.name = name;
			this.type = type;
			this.container = container;
		}
	}

	static final class Key {
		final Provider provider;
		final int algId;
		final PrivateKey key;

		Key(Provider provider, int keySpec, PrivateKey key) {
			this.provider = provider;
			this.key = key;
			this.algId = key instanceof RSAPrivateCrtKey ? (keySpec == 1 ? CALG_RSA_KEYX : CALG_RSA_SIGN) : CALG_DSS_SIGN;
		}
	}

	static final class Hash {
		final Provider provider;
		final int algId;
		final MessageDigest digest; // null for CALG_SSL3_SHAMD5, whose value can only be set
		byte[] value;

		Hash(Provider provider, int algId, MessageDigest digest) {
			this.provider = provider;
			this.algId = algId;
			this.digest = digest;
		}
	}

	static File folder(String... path) {
		File f = new File(System.getProperty(DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "capi").getPath()));
		for (String p : path)
			f = new File(f, p);
		return f;
	}

	private static File containerFile(int type, String name) {
		return new File(folder("keys", Integer.toString(type)), URLEncoder.encode(name, StandardCharsets.UTF_8));
	}

	static Properties load(File file) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			// a missing file reads as empty
		}
		return p;
	}

	static void save(File file, Properties p) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	private static Provider provider(long handle, String function) {
		return get(handle, Provider.class, function, NTE_BAD_UID);
	}

	/** The key pair of the provider's container (or of its session, for a verify context), or null. */
	private static synchronized PrivateKey userKey(Provider p, int keySpec) {
		if (p.container == null)
			return p.sessionKeys.get(keySpec);
		String stored = load(containerFile(p.type, p.container)).getProperty(Integer.toString(keySpec));
		if (stored == null)
			return null;
		try {
			return KeyFactory.getInstance(p.type == 3 ? "DSA" : "RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Bad key in container " + p.container, e);
		}
	}

	public static synchronized long CryptAcquireContext(String container, String providerName, int type, int flags) {
		String fn = "CryptAcquireContext";
		if (providerName == null || providerName.isEmpty())
			providerName = CryptGetDefaultProvider(type, 0);
		int i = Arrays.asList(PROVIDER_NAMES).indexOf(providerName);
		if (i < 0)
			throw new LastError(fn, NTE_KEYSET_NOT_DEF);
		if (PROVIDER_TYPES[i] != type)
			throw new LastError(fn, NTE_PROV_TYPE_NO_MATCH);
		if ((flags & 0xF0000000) == 0xF0000000) // CRYPT_VERIFYCONTEXT
			return open(new Provider(providerName, type, null));
		if (container == null || container.isEmpty())
			container = System.getProperty("user.name");
		File file = containerFile(type, container);
		if ((flags & 0x10) != 0) { // CRYPT_DELETEKEYSET
			if (!file.delete())
				throw new LastError(fn, NTE_BAD_KEYSET);
			return 0;
		}
		if ((flags & 0x8) != 0) { // CRYPT_NEWKEYSET
			if (file.exists())
				throw new LastError(fn, NTE_EXISTS);
			save(file, new Properties());
		} else if (!file.exists()) {
			throw new LastError(fn, NTE_BAD_KEYSET);
		}
		return open(new Provider(providerName, type, container));
	}

	public static void CryptReleaseContext(long hProv) {
		close(hProv, Provider.class, "CryptReleaseContext", NTE_BAD_UID);
	}

	public static synchronized byte[] CryptGetProvParam(long hProv, int param, int flags) {
		String fn = "CryptGetProvParam";
		Provider p = provider(hProv, fn);
		switch (param) {
		case 2: // PP_ENUMCONTAINERS
			if ((flags & 1) != 0 || p.containers == null) {
				p.containers = new ArrayList<String>();
				String[] files = folder("keys", Integer.toString(p.type)).list();
				for (String f : files == null ? new String[0] : files)
					p.containers.add(URLDecoder.decode(f, StandardCharsets.UTF_8));
				p.containers.sort(null);
				p.nextContainer = 0;
			}
			if (p.nextContainer >= p.containers.size())
				throw new LastError(fn, ERROR_NO_MORE_ITEMS);
			return cString(p.containers.get(p.nextContainer++));
		case 3: // PP_IMPTYPE: CRYPT_IMPL_SOFTWARE
			return dword(2);
		case 4: // PP_NAME
			return cString(p.name);
		case 6: // PP_CONTAINER
			if (p.container == null)
				throw new LastError(fn, NTE_BAD_KEYSET);
			return cString(p.container);
		case 22: // PP_ENUMALGS_EX: one PROV_ENUMALGS_EX per call
			Object[][] algorithms = ALGORITHMS[p.type == 3 ? 1 : 0];
			if ((flags & 1) != 0)
				p.nextAlgorithm = 0;
			if (p.nextAlgorithm >= algorithms.length)
				throw new LastError(fn, ERROR_NO_MORE_ITEMS);
			Object[] a = algorithms[p.nextAlgorithm++];
			ByteBuffer b = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt((Integer) a[0]).putInt((Integer) a[1]).putInt((Integer) a[2]).putInt((Integer) a[3]).putInt(0);
			byte[] name = cString((String) a[4]), longName = cString((String) a[5]);
			b.putInt(name.length).put(Arrays.copyOf(name, 20)).putInt(longName.length).put(Arrays.copyOf(longName, 40));
			return b.array();
		// Any parameter not handled above, such as PP_VERSION or PP_ENUMALGS, fails with
		// NTE_BAD_TYPE in this stub, whereas CryptGetProvParam in CryptoAPI answers it.
		default: // a software provider has no hardware random number generator (PP_USE_HARDWARE_RNG)
			throw new LastError(fn, NTE_BAD_TYPE);
		}
	}

	public static void CryptSetProvParam(long hProv, int param, byte[] value, int flags) {
		provider(hProv, "CryptSetProvParam");
		// Every parameter is rejected with NTE_BAD_TYPE here, while the real CryptSetProvParam
		// accepts some, such as PP_KEYSET_SEC_DESCR.
		throw new LastError("CryptSetProvParam", NTE_BAD_TYPE);
	}

	public static String CryptGetDefaultProvider(int type, int flags) {
		// The default comes from a fixed table in this stub, whereas Windows gives the default
		// provider configured for the type on the machine.
		if (type == 1)
			return PROVIDER_NAMES[2];
		if (type == 3)
			return PROVIDER_NAMES[3];
		throw new LastError("CryptGetDefaultProvider", NTE_BAD_PROV_TYPE);
	}

	public static String CryptEnumProviders(int index, int[] type) {
		// Only the four listed providers are ever enumerated here, while Windows lists the
		// providers installed on the machine.
		if (index < 0 || index >= PROVIDER_NAMES.length)
			throw new LastError("CryptEnumProviders", ERROR_NO_MORE_ITEMS);
		type[0] = PROVIDER_TYPES[index];
		return PROVIDER_NAMES[index];
	}

	public static String CryptEnumProviderTypes(int index, int[] type) {
		if (index < 0 || index >= TYPE_NAMES.length)
			throw new LastError("CryptEnumProviderTypes", ERROR_NO_MORE_ITEMS);
		type[0] = TYPE_CODES[index];
		return TYPE_NAMES[index];
	}

	public static void CryptGenRandom(long hProv, byte[] data, int offset, int length) {
		provider(hProv, "CryptGenRandom");
		byte[] random = new byte[length];
		new SecureRandom().nextBytes(random);
		System.arraycopy(random, 0, data, offset, length);
	}

	// ---------------------------------------------------------------- hashes

	private static Hash hash(long handle, String function) {
		return get(handle, Hash.class, function, NTE_BAD_HASH);
	}

	private static int hashSize(int algId) {
		return algId == CALG_SHA1 ? 20 : algId == CALG_SSL3_SHAMD5 ? 36 : 16;
	}

	public static long CryptCreateHash(long hProv, int algId, long hKey) {
		String fn = "CryptCreateHash";
		Provider p = provider(hProv, fn);
		if ((algId & 0xE000) != 0x8000 || !supports(p, algId))
			throw new LastError(fn, NTE_BAD_ALGID);
		try {
			MessageDigest md = algId == CALG_SSL3_SHAMD5 ? null
					: MessageDigest.getInstance(algId == CALG_MD2 ? "MD2" : algId == CALG_MD5 ? "MD5" : "SHA-1");
			return open(new Hash(p, algId, md));
		} catch (GeneralSecurityException e) {
			throw new LastError(fn, NTE_BAD_ALGID);
		}
	}

	private static boolean supports(Provider p, int algId) {
		for (Object[] a : ALGORITHMS[p.type == 3 ? 1 : 0])
			if ((Integer) a[0] == algId)
				return true;
		return false;
	}

	public static void CryptHashData(long hHash, byte[] data, int offset, int length, int flags) {
		String fn = "CryptHashData";
		Hash h = hash(hHash, fn);
		if (h.digest == null)
			throw new LastError(fn, NTE_BAD_ALGID);
		if (h.value != null)
			throw new LastError(fn, NTE_BAD_HASH_STATE);
		h.digest.update(data, offset, length);
	}

	private static byte[] hashValue(Hash h, String function) {
		if (h.value == null) {
			if (h.digest == null)
				throw new LastError(function, NTE_BAD_HASH_STATE);
			h.value = h.digest.digest();
		}
		return h.value.clone();
	}

	public static byte[] CryptGetHashParam(long hHash, int param, int flags) {
		String fn = "CryptGetHashParam";
		Hash h = hash(hHash, fn);
		switch (param) {
		case 1: // HP_ALGID
			return dword(h.algId);
		case 2: // HP_HASHVAL
			return hashValue(h, fn);
		case 4: // HP_HASHSIZE
			return dword(hashSize(h.algId));
		default:
			throw new LastError(fn, NTE_BAD_TYPE);
		}
	}

	public static void CryptSetHashParam(long hHash, int param, byte[] data) {
		String fn = "CryptSetHashParam";
		Hash h = hash(hHash, fn);
		if (param != 2) // HP_HASHVAL
			throw new LastError(fn, NTE_BAD_TYPE);
		if (data == null || data.length != hashSize(h.algId))
			throw new LastError(fn, NTE_BAD_LEN);
		h.value = data.clone();
	}

	/**
	 * RSA: PKCS#1 v1.5 over the DigestInfo (over the bare 36 bytes for SSL3-SHAMD5), least
	 * significant byte first. DSA: r then s, 20 bytes each, each least significant byte first.
	 */
	public static byte[] CryptSignHash(long hHash, int keySpec, int flags) {
		// The flags argument is ignored, so CRYPT_NOHASHOID does not drop the DigestInfo as it
		// does in CryptoAPI. An RSA signature here covers the encoded DigestInfo for every hash
		// except SSL3 SHAMD5.
		String fn = "CryptSignHash";
		Hash h = hash(hHash, fn);
		PrivateKey key = userKey(h.provider, keySpec);
		if (key == null)
			throw new LastError(fn, NTE_BAD_KEYSET);
		byte[] value = hashValue(h, fn);
		try {
			if (key instanceof RSAPrivateCrtKey) {
				if (h.algId != CALG_SSL3_SHAMD5)
					value = new DigestInfo(new AlgorithmIdentifier(h.algId == CALG_SHA1 ? OIWObjectIdentifiers.idSHA1
							: h.algId == CALG_MD5 ? PKCSObjectIdentifiers.md5 : PKCSObjectIdentifiers.md2, DERNull.INSTANCE), value).getEncoded();
				return reverse(sign("NONEwithRSA", key, value), 0, -1);
			}
			if (h.algId != CALG_SHA1)
				throw new LastError(fn, NTE_BAD_ALGID);
			byte[] rs = sign("NONEwithDSAinP1363Format", key, value);
			return reverse(reverse(rs, 0, rs.length / 2), rs.length / 2, -1);
		} catch (GeneralSecurityException | IOException e) {
			throw new LastError(fn, NTE_BAD_KEY);
		}
	}

	private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException {
		Signature s = Signature.getInstance(algorithm);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	public static void CryptDestroyHash(long hHash) {
		close(hHash, Hash.class, "CryptDestroyHash", NTE_BAD_HASH);
	}

	// ---------------------------------------------------------------- keys

	private static Key key(long handle, String function) {
		return get(handle, Key.class, function, NTE_BAD_KEY);
	}

	public static long CryptGetUserKey(long hProv, int keySpec) {
		Provider p = provider(hProv, "CryptGetUserKey");
		PrivateKey key = userKey(p, keySpec);
		if (key == null)
			throw new LastError("CryptGetUserKey", NTE_NO_KEY);
		return open(new Key(p, keySpec, key));
	}

	/**
	 * Imports a PRIVATEKEYBLOB (RSA: RSAPUBKEY "RSA2" then n, p, q, dP, dQ, qInv, d; DSA: DSSPUBKEY
	 * "DSS2" then p, q, g, x, DSSSEED; all little-endian) into the provider's container: a CALG_RSA_KEYX
	 * key becomes its AT_KEYEXCHANGE pair, a CALG_RSA_SIGN or CALG_DSS_SIGN key its AT_SIGNATURE pair.
	 */
	public static synchronized long CryptImportKey(long hProv, byte[] blob, long hPubKey, int flags) {
		String fn = "CryptImportKey";
		Provider p = provider(hProv, fn);
		ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
		// Only a PRIVATEKEYBLOB is accepted. A PUBLICKEYBLOB or SIMPLEBLOB, which CryptImportKey
		// in CryptoAPI imports, fails here with NTE_BAD_TYPE, and hPubKey and flags are never
		// read.
		if (blob.length < 16 || b.get(0) != 7) // PRIVATEKEYBLOB
			throw new LastError(fn, NTE_BAD_TYPE);
		int algId = b.getInt(4), bits = b.getInt(12), len = bits / 8;
		boolean rsa = algId == CALG_RSA_KEYX || algId == CALG_RSA_SIGN;
		if (!rsa && algId != CALG_DSS_SIGN || rsa == (p.type == 3))
			throw new LastError(fn, NTE_BAD_ALGID);
		int keySpec = algId == CALG_RSA_KEYX ? 1 : 2;
		PrivateKey key;
		try {
			if (rsa) {
				if (b.getInt(8) != 0x32415352 || blob.length < 20 + len * 9 / 2)
					throw new LastError(fn, NTE_BAD_DATA);
				BigInteger e = BigInteger.valueOf(b.getInt(16) & 0xFFFFFFFFL);
				int h = len / 2, o = 20;
				key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(number(blob, o, len), e,
						number(blob, o + len + 5 * h, len), number(blob, o + len, h), number(blob, o + len + h, h),
						number(blob, o + len + 2 * h, h), number(blob, o + len + 3 * h, h), number(blob, o + len + 4 * h, h)));
			} else {
				if (b.getInt(8) != 0x32535344 || blob.length < 16 + 2 * len + 40)
					throw new LastError(fn, NTE_BAD_DATA);
				key = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(number(blob, 16 + 2 * len + 20, 20),
						number(blob, 16, len), number(blob, 16 + len, 20), number(blob, 36 + len, len)));
			}
		} catch (GeneralSecurityException e) {
			throw new LastError(fn, NTE_BAD_DATA);
		}
		if (p.container == null) {
			p.sessionKeys.put(keySpec, key);
		} else {
			File file = containerFile(p.type, p.container);
			Properties keys = load(file);
			keys.setProperty(Integer.toString(keySpec), Base64.getEncoder().encodeToString(key.getEncoded()));
			save(file, keys);
		}
		return open(new Key(p, keySpec, key));
	}

	public static byte[] CryptGetKeyParam(long hKey, int param) {
		String fn = "CryptGetKeyParam";
		Key k = key(hKey, fn);
		if (param == 7) // KP_ALGID
			return dword(k.algId);
		if (param == 9) // KP_KEYLEN
			return dword(k.key instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey) k.key).getModulus().bitLength()
					: ((java.security.interfaces.DSAPrivateKey) k.key).getParams().getP().bitLength());
		// KP_BLOCKLEN, KP_PERMISSIONS and the other parameters that CryptoAPI reports for RSA and
		// DSA keys fail here with NTE_BAD_TYPE.
		throw new LastError(fn, NTE_BAD_TYPE);
	}

	/** RSA PKCS#1 v1.5 encryption with the public half of the key; the result least significant byte first. */
	public static byte[] CryptEncrypt(long hKey, long hHash, boolean isFinal, int flags, byte[] data) {
		String fn = "CryptEncrypt";
		// hHash, isFinal and flags are ignored, so the whole input is encrypted in one call.
		// Unlike CryptoAPI, the plaintext is not also fed into the hash named by hHash.
		Key k = key(hKey, fn);
		if (!(k.key instanceof RSAPrivateCrtKey))
			throw new LastError(fn, NTE_BAD_KEY);
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) k.key;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())));
			return reverse(c.doFinal(data), 0, -1);
		} catch (GeneralSecurityException e) {
			throw new LastError(fn, NTE_BAD_LEN);
		}
	}

	/** RSA PKCS#1 v1.5 decryption of a ciphertext given least significant byte first. */
	public static byte[] CryptDecrypt(long hKey, long hHash, boolean isFinal, int flags, byte[] data) {
		String fn = "CryptDecrypt";
		// hHash, isFinal and flags are ignored, so the whole ciphertext is decrypted in one call.
		// Unlike CryptoAPI, the plaintext is not fed into the hash named by hHash.
		Key k = key(hKey, fn);
		if (!(k.key instanceof RSAPrivateCrtKey))
			throw new LastError(fn, NTE_BAD_KEY);
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, k.key);
			return c.doFinal(reverse(data.clone(), 0, -1));
		} catch (GeneralSecurityException e) {
			throw new LastError(fn, NTE_BAD_DATA);
		}
	}

	public static void CryptDestroyKey(long hKey) {
		close(hKey, Key.class, "CryptDestroyKey", NTE_BAD_KEY);
	}

	// ---------------------------------------------------------------- key blobs (no CAPI call, formatting only)

	/** BLOBHEADER and RSAPUBKEY before the little-endian components n, p, q, dP, dQ, qInv, d. */
	public static byte[] CreateRsaKeyBlob(byte[] components, int exponent, int modulusBytes, boolean exchange) {
		return ByteBuffer.allocate(20 + components.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 7).put((byte) 2)
				.putShort((short) 0).putInt(exchange ? CALG_RSA_KEYX : CALG_RSA_SIGN).putInt(0x32415352)
				.putInt(modulusBytes * 8).putInt(exponent).put(components).array();
	}

	/** BLOBHEADER and DSSPUBKEY before the little-endian p, q, g, x, then a DSSSEED with no seed. */
	public static byte[] CreateDsaKeyBlob(byte[] components, int pBytes) {
		return ByteBuffer.allocate(16 + components.length + 24).order(ByteOrder.LITTLE_ENDIAN).put((byte) 7).put((byte) 2)
				.putShort((short) 0).putInt(CALG_DSS_SIGN).putInt(0x32535344).putInt(pBytes * 8).put(components)
				.putInt(-1).array();
	}

	// ---------------------------------------------------------------- helpers

	static byte[] dword(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] cString(String s) {
		byte[] b = s.getBytes(Charset.defaultCharset());
		return Arrays.copyOf(b, b.length + 1);
	}

	/** Reverses bytes from..to (to -1: the end) in place. */
	private static byte[] reverse(byte[] b, int from, int to) {
		for (int i = from, j = (to < 0 ? b.length : to) - 1; i < j; i++, j--) {
			byte t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
		return b;
	}

	private static BigInteger number(byte[] blob, int offset, int length) {
		return new BigInteger(1, reverse(Arrays.copyOfRange(blob, offset, offset + length), 0, -1));
	}

	private CryptoApi() {
	}
}
