package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.Trustmanager;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedDataException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptedTypeException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionHandlerException;
import com.solrator.toolkit.xencrypt.exceptions.EncryptorException;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides XML encryption services. A typical use
 * case would be to call the constructor with an InputStream
 * containing the document to be encrypted. The document may
 * contain some encrypted portions already should the
 * remainder need to be encrypted.
 * <p>
 * Whenever an element set is to be encrypted the target elements
 * ID must be provided along with the certificates of the intended
 * recipients. Once these data are added the encrypt()
 * method can be called to do the work. If a subset must be encrypted
 * rather than the entire known set, then encryptElement or encryptContent
 * should be used and the desired element presented. Encryption to a set
 * of recipients is supported, each of whom can decrypt individually.
 */
public final class Encryptor extends EncryptionHandler {
    /**
     * Maps an id string to the ciphertext bytes stored by setCipherText; created in both
     * constructors with a small initial capacity of 5.
     */
    private Hashtable encryptedDataTable; // ciphertext by id
    private DecryptionState processor;
    private Trustmanager trustmanager;
    private String encryptedKeyAlgorithm;
    private String encryptedDataBaseID;
    private String encryptedKeyBaseID;
    /**
     * Default content algorithm; setSymmetricAlgorithm replaces it, and
     * getSymmetricAlgorithm(Element) reads the element set's own method instead of this field.
     */
    private String symmetricAlgorithm = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

    DecryptionState getProcessor() {
        return processor;
    }

    /**
     * Get the EncryptedData element matching the input stream.
     * <p>
     * Details: Throws <code>EncryptionHandlerException</code>.
     *
     * @param msg msg
     */
    public Element getEncryptedDataElement(InputStream msg)
            throws EncryptionHandlerException {
        // The map is keyed by whatever object was registered, so the lookup matches only that
        // InputStream instance; an unknown stream leaves tmp null and the next line throws
        // NullPointerException.
        EncryptedDataEntry tmp = (EncryptedDataEntry) super.getEncryptedDataMap()
                .get(msg);
        return tmp.getEncryptedDataElement();
    }

    /**
     * Get the EncryptedData element matching the input string.
     * <p>
     * Details: Throws <code>EncryptionHandlerException</code>.
     *
     * @param element element
     */
    public Element getEncryptedDataElement(String element)
            throws EncryptionHandlerException {
        // An unknown key leaves tmp null, so this throws NullPointerException rather than
        // EncryptionHandlerException.
        EncryptedDataEntry tmp = (EncryptedDataEntry) super.getEncryptedDataMap()
                .get(element);
        return tmp.getEncryptedDataElement();
    }

    /**
     * Return an array with one member for each encrypted element set,
     * or null if there is none.
     */
    public EncryptedElementSet[] getEncryptedElementSets() {
        // Two passes over the recipient list: the first sizes the array exactly, the second fills
        // it, so the result never holds null slots.
        EncryptedElementSet result[] = null;
        Vector rp = super.getRecipientList();
        int ctr = 0;
        // count the encrypted element sets
        for (int i = 0; i < rp.size(); i++) {
            ElementSetState er = (ElementSetState) rp.elementAt(i);
            if (er.isEncrypted()) {
                ctr++;
            }
        }
        // Callers get null, not an empty array, when no set has been encrypted.
        if (ctr == 0) {
            return result;
        }
        result = new EncryptedElementSet[ctr];
        int index = 0;
        for (int i = 0; i < rp.size(); i++) {
            ElementSetState er = (ElementSetState) rp.elementAt(i);
            if (er.isEncrypted()) {
                result[index++] = new EncryptedElementSet(this, er);
            }
        }
        return result;
    }

