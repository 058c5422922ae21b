package com.solrator.toolkit.security.provider;

/**
 * A private key of the toolkit: a software key or a key held on a token or in CAPI.
 */
public interface PrivateKey extends java.security.PrivateKey {

   /** The kind of key, e.g. "EntrustPrivateKey" for a software key. */
   String getType();

   /** Overwrites the key material held in memory. */
   void destroyCriticalData();
}
