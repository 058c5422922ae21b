/*
 * Logs a user into a roaming server and returns the user's decrypted files. retrieveFiles runs
 * performLogin, which may first read an encryption-info value and an encrypted profile from an
 * LDAP directory, then opens a socket, sends a PAKE login request and checks the reply type. It
 * then finishes the PAKE exchange, switches the connection to encryption, derives the profile key
 * from the encrypted reply, decrypts the profile and sends a confirmation. retrieveFiles then
 * decrypts the other server-supplied files with the same profile key before destroying it. The
 * steps pass state through instance fields, so they must run in this order, once per object.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.ASN1;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 *  Retrieves an entrust user's entrust files from the Roaming Server.
 */
public class RoamingFileRetriever {
    /**
     * Used as the directory search value, mixed into the PAKE password encoding, sent as a
     * BMPString identifier and used in the login confirmation.
     */
    private String roamingId;
    private RoamingConfiguration configuration;
    /**
     * Set by deriveProfileKey and read by decryptFile; destroyed in retrieveFiles once every file
     * has been decrypted.
     */
    private SecretKey profileKey;
    /**
     * Filled only in directory mode, where it is sent back to the server as an OCTET STRING
     * identifier in the login request.
     */
    private byte[] fileEncInfo;
    /**
     * Holds the encrypted profile from the directory, then the decrypted profile after
     * performLogin, then the ISO-8859-1 round-tripped copy added to the result.
     */
    private byte[] roamingProfile;
    /**
     * The algorithm named inside the wrapped-key structure, not the configuration's transport
     * algorithm; used with profileKey to decrypt files.
     */
    private AlgorithmID cipherAlgorithm;
    private PakeClient pakeClient;
    private RoamingConnection connection;
    /**
     * Decoder of the encrypted login reply, kept so performLogin can read the returned files and
     * sendLoginConfirmation can read the server's confirmation value.
     */
    private RoamingResponseDecoder response;
    /**
     * First the encrypted files sent by the server, then replaced in retrieveFiles by a new
     * collection of decrypted files.
     */
    private EntrustFiles files;

    /**
     *  Given a roaming user id and the configuration, this loads the entrustRoamFileEncInfo and the entrustRoamingProfile
     *  from the directory. These are later used to retrieve the user's roaming information.
     */
    private void loadDirectoryEntry (JNDIDirectory directory) throws RoamingException {
        // Fails before any search when no directory is configured or it cannot be reached.
        if(directory == null || !directory.isAvailable()){
            throw new RoamingException("Could not connect to the Directory");
        }

        NamingEnumeration results = null;
        String entryDN = null;

        try {
            // The roaming id is escaped so characters such as * or parentheses cannot change the
            // LDAP filter; for example "a*b" is searched as "a\2ab".
            results = directory.Search(configuration.getRoamSearchBase(), configuration.getRoamingIDField() + "=" + escapeFilterValue(roamingId));
            // Only the first match supplies the DN; the later hasMore check rejects an id that
            // matches more than one entry.
            if ((results != null) && results.hasMore()) {
                SearchResult result = (SearchResult) results.next();
                Context context = (Context) result.getObject();
                entryDN = context.getNameInNamespace();
            }

            if (entryDN == null || (entryDN.length() == 0)) {
                throw new RoamingException("No Directory entry found for user with Roaming ID " + roamingId);
            }

            // results cannot be null here, because a non-empty entryDN is set only after results
            // was iterated.
            if (results.hasMore()) {
                throw new RoamingException("Multiple entries found for user Roaming ID " + roamingId);
            }

        } catch (NamingException e) {
            throw new RoamingException("Failed to find Directory entry for user Roaming ID " + roamingId, e);
        }

        byte[][] attrValue;
        try {
            attrValue = directory.getAttr(entryDN, "entrustRoamFileEncInfo");
        } catch (NamingException e1) {
            throw new RoamingException("Error in searching for attribute entrustRoamFileEncInfo.", e1);
        }
        // Exactly one attribute value is required; both a missing attribute and several values are
        // rejected.
        if (attrValue == null || attrValue.length != 1) {
            throw new RoamingException("Failed to find attribute: entrustRoamFileEncInfo");
        }

        this.fileEncInfo = attrValue[0];

        byte[][] profValue;
        try {
            profValue = directory.getAttr(entryDN, "entrustRoamingProfile");
        } catch (NamingException e1) {
            throw new RoamingException("Error in searching for attribute entrustRoamingProfile", e1);
        }
        if (profValue == null || (profValue.length != 1)) {
            throw new RoamingException("Failed to find attribute: entrustRoamingProfile");
        }

        this.roamingProfile = profValue[0];
    }

