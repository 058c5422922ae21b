/*
 * Wraps a JDK "PKCS12" KeyStore that holds only certificate entries. The file constructor loads
 * the file with the password, or starts empty when writing to a file that does not exist yet. The
 * no-argument-path constructor gives an empty store with no file and no password. Lookups turn a
 * KeyStoreException into null, false, an empty array or zero. store() writes back to the same path
 * with the same password.
 */
package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * A certificate store of a KeyStore INI file: certificates by alias in a PKCS#12 file (the JDK's
 * "PKCS12" KeyStore) protected with a password. A store for writing may start without its file; a store
 * without a file is kept in memory.
 */
public class CertStore {

    private final KeyStore store;
    private final String path;
    private final SecureStringBuffer password;

    /**
     * When write is false or the file exists, a missing file makes FileInputStream throw
     * FileNotFoundException, which is an IOException.
     */
    public CertStore(String path, SecureStringBuffer password, boolean write) throws IOException {
        this.path = path;
        this.password = password;
        // A null stream makes open build an empty store without reading the password, so the
        // password is used only when a file is read.
        store = open(write && !new File(path).exists() ? null : new FileInputStream(path), password);
    }

    /**
     * There is no path and no password, so store() throws, and only store(OutputStream, password)
     * can save this store.
     */
    public CertStore(boolean write) {
        path = null;
        password = null;
        // Loading with a null stream only initialises an empty store, so an IOException is not
        // expected here and becomes unchecked.
        try {
            store = open(null, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore open(InputStream in, SecureStringBuffer password) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // KeyStore.load(null, null) creates an empty store; a non-null stream needs a non-null
            // password.
            store.load(in, in == null ? null : password.toCharArray());
            return store;
        } catch (GeneralSecurityException e) {
            throw new IOException("The certificate store could not be read: " + e.getMessage(), e);
        } finally {
            // The stream is closed whether loading succeeds or fails, so callers never close it.
            if (in != null)
                in.close();
        }
    }

    /**
     * An existing certificate entry under the same alias is replaced.
     */
    public void addCertificate(Certificate certificate, String alias) throws KeyStoreException {
        store.setCertificateEntry(alias, certificate);
    }

    public void deleteCertificate(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    public Certificate getCertificate(String alias) {
        try {
            return store.getCertificate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    /**
     * Returns the alias of the first entry whose certificate equals the argument, or null if there
     * is none.
     */
    public String getAlias(Certificate certificate) {
        try {
            return store.getCertificateAlias(certificate);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public boolean containsAlias(String alias) {
        try {
            return store.containsAlias(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    public String[] getAliases() {
        try {
            return Collections.list(store.aliases()).toArray(new String[0]);
        } catch (KeyStoreException e) {
            return new String[0];
        }
    }

    public int size() {
        try {
            return store.size();
        } catch (KeyStoreException e) {
            return 0;
        }
    }

    /** Saves the store to its file with its password. */
    public void store() throws IOException {
        // Only the file constructor sets path.
        if (path == null)
            throw new IOException("The certificate store has no file");
        // FileOutputStream creates the file or truncates it before the whole store is written
        // again.
        OutputStream out = new FileOutputStream(path);
        try {
            store(out, password);
        } finally {
            out.close();
        }
    }

    /** Writes the store protected with the password; the stream is left open. */
    public void store(OutputStream out, SecureStringBuffer password) throws IOException {
        try {
            store.store(out, password.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException("The certificate store could not be written: " + e.getMessage(), e);
        }
    }
}