    /**
     * Returns the certificates of the recipients for the encrypted
     * data identified by a given key. The key must have exactly the same value
     * as that presented to setRecipient.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param key key
     */
    public X509Certificate[] getRecipients(Object key)
            throws EncryptorException {
        // The broad catch also wraps the "Encryptor.09" thrown for a missing key, so callers
        // always see "Encryptor.10" with the not-found error as its cause.
        try {
            // The key is matched by the map's equals and hashCode, so for Elements and streams it
            // must be the same object given to setRecipient.
            EncryptedDataEntry tmp = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(key);
            if (tmp == null) {
                throw new EncryptorException("Encryptor.09");
            }
            return tmp.getRecipients();
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.10", e);
        }
    }

    /**
     * Return the encrypted document.
     */
    public Document toDocument() {
        return super.getDocument();
    }

    /**
     * Set a flag indicating whether content or element encryption is
     * performed
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param pe           the element/node to encrypt. Must have a valid ID
     *                     attribute.
     * @param contentOnly  flag indicating whether content or element should be
     *                     encrypted
     */
    public void setContentOnly(Element pe, boolean contentOnly)
            throws EncryptorException {
        try {
            EncryptedDataEntry de = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(pe);
            // Only EncryptedDataException is caught here, so this missing-entry error reaches the
            // caller unwrapped as "Encryptor.09".
            if (de == null) {
                throw new EncryptorException("Encryptor.09");
            }
            de.setContentOnly(contentOnly);
        } catch (EncryptedDataException e) {
            throw new EncryptorException("Encryptor.08", e);
        }
    }


    /**
     * Set ciphertext for later use by Encryptor.
     * Nothing is stored if either argument is null.
     *
     * @param id the element/node to set the ciphertext for. Must have a valid
     *           ID attribute.
     * @param ct the ciphertext
     */
    protected void setCipherText(String id, byte[] ct) {
        // Null ids and null ciphertext are both ignored silently, since Hashtable rejects null
        // keys and values.
        if ((id == null) || (ct == null)) {
            return;
        }
        encryptedDataTable.put(id, ct);
    }

    /**
     * Get ciphertext, or null if none is stored for the id.
     *
     * @param id the element/node to get the ciphertext for. Must have a valid
     *           ID attribute.
     */
    public byte[] getCipherText(String id) {
        if (id == null) {
            return null;
        }
        return (byte[]) encryptedDataTable.get(id);
    }

    /**
     * Set URI to element containing ciphertext.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param matchingId Object used to retrieve a specific EncryptedData
     *                   structure
     * @param uri uri
     */
    public void setCipherURI(Object matchingId, String uri)
            throws EncryptorException {
        try {
            // A missing entry makes de null; the NullPointerException is caught below and reported
            // as "Encryptor.16".
            EncryptedDataEntry de = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(matchingId);
            de.setCipherURI(uri);
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.16", e);
        }
    }

    /**
     * Set the ID attribute for the EncryptedData element.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param matchingId Object used to retrieve a specific EncryptedData
     *                   structure
     * @param cryptId    ID attribute for the EncryptedData element
     */
    public void setEncryptedDataId(Object matchingId, String cryptId)
            throws EncryptorException {
        try {
            EncryptedDataEntry de = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(matchingId);
            de.setEncryptedDataId(cryptId);
        } catch (EncryptedTypeException e) {
            throw new EncryptorException("Encryptor.07", e);
        } catch (NullPointerException exp) {
            throw new EncryptorException("Encryptor.07", exp);
        }
    }

    /**
     * Set the recipient whose certificate is used for the key of the
     * given EncryptedData structure.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param matchingId Object used to retrieve a specific EncryptedData
     *                   structure
     * @param recipient  the certificate of the recipient
     */
    public void setRecipient(Object matchingId, X509Certificate recipient)
            throws EncryptorException {
        try {
            EncryptedDataEntry de = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(matchingId);
            // With an existing entry the recipient is added to its element set, so repeated calls
            // build a list of recipients for one EncryptedData.
            if (de != null) {
                de.getElementSet().addRecipient(recipient);
            } else {
                // No entry yet: a new element set is created for matchingId. It is not stored in a
                // local, so the constructor and setMatchingId must be what make it reachable
                // later.
                ElementSetState er = new ElementSetState(this);
                er.setMatchingId(matchingId);
                er.addRecipient(recipient);
            }
        } catch (EncryptedDataException e) {
            throw new EncryptorException("Encryptor.05", e);
        }
    }