    /*
     * 	 Given the password and the roaming user id, this computes the PAKE value
     * 	 sent to the roaming server in the login request.
     */
    private ByteArray derivePasswordKey (SecureStringBuffer password) throws RoamingException {
        // The encoded password is wiped in the finally block even if createRequest throws, so only
        // the PAKE request value outlives this method.
        ByteArray pw = PakeClient.encodePassword(this.roamingId, password);

        try {
            return this.pakeClient.createRequest(pw);
        } finally {
            pw.wipe();
        }
    }

    /**
     * Builds a SEQUENCE of the configured cipher algorithm, a user identifier, the PAKE value and
     * a SET of requested file types, then sends it. pakeClient must already exist, because
     * derivePasswordKey uses it.
     */
    private void sendLoginRequest (SecureStringBuffer password) throws IOException, RoamingException {
        // Create the LoginAuthInfo and put this into the message and send
        ByteArray passwordKey = derivePasswordKey(password);
        SEQUENCE request = null;

        byte[] bytes = null;

        request = new SEQUENCE();
        request.addComponent(configuration.getCipherAlgorithm().toASN1Object());

        ChoiceOfUserInfo identifier = new ChoiceOfUserInfo();
        try {
            // Directory mode identifies the user by the fileEncInfo octets read from the
            // directory; server mode sends the roaming id as a BMPString.
            if (!configuration.getFilesFromServer()) {
                identifier.decode(new OCTET_STRING(fileEncInfo));
            }
            else {
                identifier.decode(new BMPString(this.roamingId));
            }
        }
        catch (CodingException e) {
            throw new RoamingException("Failed creating roaming login request.", e);
        }

        request.addComponent(identifier.toASN1Object());

        OCTET_STRING passwd = new OCTET_STRING(passwordKey.getArray());
        request.addComponent(passwd);
        // Directory mode requests no files, since the profile came from the directory; server mode
        // requests six file types, including the profile.
        if (!configuration.getFilesFromServer()) {
            SET filesDesc = new SET();
            request.addComponent(filesDesc);
        }
        else {
            SET filesDesc = new SET();
            filesDesc.addComponent(EntrustFileContentType.entrustRoamingCAPAB);
            filesDesc.addComponent(EntrustFileContentType.entrustRoamingEOP);
            filesDesc.addComponent(EntrustFileContentType.entrustRoamingPAB);
            filesDesc.addComponent(EntrustFileContentType.entrustRoamingProfile);
            filesDesc.addComponent(EntrustFileContentType.entrustRoamingRecipList);
            filesDesc.addComponent(EntrustFileContentType.entrustRoamingSLA);
            request.addComponent(filesDesc);
        }

        ASN1 req = null;
        try {
            req = new ASN1(request);
        }
        catch (CodingException e) {
            throw new RoamingException("Failed encoding loginAuthInfo. " + e.getMessage());
        }

        bytes = req.toByteArray();

        // The login confirmation later goes out with the same two header values.
        this.connection.send(1, 3, bytes);
    }

    /**
     * Decrypts with profileKey and cipherAlgorithm, so deriveProfileKey must have run first.
     * BadPaddingException is rethrown unwrapped so that retrieveFiles can report it as a bad
     * password; every other failure is wrapped in a RoamingException.
     */
    private byte[] decryptFile (byte[] encryptedFile) throws RoamingException, BadPaddingException {
        try {
            Cipher cipher = cipherAlgorithm.getCipherInstance();
            cipher.init(Cipher.DECRYPT_MODE, profileKey, cipherAlgorithm.getAlgorithmParameters());
            return cipher.doFinal(encryptedFile);
        }
        catch (BadPaddingException bpe) {
            throw bpe;
        }
        catch (Exception e) {
            throw new RoamingException("Could not decrypt roaming file", e);
        }
    }

