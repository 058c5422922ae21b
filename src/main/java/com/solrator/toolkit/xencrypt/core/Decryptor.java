/*
 * Decrypts XML Encryption EncryptedData elements in the DOM document held by the EncryptionHandler
 * base and writes the plaintext back into the tree. Callers first register users or key-encryption
 * keys. They then call decrypt() for the whole document, or call decrypt(Element) or decryptBinary
 * per element and follow with updateElement or decryptComplete. Per-element entries live in the
 * base class's encrypted-data map, and these methods also check that map to tell whether a node
 * was already handled. Once decryptComplete has run, the decryptionDone flag makes every decrypt
 * variant throw, and the document is replaced by a reparsed copy of itself.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.exceptions.DataReferenceException;
import com.solrator.toolkit.xencrypt.exceptions.DecryptorException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedKeyException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.asn1.structures.Name;
import iaik.ixsil.util.DOMUtils;
import iaik.utils.RFC2253NameParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Decryptor extends EncryptionHandler {

    /**
     * Kept parallel to users, serialNumbers and issuers. addUser appends to all four together, so
     * one index names the same user in each. All four stay null until the first addUser.
     */
    private Vector subjectNames;
    private Vector serialNumbers;
    private Vector issuers;
    private Vector users;
    protected Vector m_decryptedBinary;
    /**
     * Set by decryptComplete; once true, all three decrypt methods throw Decryptor.03.
     */
    private boolean decryptionDone;
    private DecryptionState state = null;
    DecryptionState getState(){
        return state;
    }
    /**
     * Static and shared by every Decryptor, so decryptComplete runs for only one instance at a
     * time.
     */
    private static Object lock = new Object();
    private static final boolean debug = false;



    /**
     * Writes one entry's plaintext back in place of its EncryptedData element. Entries of other
     * types, entries without decrypted bytes, elements without a parent and a null entry are left
     * alone.
     */
    private void replaceEncryptedNode(EncryptedDataEntry e) throws DecryptorException{
        if(e==null) return;
        if("http://www.w3.org/2001/04/xmlenc#Content".equals(e.getType()) || "http://www.w3.org/2001/04/xmlenc#Element".equals(e.getType())){
            byte[] decrypted = e.getDecryptedData();
            if(decrypted!=null){
                Node encryptedNode = e.getElement();
                Node parent = encryptedNode.getParentNode();
                if(parent==null) return;
                Document decryptedDocument=null;
                String decString=null;
                try{
                    decString = new String(decrypted,"UTF8");
                    // The plaintext may be a fragment with several top-level nodes or bare text,
                    // so it is wrapped in a single temp root to make it parseable as one document.
                    String decStringTemp = "<temp>"+decString+"</temp>";
                    ByteArrayInputStream in = new ByteArrayInputStream(new String(decStringTemp).getBytes("UTF8"));
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    // Parsing is non-validating and keeps whitespace, comments and entity
                    // references, so the fragment is inserted as written. A bad encoding ends as
                    // Decryptor.13 and any other parse failure as Decryptor.14.
                    builderFactory.setValidating(false);
                    builderFactory.setIgnoringElementContentWhitespace(false);
                    builderFactory.setIgnoringComments(false);
                    builderFactory.setExpandEntityReferences(false);
                    builderFactory.setNamespaceAware(false);
                    DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
                    decryptedDocument = documentBuilder.parse(in);

                }catch(UnsupportedEncodingException ue){
                    throw new DecryptorException("Decryptor.13");
                }catch(Exception x){
                    throw new DecryptorException("Decryptor.14");
                }
                Node docX = decryptedDocument.getChildNodes().item(0);
                NodeList nList = docX.getChildNodes();

                // The last parsed node replaces the EncryptedData element, and every earlier node
                // is inserted before it in order. For plaintext <a/>text<b/>, b takes the
                // element's place, then a and the text node go before b, giving a, text, b.
                Node ref = nList.item(nList.getLength()-1);
                // Nodes from the temporary document must be imported before they can be attached
                // to this handler's document.
                Node refImported = this.getDocument().importNode(ref,true);
                parent.replaceChild(refImported,encryptedNode);
                for(int x=0;x<nList.getLength()-1;x++){
                    Node cAppNode=nList.item(x);
                    Node appNodeImported = this.getDocument().importNode(cAppNode,true);
                    parent.insertBefore(appNodeImported,refImported);
                }
            }//decrypted is not null


        }//if enc content

    }

    private void removeEncryptedKeys(){
        NodeList l = this.getDocument().getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#","EncryptedKey");
         // Walks backwards because the NodeList is live and shrinks as each key is removed. A
         // DOMException on one key is ignored, so the rest are still removed.
         for(int x=l.getLength()-1;x>=0;x--){
             try{
                 Node n = l.item(x);
                 n.getParentNode().removeChild(n);
             }catch(DOMException e){}

         }
    }

    /**
     * Deletes EncryptedKey elements whose every data reference is resolved, but only when no
     * EncryptedData element is left in the document. A key with no references counts as resolved
     * and is deleted.
     */
    private void removeResolvedKeys(){
        int elen = this.getDocument().getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#","EncryptedData").getLength();
       if(elen!=0) return;
        NodeList l = this.getDocument().getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#","EncryptedKey");
        for(int x=l.getLength()-1;x>=0;x--){
            try{
                EncryptedKeyItem enK = new EncryptedKeyItem((Element)l.item(x));
                boolean canDelete = true;
                KeyReference[] kr = enK.getDataReferences();
                for (int x1 =0;x1<kr.length;x1++ ){
                    ReferenceStatus re = (ReferenceStatus)kr[x1];
                    if(!re.isResolved()){
                        canDelete=false;
                        break;
                    }
                }//for krefs
                if(canDelete){
                   Node n = l.item(x);
                   n.getParentNode().removeChild(n);
                }
           }catch(EncryptedKeyException e){return;}catch(DataReferenceException d){return;}
        }
    }




    public Document toDocument(){
            return this.getDocument();

    }


    /**
     * Collects recipient names across all EncryptedData elements, keeping each name once in
     * first-seen order; String equality decides duplicates.
     */
    public Vector getRecipients() throws DecryptorException {
        Vector v = new Vector();
        NodeList l = this.getDocument().getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#","EncryptedData");
        for(int x=0;x<l.getLength();x++){
            Vector eK = this.getRecipients((Element)l.item(x));
            for(int y=0;y<eK.size();y++){
                String kN = (String)eK.elementAt(y);
                if(!v.contains(kN)){
                   v.addElement(kN);
                }
            }
        }

        return v;
    }



    public Vector getRecipients(Element node) throws DecryptorException {
         Vector v = new Vector();
         try{
             EncryptedDataEntry eND = new EncryptedDataEntry(this,node);
             // The node's map slot is dropped, so a later decrypt(Element) or decryptBinary on it
             // finds no entry and does not return null as if already handled.
             this.getEncryptedDataMap().remove(node);
             return eND.getRecipientNames();

         }catch(EncryptedDataException e){
              throw new DecryptorException("Decryptor.09",e);
          }
    }

    /**
     * Answers from the existing map entry when the node has one. Otherwise it builds a temporary
     * entry, drops the node from the map again and reads the algorithm from its EncryptionMethod.
     * Any failure becomes Decryptor.11.
     */
    public String getSymmetricAlgorithm(Element node) throws DecryptorException {
         EncryptedDataEntry en = null;
         EncryptedDataEntry enD = null;

         try{
             en = (EncryptedDataEntry)this.getEncryptedDataMap().get(node);
             if(en==null){
                 enD = new EncryptedDataEntry(this,node);
                 this.getEncryptedDataMap().remove(node);
                 return enD.getEncryptionMethod().getAlgorithm();
             }
             else{
                 return en.getEncryptionAlgorithm().getAlgorithmIdentifier().getURI().toString();
             }
          }catch(Exception e){
             throw new DecryptorException("Decryptor.11",e);
          }

    }



    public void decryptComplete()throws DecryptorException{
        // Holds this handler's XMLEInit monitor and then the static lock while the document is
        // rewritten.
        synchronized (this.m_XMLEInit) {
            synchronized (lock) {
                // Set before any work, so even if a later step fails, the handler still refuses
                // further decryption.
                decryptionDone = true;

                try{
                    Collection encValues = this.getEncryptedDataMap().values();
                    Iterator iter = encValues.iterator();
                    while(iter.hasNext()){
                        EncryptedDataEntry en = (EncryptedDataEntry)iter.next();
                        // Every entry still in the map is written back; replaceEncryptedNode skips
                        // entries that are not element or content types.
                        replaceEncryptedNode(en);
                    }//while
                    java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
                    this.toOutputStream(os);
                    // The rewritten tree is serialized and parsed again with the argument
                    // EncryptionHandler uses for its fallback parse. This replaces m_DOMdocument,
                    // so Element objects obtained before this call belong to the old tree.
                    this.m_DOMdocument = DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(os.toByteArray()), null, 1, null, null);
                    // Runs after the reparse, so the EncryptedData count it checks is that of the
                    // new document.
                    this.removeResolvedKeys();

                }catch(Exception e){
                    throw new DecryptorException("Decryptor.07",e);
                }
            }//lock
        }//synch
    }

    public Vector getDecryptedBinary(){
        return this.m_decryptedBinary;
    }

    /**
     * The node must already have a map entry, looked up by the same Element object; otherwise eB
     * is null and the call fails.
     */
    public String getEncryptedDataType(Element node){
        EncryptedDataEntry eB = (EncryptedDataEntry)this.getEncryptedDataMap().get(node);
        return eB.getType();

    }

    /**
     * Writes one decrypted element back without ending decryption. A node without a map entry
     * changes nothing, and the key cleanup only acts once no EncryptedData element remains.
     * Failures become Decryptor.15.
     */
    public void updateElement(Element node) throws DecryptorException{
            EncryptedDataEntry eData = null;
            try{
                eData = (EncryptedDataEntry)this.getEncryptedDataMap().get(node);
                replaceEncryptedNode((EncryptedDataEntry)this.getEncryptedDataMap().get(node));
                //remove all resolved enckeys
                removeResolvedKeys();


            }catch(Exception e){
                throw new DecryptorException("Decryptor.15",e);
            }
    }



    /**
     * This function decrypts binary encrypted data only
     */
    public byte[] decryptBinary(Element node) throws DecryptorException{
      if(decryptionDone) throw new DecryptorException("Decryptor.03");
      try{

            EncryptedDataEntry en = (EncryptedDataEntry)this.getEncryptedDataMap().get(node);
            // A node that already has a map entry yields null instead of being decrypted twice.
            if(en!=null){ //already been decrypted
                return null;
            }else{
                EncryptedDataEntry eNE = new EncryptedDataEntry(this,node);
                if(eNE==null) throw new DecryptorException("Decryptor.05");
                String t = eNE.getType();
                // Element and content types must go through decrypt(Element). The Decryptor.16
                // thrown here, like Decryptor.05, is caught below and rethrown wrapped in
                // Decryptor.06.
                if(t.equals("http://www.w3.org/2001/04/xmlenc#Content") || t.equals("http://www.w3.org/2001/04/xmlenc#Element")){
                   throw new DecryptorException("Decryptor.16");

                }else{
                    eNE.decrypt();
                    XMLEncCounter.getInstance().trigger(11);
                    // Only the bytes are returned; the document is not changed.
                    return eNE.getDecryptedData();
                }


            }

         }catch(Exception e){
            throw new DecryptorException("Decryptor.06",e);
         }


    }

     /**
      * Decrypts one EncryptedData element of any type and returns its plaintext decoded as UTF-8.
      * The document is changed only later, by updateElement or decryptComplete.
      */
     public String decrypt(Element node) throws DecryptorException{
      if(decryptionDone) throw new DecryptorException("Decryptor.03");
      try{

            EncryptedDataEntry en = (EncryptedDataEntry)this.getEncryptedDataMap().get(node);
            if(en!=null){ //already been decrypted
                return null;
            }else{
                EncryptedDataEntry eNE = new EncryptedDataEntry(this,node);
                if(eNE==null) throw new DecryptorException("Decryptor.05");
                eNE.decrypt();
                XMLEncCounter.getInstance().trigger(11);
                byte[] bContent = eNE.getDecryptedData();
                String decryptedString = new String(bContent,"UTF8");
                return decryptedString;
            }

         }catch(Exception e){
            throw new DecryptorException("Decryptor.06",e);
         }


    }










    /**
     * Decrypts every EncryptedData element, then finishes with decryptComplete, so this can
     * succeed only once per Decryptor. It returns true or throws Decryptor.04.
     */
    public boolean decrypt() throws DecryptorException {
        if(decryptionDone) throw new DecryptorException("Decryptor.03");
        try{

            NodeList l = this.getDocument().getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#","EncryptedData");
            for(int x=0;x<l.getLength();x++){
                Element elem = (Element)l.item(x);
                EncryptedDataEntry entry = new EncryptedDataEntry(this,elem);
                    try{
                       entry.decrypt();
                    }catch(ReferenceResolverException e){
                        //do nothing
                    }
            }

            this.decryptComplete();
            XMLEncCounter.getInstance().trigger(11);
            return true;
        }catch(Exception e){
            throw new DecryptorException("Decryptor.04",e);
        }
    }

    /**
     * Null arguments are ignored silently; otherwise the key is stored under its id in the base
     * class's key-encryption-key table.
     */
    public void addKeyEncryptionkey(byte[] KeyId,SecretKey key) throws EncryptionHandlerException{
        if(KeyId==null || key==null) return;
        this.storeKeyEncryptionKey(KeyId,key);
    }



    /**
     * The index follows the order of users; before any addUser the vector is null and this call
     * fails.
     */
    String[] getSerialNumbers(int index){
        return (String[])serialNumbers.elementAt(index);
    }

    Name[] getIssuers(int index){
        return (Name[])issuers.elementAt(index);
    }

    Vector getSubjectNames(){
        return subjectNames;
    }

    public Vector getUsers(){ return users; }

    /**
     * Registers a user once per normalized subject name and records that user's decryption serial
     * numbers and issuers.
     */
    public void addUser(User user)throws DecryptorException{
        if (user == null)
            return;
        try {
            // The subject DN is rendered as an RFC 2253 string and parsed back, so names compare
            // consistently in the duplicate check below. Any failure, including a subject DN that
            // is not a Name, ends as Decryptor.02 carrying the cause text.
            Name       subjectName = new RFC2253NameParser(((Name)user.getEncryptionCertificate().getSubjectDN()).getRFC2253String()).parse();
            String[]   serialNumbersArray = null;
            Name[]     issuersArray = null;

            if (users == null) {
                users = new Vector();
                serialNumbers = new Vector();
                issuers = new Vector();
                subjectNames = new Vector();
            }

            /**
            * Now check if its already there.
            */
            for (int i = 0;i < subjectNames.size(); i++) {
                if (((Name)subjectNames.elementAt(i)).equals(subjectName))
                    return;
            }

            serialNumbersArray = user.getDecryptionSerialNumbers();
            issuersArray = user.getDecryptionIssuers();

            // All four vectors grow together so index i matches across them.
            users.addElement(user);
            subjectNames.addElement(subjectName);
            serialNumbers.addElement(serialNumbersArray);
            issuers.addElement(issuersArray);
        } catch (Exception e) {
            Object[] o = {e.toString()};
            throw new DecryptorException("Decryptor.02",o);
        }

    }


    /**
     * The base constructor reads and parses the XML from the stream; failure to build the
     * DecryptionState becomes Decryptor.01.
     */
    public Decryptor(XMLEInit init, InputStream xmlInputstream) throws DecryptorException, EncryptionHandlerException {
        super(init,xmlInputstream);
        users = null;
        subjectNames = null;
        serialNumbers = null;
        issuers = null;
        decryptionDone=false;
        this.m_decryptedBinary = new Vector();
        try{
            state = new DecryptionState(this);
        }catch(Exception e){
            throw new DecryptorException("Decryptor.01",e);
        }
    }

    /**
     * Starts from an empty document built by the base class; the rest of the setup matches the
     * stream constructor.
     */
    public Decryptor(XMLEInit init) throws DecryptorException, EncryptionHandlerException {
        super(init);
        users = null;
        subjectNames = null;
        serialNumbers = null;
        issuers = null;
        decryptionDone=false;
        this.m_decryptedBinary = new Vector();
        try{
            state = new DecryptionState(this);
        }catch(Exception e){
            throw new DecryptorException("Decryptor.01",e);
        }
    }

}
