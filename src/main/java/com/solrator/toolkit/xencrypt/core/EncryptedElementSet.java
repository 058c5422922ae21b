/*
 * Wraps an ElementSetState so an Encryptor's caller can collect elements, recipients and
 * key-encryption keys, run the encryption and read back the resulting EncryptedData and
 * EncryptedKey elements. Each method delegates to the state object and turns any failure into an
 * EncryptedElementSetException with its own code. The two result getters work only after
 * encryption has succeeded.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptedElementSetException;

import iaik.x509.X509Certificate;

import javax.crypto.SecretKey;

import org.w3c.dom.Element;

public class EncryptedElementSet {
     private Encryptor encryptor;
     private ElementSetState elementSet;



    public void encrypt() throws EncryptedElementSetException{
        try{
            elementSet.encrypt();
        }catch(Exception e){
            throw new EncryptedElementSetException("EncryptedElementSet.06",e);
        }
    }

    /**
     * The key is first stored in the Encryptor's table under its id, then the id is registered
     * with this set. If the second step fails, the key stays stored in the Encryptor.
     */
    public void addKeyEncryptionKey(SecretKey sKey,byte[] KeyId) throws EncryptedElementSetException{
        try {
             this.encryptor.storeKeyEncryptionKey(KeyId,sKey);
             this.elementSet.addKeyEncryptionKey(KeyId);
           }catch(Exception e){
             throw new EncryptedElementSetException("EncryptedElementSet.07",e);
           }
    }

    public void addRecipient(X509Certificate cert) throws EncryptedElementSetException{
        try{
            this.elementSet.addRecipient(cert);
        }catch(Exception e){
            throw new EncryptedElementSetException("EncryptedElementSet.05",e);
        }
    }

    public void addElement(java.io.InputStream node) throws EncryptedElementSetException{
        try{
             this.elementSet.addElement(node);
        }catch(Exception e){
            throw new EncryptedElementSetException("EncryptedElementSet.04",e);
        }
    }

    public void addElement(String node) throws EncryptedElementSetException{
        try{
             this.elementSet.addElement((Object)node);
        }catch(Exception e){
            throw new EncryptedElementSetException("EncryptedElementSet.04",e);
        }
    }


    public void addElement(org.w3c.dom.Element node) throws EncryptedElementSetException{
        try{
             this.elementSet.addElement((Object)node);
        }catch(Exception e){
            throw new EncryptedElementSetException("EncryptedElementSet.04",e);
        }
    }

    /**
     * Returns null, not an empty array, when the set has no encrypted keys; otherwise it returns
     * one certificate per key, in key order.
     */
    public X509Certificate[] getRecipients(){
        EncryptedKeyItem[] eKeys = this.elementSet.getEncryptedKeys();
        if(eKeys==null) return null;
        if(eKeys.length==0) return null;
        X509Certificate[] certs = new X509Certificate[eKeys.length];
        for(int x=0;x<eKeys.length;x++){
            X509Certificate cert = eKeys[x].getRecipientCertificate();
            certs[x] = cert;
        }
        return certs;
    }

    /**
     * Throws EncryptedElementSet.03 before encryption. Afterwards it returns the DOM element of
     * each entry, in the order the state holds them.
     */
    public Element[] getEncryptedDatas() throws EncryptedElementSetException{
        if(!this.elementSet.isEncrypted()) throw new EncryptedElementSetException("EncryptedElementSet.03");
        EncryptedDataEntry[] e = this.elementSet.getEncryptedDatas();
        org.w3c.dom.Element[] z = new org.w3c.dom.Element[e.length];
        for(int x=0;x<e.length;x++){
            org.w3c.dom.Element m = e[x].getElement();
            z[x]=m;
        }
        return z;
    }


    /**
     * Throws EncryptedElementSet.02 before encryption; afterwards it returns one DOM element per
     * encrypted key.
     */
    public Element[] getEncryptedKeys() throws EncryptedElementSetException{
        if(!this.elementSet.isEncrypted()) throw new EncryptedElementSetException("EncryptedElementSet.02");
        EncryptedKeyItem[] e = this.elementSet.getEncryptedKeys();
        org.w3c.dom.Element[] z = new org.w3c.dom.Element[e.length];
        for(int x=0;x<e.length;x++){
            org.w3c.dom.Element m = e[x].getElement();
            z[x]=m;
        }
        return z;
    }

    public boolean isEncrypted(){
        // A set built through the package constructor with a null state reports false instead of
        // failing.
        if(this.elementSet==null) return false;
        return this.elementSet.isEncrypted();

    }


    /**
     * Wraps a state built elsewhere instead of creating a new one.
     */
    EncryptedElementSet(Encryptor enc,ElementSetState e){
        this.encryptor = enc;
        this.elementSet = e;

    }



    /**
     * Creates a fresh state bound to the Encryptor; failure becomes EncryptedElementSet.01.
     */
    public EncryptedElementSet(Encryptor enc)throws EncryptedElementSetException{
        this.encryptor = enc;
        try{
            this.elementSet = new ElementSetState(enc);
        }catch(Exception e){
            throw new EncryptedElementSetException("EncryptedElementSet.01",e);
        }
    }
}