    /**
     * Expects a DER SEQUENCE of cipher algorithm, encrypted key, seed and MAC algorithm. The seed
     * goes through ExtendedHasher to give a CAST5 key and then an 8-byte IV, which decrypt the
     * encrypted key in CBC mode. The result becomes profileKey under the cipher algorithm's name.
     */
    private void deriveProfileKey(byte[] encryptedProfile) throws CodingException, RoamingException {
        SEQUENCE keyEnc = (SEQUENCE) DerCoder.decode(encryptedProfile);
        AlgorithmID cipherAlgorithm = new AlgorithmID(keyEnc.getComponentAt(0));
        OCTET_STRING encryptedKey = (OCTET_STRING) keyEnc.getComponentAt(1);
        OCTET_STRING seed = (OCTET_STRING) keyEnc.getComponentAt(2);
        AlgorithmID macAlgorithm = new AlgorithmID(keyEnc.getComponentAt(3));

        // Only the one MAC algorithm identifier is accepted, since the parameter layout read below
        // is assumed to match it.
        if(!macAlgorithm.getAlgorithm().getID().equals("1.2.840.113533.7.66.11")){ //CAST5-MAC
            throw new RoamingException("Invalid wrapKeyAlg: "
                                       + macAlgorithm.toString() + " "
                                       + macAlgorithm.getAlgorithm().getID() + ". "
                                       + "CAST5MAC expected");
        }
        // The second parameter component gives the MAC key length in bits; it is divided by 8
        // below to get a byte count.
        INTEGER macKeyLength = (INTEGER) ((SEQUENCE) macAlgorithm.getParameter()).getComponentAt(1);

        byte[] strippedSeed;

        try {
            strippedSeed = seed.getWholeValue();
        }
        catch (IOException e) {
            throw new RoamingException("Could not decode profile decryption key", e);
        }

        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(strippedSeed);
        // A key length of 128 bits, for example, asks the hasher for 128 / 8 = 16 key bytes.
        byte[] macKey = hasher.getOutput(((BigInteger) macKeyLength.getValue()).intValue() / 8, 2000);
        SecretKey macK = new SecretKey(macKey, "CAST5");

        // The IV is drawn from the same hasher after the key, with the same second argument.
        byte[] iv = hasher.getOutput(8, 2000);
        CAST128ParameterSpec ivSpec = new CAST128ParameterSpec(128, iv);

        byte[] profileKey = null;

        try {
            // Uses the named JCE provider, so that provider must be registered or the catch below
            // reports a decoding failure.
            Cipher cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
            cipher.init(Cipher.DECRYPT_MODE, macK, ivSpec);
            profileKey = cipher.doFinal(encryptedKey.getWholeValue());
        }
        catch (Exception e) {
            throw new RoamingException("Could not decode profile decryption key", e);
        }

        // Naming the key after the wrapped algorithm lets the cipher from
        // cipherAlgorithm.getCipherInstance accept it in decryptFile.
        this.profileKey = new SecretKey(profileKey, cipherAlgorithm.getName());
        this.cipherAlgorithm = cipherAlgorithm;
    }

    /**
     * Keeps the decoder in the response field for later steps. It rejects any nonzero result code
     * and returns the response data bytes, which performLogin passes to deriveProfileKey as the
     * wrapped profile key.
     */
    private byte[] processPakeResponse (byte[] response) throws CodingException, IOException, RoamingException {
        this.response = new RoamingResponseDecoder(response);

        RoamResult status = this.response.getResult();

        if (status.getResultCode() != 0) {
            throw new RoamingException(status.getResultMessage() + " error code " + status.getErrorCode());
        }

        return this.response.getResponseData().getWholeValue();
    }

    private void sendLoginConfirmation() throws RoamingException, IOException {
        byte[] confirmation = null;
        // The identifier type reported by the connection decides the confirmation. Type 0 sends
        // the id's bytes in the platform default charset and type 1 a DER BMPString. Any other
        // type sends the server's confirmation octets, or an empty array when there are none.
        int identType = this.connection.getIdentifierType();
        if (identType == 0) {
            confirmation = roamingId.getBytes();
        }
        else if (identType == 1) {
            //BMPString
            confirmation = DerCoder.encode(new BMPString(roamingId));
        }
        else {
            OCTET_STRING part3 = this.response.getConfirmation();
            if (part3 == null) {
                confirmation = new byte[0];
            }
            else {
                confirmation = part3.getWholeValue();
            }
        }
        this.connection.send(1, 3, confirmation);
    }

