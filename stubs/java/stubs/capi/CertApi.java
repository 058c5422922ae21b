// Stand-in for the Windows CryptoAPI certificate functions (crypt32 Cert*) as the JNI library behind
// com.solrator.toolkit.capi.JniCapi calls them: system stores (MY, CA, ROOT, ...) kept as folders under
// <stubs.capi.dir>/stores, one DER file and one property file per certificate (named by its SHA-1
// hash), memory stores, certificate contexts with properties (SHA-1 and MD5 hash computed), and
// chains built by issuer name and signature from an additional store and MY, CA and ROOT. The JDK
// parses and verifies the certificates. Property values are CAPI's raw bytes; the C shim
// stubs/capi/jnicapi.c converts the Java objects JniCapi passes.
package stubs.capi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public final class CertApi {

	static final int CRYPT_E_BAD_ENCODE = 0x80092002, CRYPT_E_NOT_FOUND = 0x80092004, CRYPT_E_EXISTS = 0x80092005;
	private static final int SHA1_HASH_PROP_ID = 3, MD5_HASH_PROP_ID = 4;

	/** A certificate store: a folder, or (folder null) held in memory. */
	static final class Store {
		final File folder;
		final Map<String, byte[]> certs = new TreeMap<String, byte[]>();
		final Map<String, Map<Integer, byte[]>> properties = new HashMap<String, Map<Integer, byte[]>>();

		Store(File folder) {
			this.folder = folder;
		}

		synchronized List<String> ids() {
			if (folder == null)
				return new ArrayList<String>(certs.keySet());
			TreeSet<String> ids = new TreeSet<String>();
			String[] files = folder.list();
			for (String f : files == null ? new String[0] : files)
				if (f.endsWith(".cer"))
					ids.add(f.substring(0, f.length() - 4));
			return new ArrayList<String>(ids);
		}

		synchronized byte[] der(String id) {
			try {
				return folder == null ? certs.get(id) : Files.readAllBytes(new File(folder, id + ".cer").toPath());
			} catch (IOException e) {
				return null;
			}
		}

		synchronized Map<Integer, byte[]> properties(String id) {
			Map<Integer, byte[]> map = new TreeMap<Integer, byte[]>();
			if (folder == null) {
				if (properties.containsKey(id))
					map.putAll(properties.get(id));
			} else {
				Properties p = CryptoApi.load(new File(folder, id + ".properties"));
				for (String name : p.stringPropertyNames())
					map.put(Integer.valueOf(name), Base64.getDecoder().decode(p.getProperty(name)));
			}
			return map;
		}

		synchronized void put(String id, byte[] der, Map<Integer, byte[]> map) {
			if (folder == null) {
				certs.put(id, der);
				properties.put(id, new TreeMap<Integer, byte[]>(map));
				return;
			}
			try {
				folder.mkdirs();
				Files.write(new File(folder, id + ".cer").toPath(), der);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write to " + folder, e);
			}
			Properties p = new Properties();
			for (Map.Entry<Integer, byte[]> e : map.entrySet())
				p.setProperty(e.getKey().toString(), Base64.getEncoder().encodeToString(e.getValue()));
			CryptoApi.save(new File(folder, id + ".properties"), p);
		}

		synchronized void remove(String id) {
			certs.remove(id);
			properties.remove(id);
			if (folder != null) {
				new File(folder, id + ".cer").delete();
				new File(folder, id + ".properties").delete();
			}
		}
	}

	/** A certificate context: in a store, or (store null) standing alone with its own properties. */
	static final class Cert {
		final byte[] der;
		final X509Certificate x509;
		final String id;
		final Store store;
		final Map<Integer, byte[]> ownProperties = new TreeMap<Integer, byte[]>();

		Cert(Store store, byte[] der) throws GeneralSecurityException {
			this.store = store;
			this.der = der;
			this.x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			this.id = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
		}

		Map<Integer, byte[]> properties() {
			return store == null ? new TreeMap<Integer, byte[]>(ownProperties) : store.properties(id);
		}

		void setProperties(Map<Integer, byte[]> map) {
			if (store == null) {
				ownProperties.clear();
				ownProperties.putAll(map);
			} else {
				store.put(id, der, map);
			}
		}
	}

	static final class Chain {
		final long[] elements;
		final int errorStatus;

		Chain(long[] elements, int errorStatus) {
			this.elements = elements;
			this.errorStatus = errorStatus;
		}
	}

	private static Store store(long handle, String function) {
		return CryptoApi.get(handle, Store.class, function, CryptoApi.ERROR_INVALID_HANDLE);
	}

	private static Cert cert(long handle, String function) {
		return CryptoApi.get(handle, Cert.class, function, CryptoApi.ERROR_INVALID_HANDLE);
	}

	private static Cert load(Store store, String id) {
		try {
			byte[] der = store.der(id);
			return der == null ? null : new Cert(store, der);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static Store systemStore(String name, boolean existing, String function) {
		File folder = CryptoApi.folder("stores", name.toUpperCase());
		if (existing && !folder.isDirectory())
			throw new CryptoApi.LastError(function, CryptoApi.ERROR_FILE_NOT_FOUND);
		folder.mkdirs();
		return new Store(folder);
	}

	// ---------------------------------------------------------------- stores

	public static long CertOpenSystemStore(long hProv, String name) {
		return CryptoApi.open(systemStore(name, false, "CertOpenSystemStore"));
	}

	/** CERT_STORE_PROV_SYSTEM(_REGISTRY) by name (CERT_STORE_OPEN_EXISTING_FLAG honoured) or CERT_STORE_PROV_MEMORY. */
	public static long CertOpenStoreStringParameter(int storeProvider, int encoding, long hProv, int flags, String parameter) {
		String fn = "CertOpenStore";
		if (storeProvider == 10 || storeProvider == 13)
			return CryptoApi.open(systemStore(parameter, (flags & 0x4000) != 0, fn));
		if (storeProvider == 2)
			return CryptoApi.open(new Store(null));
		throw new CryptoApi.LastError(fn, CryptoApi.ERROR_INVALID_PARAMETER);
	}

	/** CERT_STORE_PROV_MEMORY, or CERT_STORE_PROV_PKCS7: a memory store holding the message's certificates. */
	public static long CertOpenStore(int storeProvider, int encoding, long hProv, int flags, byte[] parameter) {
		String fn = "CertOpenStore";
		if (storeProvider != 2 && storeProvider != 5)
			throw new CryptoApi.LastError(fn, CryptoApi.ERROR_INVALID_PARAMETER);
		Store store = new Store(null);
		if (storeProvider == 5) {
			try {
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(parameter))) {
					Cert cert = new Cert(null, c.getEncoded());
					store.put(cert.id, cert.der, cert.ownProperties);
				}
			} catch (GeneralSecurityException e) {
				throw new CryptoApi.LastError(fn, CRYPT_E_BAD_ENCODE);
			}
		}
		return CryptoApi.open(store);
	}

	public static int CertCloseStore(long hStore, int flags) {
		// The flags are ignored and the result is always TRUE, even with contexts still open; with
		// CERT_CLOSE_STORE_CHECK_FLAG, CertCloseStore in Windows returns FALSE while contexts from
		// the store are still in use.
		CryptoApi.close(hStore, Store.class, "CertCloseStore", CryptoApi.ERROR_INVALID_HANDLE);
		return 1;
	}

	/** Frees the previous context; returns the next certificate, or 0 after the last. */
	public static long CertEnumCertificatesInStore(long hStore, long hPrevious) {
		Store store = store(hStore, "CertEnumCertificatesInStore");
		String after = hPrevious == 0 ? "" : CryptoApi.close(hPrevious, Cert.class, "CertEnumCertificatesInStore", CryptoApi.ERROR_INVALID_HANDLE).id;
		for (String id : store.ids()) {
			Cert c = id.compareTo(after) > 0 ? load(store, id) : null;
			if (c != null)
				return CryptoApi.open(c);
		}
		return 0;
	}

	/**
	 * Frees the previous context and finds the next certificate: CERT_FIND_ANY, CERT_FIND_SHA1_HASH
	 * (the hash bytes), CERT_FIND_PROPERTY (the property id as four bytes, most significant first).
	 */
	public static long CertFindCertificateInStore(long hStore, int encoding, int findFlags, int findType, Object para, long hPrevious) {
		String fn = "CertFindCertificateInStore";
		Store store = store(hStore, fn);
		String after = hPrevious == 0 ? "" : CryptoApi.close(hPrevious, Cert.class, fn, CryptoApi.ERROR_INVALID_HANDLE).id;
		if (findType != 0 && !(para instanceof byte[]))
			throw new CryptoApi.LastError(fn, CryptoApi.ERROR_INVALID_PARAMETER);
		for (String id : store.ids()) {
			Cert c = id.compareTo(after) > 0 ? load(store, id) : null;
			if (c == null)
				continue;
			byte[] p = (byte[]) para;
			boolean match;
			if (findType == 0)
				match = true;
			else if (findType == 1 << 16)
				match = id.equals(HexFormat.of().formatHex(p));
			else if (findType == 5 << 16 && p.length == 4)
				match = c.properties().containsKey((p[0] & 0xFF) << 24 | (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | p[3] & 0xFF);
			else
				throw new CryptoApi.LastError(fn, CryptoApi.ERROR_INVALID_PARAMETER);
			if (match)
				return CryptoApi.open(c);
		}
		throw new CryptoApi.LastError(fn, CRYPT_E_NOT_FOUND);
	}

	/**
	 * A certificate already in the store (same SHA-1 hash) fails CERT_STORE_ADD_NEW and the NEWER
	 * dispositions, takes on the context's properties under USE_EXISTING and
	 * REPLACE_EXISTING_INHERIT_PROPERTIES, and is replaced with its properties otherwise.
	 */
	public static void CertAddCertificateContextToStore(long hStore, long hCert, int disposition) {
		String fn = "CertAddCertificateContextToStore";
		Store store = store(hStore, fn);
		Cert c = cert(hCert, fn);
		Map<Integer, byte[]> map = c.properties();
		if (store.ids().contains(c.id)) {
			// Both NEWER dispositions fail for any existing copy in this stub; Windows replaces an
			// existing copy whose NotBefore time is older than the new one.
			if (disposition == 1 || disposition == 6 || disposition == 7)
				throw new CryptoApi.LastError(fn, CRYPT_E_EXISTS);
			if (disposition == 2 || disposition == 5) {
				Map<Integer, byte[]> merged = store.properties(c.id);
				merged.putAll(map);
				map = merged;
			}
		}
		// CERT_STORE_ADD_ALWAYS (4) also ends here and overwrites the stored copy, because entries
		// are keyed by SHA-1 hash; Windows adds a second, duplicate certificate.
		store.put(c.id, c.der, map);
	}

	/** Always frees the context. */
	public static void CertDeleteCertificateFromStore(long hCert) {
		String fn = "CertDeleteCertificateFromStore";
		Cert c = CryptoApi.close(hCert, Cert.class, fn, CryptoApi.ERROR_INVALID_HANDLE);
		if (c.store == null)
			throw new CryptoApi.LastError(fn, CryptoApi.ERROR_INVALID_PARAMETER);
		c.store.remove(c.id);
	}

	// ---------------------------------------------------------------- certificate contexts

	public static long CertCreateCertificateContext(int encoding, byte[] der) {
		try {
			return CryptoApi.open(new Cert(null, der.clone()));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoApi.LastError("CertCreateCertificateContext", CRYPT_E_BAD_ENCODE);
		}
	}

	/** A second handle on the same context. */
	public static long CertDuplicateCertificateContext(long hCert) {
		// Each call gives a new, distinct handle that must be freed on its own; Windows returns
		// the same context pointer with its reference count raised.
		return CryptoApi.open(cert(hCert, "CertDuplicateCertificateContext"));
	}

	public static void CertFreeCertificateContext(long hCert) {
		CryptoApi.close(hCert, Cert.class, "CertFreeCertificateContext", CryptoApi.ERROR_INVALID_HANDLE);
	}

	/** The certificate's encoding (pbCertEncoded). */
	public static byte[] GetCertBytes(long hCert) {
		return cert(hCert, "GetCertBytes").der.clone();
	}

	public static void CertSetCertificateContextProperty(long hCert, int propertyId, byte[] value) {
		Cert c = cert(hCert, "CertSetCertificateContextProperty");
		Map<Integer, byte[]> map = c.properties();
		map.put(propertyId, value.clone());
		c.setProperties(map);
	}

	public static byte[] CertGetCertificateContextProperty(long hCert, int propertyId) {
		String fn = "CertGetCertificateContextProperty";
		Cert c = cert(hCert, fn);
		try {
			if (propertyId == SHA1_HASH_PROP_ID || propertyId == MD5_HASH_PROP_ID)
				return MessageDigest.getInstance(propertyId == SHA1_HASH_PROP_ID ? "SHA-1" : "MD5").digest(c.der);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		byte[] value = c.properties().get(propertyId);
		if (value == null)
			throw new CryptoApi.LastError(fn, CRYPT_E_NOT_FOUND);
		return value.clone();
	}

	/** The property after the given one (0: the first), 0 after the last; the SHA-1 hash is always there. */
	public static int CertEnumCertificateContextProperties(long hCert, int previous) {
		TreeSet<Integer> ids = new TreeSet<Integer>(cert(hCert, "CertEnumCertificateContextProperties").properties().keySet());
		ids.add(SHA1_HASH_PROP_ID);
		Integer next = ids.higher(previous);
		return next == null ? 0 : next;
	}

	// ---------------------------------------------------------------- chains

	/**
	 * Builds the chain from the certificate up to a self-issued one, each issuer found by name and
	 * signature in the additional store, then MY, CA and ROOT. The error status is the CERT_TRUST_*
	 * bits: IS_PARTIAL_CHAIN, IS_UNTRUSTED_ROOT (top not in ROOT), IS_NOT_TIME_VALID (at the given
	 * time in seconds, 0 for now).
	 */
	public static long CertGetCertificateChain(long engine, long hCert, long time, long hStore, long para, int flags) {
		// The engine, para and flags arguments are ignored, so no usage or revocation checks are
		// made; Windows honours the requested usage in para and the revocation flags.
		String fn = "CertGetCertificateChain";
		Cert cert = cert(hCert, fn);
		List<Store> stores = new ArrayList<Store>();
		if (hStore != 0)
			stores.add(store(hStore, fn));
		for (String name : new String[] {"MY", "CA", "ROOT"})
			stores.add(systemStore(name, false, fn));
		List<Cert> chain = new ArrayList<Cert>(Arrays.asList(cert));
		int status = 0;
		while (!cert.x509.getIssuerX500Principal().equals(cert.x509.getSubjectX500Principal()) && chain.size() < 20) {
			cert = issuer(cert.x509, stores);
			if (cert == null) {
				status |= 0x10000; // CERT_TRUST_IS_PARTIAL_CHAIN
				break;
			}
			chain.add(cert);
		}
		if (cert != null && !stores.get(stores.size() - 1).ids().contains(cert.id))
			status |= 0x20; // CERT_TRUST_IS_UNTRUSTED_ROOT
		long[] elements = new long[chain.size()];
		for (int i = 0; i < elements.length; i++) {
			try {
				chain.get(i).x509.checkValidity(time == 0 ? new Date() : new Date(time * 1000));
			} catch (GeneralSecurityException e) {
				status |= 0x1; // CERT_TRUST_IS_NOT_TIME_VALID
			}
			elements[i] = CryptoApi.open(chain.get(i));
		}
		return CryptoApi.open(new Chain(elements, status));
	}

	private static Cert issuer(X509Certificate x509, List<Store> stores) {
		for (Store store : stores)
			for (String id : store.ids()) {
				Cert c = load(store, id);
				if (c != null && c.x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
					try {
						x509.verify(c.x509.getPublicKey());
						return c;
					} catch (GeneralSecurityException e) {
						// same name, other key
					}
				}
			}
		return null;
	}

	/** The chain's certificate contexts, end entity first; they live until the chain is freed. */
	public static long[] CertChainElements(long hChain) {
		return CryptoApi.get(hChain, Chain.class, "CertChainElements", CryptoApi.ERROR_INVALID_HANDLE).elements.clone();
	}

	public static int CertChainErrorStatus(long hChain) {
		return CryptoApi.get(hChain, Chain.class, "CertChainErrorStatus", CryptoApi.ERROR_INVALID_HANDLE).errorStatus;
	}

	public static void CertFreeCertificateChain(long hChain) {
		for (long element : CryptoApi.close(hChain, Chain.class, "CertFreeCertificateChain", CryptoApi.ERROR_INVALID_HANDLE).elements)
			CryptoApi.close(element, Cert.class, "CertFreeCertificateChain", CryptoApi.ERROR_INVALID_HANDLE);
	}

	private CertApi() {
	}
}
