/*
 * Wraps a native certificate-context handle and sends each operation to the static JniCapi
 * methods. A static set records every instance built with a nonzero handle, so the contexts still
 * open can be printed. The constructor registers the instance, and close frees the native context,
 * deregisters it and clears the handle. The encoded certificate bytes are cached separately: they
 * are filled by loadCertBytes or setCertBytes and copied by duplicate. Property access checks the
 * property id and the shape of the data before the native call.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CertContext extends CapiHandle {

	private byte[] certBytes = null;

	/**
	 * Shared by all instances and always locked before it is read or changed; it holds only
	 * contexts whose handle was nonzero when they were built.
	 */
	private static Set openContexts = new HashSet();

	/**
	 * Acts only on a nonzero handle: it removes the instance from the shared set and then lets the
	 * superclass clear the handle.
	 */
	protected final void clearHandle() {
		if (0 != getHandle()) {
			synchronized (CertContext.openContexts) {
				CertContext.openContexts.remove(this);
			}
			super.clearHandle();
		}
	}

	/**
	 * Prints the count and every registered handle while holding the set's lock. With
	 * printStackTraces true, it also prints each handle's creationTrace when that trace is not
	 * null.
	 */
	static void printOpenContexts(boolean printStackTraces) {
		synchronized (CertContext.openContexts) {
			System.out.println("Number of cert contexts in use: " + CertContext.openContexts.size());
			System.out.println("Used cert context handles:");
			Iterator it = CertContext.openContexts.iterator();
			while (it.hasNext()) {
				CapiHandle handle = (CapiHandle) it.next();
				System.out.println(handle.getHandle());
				if (printStackTraces && handle.creationTrace != null) {
					handle.creationTrace.printStackTrace(System.out);
				}
			}
			System.out.println("");
		}
	}

	public void deleteCertificateFromStore() throws CapiException {
		JniCapi.deleteCertificateFromStore(this);
	}

	/**
	 * The new context gets its own clone of the cached bytes, so changing one array never affects
	 * the other.
	 */
	public CertContext duplicate() throws CapiException {
		CertContext newContext = JniCapi.duplicateCertificateContext(this);
		newContext.setCertBytes(certBytes.clone());
		return newContext;
	}

	/**
	 * Only four ids pass: key-provider info needs a CryptKeyProvInfo, archived needs null,
	 * friendly name needs a String and the custom id needs a Boolean. Any other id or data type
	 * throws before the native layer is reached.
	 */
	public void setCertificateProperty(CertPropertyId propertyId, Object data) throws CapiException {
		if (propertyId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) {
			if (!(data instanceof CryptKeyProvInfo)) {
				throw new CapiException("Property for CERT_KEY_PROV_INFO_PROP_ID must be a CryptKeyProvInfo");
			}
		} else if (propertyId == CertPropertyId.CERT_ARCHIVED_PROP_ID) {
			if (data != null) {
				throw new CapiException("Property for CERT_ARCHIVED_PROP_ID must be null");
			}
		} else if (propertyId == CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID) {
			if (!(data instanceof String)) {
				throw new CapiException("Property for CERT_FRIENDLY_NAME_PROP_ID must be a String");
			}
		} else if (propertyId == CertPropertyId.ENTRUST_CAPI_PROP_ID) {
			if (!(data instanceof Boolean)) {
				throw new CapiException("Property for ENTRUST_CAPI_PROP_ID must be a Boolean");
			}
		} else {
			throw new CapiException("Given property id is not currently supported");
		}
		JniCapi.setCertificateProperty(this, propertyId, data);
	}

	/**
	 * The set of readable ids differs from the set of writable ones: the SHA-1 hash can be read
	 * but not set, and the friendly name can be set but not read.
	 */
	public Object getCertificateProperty(CertPropertyId propertyId) throws CapiException {
		if (propertyId != CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID
				&& propertyId != CertPropertyId.CERT_ARCHIVED_PROP_ID
				&& propertyId != CertPropertyId.CERT_SHA1_HASH_PROP_ID
				&& propertyId != CertPropertyId.ENTRUST_CAPI_PROP_ID) {
			throw new CapiException("Given property id is not currently supported");
		}

		Object data = null;
		if (propertyId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) {
			// Only for key-provider info is a fresh object handed to the native call; that same
			// object is what gets returned.
			data = new CryptKeyProvInfo();
		}

		// A not found error means the property is not set, so null is returned.
		try {
			byte[] bytes = JniCapi.getCertificateProperty(this, propertyId, data);
			if (propertyId == CertPropertyId.CERT_ARCHIVED_PROP_ID) {
				// The first bytes are turned into an int, and any nonzero value gives true; for
				// example 0 gives false and 1 gives true.
				if (CapiConstants.bytesToConstant(bytes, 0) == 0) {
					data = new Boolean(false);
				} else {
				    data = new Boolean(true);
				}
			} else {
				if (propertyId == CertPropertyId.CERT_SHA1_HASH_PROP_ID
						|| propertyId == CertPropertyId.ENTRUST_CAPI_PROP_ID) {
					data = bytes;
				}
			}
			return data;
		} catch (CapiException e) {
			if (e.getSystemError() == Error.CRYPT_E_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	public CertChainContext getCertificateChain(Date effectiveTime, CertStore additionalStore, int enableCache)
			throws CapiException {
		return JniCapi.getCertChain(this, effectiveTime, additionalStore, enableCache);
	}

	void loadCertBytes() throws CapiException {
		byte[] bytes = JniCapi.getCertBytes(this);
		this.setCertBytes(bytes);
	}

	void setCertBytes(byte[] bytes) {
		this.certBytes = bytes;
	}

	public byte[] getCertBytes() {
		return certBytes;
	}

	/**
	 * Frees the native context, then deregisters the instance and clears its handle. A zero handle
	 * makes this a no-op.
	 */
	public void close() {
		if (0 != getHandle()) {
			try {
				JniCapi.freeCertificateContext(this);
				synchronized (CertContext.openContexts) {
					CertContext.openContexts.remove(this);
				}
				this.clearHandle();
			} catch (CapiException e) {
			}
		}
	}

	/**
	 * Registration happens under the set's lock, and a zero handle is never added.
	 */
	CertContext(long handle) {
		super(handle);

		synchronized (CertContext.openContexts) {
			if (handle != 0L) {
				CertContext.openContexts.add(this);
			}
		}
	}

	/**
	 * Turns the IAIK certificate into its encoded bytes and builds the native context from them.
	 * An encoding failure is rethrown as a CapiException that keeps the cause.
	 */
	public static CertContext createCertificateContext(
			int encodingType, X509Certificate x509certificate)
	throws CapiException {
		byte[] encodedCert;
		try {
			encodedCert = x509certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CapiException("Unable to encode certificate", e);
		}
		return JniCapi.createCertificateContext(encodingType, encodedCert);
	}
}