    /**
     * Encrypts all added elements. Before calling this method all target
     * elements and recipients must have been identified.
     * Returns true if any element set was encrypted.
     */
    public boolean encrypt() throws EncryptorException {
        boolean result = false;
        try {
            Vector rp = super.getRecipientList();
            ElementSetState er = null;
            // Every element set is asked to encrypt; result reports whether any ended up
            // encrypted, so sets without recipients do not fail the whole call.
            for (int i = 0; i < rp.size(); i++) {
                er = (ElementSetState) rp.elementAt(i);
                er.encrypt();
                if (er.isEncrypted()) {
                    result = true;
                }
            }
            // The counter fires once per call, not once per encrypted set, and not at all when
            // nothing was encrypted.
            if (result)
                XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_ENCRYPTION);
            return result;
        } catch (Exception e) {
            // Any failure in any set aborts the loop; sets already processed stay encrypted.
            throw new EncryptorException("Encryptor.04", e);
        }
    }

    /**
     * Encrypt the data matching the input stream & return its
     * EncryptedData element.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param msg Object used to retrieve a specific EncryptedData
     *            structure
     */
    public Element encryptBinary(InputStream msg) throws EncryptorException {
        try {
            EncryptedDataEntry tmp = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(msg);
            // Thrown inside the try, so the caller sees "Encryptor.03" with "Encryptor.11" as its
            // cause.
            if (tmp == null) {
                throw new EncryptorException("Encryptor.11");
            }
            tmp.encrypt();
            XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_ENCRYPTION);
            return tmp.getEncryptedDataElement();
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.03", e);
        }
    }

    /**
     * Same as encryptBinary(InputStream) but keyed by a string registered in the EncryptedData
     * map.
     */
    public Element encryptBinary(String element) throws EncryptorException {
        try {
            EncryptedDataEntry tmp = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(element);
            if (tmp == null) {
                throw new EncryptorException("Encryptor.11");
            }
            tmp.encrypt();
            XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_ENCRYPTION);
            return tmp.getEncryptedDataElement();
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.03", e);
        }
    }

    /**
     * Debug listing; it casts every key to Element, so a map that also holds stream or string keys
     * makes it throw ClassCastException.
     */
    private void dumpEncryptedData() {
        Hashtable map = super.getEncryptedDataMap();
        Enumeration enum1 = map.keys();
        while (enum1.hasMoreElements()) {
            Element ke = (Element) enum1.nextElement();
            EncryptedItem obj = (EncryptedDataEntry) map.get(ke);
            System.out.println("key element:    " + ke.getAttribute("Id"));
            System.out.println("EncryptedData : " + ((EncryptedDataEntry) obj).m_id);
        }
        System.out.println("done");
    }

    /**
     * Replaces all children of the element with its EncryptedData
     * and updates the EncryptedData map.
     * <p>
     * Details: Throws <code>EncryptionHandlerException</code>.
     *
     * @param in in
     */
    public void updateContent(Element in) throws EncryptionHandlerException {
        // An element not in the map leaves fe null, and the loop below still strips the children
        // before the NullPointerException, leaving the element empty.
        EncryptedDataEntry fe = (EncryptedDataEntry) super.getEncryptedDataMap()
                .get(in);
        // Remove all nodes
        while (in.hasChildNodes()) {
            // Always remove item(0): the live NodeList shrinks after each removal, so indexing
            // forward would skip nodes.
            org.w3c.dom.Node a_child = in.getChildNodes().item(0);
            in.removeChild(a_child);
        }
        // Add the element
        in.appendChild(fe.getEncryptedDataNode());
        fe.markUpdated();
        // update EncryptedDataMap
        super.getEncryptedDataMap().remove(in);
        super.getEncryptedDataMap().put(fe.getEncryptedDataNode(), fe);
    }

    /**
     * Encrypt the content of the target element & return its
     * EncryptedData element.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param in in
     */
    public Element encryptContent(Element in) throws EncryptorException {
        try {
            EncryptedDataEntry fe = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(in);
            if (fe == null) {
                throw new EncryptorException("Encryptor.11");
            }
            // An entry with no type yet becomes Content; an entry already set to Element
            // encryption is rejected below rather than changed.
            if (fe.getType() == null) {
                fe.setContentOnly(true);
            }
            if (!fe.getType()
                    .equals("http://www.w3.org/2001/04/xmlenc#Content")) {
                throw new EncryptorException("Encryptor.21");
            }
            fe.encrypt();
            XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_ENCRYPTION);
            return fe.getEncryptedDataElement();
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.03", e);
        }
    }

    /**
     * Replaces the element in its document with its EncryptedData
     * and updates the EncryptedData map.
     * <p>
     * Details: Throws <code>EncryptionHandlerException</code>.
     *
     * @param in in
     */
    public void updateElement(Element in) throws EncryptionHandlerException {
        EncryptedDataEntry fe = (EncryptedDataEntry) super.getEncryptedDataMap()
                .get(in);
        // The element must still have a parent; a detached element or document root without one
        // makes getParentNode return null and this throws.
        in.getParentNode().replaceChild(fe.getEncryptedDataNode(), in);
        fe.markUpdated();
        // update EncryptedDataMap
        super.getEncryptedDataMap().remove(in);
        super.getEncryptedDataMap().put(fe.getEncryptedDataNode(), fe);
    }

    /**
     * Encrypt the target element & return its EncryptedData element.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param in in
     */
    public Element encryptElement(Element in) throws EncryptorException {
        try {
            EncryptedDataEntry fe = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(in);
            if (fe == null) {
                throw new EncryptorException("Encryptor.11");
            }
            // An untyped entry defaults to Element encryption; one already set to Content is
            // rejected with "Encryptor.18".
            if (fe.getType() == null) {
                fe.setContentOnly(false);
            }
            if (!fe.getType()
                    .equals("http://www.w3.org/2001/04/xmlenc#Element")) {
                throw new EncryptorException("Encryptor.18");
            }
            fe.encrypt();
            XMLEncCounter.getInstance().trigger(XMLEncCounter.XML_ENCRYPTION);
            return fe.getEncryptedDataElement();
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.02", e);
        }
    }

    /**
     * Set ID prefix for each EncryptedData.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param ID ID prefix for each EncryptedData
     */
    public void setEncryptedDataBaseID(String ID)
            throws EncryptorException {
        this.encryptedDataBaseID = ID;
    }

    public String getEncryptedDataBaseID() {
        return this.encryptedDataBaseID;
    }

    /**
     * set prefix used to create ID string for the EncryptedKey element
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param ekID ekID
     */
    public void setEncryptedKeyBaseID(String ekID)
            throws EncryptorException {
        this.encryptedKeyBaseID = ekID;
    }

    public String getEncryptedKeyBaseID() {
        return this.encryptedKeyBaseID;
    }

    /**
     * Set the symmetric algorithm URI.
     *
     * @param symmetricAlgorithm symmetricAlgorithm
     */
    public void setSymmetricAlgorithm(String symmetricAlgorithm) {
        this.symmetricAlgorithm = symmetricAlgorithm;
    }

    /**
     * Get symmetric algorithm used to encrypt the content.
     *
     * @param in in
     */
    public String getSymmetricAlgorithm(Element in)
            throws EncryptorException {
        try {
            EncryptedItem ee = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(in);
            if (ee == null) {
                throw new EncryptorException("Encryptor.09");
            }
            // Reads the algorithm stored on this entry's element set, which can differ from the
            // instance default returned by getSymmetricAlgorithm().
            return ee.getElementSet().getEncryptionMethod().getURI()
                    .toString();
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.01", e);
        }
    }

    /**
     * Get the symmetric algorithm URI.
     */
    public String getSymmetricAlgorithm() {
        return this.symmetricAlgorithm;
    }

    /**
     * Sets the symmetric and key encryption key
     * <p>
     * Details: Throws <code>EncryptionHandlerException</code>.
     *
     * @param matchingId    matchingId
     * @param contentKey    contentKey
     * @param keyKey        keyKey
     */
    public void setKeyEncryptionKey(Object matchingId, SecretKey contentKey,
                                    byte[] keyKey)
            throws EncryptionHandlerException {
        // The key is stored on the handler before the lookup, so it is kept even if the
        // element-set step below throws.
        super.storeKeyEncryptionKey(keyKey, contentKey);
        try {
            ElementSetState er = null;
            EncryptedDataEntry de = (EncryptedDataEntry) super.getEncryptedDataMap()
                    .get(matchingId);
            if (de != null) {
                er = de.getElementSet();
            } else {
                // As in setRecipient, an unknown matchingId gets a fresh element set that this
                // method does not store itself.
                er = new ElementSetState(this);
                er.setMatchingId(matchingId);
            }
            er.setKeyEncryptionKey(keyKey);
        } catch (EncryptedDataException e) {
            throw new EncryptorException("Encryptor.20", e);
        }
    }

    /**
     * Set the key encryption algorithm URI.
     * <p>
     * Details: Throws <code>EncryptorException</code>.
     *
     * @param algorithm algorithm
     */
    public void setEncryptedKeyAlgorithm(String algorithm)
            throws EncryptorException {
        this.encryptedKeyAlgorithm = algorithm;
    }

    /**
     * Gets the key encryption algorithm used when sending a symmetric key to
     * recipients of this document.
     */
    public String getEncryptedKeyAlgorithm() {
        return this.encryptedKeyAlgorithm;
    }

    /**
     * Accessor for trustmanager
     */
    public Trustmanager getTrustmanager() {
        return this.trustmanager;
    }

    /**
     * Set the trust manager for later validation of recipient
     * certificates.
     *
     * @param tm tm
     */
    public void setTrustmanager(Trustmanager tm) {
        this.trustmanager = tm;
    }

    /**
     * Create a trust manager loaded from the given user, who must be
     * logged in.
     *
     * @param user user
     */
    public void setTrustmanager(User user)
            throws UserNotLoggedInException {
        // The new trust manager replaces any earlier one before load runs, so a failed load leaves
        // an unloaded manager in place.
        this.trustmanager = new Trustmanager();
        this.trustmanager.load(user);
    }

    /**
     * Constructor for an object that wraps up the elements to be encrypted.
     * <p>
     * Details: Throws <code>EncryptionHandlerException</code>.
     *
     * @param initializer initializer
     * @param msg         msg
     */
    public Encryptor(XMLEInit initializer, InputStream msg)
            throws EncryptionHandlerException {
        // Defaults must match the other constructor: "EK" and "ED" id prefixes and RSA-OAEP key
        // transport.
        super(initializer, msg);
        this.encryptedKeyBaseID = "EK";
        this.encryptedDataBaseID = "ED";
        this.encryptedKeyAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
        this.trustmanager = null;
        this.processor = null;
        this.encryptedDataTable = new Hashtable(5, 0.75f);
        try {
            // Created last because it is handed this; it then sees the fields set just above.
            this.processor = new DecryptionState(this);
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.14", e);
        }
    }

    /**
     * This constructor may be used where an application has composed a new
     * document and wants to encrypt it.
     * <p>
     * Details: Throws <code>EncryptorException</code>, <code>EncryptionHandlerException</code>.
     *
     * @param initializer initializer
     */
    public Encryptor(XMLEInit initializer)
            throws EncryptorException, EncryptionHandlerException {
        // Same defaults as the stream constructor, with no source document parsed.
        super(initializer);
        this.encryptedKeyBaseID = "EK";
        this.encryptedDataBaseID = "ED";
        this.encryptedKeyAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
        this.trustmanager = null;
        this.processor = null;
        this.encryptedDataTable = new Hashtable(5, 0.75f);
        try {
            this.processor = new DecryptionState(this);
        } catch (Exception e) {
            throw new EncryptorException("Encryptor.14", e);
        }
    }

}
