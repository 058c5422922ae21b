/*
 * Base for the encrypt and decrypt handlers. It owns the DOM document being worked on, maps from
 * DOM elements to encrypted data and key entries, a recipient list and a table of key-encryption
 * keys. A handler starts from an XML stream, a given Document or an empty document. It can
 * serialize its current document to a stream at any time. Subclasses and classes in the package
 * reach the shared state through package-private getters.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.w3c.dom.Document;

public abstract class EncryptionHandler {


    static final boolean traceEnabled = false;
    static final boolean strict=true;


    private Hashtable encryptedDataMap;
    private Hashtable encryptedKeyMap;
    /**
     * True only when the stream constructor's first parse attempt succeeded.
     */
    private boolean validated;
    private Vector recipientList;

    /**
     * Key-encryption keys, stored under the Base64 text of their id bytes.
     */
    private Hashtable keyEncryptionKeys;

    protected XMLEInit m_XMLEInit = null;
    protected Document m_DOMdocument = null;

    /**
     * Any serialization failure becomes EncryptionHandler.04.
     */
    public void toOutputStream(OutputStream os) throws EncryptionHandlerException{
        try{
              iaik.ixsil.util.DOMUtils.serializeDocument(this.m_DOMdocument,os);
         }catch(Exception e){
              throw new EncryptionHandlerException("EncryptionHandler.04",e);
         }

    }

    /**
     * Serializes the whole document into memory and returns a stream over those bytes, so later
     * document changes do not affect it.
     */
    public InputStream toInputStream() throws EncryptionHandlerException{
        try{
              java.io.ByteArrayOutputStream os = new  java.io.ByteArrayOutputStream();
              this.toOutputStream(os);
              java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(os.toByteArray());
              return in;
         }catch(Exception e){
              throw new EncryptionHandlerException("EncryptionHandler.03",e);
         }

    }

    XMLEInit getInit(){
        return this.m_XMLEInit;
    }






    public Document getDocument(){
        return this.m_DOMdocument;
    }


    void storeKeyEncryptionKey(byte[] name,SecretKey aesKey) throws EncryptionHandlerException{
        try{
            // Byte arrays compare by identity, so the id is turned into Base64 text to give equal
            // ids equal keys. Storing under an existing id replaces the old key.
            String key = new String(iaik.utils.Util.Base64Encode(name),IXSILConstants.JAVA_ENCODING_ISO88591_);
            this.keyEncryptionKeys.put(key,aesKey);
        }catch(Exception e){
            throw new EncryptionHandlerException("EncryptedKey.24",e);
        }
    }

    /**
     * Returns null when no key was stored under an equal id.
     */
    SecretKey findKeyEncryptionKey(byte[] KeyName) throws EncryptionHandlerException{
        try{
            String key = new String(iaik.utils.Util.Base64Encode(KeyName),IXSILConstants.JAVA_ENCODING_ISO88591_);
            SecretKey sKey = (SecretKey)this.keyEncryptionKeys.get(key);
            return sKey;
        }catch(Exception e){
            throw new EncryptionHandlerException("EncryptedKey.24",e);
        }
    }

















    Hashtable getEncryptedKeyMap(){
        return this.encryptedKeyMap;
    }

    Hashtable getEncryptedDataMap(){
        return this.encryptedDataMap;
    }

    Vector getRecipientList(){
        return this.recipientList;
    }

    public boolean isValidated(){
        return this.validated;
    }








    /**
     * Adopts an already built document as it is; validated stays false.
     */
    EncryptionHandler(XMLEInit init,Document d){

      encryptedDataMap = new Hashtable(5,(float)0.75);
      encryptedKeyMap = new Hashtable(5,(float)0.75);
      validated = false;
      recipientList = new Vector();
      this.keyEncryptionKeys = new Hashtable(5,(float)0.75);

      this.m_XMLEInit = init;
      this.m_DOMdocument = d;


    }//EncryptionHandler

   /**
    * Create an encryption handler from a freshly read inputstream
    */
    EncryptionHandler(XMLEInit init,InputStream xmlInputStream)throws EncryptionHandlerException{
      encryptedDataMap = new Hashtable(5,(float)0.75);
      encryptedKeyMap = new Hashtable(5,(float)0.75);
      validated = false;
      recipientList = new Vector();
      this.keyEncryptionKeys = new Hashtable(5,(float)0.75);
      this.m_XMLEInit = init;
      // Parsing happens while holding the XMLEInit monitor, the same object
      // Decryptor.decryptComplete synchronizes on.
      synchronized(this.m_XMLEInit){
        try{
             // The stream is read fully into memory once, so the same bytes can be parsed a second
             // time.
             byte[] streamContent = Utils.readFromInputStream(xmlInputStream);
             try{
                this.m_DOMdocument = DOMUtils.createDocumentFromXMLInstance(
                                         (java.io.InputStream) new ByteArrayInputStream(streamContent),null,
                                          0,
                                          null,
                                          null);
                // validated records whether the first parse, with argument 0, succeeded. On
                // failure the bytes are parsed again with argument 1, and a failure there ends as
                // EncryptionHandler.02.
                validated = true;
             }catch(Exception e){
                validated = false;
             }
            if(!validated){ //try non validating
                this.m_DOMdocument = DOMUtils.createDocumentFromXMLInstance(
                                         (java.io.InputStream) new ByteArrayInputStream(streamContent),null,
                                          1,
                                          null,
                                          null);
            }

        }catch(Exception e){
              throw new EncryptionHandlerException("EncryptionHandler.02",e);
        }

       }//lock
    }
   /**
    * Create an encryption handler from a new document
    */
    EncryptionHandler(XMLEInit env)throws EncryptionHandlerException{
      encryptedDataMap = new Hashtable(5,(float)0.75);
      encryptedKeyMap = new Hashtable(5,(float)0.75);
      validated = false;
      recipientList = new Vector();
      this.keyEncryptionKeys = new Hashtable(5,(float)0.75);
      this.m_XMLEInit = env;
        try{
             // No lock is taken here, unlike in the stream constructor; failure becomes
             // EncryptionHandler.01.
             this.m_DOMdocument = DOMUtils.createDocumentFromScratch();
        }catch(Exception e){
              throw new EncryptionHandlerException("EncryptionHandler.01",e);
        }
      }
}