    /**
     * Runs the login phases in a fixed order; each one needs fields set by the one before. A
     * padding failure during profile decryption escapes as BadPaddingException for retrieveFiles
     * to handle.
     */
    private void performLogin (SecureStringBuffer password) throws UserBadPasswordException, RoamingException, IOException, BadPaddingException {
        /* Phase 1: load the needed stuff from the directory. */
        if (!configuration.getFilesFromServer()) {
            JNDIDirectory directory = configuration.getDirectory();
            try {
                loadDirectoryEntry(directory);
            }
            finally {
                try {
                    // The directory is closed even when the lookup throws; a close failure is
                    // ignored so it cannot hide the lookup result.
                    directory.close();
                }
                catch (NamingException e) {}
            }
        }

        /* Phase 2: Connect to the roaming server */
        Socket socket;
        try {
            socket = new Socket(configuration.getRoamingServerIP(), configuration.getRoamingServerPort());
            // A 60-second read timeout makes a silent server raise an IOException during receive
            // instead of blocking forever.
            socket.setSoTimeout(60000);
            connection = new RoamingConnection(socket);
        }
        catch (IOException e) {
            throw new RoamingException("Failed to connect to the Roaming Server.", e);
        }

        /* Phase 3: Send a login request */
        this.pakeClient = new PakeClient();

        this.sendLoginRequest(password);

        /* Phase 4: Wait for a response from the roaming server. */

        RoamingTransport.RoamingMessage serverMessage = this.connection.receive();

        // Type 4 carries a failure result and type 2 is the only accepted success reply. Result
        // code 6 is reported as too many failed attempts, and error codes -1652 and -10176 both as
        // missing roaming information for this id.
        if (serverMessage.getHeader().getMessageType() == 4) {
            // Failed pake exchange
            // decode the response
            RoamingResponseDecoder failure = null;

            try {
                failure = new RoamingResponseDecoder(serverMessage.getBody());
            }
            catch (CodingException e) {
                throw new RoamingException("Failed decoding PAKE response.", e);
            }

            RoamResult rr = failure.getResult();
            if (rr.getResultCode() == 6) {
                throw new RoamingException("The Roaming Server refused to allow the login because there have been too many failed login attempts");
            }
            else if (rr.getErrorCode().equalsIgnoreCase("-1652") ||
                     rr.getErrorCode().equalsIgnoreCase("-10176")) {
                throw new RoamingException("The Roaming Server could not find roaming information for the roaming user id " + roamingId);
            }
            else {
                throw new RoamingException("Roaming Server could not complete the login: " + rr.getResultMessage() + ", status code = " + rr.getResultCode() + " error code = " + rr.getErrorCode());
            }
        }
        else if (serverMessage.getHeader().getMessageType() != 2) {
            // Invalid response
            throw new RoamingException("Invalid response received from Roaming Server. Expected message type 2, but received " + serverMessage.getHeader().getMessageType());
        }

        /* Phase 5: Process the request */
        try {
            // The server's PAKE reply and the configured parameters complete the exchange. The key
            // derived from it then encrypts the connection with the configured cipher algorithm.
            this.pakeClient.processResponse(serverMessage.getBody(), this.configuration.getPakeParameters());
        }
        catch (Exception e) {
            throw new RoamingException("Failed PAKE update. " + e.getMessage());
        }
        SecretKey key = this.pakeClient.deriveKey(this.configuration.getKeyType());

        try {
            Cipher cipher = this.configuration.getCipherAlgorithm().getCipherInstance();
            connection.enableEncryption(cipher, key, this.configuration.getCipherAlgorithm().getAlgorithmParameters());

        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RoamingException("Could not communicate with Roaming Server", nsae);
        }

        RoamingTransport.RoamingMessage response = null;

        try {
            // This is the first encrypted message. The code reads a padding or block-size failure
            // while decrypting it as a wrong password; any other failure is rethrown unchanged.
            response = connection.receive(1, 4); //throws RoamingException
        }
        catch (RoamingException re) {
            if (re.getCause() instanceof BadPaddingException ||
                re.getCause() instanceof IllegalBlockSizeException) {
                throw new UserBadPasswordException("Could not retrieve files from Roaming Server due to a bad password");
            }

            throw re;
        }

        byte[] profileWrapKey = null;
        try {
            profileWrapKey = this.processPakeResponse(response.getBody());
            byte[] encryptedProfile = null;
            // Server mode takes the encrypted profile from the returned files; directory mode uses
            // the copy loaded in phase 1.
            if (configuration.getFilesFromServer()) {
                files = new EntrustFiles();
                files.decode(this.response.getFiles());
                encryptedProfile = files.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
            }
            else {
                encryptedProfile = this.roamingProfile;
            }
            // The key must be derived before decryptFile runs. A BadPaddingException here reaches
            // retrieveFiles and becomes UserBadPasswordException.
            this.deriveProfileKey(profileWrapKey);
            this.roamingProfile = this.decryptFile(encryptedProfile);
        }
        catch (CodingException e) {
            throw new RoamingException("Failed decrypting profile.", e);
        }

        try {
            // The confirmation is sent only after the profile decrypted successfully, so a failed
            // decryption never sends one.
            this.sendLoginConfirmation();
        }
        catch (IOException e) {
            throw new RoamingException("Failed sending login confirmation.", e);
        }
    }

