package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CapiConstants;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What a digital identity has in CryptoAPI: the certificates of its key infos that are in the MY store
 * with a key-provider-info property, which names the key container of the certificate's key.
 */
final class CapiIdentity {

    private final IdentityStore identityStore;

    CapiIdentity(IdentityStore identityStore) {
        this.identityStore = identityStore;
    }

    /** The identity's certificates found in the MY store that name a key container, each with that name. */
    List getCertificateAndKeyInfos() throws CapiException {
        List found = new ArrayList();
        // MY is opened once for all key infos and closed in the finally even when a lookup throws.
        CertStore my = CertStore.openSystemStore(null, "MY");
        try {
            for (Iterator i = identityStore.getKeyInfos().iterator(); i.hasNext();) {
                X509Certificate cert = ((CmpSigningKeyInfo) i.next()).getCertificate();
                // Key infos without a certificate are skipped.
                if (cert == null)
                    continue;
                CertContext context = CertContext.createCertificateContext(CapiConstants.X509_ASN_ENCODING, cert);
                CertContext stored = null;
                try {
                    // A certificate absent from MY, or stored there without a key-provider-info
                    // property, is left out; the list is empty if none qualify.
                    stored = my.findCertificateInStore(context);
                    CryptKeyProvInfo keyProvInfo = stored == null ? null
                        : (CryptKeyProvInfo) stored.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
                    if (keyProvInfo != null)
                        found.add(new CapiCertificateAndKeyInfo(cert, keyProvInfo));
                } finally {
                    // Both contexts are closed for each certificate, whether or not the lookup
                    // succeeds.
                    context.close();
                    if (stored != null)
                        stored.close();
                }
            }
        } finally {
            my.close();
        }
        return found;
    }
}
