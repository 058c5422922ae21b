/*
 * Wraps a native certificate-store handle and sends searching, enumerating and adding to JniCapi.
 * Like CertContext, it keeps a static set of stores opened with a nonzero handle. The set is
 * filled in the constructor and emptied by close, and printOpenStores lists what is in it. The
 * static open methods just return the store that the native layer builds.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CertStore extends CapiHandle {

	private static Set openStores = new HashSet();

	/**
	 * Only the SHA-1 hash and property find types are accepted, and the search data must be a byte
	 * array. certContext is handed through unchanged.
	 */
	public CertContext findCertificateInStore(int encodingType, CertFindType certFindType, 
	    Object data, CertContext certContext) throws CapiException {
		if (certFindType != CertFindType.CERT_FIND_SHA1_HASH && certFindType != CertFindType.CERT_FIND_PROPERTY) {
			throw new CapiException("The given find type is not currently supported");
		}
		if (!(data instanceof byte[])) {
			throw new CapiException("The parameter for the given property must be a byte array");
		}

		CertContext cert = JniCapi.findCertificateInStore(this,
				1,
				encodingType,certFindType,data,certContext);
		return cert;
	}

	/**
	 * Reads the given context's SHA-1 hash and searches this store for it, with encoding 0 and no
	 * previous context. If the hash is not set, the getter returns null and that null becomes the
	 * search data.
	 */
	public CertContext findCertificateInStore(CertContext certContext) throws CapiException {
		byte[] sha1Hash = (byte[])certContext.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID);
		CertContext certContextFound = JniCapi.findCertificateInStore(this,1,
				0, CertFindType.CERT_FIND_SHA1_HASH, sha1Hash, null);
		return certContextFound;
	}

	public void addCertificateContextToStore(CertContext certContext, CertStoreAddDisposition addDisposition)
	throws CapiException {
		JniCapi.addCertificateToStore(this, certContext, addDisposition);
	}

	public CertContext enumCertificatesInStore(CertContext certContext) throws CapiException {
		return JniCapi.enumCertificatesInStore(this, certContext);
	}

	/**
	 * On a nonzero handle, closes the native store with the given flag, then deregisters it and
	 * clears the handle.
	 */
	private void closeStore(int forceFlag) {
		if (0 != this.getHandle()) {
			try {
				JniCapi.closeStore(this,forceFlag);
				synchronized (CertStore.openStores) {
					CertStore.openStores.remove(this);
				}
				this.clearHandle();
			} catch (CapiException e) {
			}
		}
	}

	/**
	 * Closes with flag 0.
	 */
	public void close() {
		closeStore(0);
	}

	/**
	 * Adds the store to the shared set under its lock, and only for a nonzero handle.
	 */
	CertStore(long handle) {
		super(handle);
		
		synchronized (CertStore.openStores) {
			if (handle != 0L) {
				CertStore.openStores.add(this);
			}
		}
	}

	public static CertStore openSystemStore(CryptProvider cryptProvider, String storeName) throws CapiException {
		CertStore certStore = JniCapi.openSystemStore(cryptProvider, storeName);
		return certStore;
	}

	public static CertStore openStore(CertStoreProvType storeProviderType,
			int encodingType, CryptProvider cryptProvider, int flags, String storeName) throws CapiException {
		CertStore certStore = JniCapi.openStoreWithStringParameter(storeProviderType, encodingType, cryptProvider, flags, storeName);
		return certStore;
	}

	/**
	 * Prints the store count and handles, plus each creationTrace that is present when
	 * printStackTraces is true.
	 */
	static void printOpenStores(boolean printStackTraces) {
		synchronized (CertStore.openStores) {
			System.out.println("Number of cert stores in use: " + CertStore.openStores.size());
			System.out.println("Used cert store handles:");
			Iterator it = CertStore.openStores.iterator();
			while (it.hasNext()) {
				CapiHandle handle = (CapiHandle)it.next();
				System.out.println(handle.getHandle());
				if (printStackTraces && handle.creationTrace != null) {
					handle.creationTrace.printStackTrace(System.out);
				}
			}
			System.out.println("");
		}
	}
}
