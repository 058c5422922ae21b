/*
 * Exports a user's digital identity into the CAPI certificate stores through the toolkit's capi
 * wrappers. writeCredential drives the work. It reads an IdentityStore from the reader given to
 * setCredentialReader and adds CA certificates to ROOT or CA. When overwriting, it removes the
 * identity's old containers and certificates. Then, for each key info, it either removes that
 * certificate from MY or imports the private key into a key container and adds the certificate to
 * MY with key prov info attached. The provider, store and certificate contexts are kept in shared
 * fields, so releaseResources can close whatever a step opened, including after an exception.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.capi.CapiKeyFormatter;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreAddDisposition;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.crypto.digest.MD5;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every step reuses the handle fields and clears them through releaseResources, so steps must run
 * one at a time on an instance.
 */
public class CapiCredentialWriter extends CredentialWriter {


    /**
     * For each certificate-and-key pair of the identity, deletes the key container named in its
     * key prov info, then deletes the matching certificate from MY if it is found. A CapiException
     * from the container step is ignored, but one from the store steps propagates after the
     * finally releases the handles.
     */
    void removeIdentity(CapiIdentity capiident) throws CapiException {

        try {
            for (CapiCertificateAndKeyInfo c : (Collection<CapiCertificateAndKeyInfo>) capiident.getCertificateAndKeyInfos()) {
                CryptKeyProvInfo provinfo = c.getKeyProvInfo();

                // delete the key container
                try {
                    // This is the same 0x10 flag that importPrivateKey passes to drop a container
                    // after a failed import; the returned provider is not kept.
                    CryptProvider.getInstance(provinfo.getContainerName(), provinfo.getProviderName(), provinfo.getProviderType(), 0x10);
                } catch (CapiException e) {
                    // keyset may not be present
                }

                // delete certificate
                certStore = CertStore.openSystemStore(null, "MY");
                certContext = CertContext.createCertificateContext(1, c.getCertificate());
                CertContext existing = certStore.findCertificateInStore(certContext);
                if (existing != null) {
                    existing.deleteCertificateFromStore();
                }

                // Releasing inside the loop closes this pair's store and context before the next
                // pass reopens them.
                releaseResources();
            }
        } finally {
            releaseResources();
        }
    }

    /**
     * Closes and nulls each handle field that is set: existing context, then new context, then
     * store, then provider. Nulling makes a repeated call do nothing, which the nested finally
     * blocks and writeCredential's own finally rely on.
     */
    private void releaseResources() {
        if (existingContext != null) {
            existingContext.close();
            existingContext = null;
        }
        if (certContext != null) {
            certContext.close();
            certContext = null;
        }
        if (certStore != null) {
            certStore.close();
            certStore = null;
        }
        if (cryptProvider != null) {
            cryptProvider.close();
            cryptProvider = null;
        }
    }

