/*
 * Maps an XML Encryption key-wrap algorithm URI to a new key wrap object. The Triple-DES URI gets
 * one implementation, and the three AES URIs share another. The URI is then set on the object that
 * is returned.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.KeyWrapAlgorithmException;

import iaik.ixsil.util.URI;

/**
 * Creates the key wraps kw-aes128, kw-aes192, kw-aes256 (RFC 3394) and kw-tripledes (RFC 3217).
 */
public class KeyWrapAlgorithmFactoryImpl extends KeyWrapAlgorithmFactory {

    public KeyWrapAlgorithm createKeyWrapAlgorithm(URI uri) throws KeyWrapAlgorithmException {
        String u = uri.toString();
        KeyWrapAlgorithm algorithm;
        try {
            if (u.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
                algorithm = new KeyWrapAlgorithmImpl3DES();
            else if (u.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128") || u.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192")
                    || u.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256"))
                algorithm = new KeyWrapAlgorithmImplAES();
            else
                throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.12", new Object[] { u });
            algorithm.setURI(uri);
        } catch (KeyWrapAlgorithmException e) {
            // Rethrown unchanged so that the unknown-URI failure keeps its own message id and is
            // not wrapped as KeyWrapAlgorithm.13.
            throw e;
        } catch (Exception e) {
            // Any other failure, from construction or from setURI, is wrapped with the cause
            // attached.
            throw new KeyWrapAlgorithmException("KeyWrapAlgorithm.13", e);
        }
        return algorithm;
    }
}
