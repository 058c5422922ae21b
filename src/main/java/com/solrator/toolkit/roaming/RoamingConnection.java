package com.solrator.toolkit.roaming;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * A roaming message connection over a socket (plain or TLS); the client and the stand-in Roaming Server
 * both use it. Each message is framed as
 * <pre>
 *   byte    version (1)
 *   byte    operation
 *   byte    message type
 *   byte    identifier type (how the sender wants a login confirmed; 0 from a client)
 *   byte    flags (1: the body is encrypted)
 *   uint32  body length, big-endian
 *   body
 * </pre>
 * After enableEncryption every body sent is encrypted, as cipher(SHA-1(body) || body), and every body
 * received must be: one that does not decrypt, or whose digest does not match, is reported as a
 * RoamingException caused by a BadPaddingException or IllegalBlockSizeException (a wrong key, i.e. a
 * wrong password).
 */
public class RoamingConnection implements RoamingTransport {

    static final int VERSION = 1;
    static final int ENCRYPTED = 1;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private Cipher cipher;
    private Key key;
    private AlgorithmParameters params;
    private int identifierType;
    private int peerIdentifierType;

    public RoamingConnection(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Encrypts every body from now on.
     *
     * @param params the cipher's parameters (e.g. its IV), null if it has none
     */
    public void enableEncryption(Cipher cipher, Key key, AlgorithmParameters params) throws RoamingException {
        try {
            // Initialised here so a bad key or bad parameters fail at once, not at the first send.
            cipher.init(Cipher.ENCRYPT_MODE, key, params);
        } catch (GeneralSecurityException e) {
            throw new RoamingException("Cannot encrypt with " + cipher.getAlgorithm() + ": " + e.getMessage(), e);
        }
        this.cipher = cipher;
        this.key = key;
        this.params = params;
    }

    /**
     * How the login is to be confirmed, as the peer's last message asked: 0 with the user id's bytes, 1
     * with the DER BMPString of the user id, any other value with the confirmation the server sent.
     */
    public int getIdentifierType() {
        return peerIdentifierType;
    }

    /** The identifier type this side puts in its messages. */
    public void setIdentifierType(int identifierType) {
        this.identifierType = identifierType;
    }

    public synchronized void send(int operation, int messageType, byte[] body) throws IOException, RoamingException {
        if (cipher != null) {
            try {
                // Re-initialised for every message, so each body is encrypted from the same
                // starting state, independent of earlier messages. decrypt does the same, and both
                // sides must.
                cipher.init(Cipher.ENCRYPT_MODE, key, params);
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(body);
                // The plain text is the 20-byte SHA-1 digest followed by the body. For example, a
                // 100-byte body becomes 120 bytes before padding.
                byte[] plain = Arrays.copyOf(digest, digest.length + body.length);
                System.arraycopy(body, 0, plain, digest.length, body.length);
                body = cipher.doFinal(plain);
            } catch (GeneralSecurityException e) {
                throw new RoamingException("Cannot encrypt the roaming message", e);
            }
        }
        out.writeByte(VERSION);
        out.writeByte(operation);
        out.writeByte(messageType);
        out.writeByte(identifierType);
        out.writeByte(cipher != null ? ENCRYPTED : 0);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    public synchronized RoamingMessage receive() throws IOException, RoamingException {
        // Every header byte is read unsigned, as 0 to 255.
        int version = in.readUnsignedByte();
        if (version != VERSION)
            throw new RoamingException("Not a roaming message (version " + version + ")");
        int operation = in.readUnsignedByte();
        int messageType = in.readUnsignedByte();
        int identType = in.readUnsignedByte();
        boolean encrypted = (in.readUnsignedByte() & ENCRYPTED) != 0;
        // readInt is signed, so a length of 2^31 or more arrives negative and is rejected. Any
        // other length is allocated before the body is checked.
        int length = in.readInt();
        if (length < 0)
            throw new RoamingException("Bad roaming message length " + length);
        byte[] body = new byte[length];
        // The body is read in full before the encryption check, so the stream is left at the start
        // of the next message.
        in.readFully(body);
        if (encrypted != (cipher != null))
            throw new RoamingException(encrypted ? "Encrypted roaming message before a key was agreed"
                    : "Unencrypted roaming message after a key was agreed");
        if (encrypted)
            body = decrypt(body);
        // Set only once a message has been accepted and decrypted.
        peerIdentifierType = identType;
        return new RoamingMessage(new Header(operation, messageType, identType, encrypted), body);
    }

    private byte[] decrypt(byte[] body) throws RoamingException {
        byte[] plain;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            plain = cipher.doFinal(body);
        } catch (GeneralSecurityException e) {
            throw new RoamingException("Cannot decrypt the roaming message", e);
        }
        byte[] digest;
        try {
            // The digest covers everything after the first 20 bytes. A plain text shorter than 20
            // bytes gets the digest of empty input here and is then rejected below, so no index
            // error occurs.
            digest = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(plain, Math.min(20, plain.length), plain.length));
        } catch (GeneralSecurityException e) {
            throw new RoamingException("Cannot decrypt the roaming message", e);
        }
        // The BadPaddingException cause makes a digest mismatch look like a failed decryption,
        // which callers treat as a wrong key.
        if (plain.length < 20 || !MessageDigest.isEqual(digest, Arrays.copyOf(plain, 20)))
            throw new RoamingException("Cannot decrypt the roaming message",
                    new BadPaddingException("The decrypted message does not match its digest"));
        return Arrays.copyOfRange(plain, 20, plain.length);
    }

    /**
     * A message that does not match is still consumed; it is lost when this throws.
     */
    public synchronized RoamingMessage receive(int operation, int messageType) throws IOException, RoamingException {
        RoamingMessage message = receive();
        if (message.getHeader().getOperation() != operation || message.getHeader().getMessageType() != messageType)
            throw new RoamingException("Unexpected roaming message: operation " + message.getHeader().getOperation()
                    + ", type " + message.getHeader().getMessageType() + " instead of operation " + operation + ", type "
                    + messageType);
        return message;
    }

    public void close() {
        try {
            // Closing the socket also closes the streams taken from it.
            socket.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