    /**
     * Handles a key info marked removed. It does nothing when there is no certificate or when MY
     * lacks it. Otherwise it either sets CERT_ARCHIVED_PROP_ID with a null value on the stored
     * copy, leaving the certificate in MY, or deletes its key container and the certificate.
     */
    private void removeCertificate(CmpSigningKeyInfo signingKeyInfo) throws CapiException {
        X509Certificate cert = signingKeyInfo.getCertificate();
        if (cert == null) {
            return;
        }
        certStore = CertStore.openSystemStore(null, "MY");
        certContext = CertContext.createCertificateContext(1, cert);
        existingContext = certStore.findCertificateInStore(certContext);
        if (existingContext == null) {
            releaseResources();
            // certificate is not in the store
            return;
        }
        try {

            boolean archived;
            Integer reason = signingKeyInfo.getOtherData().getEventReason();
            // This test is the exact opposite of the active test in buildContainerName. With
            // reason 4, 4 & 0xc is 4, so the archived branch runs; with reason 1, 1 & 0xc is 0, so
            // the certificate is deleted. A null reason also takes the archived branch.
            if (reason == null || (reason.intValue() & 0xc) != 0) {
                archived = true;
            } else {
                archived = false;
            }

            if (archived) {
                existingContext.setCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID, null);
            } else {
                // delete the private key associated with the certificate
                try {
                    // The container comes from the stored certificate's key prov info; a
                    // CapiException here is ignored, so the certificate is still deleted.
                    CryptKeyProvInfo prov = (CryptKeyProvInfo) existingContext.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
                    CryptProvider.getInstance(prov.getContainerName(), prov.getProviderName(), prov.getProviderType(), 0x10);
                } catch (CapiException e) {
                    // keyset may not be present
                }

                existingContext.deleteCertificateFromStore();
            }
        } finally {
            releaseResources();
        }
    }


    /**
     * Builds the container name used when the certificate has no key prov info of its own. In the
     * alternate format, status 2, category 5, index 3 and id abc give 4|2|5|3|abc. Otherwise an
     * active key with index 3 gives 1|80|3|abc and any other key gives 1|20|3|abc.
     */
    private String buildContainerName(CmpSigningKeyInfo signingKeyInfo, String id) {


        StringBuffer container = new StringBuffer(64);

        if (useAlternateFormat) {
            container.append("4|");
            container.append(signingKeyInfo.getOtherData().getStatus());
            container.append('|');
            container.append(signingKeyInfo.getOtherData().getCategory());
            container.append('|');
            container.append(signingKeyInfo.getOtherData().getIndex());
            container.append('|');
            container.append(id);
        } else {
            //       <format>|<state>|<index>|<id>
            container.append("1|");

            boolean active;
            Integer reason = signingKeyInfo.getOtherData().getEventReason();
            // Active means a non-null reason with neither bit of 0xc set, e.g. reason 1; a null
            // reason or reason 8 gives the 20 state.
            if (reason != null && (reason.intValue() & 0xc) == 0) {
                active = true;
            } else {
                active = false;
            }

            if (active) {
                container.append("80|");
            } else {
                container.append("20|");
            }

            container.append(signingKeyInfo.getOtherData().getIndex());
            container.append('|');
            container.append(id);
        }

        return container.toString();
    }

    /**
     * Uses the last common name in the subject, else the whole subject string, else Unknown user.
     * For example, common names A and B with description signing give B signing certificate.
     */
    private void setFriendlyName(CertContext context, CmpSigningKeyInfo signingKeyInfo) throws CapiException {
        String friendlyName = null;
        Name name = (Name) signingKeyInfo.getCertificate().getSubjectDN();
        if (name != null) {
            String[] commonNames = name.getRDNs(ObjectID.commonName);
            if (commonNames.length > 0) {
                friendlyName = commonNames[commonNames.length - 1] + " " + signingKeyInfo.getOtherData().getDescription() + " certificate";
            } else {
                friendlyName = name.toString() + " " + signingKeyInfo.getOtherData().getDescription() + " certificate";
            }
        } else {
            friendlyName = "Unknown user " + signingKeyInfo.getOtherData().getDescription() + " certificate";
        }

        context.setCertificateProperty(CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID, friendlyName);
    }

    /**
     * Returns true only when the property reads back non-null; writeCertificate takes false to
     * mean the key still has to be imported.
     */
    private boolean hasKeyProvInfo(CertContext context) {
        try {
            if (null == context.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID)) {
                return false;
            }
            return true;
        } catch (CapiException e) {
            // an error cannot be distinguished from a missing property
            return false;
        }
    }

    /**
     * Puts the signing key into a key container and points the new certificate context at it.
     * Container and provider come from the context's own key prov info, or else from
     * buildContainerName and the open cryptProvider, which writeCertificate must set first.
     */
    private void importPrivateKey(CertContext context, CmpSigningKeyInfo signingKeyInfo, String id) throws KeyException, CapiException {
        setFriendlyName(context, signingKeyInfo);

        // reuse the container named in the certificate's key prov info if there is one

        CryptKeyProvInfo prov = (CryptKeyProvInfo) context.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
        String container = null;
        String provName = null;
        ProviderType provType = null;
        if (prov == null) {
            container = buildContainerName(signingKeyInfo, id);
            provName = cryptProvider.getProviderInfo().getProviderName();
            provType = cryptProvider.getProviderInfo().getProviderType();
        } else {
            container = prov.getContainerName();
            provName = prov.getProviderName();
            provType = prov.getProviderType();
        }

        CryptKeyProvInfo capiKeyProvInfo;

        // Stays AT_SIGNATURE for DSA keys, for active RSA keys, and when an existing container
        // means no import happens.
        KeySpec keySpec = KeySpec.AT_SIGNATURE;

        try {
            // create a new key container; an existing one is left as it is

            CryptProvider provider = CryptProvider.getInstance(container, provName, provType, 0x00000008);

            // build a key blob
            PrivateKey key = signingKeyInfo.getKey();
            byte[] keyAndParams = CredentialWriter.getEncodedKey(key);

            byte[] keyBlob = null;
            if (key.getAlgorithm().equalsIgnoreCase("RSA")) {

                boolean signatureOnly;

                Integer reason = signingKeyInfo.getOtherData().getEventReason();
                // Same active test as buildContainerName. An active RSA key is formatted with
                // argument 1 and stays AT_SIGNATURE; any other RSA key is formatted with argument
                // 0 and recorded as AT_KEYEXCHANGE.
                if (reason != null && (reason.intValue() & 0xc) == 0) {
                    signatureOnly = true;
                } else {
                    signatureOnly = false;
                }

                if (signatureOnly) {
                    keyBlob = CapiKeyFormatter.formatKey(keyAndParams, 1);
                } else {
                    keyBlob = CapiKeyFormatter.formatKey(keyAndParams, 0);
                    keySpec = KeySpec.AT_KEYEXCHANGE;
                }

            } else if (key.getAlgorithm().equalsIgnoreCase("DSA")) {
                keyBlob = CapiKeyFormatter.formatKey(keyAndParams, 2);
            } else {
                // The encoded key is wiped before the throw because the wipe below is skipped on
                // this path.
                SecureUtils.wipe(keyAndParams);
                throw new CapiException("Only RSA and DSA keys can be exported at this time.");
            }
            SecureUtils.wipe(keyAndParams);
            try {
                CryptKey capiKey = CryptKey.importKey(provider, keyBlob, null, 0);
                capiKey.close();
                provider.close();
            } catch (CapiException e) {
                // key import has failed so delete the container that was created
                provider.close();
                CryptProvider.getInstance(container, provName, provType, 0x10);

                // rethrow the exception to report what problem occurred during key import
                throw e;
            } finally {
                // The blob holds the formatted private key, so it is wiped whether the import
                // succeeds or fails.
                SecureUtils.wipe(keyBlob);
            }
        } catch (CapiException e) {
            // NTE_EXISTS is absorbed, and the key prov info is still set, naming that container;
            // any other error propagates.
            if (e.getSystemError() != com.solrator.toolkit.capi.Error.NTE_EXISTS) {
                throw e;
            }
        }

        // Attaching this property links the new context to its container before writeCertificate
        // adds the certificate to MY.
        capiKeyProvInfo = new CryptKeyProvInfo(container, provName, provType, 0, keySpec);
        context.setCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID, capiKeyProvInfo);
    }


    /**
     * Writes one certificate with its key. It opens a provider matching the public key type, then
     * looks for the exact certificate in MY.
     */
    private void writeCertificate(CmpSigningKeyInfo signingKeyInfo, String id) throws KeyException, CapiException {
        X509Certificate cert = signingKeyInfo.getCertificate();
        // Any public key other than DSA or RSA raises InvalidKeyException, which writeCredential
        // reports as a bad key.
        if (cert.getPublicKey() instanceof DSAPublicKey) {
            cryptProvider = CryptProvider.getInstance(null, null, ProviderType.PROV_DSS, 0xf0000000);
        } else if (cert.getPublicKey() instanceof RSAPublicKey) {
            cryptProvider = CryptProvider.getInstance(null, null, ProviderType.PROV_RSA_FULL, 0xf0000000);
        } else {
            throw new InvalidKeyException("Only RSA and DSA keys can be exported to CAPI at this time");
        }

        certStore = CertStore.openSystemStore(cryptProvider, "MY");
        certContext = CertContext.createCertificateContext(1, cert);

        // add the personal certificate to the personal store if the exact certificate does not exist

        existingContext = certStore.findCertificateInStore(certContext);
        if (existingContext != null) {
            // Only a stored copy without key prov info goes on to import; a copy that has it is
            // left untouched.
            if (hasKeyProvInfo(existingContext)) {
                // exact certificate with a key exists so don't import
                releaseResources();
                return;
            } else {
                // certificate exists without key prov info, so import the key
                existingContext.close();
                existingContext = null;
            }
        }

        importPrivateKey(certContext, signingKeyInfo, id);

        // The context added here carries the key prov info set by importPrivateKey.
        certStore.addCertificateContextToStore(certContext, CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
        releaseResources();
    }


    // add a CA certificate to the ROOT or CA store unless it is already there
    private void addCaCertificate(X509Certificate cert) throws InvalidKeyException, CapiException {

        String store;
        // Self-signed certificates go to ROOT, all others to CA.
        if (cert.isSelfSigned()) {
            store = "ROOT";
        } else {
            store = "CA";
        }

        if (cert.getPublicKey() instanceof DSAPublicKey) {
            cryptProvider = CryptProvider.getInstance(null, null, ProviderType.PROV_DSS, 0xf0000000);
        } else if (cert.getPublicKey() instanceof RSAPublicKey) {
            cryptProvider = CryptProvider.getInstance(null, null, ProviderType.PROV_RSA_FULL, 0xf0000000);
        } else {
            throw new InvalidKeyException("Only RSA and DSA CA keys can be exported to CAPI at this time");
        }

        certStore = CertStore.openSystemStore(cryptProvider, store);
        certContext = CertContext.createCertificateContext(1, cert);

        // add the trusted CA certificate to the specified store if the exact certificate does not exist

        existingContext = certStore.findCertificateInStore(certContext);
        if (existingContext != null) {
            // exact certificate exists so don't import
            releaseResources();
            return;
        }

        certStore.addCertificateContextToStore(certContext, CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
        releaseResources();
    }


    /**
     * Writes a user's credentials to the CAPI store.
     */
    void writeCredential() throws UserFatalException {

        try {
            // Reads credentialReader, so setCredentialReader must have run first.
            IdentityStore identityStore = credentialReader.getSource().getIdentityStore();

            try {
                // The alternate container name format is used only when the profile has both a
                // store name and a store id.
                useAlternateFormat = identityStore.getProfile().getStoreName() != null &&
                        identityStore.getProfile().getStoreId() != null;
            } catch (UserKeyManagementException ckme) {
                throw new UserFatalException("Could not extract required information from digital identity", ckme);
            }

            // Add any CA certificates present in the identity store
            X509Certificate caCert = identityStore.getCaCertificate();
            // CA certificates are added first, and when overwriting, the identity's old key
            // containers and certificates are removed before its keys are written again.
            if (caCert != null) {
                addCaCertificate(caCert);
            }
            if (identityStore.getRootCaCertificate() != null) {
                addCaCertificate(identityStore.getRootCaCertificate());
            }
            List<X509Certificate> caCerts;
            caCerts = identityStore.getCaCertificates();
            if (caCerts != null) {
                for (X509Certificate caCert1 : caCerts) {
                    addCaCertificate(caCert1);
                }
            }

            // remove any traces of this digital identity when overwriting; otherwise a certificate
            // already in MY with a key is kept as it is
            if (overwriteExisting)
                removeIdentity(identityStore.getCapiIdentity());

            // now add each credential from the user

            String id = identityStore.getProfile().getProperty("UniqueID");

            // without a unique ID, use the hex MD5 hash of a certificate's subject,
            // or 32 '1' characters if there is no certificate

            if (id == null) {
                X509Certificate encCert;

                // try to get a suitable certificate
                CmpSigningKeyInfo keyInfo = identityStore.getDecryptionKeyInfo();
                // The decryption key's certificate is preferred; the signing key's certificate is
                // the fallback.
                if (keyInfo == null) {
                    keyInfo = identityStore.getSigningKeyInfo();
                }
                encCert = keyInfo == null ? null : keyInfo.getCertificate();

                if (encCert == null) {
                    char[] array = new char[32];
                    Arrays.fill(array, '1');
                    id = new String(array);
                } else {
                    // get the subject of the certificate
                    Name subject = (Name) encCert.getSubjectDN();

                    // get the comparable string representation
                    String str = subject.getComparableString();

                    // digest the string
                    MD5 md5 = new MD5();
                    // Hashing the comparable form of the subject gives the same id for the same
                    // subject, so container names built from it repeat across runs.
                    byte[] digest = md5.digest(Util.toASCIIBytes(str));

                    // get the hex representation
                    ByteArray dg = new ByteArray(digest);
                    id = dg.toHexString();
                }
            }

            for (CmpSigningKeyInfo signingKeyInfo : (List<CmpSigningKeyInfo>) identityStore.getKeyInfos()) {
                // Removed key infos are taken out of MY. The others are written only when both
                // certificate and key are present, so an entry with a certificate but no key is
                // skipped.
                if (signingKeyInfo.getOtherData().isRemoved()) {
                    removeCertificate(signingKeyInfo);
                } else {
                    if (signingKeyInfo.getCertificate() != null &&
                            signingKeyInfo.getKey() != null) {
                        writeCertificate(signingKeyInfo, id);
                    }
                }
            }

        } catch (KeyException e) {
            // KeyException includes the InvalidKeyException from the provider choice. Both failure
            // kinds become UserFatalException, and the finally closes any handles a failed step
            // left open.
            throw new UserFatalException("CAPI Export failed due to a bad key", e);
        } catch (CapiException e) {
            throw new UserFatalException("CAPI Export failed due to a problem in CAPI", e);
        } finally {
            releaseResources();
        }
    }


    int getCredentialType() {
        // The value 7 is also among the reader types that setCredentialReader accepts.
        return 7;
    }


    void setCredentialReader(CredentialReader credentialSource) throws UserFatalException {
        // The JNI check runs first, so an unloaded library is reported even for an unsupported
        // reader type.
        if (!isJniLoaded()) {
            throw new UserFatalException("Cannot write to CAPI as JNI library has not been loaded.");
        }

        // only accept supported credential reader types
        int credType = credentialSource.getSource().getCredentialType();
        // Only the six listed type codes are accepted; any other throws before credentialReader is
        // assigned, leaving the previous reader in place.
        if (credType != 2 &&
                credType != 3 &&
                credType != 1 &&
                credType != 0 &&
                credType != 7 &&
                credType != 12) {
            throw new UserFatalException("CAPI credential writers cannot be used with the given credential reader type");
        }

        credentialReader = credentialSource;
    }

    /**
     * Checks whether the JNI is loaded and available.
     *
     * @return boolean true if the JNI is loaded and available. Call
     *         cannot be performed unless this method returns true.
     */
    boolean isJniLoaded() {
        return JniInitializer.isCapiInitialized();
    }

    /**
     * Not supported; always throws.
     *
     * @param oldPassword (null == no old password)
     * @param newPassword (null == no new password)
     */
    void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
            throws UserFatalException {
        throw new UserFatalException("Change password is not supported with a CAPI credential writer.");
    }


    /**
     * overwriteExisting decides whether writeCredential removes the identity's old containers and
     * certificates before writing.
     */
    public CapiCredentialWriter(boolean overwriteExisting) {
        super();
        this.overwriteExisting = overwriteExisting;
    }

    /**
     * Handles opened by the write and remove steps; releaseResources closes and nulls each one.
     */
    private CertContext existingContext;

    private CertContext certContext;

    private CertStore certStore;
    private CryptProvider cryptProvider;

    /**
     * Set by writeCredential from the profile and read by buildContainerName.
     */
    private boolean useAlternateFormat;
    private boolean overwriteExisting;
    private CredentialReader credentialReader;
}