    /**
     * Retrieves the user's encrypted Entrust files from the Roaming Server, decrypts them, and returns them.
     * <br />
     * The user's profile is returned, together with the CA PAB, PAB, recipient list, SLA and EOP files
     * where the server supplied them.
     * <br />
     * This object should not be reused to retrieve files for another user. A new object must be created.
     * @param password the user's password
     * @return the user's Entrust Files
     * @throws RoamingException if the Roaming Server could not be reached, or there was some other low-level error
     * @throws UserBadPasswordException if the password was incorrect
     */
    public EntrustFiles retrieveFiles (SecureStringBuffer password) throws UserBadPasswordException, RoamingException {
        try {
            // Wrong-password padding failures and I/O errors, including read timeouts, are turned
            // into the two exception types this method declares.
            performLogin(password);
        }
        catch (BadPaddingException bpe) {
            throw new UserBadPasswordException("Could not retrieve roaming profile, most likely due to an incorrect password");
        }
        catch (IOException ioe) {
            throw new RoamingException("Error communicating with Roaming Server", ioe);
        }
        finally {
            // Runs on success and failure alike, so the socket is closed and the PAKE state
            // cleared before any files are processed.
            if (connection != null) {
                connection.close();
            }
            if (this.pakeClient != null) {
                this.pakeClient.clear();
                pakeClient = null;
            }
        }

        //set up a new set of files based on what we were supplied.
        if (this.files != null) {
            EntrustFiles newFiles = this.files;
            this.files = new EntrustFiles();

            // The profile is left out of this list because performLogin already decrypted it; it
            // is added separately below.
            ObjectID[] fileIds = new ObjectID[] {
                EntrustFileContentType.entrustRoamingCAPAB,
                EntrustFileContentType.entrustRoamingPAB,
                EntrustFileContentType.entrustRoamingRecipList,
                EntrustFileContentType.entrustRoamingSLA,
                EntrustFileContentType.entrustRoamingEOP
            };

            // Each file type the server did not return is skipped. Any failure while decrypting or
            // adding a file silently drops that file, so the result may hold fewer than five of
            // these files.
            for (int i = 0; i < fileIds.length; i++) {
                try {
                    OCTET_STRING encryptedFile = newFiles.getFile(fileIds[i]);
                    if (encryptedFile == null) {
                        continue;
                    }
                    byte[] decryptedFile = decryptFile(encryptedFile.getWholeValue());
                    // Decrypted content passes through the ISO-8859-1 round trip unchanged.
                    files.addFile(new EntrustFileDesc(fileIds[i], EntrustFileOperation.REPLACE, new OCTET_STRING(fromIso88591(decryptedFile))));

                }
                catch (Exception e) {
                    //just skip this on an exception
                }
            }
        }
        else {
            // In directory mode the result holds only the profile.
            files = new EntrustFiles();
        }

        // The key is destroyed only after the loop, because decryptFile needs it for every file.
        profileKey.destroyCriticalData();
        profileKey = null;

        try {
            // If building the profile entry throws a CodingException, the profile is left out of
            // the result; a RoamingException from the conversion still propagates.
            roamingProfile = fromIso88591(roamingProfile);
            files.addFile(new EntrustFileDesc(EntrustFileContentType.entrustRoamingProfile, EntrustFileOperation.REPLACE, new OCTET_STRING(roamingProfile)));
        }
        catch (CodingException ce) {
            //no problem, just don't add it then
        }

        return files;
    }



    /**
     * Replaces the LDAP filter special characters backslash, *, (, ) and NUL with a backslash and
     * two hex digits; "a(b)" becomes "a\28b\29". Other characters, including non-ASCII ones, are
     * copied unchanged.
     */
    private static String escapeFilterValue (String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case 0: sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This decodes the bytes as ISO-8859-1 and encodes them again as ISO-8859-1, so every byte value,
     * also above 0x7F, comes back unchanged.
     */
    private static byte[] fromIso88591 (byte[] bytes) throws RoamingException {
        // ISO-8859-1 maps each byte to exactly one char and back, so the output has the same
        // length and values as the input.
        try {
            String str = new String(bytes, Util.ISO8859_1);
            return str.getBytes(Util.ISO8859_1);
        }
        catch (UnsupportedEncodingException uee) {
            //this should never happen
            throw new RoamingException("Failed to convert ISO8859-1 encoded bytes to bytes in default encoding.", uee);
        }
    }

    /**
     * Creates a RoamingFileRetriever with the specified parameters.
     * @param roamingId the user's roaming id
     * @param configuration the configuration that will be used
     */
    public RoamingFileRetriever(String roamingId, RoamingConfiguration configuration) {
        // Only stores its arguments; nothing connects to the directory or server until
        // retrieveFiles is called.
        this.roamingId = roamingId;
        this.configuration = configuration;
    }

}
