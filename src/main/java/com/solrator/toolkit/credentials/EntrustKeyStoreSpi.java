/*
 * Implements a java.security.KeyStoreSpi over three kinds of input: a password-protected
 * KeyStore-Ini-File, a profile file (epf) and a PKCS#12 file. engineLoad uses the first byte and,
 * for ini input, the Password Token section to pick the format, then logs a User in through a
 * credential reader. The ini path can also open certificate stores, an LDAP directory and a
 * manager connection, after checking a password token and a MAC over its settings. Lookups try the
 * User's fixed aliases first, then the writable certificate stores, then the read-only ones, then
 * the directory; all of this state is filled in during load or by the protected constructor.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.keystore.CertStore;
import com.solrator.toolkit.keystore.PasswordCooker;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * KeyStore implementation backed by an Entrust profile, a PKCS#12 file
 * or a KeyStore-Ini-File.
 */
public
class EntrustKeyStoreSpi
extends KeyStoreSpi {

    /**
     * Each successful branch of engineLoad sets storeType to one of these values; engineStore only
     * tests for STORE_INI and treats every other value, including -1, as a stream-based store.
     */
    private static final int STORE_INI = 0;
    private static final int STORE_PROFILE = 1;
    private static final int STORE_PKCS12 = 2;
    
    /**
     * Passing these characters as the password to engineStore on an ini store logs the user out
     * and closes the PKCS#11 connection instead of saving; the check uses Arrays.equals, so the
     * content matters, not the array instance.
     */
    public static final char[]  CLOSE_KEY_STORE = {'c', 'l', 'o', 's', 'e'};  

    public static final boolean DEBUG = false;

    /**
     * Stays null until engineLoad or the protected constructor sets it; every alias method checks
     * for null and for isLoggedIn before asking it for keys or certificates.
     */
    private User user = null;

    /**
     * Opened only by the PKCS11 branch of loadIniKeyStore and closed in logoutAndClose, so it
     * stays open for as long as the key store is in use.
     */
    private PKCS11LibraryConnection pkcs11Connection;
    
    // one of the STORE_... values above, -1 before anything is loaded
    private int storeType = -1;
    
    /* the keystore can have both a verification and encryption certificate.
     * to simplify the logic for iterating over keystore entries, a separate
     * rsaAlias is introduced which just returns either the verification
     * or encryption key. if one wants to use both, one would have to access
     * them using the verification and encryption aliases.
     */
    private boolean useVerificationKeys = true;
    /**
     * Only the protected constructor sets this to true; with the public constructor the "RSA"
     * alias never matches in any lookup.
     */
    private boolean rsaAliasEnabled;
    
    /**
     * Opened without write access from the CSP12Read entries of an ini file; they are searched
     * after the writable stores and are never changed by delete or add.
     */
    private CertStore readCertStores[] = null;
    /**
     * Each certificate added through engineSetCertificateEntry goes into every store in this
     * array, and engineStore saves them; for non-ini stores a single in-memory store is created on
     * the first add.
     */
    private CertStore writeCertStores[] = null;
    
    /**
     * Created in readUalCredentials and read by tryUalSeedPairs, so tryUalSeedPairs works only
     * after readUalCredentials has run.
     */
    private NativeUtils nativeUtils = null;
    
    /**
     * Allow the garbage collector to close the user connections and session.
     * @exception UserFatalException user fatal error
     */
    protected 
    void finalize()
    throws Throwable
    {
        // Hands cleanup to logoutAndClose, so a key store that is collected still logs its user
        // out and closes its token connection.
        logoutAndClose();
    }

    /**
     * Disconnect the user from the profile and
     * close any pkcs11 connections that it has.
     * @exception UserFatalException user fatal error
     */
    void logoutAndClose()
    throws UserFatalException
    {
        // A user that is already logged out raises UserNotLoggedInException, which is ignored so
        // that the PKCS#11 connection below is still closed.
        try{ user.logout();} catch ( UserNotLoggedInException e1 ) {}

        // Only the PKCS11 credential store type creates a connection; the other formats leave the
        // field null and skip this step.
        if ( pkcs11Connection != null )
        {
           pkcs11Connection.closeConnection();  
        }   
    }
    
    /* this method verifies the KeyStore-Ini-File, loads the credential and
     * certificate stores it names, logs in the user and returns the login
     * result flags.
     */
    private 
    int loadIniKeyStore(
                        final InputStream iniStream, 
                        final SecureStringBuffer password)
    throws IOException
    {
        // These locals hold values read from the ini file; besides driving the load, each one goes
        // back into the integrity MAC string near the end, so they must keep the exact text that
        // was read.
        CredentialReader credReader = null;
        CredentialWriter credWriter = null;
        ByteArrayOutputStream newCredentials = null;
        String defaultProfile = null;
        String defaultPKCS12 = null;
        long slotID = 0;
        int slotNo = 0;
        String defaultPKCS11Lib = null;
        FileInputStream fs = null;
        
        // ProtectedIniFile parses the stream and later holds the keys derived from the password;
        // getProtectedBytes, computePasswordToken and computeMacHex all depend on initFromPassword
        // having run first.
        ProtectedIniFile iniFile = new ProtectedIniFile(iniStream);
        
        // A new User replaces any earlier one before any check, so after a failed load the lookups
        // see a User that is not logged in and return nothing from it.
        user = new User();
        
        String macString = null;
        
        // first do some sanity checks:
        final int MAGIC_NUMBER = 1789;
        final String MAC_VERSION = "6.0";

        int magic;
        String version;
        // Magic number and version are checked before any key derivation, so a file from another
        // format fails at once with the corrupt-file message.
        magic = iniFile.getInt("Password Token","Magic Number");
        version = iniFile.getString("Password Token","Version");
        
        if(magic != MAGIC_NUMBER || !version.equals(MAC_VERSION))
            throw new IOException("The " +
            		"KeyStore-Ini-File is corrupt!");
        
        // load symmetric keys:
        String salt;
        String clearTokenMAC;
        int protection;
        String macAlgorithm;
        int hashCount;
        
        // These four Password Token settings set up key derivation here and are also appended, in
        // this order, to the section MAC string below.
        salt = iniFile.getString("Password Token","SaltValue");
        protection = iniFile.getInt("Password Token","Protection");
        macAlgorithm = iniFile.getString("Password Token","MAC Algorithm");
        hashCount = iniFile.getInt("Password Token","HashCount");
        
        /*
         * get symmetric keys:
         */
        try{
            // The protection algorithm and hash count must be set before initFromPassword derives
            // the keys from the ASCII bytes of the password and the salt.
            iniFile.setProtectionAlgorithm(macAlgorithm, protection, hashCount);
            iniFile.initFromPassword(password.toASCIIByteArray(), salt);
        }catch(UserFatalException e){
            throw new IOException("Could not generate " +
            		"symmetric keys for KeyStore-Ini-file: " +
            		e.getMessage());
        }
        
        // check the calculated MAC:
        try{
            // The token computed from the derived keys is compared with the stored Token; a wrong
            // password yields a different token, so the load stops here before any credential file
            // is opened.
            clearTokenMAC = iniFile.computePasswordToken();
        }catch(UserFatalException e){
            throw new IOException("Could not generate Section MAC: " +
                    e.getMessage());
        }
        
        // A mismatch cannot tell a wrong password from a changed file, which is why the message
        // names both.
        if(!clearTokenMAC.equals(iniFile.getString("Password Token","Token")))
            throw new IOException
            ("Password is incorrect or KeyStore-Ini-File is corrupt!");
        
        /*
         * load the cr store
         */
        
        String crType = iniFile.getString("Credential Store", "CRType");

        // CRType picks the credential reader and writer: "EntrustProfile", "PKCS12" or "PKCS11";
        // any other value leaves both reader and writer null.
        if(crType.equals("EntrustProfile")){
            // The same path is opened twice: here for reading, and after login for writing back
            // any credentials the writer produced.
            defaultProfile = iniFile.getString("Credential Store", "CRPath");
            // create reader:
            fs = new FileInputStream(defaultProfile);
            // fs stays open while the User logs in and is closed only after login returns.
            credReader = new StreamProfileReader(fs);
            
            // create writer:
            newCredentials = new ByteArrayOutputStream();
            try{
                // The writer fills the in-memory newCredentials buffer instead of the file, so the
                // profile on disk is overwritten only after a successful login; a failure here is
                // ignored and leaves credWriter null.
                credWriter = new StreamProfileWriter(newCredentials, null, 0);
            }catch(Exception e){
            }
            
            
        }else if(crType.equals("PKCS12")){
            // get pkcs12 file path
            defaultPKCS12 = iniFile.getString("Credential Store", "CRPath");
            
            try{
                // create reader:
                fs = new FileInputStream(defaultPKCS12);
                // Any failure opening or parsing the PKCS#12 file is turned into an IOException
                // that carries the original message.
                credReader = new PKCS12Reader(fs);
                
                // create writer:
                newCredentials = new ByteArrayOutputStream();
            }catch(Exception e){
                throw new IOException("Could not read PKCS12 credential store: " +
                    e.getMessage());
            }
            
            // The PKCS#12 writer also buffers into newCredentials; its two numeric arguments are
            // passed as they stand.
            credWriter = new PKCS12Writer(newCredentials, 2, 2000);
            
        }else if(crType.equals("PKCS11")){                  
            // get slot and library info
            defaultPKCS11Lib = iniFile.getString("Credential Store", "CRLibrary");
            // CRSlotNr is an index into the slot list returned by getSlotList(true), not a slot
            // ID: a value of 1 picks the ID of the second listed slot, and an index past the end
            // throws and becomes an IOException.
            slotNo = iniFile.getInt("Credential Store", "CRSlotNr");
            
            try{
                // Kept in the field, not a local, so that logoutAndClose can close the library
                // connection later.
                pkcs11Connection = 
                    new PKCS11LibraryConnection(defaultPKCS11Lib);
                slotID = (new PKCS11Information(pkcs11Connection))
                                .getSlotList(true)
                                .getSlotIDs()[slotNo];;
                
            }catch (Exception e) {
                throw new IOException
                    ("Could not read PKCS11 credential store: " +
                    e.getMessage()); 
            }
            
            // give token credentialreader to the user:
            credReader = new TokenReader(pkcs11Connection, slotID);
            //create writer:
            try{
                // Errors while building the token writer are swallowed, which leaves credWriter
                // null for the User.
                credWriter = new TokenWriter(null, null, null, 0);
            }catch(Exception e){
            }
            
        }
        
        // The writer is handed to the User ahead of login; after login, newCredentials is checked
        // for anything that was written.
        user.setCredentialWriter(credWriter);
            
            
        /*
          LOAD KEY STORES:
         */
        
        // load read/write key stores:
        
        String writeKSPaths[] = null;
        String writeKSPasswords[] = null;
        // the count field tells us how many there are:
        int num = iniFile.getInt("Certificate Store", "CSP12WriteCount");
        byte[] passwordArray;
        
        // A count of zero or less leaves writeCertStores null, and engineSetCertificateEntry then
        // refuses to add certificates to this ini store.
        if(num > 0){
            // initialize key stores:
            writeCertStores = new CertStore[num];
            
            writeKSPaths = new String[num];
            writeKSPasswords = new String[num];
            
            for(int i = 0; i < num; i++){
                // Entry keys are numbered from 1: a count of 2 reads CSP12Write1 and CSP12Write2
                // together with CSP12WritePwd1 and CSP12WritePwd2.
                writeKSPaths[i] = iniFile.getString("Certificate Store", "CSP12Write" + (i+1));
                // The stored, still protected password text is kept only for the MAC string; the
                // clear password comes from getProtectedBytes below.
                writeKSPasswords[i] = iniFile.getString("Certificate Store", "CSP12WritePwd" + (i+1));
                
                passwordArray = null;
                try{
                    // getProtectedBytes decrypts the entry with the derived keys; the finally
                    // block wipes the clear bytes whether or not the CertStore opens.
                    passwordArray = iniFile.getProtectedBytes("Certificate Store", 
                                            "CSP12WritePwd" + (i+1), 
                                            true);
                    // The final argument true opens the store with write access; the read-only
                    // stores below pass false.
                    writeCertStores[i] = new CertStore(writeKSPaths[i], 
                            new SecureStringBuffer
                            (new StringBuffer(Util.toASCIIString(passwordArray))), true);
                }catch(IOException e){
                    // IOExceptions from opening the store pass through unchanged, while any other
                    // failure is reported as a password decryption error.
                    throw e;
                }catch(Exception e){
                    throw new IOException
                    ("Could not decrypt certificate store password!");
                }finally{
                    SecureUtils.wipe(passwordArray);
                    passwordArray = null;
                }
                
            }
            
        }
        
        // load read only key stores:
            
        String readKSPaths[] = null;
        String readKSPasswords[] = null;
        // the count field tells us how many there are:
        num = iniFile.getInt("Certificate Store", "CSP12ReadCount");
        // Read-only stores use the same 1-based scheme with CSP12Read and CSP12ReadPwd keys;
        // unlike the writable loop, every exception here, IOException included, becomes the
        // decryption message.
        if(num > 0){
            // initialize key stores:
            readCertStores = new CertStore[num];
            
            readKSPaths = new String[num];
            readKSPasswords = new String[num];
            
            for(int i = 0; i < num; i++){
                readKSPaths[i] = iniFile.getString("Certificate Store", "CSP12Read" + (i+1));
                readKSPasswords[i] = iniFile.getString("Certificate Store", "CSP12ReadPwd" + (i+1));
                
                passwordArray = null;
                try{
                    passwordArray = iniFile.getProtectedBytes("Certificate Store", 
                                            "CSP12ReadPwd" + (i+1),
                                            true);
                    readCertStores[i] = new CertStore(readKSPaths[i], 
                            new SecureStringBuffer
                            (new StringBuffer(Util.toASCIIString(passwordArray))), false);
                }catch(Exception e){
                    throw new IOException
                    ("Could not decrypt certificate store password!");
                }finally{
                    SecureUtils.wipe(passwordArray);
                    passwordArray = null;
                }
                
            }
        }
        
        // ldap Server:
        String ldapServerPathPort = iniFile.getString("Ldap", "LdapServer");
        String ldapServerHost = null;
        int ldapServerPort = 0;
        
        // The value joins host and port with '+', so "host+389" gives host "host" and port 389; an
        // empty value leaves the host null and turns off directory lookups and the manager
        // connection.
        if(!ldapServerPathPort.equals("")){
            int separator = ldapServerPathPort.indexOf('+');
        
            ldapServerHost = ldapServerPathPort.substring(0, separator);
            ldapServerPort = new Integer
                (ldapServerPathPort.substring(separator + 1, 
                        ldapServerPathPort.length())).intValue();
        }
        
        // authority:
        String authPathPort = iniFile.getString("Authority", "Authority");
        String authHost = null;
        int authPort = 0;
        
        // The Authority value uses the same host+port form, but it is only used when an LDAP
        // server is also set, since setConnections runs inside the host check.
        if(!authPathPort.equals("")){
            int separator = authPathPort.indexOf('+');
        
            authHost = authPathPort.substring(0, separator);
            authPort = new Integer
                (authPathPort.substring(separator + 1, 
                        authPathPort.length())).intValue();
        }
        
        // set the directory and the manager
        if(ldapServerHost != null){
            // This is the only place in the shown code that sets the directory;
            // engineGetCertificate and engineIsCertificateEntry query it last.
            directory = new JNDIDirectory(ldapServerHost, ldapServerPort);
            
            try{
                if(authHost != null){
                    user.setConnections
                    (directory, new ManagerTransport(authHost, authPort));
                }else{
                    user.setConnections(directory, null);
                }
            }catch(Exception e){
                throw new IOException("Could not set connection: " +
                        e.getMessage());
            }
        }
        
        // now calculate the section mac:
        macString = iniFile.getString("Integrity", "MAC");
        // A missing Integrity MAC counts as corruption and stops the load before login.
        if(macString.equals(""))
            throw new IOException("Could not read MAC section");
            
        // calculate MAC:
        String mac = new String();
        
        // The MAC input is every setting read above, appended as text in a fixed order, with
        // numbers in decimal; reordering or adding a field changes the result, and existing files
        // would then fail the check.
        mac += MAGIC_NUMBER;
        mac += MAC_VERSION;
        mac += salt;
        mac += clearTokenMAC;
        mac += protection;
        mac += macAlgorithm;
        mac += hashCount;
        mac += crType;
        // Only the path fields that belong to the chosen CRType are appended, so a file's unused
        // keys do not affect the MAC.
        if(crType.equals("EntrustProfile"))
            mac += defaultProfile;
        if(crType.equals("PKCS12"))
            mac += defaultPKCS12;
        if(crType.equals("PKCS11")){
            mac += defaultPKCS11Lib;
            mac += slotNo;
        }
        
        // Store paths are appended together with their stored protected password strings, not with
        // the decrypted passwords.
        if(writeKSPaths != null)
            for(int i = 0; i < writeKSPaths.length; i++){
                mac += writeKSPaths[i];
                mac += writeKSPasswords[i];
            }
        if(readKSPaths != null)
            for(int i = 0; i < readKSPaths.length; i++){
                mac += readKSPaths[i];
                mac += readKSPasswords[i];
            }
        
        if(ldapServerHost != null){
            mac += ldapServerHost;
            mac += ldapServerPort;
        }
        if(authHost != null){
            mac += authHost;
            mac += authPort;
        }
        
        String sectionMac = null;
        try{
            // The MAC is computed with the keys derived from the password and compared with the
            // Integrity value as a hex string.
            sectionMac = iniFile.computeMacHex(mac);
        }catch(Exception e){
            throw new IOException("Could not create MAC: " +
                    e.getMessage());
        }
        
        // Login is reached only when this MAC matches.
        if(!macString.equals(sectionMac))
            throw new IOException
            ("The KeyStore-Ini-File is corrupt!");


        // now log in the user:
        int answer = 0x0;
        try{
            // Login uses the same password that unlocked the ini file; the returned flags go back
            // to engineLoad, which tests them.
            answer = user.login(credReader, password);
        }catch(Exception e){
            throw new IOException("Couldn't login to user: " + 
                    e.getMessage());
        }
        
        
        // The input stream of a profile or PKCS#12 credential file is closed after login, and
        // close errors are ignored.
        if( fs != null )
        {
            try { fs.close(); }catch( IOException e ){}
        }
                                    
        // Write-back happens only when the writer produced bytes and only for profile or PKCS12
        // types, into the same path that was read; a PKCS11 store never rewrites a file.
        if(newCredentials != null && newCredentials.size() > 0){
            try{
                FileOutputStream ks = null;
                if(crType.equals("EntrustProfile"))
                    ks = new FileOutputStream(defaultProfile);
                if(crType.equals("PKCS12"))
                    ks = new FileOutputStream(defaultPKCS12);
                if( ks != null )
                {
                    newCredentials.writeTo(ks);
                    ks.close();
                }
            }catch(Exception e){
                throw new IOException("Could not write new credentials: " +
                    e.getMessage());
            }
        }
        
        return answer;
    }    
        
    
    /**
     * Detects wether we have an ini KeyStore, an epf or a PKCS12 file. 
     * The result is set to one of the STORE_... fields.
     * -1 is returned, if the file type couldn't be identified.
     */
    private 
    int detectStoreFormat(
                            BufferedInputStream bufferedIn)
    throws IOException
    {
        //we try to read it as ini store first:
        bufferedIn.mark(1);
        
        try{
            // skip the first nine bytes:
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            bufferedIn.read();
            IniFile iniFile = new IniFile(bufferedIn);

            if(iniFile.getInt("Password Token","Magic Number") == 1789)
                return STORE_INI;

            if(iniFile.getString("Password Token","SaltValue") != null &&
            		iniFile.getString("Password Token","Token")!= null &&
            		iniFile.getString("Password Token","MAC Algorithm")!= null &&
            		iniFile.getInt("Password Token","HashCount") != 0)
                return STORE_PROFILE;
            
        }catch(Exception e){
            // not readable as ini file, try pkcs12:
            bufferedIn.reset();
            try {
                new PKCS12(bufferedIn);
                return STORE_PKCS12;
            } catch (Exception e1) {}
             
        }
        return -1;
    }
    
    /**
	 * Decrypt and unpad the supplied key store with the private key and salt.
	 */
	private SecureByteArray deriveAndDecrypt(
												int officialVersion,
												byte[] encryptedKeyStore,
												byte[] salt,
												byte[] privateKey)
	                                            throws UserFatalException
	{
        // Any failure below, such as a bad padding or key, is caught and rethrown as
        // UserFatalException carrying only the message; tryUalSeedPairs relies on this to move on
        // to the next pair.
        byte[] decryptedKeyStoreBytes = new byte[0];
        // decrypt the key store:
        try{
            byte[] symmetricKey = new byte[0];
        
            // combine salt and key:
            if(officialVersion == 0){
                // For version 0 the key material is the salt appended to an empty array, followed
                // by the private key bytes.
                byte[] intermediary = 
                    new PasswordCooker().append(symmetricKey, salt);
                symmetricKey = 
                    new PasswordCooker().append(intermediary, privateKey);
            }else{
                byte[] intermediary = 
                    new PasswordCooker().saltBytes(32);
                symmetricKey = 
                    new PasswordCooker().mix(salt, privateKey);
                
                symmetricKey = 
                    new PasswordCooker().mix(symmetricKey, intermediary);
            }
            
            // hash it:
            ExtendedHasher hasher = new ExtendedHasher();
            hasher.setInput(symmetricKey);
            symmetricKey = hasher.getOutput(16,100);
            

            // decrypt:
            Key key1 = new SecretKey(symmetricKey, "CAST5");
            byte[] iv1 = hasher.getOutput(8, 100);
            CAST128ParameterSpec spec1 = new CAST128ParameterSpec(128, iv1);
            // CAST5 in CBC mode with PKCS5 padding is taken from the named provider, so that
            // provider must already be registered, which readUalCredentials does first.
            Cipher cipher1 = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
            cipher1.init(Cipher.DECRYPT_MODE, key1, spec1);
                    
            // unpad
            byte[] decrypted = cipher1.doFinal(encryptedKeyStore);
            
            
            // 2nd step:
            if(officialVersion == 1){
                decrypted =
                    new PasswordCooker().unpad(decrypted);
            }
            
            decryptedKeyStoreBytes = decrypted;
        }catch(Exception e2){
            throw new UserFatalException(e2.getMessage());
        }
            
        return new SecureByteArray(decryptedKeyStoreBytes, 2);
	}
	
	/**
	 * Tries the indexed pairs Seed<i> and Credentials<i> of the Server Login Credentials section,
	 * each with the native key bytes at index i, and returns the first pair that decrypts; if none
	 * succeeds it throws "Bad UAL.".
	 */
	private
		SecureByteArray tryUalSeedPairs(IniFile iniFileIn)
		throws UserFatalException, Base64Exception
	{        
        // try the seed and credentials of all seed sets.
        int seedLabel = 0;
        int credentialsLabel = 0;
        String seedIn = "";
        String credentialsIn = "";
        byte[] currentSeed = null;
        byte[] currentCredentials = null;
        byte[] privateKey = null;
        SecureByteArray decrypted = null;
        int officialVersion = 1;
        
        int upperLimit = this.nativeUtils.getLastUalIndex();
        // The upper bound is inclusive: a last index of 2 tries pairs 0, 1 and 2.
        for(int i = 0; i <= upperLimit; i++){
            seedLabel = i;
            credentialsLabel = i;
            seedIn = iniFileIn.getString("Server Login Credentials","Seed"+seedLabel);
            credentialsIn = 
                iniFileIn.getString("Server Login Credentials","Credentials"+credentialsLabel);
            
            // Base64 decoding happens outside the try block, so a Base64Exception ends the search
            // at once instead of moving on to the next pair.
            currentSeed = Util.Base64Decode(seedIn.getBytes());
            currentCredentials = Util.Base64Decode(credentialsIn.getBytes());
            
            privateKey = this.nativeUtils.getUalBytesAt(i);
            
            // Each failed decryption resets the result and continues, so only the first pair that
            // works is used.
            try{
                decrypted = 
                    deriveAndDecrypt
                    (officialVersion, currentCredentials, currentSeed, privateKey);
                return decrypted;
            }catch(Exception e){
                decrypted = null;
                continue;
            }
        }
        if(decrypted == null)
            throw new UserFatalException("Bad UAL.");
        
        return null;
	}

	/**
     * Decrypt and unpad the supplied key store with the unattended data.
     * This function is able to handle both UAL formats.
     */
    private SecureByteArray readUalCredentials(InputStream inputStream)
    throws UserFatalException, Base64Exception
    {        
        // the encrypted file is ini formatted:
        Initializer.getInstance().setProviders(1);
        
        // Providers are registered and nativeUtils is created before any decryption, because
        // deriveAndDecrypt and tryUalSeedPairs depend on both.
        this.nativeUtils = new NativeUtils();
        
        IniFile iniFileIn = new IniFile(inputStream);
        // The Version entry picks the format: 0 holds one seed and credential pair, 1 holds
        // indexed pairs, and any other value is rejected.
        int officialVersion = 
            iniFileIn.getInt("Server Login Credentials","Version");
        String seedIn;
        String credentialsIn;
        byte[] privateKey = null;
        
        if(officialVersion == 0){
            // For version 0, each value missing from Server Login Credentials is looked up on its
            // own in the Unattended Login Credentials section.
            seedIn = 
                iniFileIn.getString("Server Login Credentials","Seed");
            credentialsIn = 
                iniFileIn.getString("Server Login Credentials","Credentials");
            if(seedIn == null)
                seedIn = iniFileIn.getString("Unattended Login Credentials","Seed");
            if(credentialsIn == null)
                credentialsIn = iniFileIn.getString("Unattended Login Credentials","Credentials");
            
            // If either value is still missing after the fallback, this is reported as a
            // Base64Exception before any decoding.
            if((seedIn == null || credentialsIn == null))
                throw new Base64Exception("Could not read credential file.");
            
            byte[] seed = Util.Base64Decode(seedIn.getBytes());
            byte[] encryptedKeyStore = Util.Base64Decode(credentialsIn.getBytes());
            
            // Version 0 uses the single native key from getUalBytes, not an indexed one.
            privateKey = this.nativeUtils.getUalBytes();
            
            return deriveAndDecrypt(officialVersion, encryptedKeyStore, seed, privateKey);
        }else if(officialVersion == 1){
            return tryUalSeedPairs(iniFileIn);
        }else{
            throw new UserFatalException("Invalid UAL: version = " + officialVersion);
        }
	}
    

    public
    Date engineGetCreationDate(String alias)
    {
        // A certificate entry reports its X.509 notBefore date; other certificate types and key
        // entries report the current time, and an unknown alias gives null.
        if( engineIsCertificateEntry(alias) )
        {
            Certificate c = engineGetCertificate(alias);
            if( c instanceof X509Certificate )
            {
                return ((X509Certificate) c).getNotBefore();
            } else
                return new Date();
        } else if( engineIsKeyEntry(alias) )
            return new Date();
        else
            return null;
    }

    public
    void
    engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws
        KeyStoreException
    {
        // Keys cannot be imported; the store only exposes the keys the logged-in User already
        // holds.
        throw new KeyStoreException("Adding keys not allowed.");
    }

    public
    void
    engineSetCertificateEntry(String alias, Certificate cert)
    throws
        KeyStoreException
    {
        
        // With two writable stores configured, the certificate is added to both under the same
        // alias.
        if(writeCertStores != null && writeCertStores.length > 0){
            for(int i = 0; i < writeCertStores.length; i++){
                writeCertStores[i].addCertificate(cert, alias);
            }
        }else{
            // An ini store writes only to its configured stores, while other store types get a
            // fresh in-memory writable store on the first add, which engineStore later writes to a
            // stream.
            if(storeType == STORE_INI){
                throw new KeyStoreException("No read/write certificate store " +
                		"available!");
            }else{ // we create a new read/write store for saving certs
                writeCertStores = new CertStore[1];
                writeCertStores[0] = new CertStore(true);
                writeCertStores[0].addCertificate(cert, alias);
            }
        }
    }

    public
    Certificate[]
    engineGetCertificateChain(String arg)
    {
        // Without a logged-in User no chain is returned, even for aliases held in certificate
        // stores.
        if (user == null || !user.isLoggedIn())
           return null;

        try {
            // The "CA" alias returns the CA chain by itself, with no end-entity certificate in
            // front.
            if (arg.equals("CA"))
               return user.getCaCertificateChain();


            X509Certificate[] caCerts = user.getCaCertificateChain();
            // The chain is one longer than the CA chain: slot 0 holds the end-entity certificate,
            // so two CA certificates give a chain of three.
            X509Certificate[] chain = new X509Certificate[caCerts.length + 1];
            boolean keyFound = false;
            // The certificate aliases and the key aliases ("signingKey", "decryptionKey") both map
            // to the same end-entity certificate, so a key alias gets a full chain.
            if (arg.equals("verificationCertificate") ||
                arg.equals("signingKey") ||
                arg.equals("signing"))
                if (user.getVerificationCertificate() != null) {
                    chain[0] = user.getVerificationCertificate();
                    keyFound = true;
                }
            if (arg.equals("encryptionCertificate") ||
                arg.equals("decryptionKey") ||
                arg.equals("encryption"))
                if (user.getEncryptionCertificate() != null) {
                    chain[0] = user.getEncryptionCertificate();
                    keyFound = true;
                }
            // If no group matched or the certificate was missing, the code falls through to the
            // RSA alias check and otherwise returns null.
            if (keyFound) {
                for (int i = 0; i < caCerts.length; i++)
                    chain[i + 1] = caCerts[i];
                return chain;
            }
        } catch (Exception e) {
        }


        // The RSA chain always has two elements, the chosen end-entity certificate followed by the
        // single CA certificate, not the full CA chain.
        if (rsaAliasEnabled) {
          X509Certificate[] certs = new X509Certificate[2];
          try {
            if (arg.equals("RSA")) {
                if (useVerificationKeys)
                    certs[0] = user.getVerificationCertificate();
                 else
                    certs[0] = user.getEncryptionCertificate();
                certs[1] = user.getCaCertificate();
                return certs;
            }
          }catch( Exception e1 ) {}
       }
       return null;
    }

    public
    Key
    engineGetKey(String arg, char[] pass)
    {
        // The password argument is never read; keys come from the logged-in User.
        if (user == null || !user.isLoggedIn())
           return null;

        try {
            if (arg.equals("signingKey") || arg.equals("signing"))
               return user.getSigningKey();
            if (arg.equals("decryptionKey") || arg.equals("encryption"))
               return user.getDecryptionKey();
        } catch (Exception e) {
        }

        // With the RSA alias enabled, useVerificationKeys picks between the signing key and the
        // decryption key.
        if (rsaAliasEnabled) {
            try {
              if (arg.equals("RSA")) {
                  if (useVerificationKeys)
                    return user.getSigningKey();
                 return user.getDecryptionKey();
              }
            } catch (Exception e1) {}
        }
        return null;
    }

    public
    Certificate
    engineGetCertificate(final String arg)
    {
        // look into the profile, if available:
        if(user != null && user.isLoggedIn()){
            try{
                // Unlike engineGetCertificateChain, the key aliases "signingKey" and
                // "decryptionKey" are not accepted here.
                if((arg.equals("verificationCertificate") || arg.equals("signing"))
                        && user != null && 
                        user.getVerificationCertificate() != null)
                    return user.getVerificationCertificate();
                if((arg.equals("encryptionCertificate") || arg.equals("encryption"))
                		&& user != null &&
                		user.getEncryptionCertificate() != null)
                    return user.getEncryptionCertificate();
                if(arg.equals("CA") && user != null && 
                		user.getCaCertificate() != null)
                    return user.getCaCertificate();
                
            } 
            catch (Exception e) {
            }
            if (rsaAliasEnabled) {
               try {
                  if (arg.equals("RSA")) {
                      if (useVerificationKeys)
                          return user.getVerificationCertificate();
                       return user.getEncryptionCertificate();
                  }
                } catch (Exception e) { }
            }
        }
        
        // look into read/write key stores:
    
        if(writeCertStores != null){
            for(int i = 0; i < writeCertStores.length; i++){
                // Within each array the first store that holds the alias wins, in array order.
                if(writeCertStores[i].containsAlias(arg)){
                    return writeCertStores[i].getCertificate(arg);
                }
            }
        }
            
        if(readCertStores != null){
            for(int i = 0; i < readCertStores.length; i++){
                if(readCertStores[i].containsAlias(arg)){
                    return readCertStores[i].getCertificate(arg);
                }
            }
        }
        
        // look into the directory:
        if(directory != null){
            try{
                // The alias is used as the directory name for a userCertificate lookup; only the
                // first returned value is parsed, and any failure falls through to null.
                byte[][] certbuffer = directory.getAttr(arg, "userCertificate");
                if(certbuffer!= null){
                    return new X509Certificate(certbuffer[0]);
                }
            }catch(Exception e){
            }
        }
        
        
        return null;
        
    }

    public
    void
    engineSetKeyEntry(String alias, Key key, Certificate[] chain)
    throws
        KeyStoreException
    {
        // Same rule as the other key setter: no key may be added through this store.
        throw new KeyStoreException("Cannot add keys.");
    }

    public
    void
    engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws
        KeyStoreException
    {
        throw new KeyStoreException("Cannot add keys.");
    }

    public
    void
    engineDeleteEntry(String alias)
    throws
        KeyStoreException
    {
    
        // The alias is removed from every writable store that holds it; read-only stores and User
        // entries are never deleted, and the call throws only when no writable store had the
        // alias.
        boolean deletedEntry = false;
        
        if(writeCertStores != null){
            for(int i = 0; i < writeCertStores.length; i++){
                if(writeCertStores[i].containsAlias(alias)){
                    writeCertStores[i].deleteCertificate(alias);
                    if(!deletedEntry) deletedEntry = true;
                }
            }
        }
        
        if(!deletedEntry)
            throw new KeyStoreException("No certificate found for " +
            		"the given alias!");
        
    }

    public
    Enumeration
    engineAliases()
    {   
        // User entries are listed only under their long names; "signing", "encryption" and "RSA"
        // are accepted by lookups but never listed, and aliases found in several stores appear
        // once for each store.
        Vector elements = new Vector();
        
        // add the entries from the profile:
        if(user != null && user.isLoggedIn()){
            try{
                if(user.getDecryptionKey() != null) elements.addElement("decryptionKey");
                if(user.getSigningKey() != null) elements.addElement("signingKey");
                if(user.getVerificationCertificate() != null) elements.addElement("verificationCertificate");
                if(user.getEncryptionCertificate() != null) elements.addElement("encryptionCertificate");
                if(user.getCaCertificate() != null) elements.addElement("CA");
            }
            catch (Exception e) {
            }
        }
        
        // add the entries from the key stores:
        String[] ksAliases = null;
        
        if(writeCertStores != null)
            for(int i = 0; i < writeCertStores.length; i++){
                ksAliases = writeCertStores[i].getAliases();
                for(int c = 0; c < ksAliases.length; c++){
                    elements.addElement(ksAliases[c]);
                }
            }
        
        if(readCertStores != null)
            for(int i = 0; i < readCertStores.length; i++){
                ksAliases = readCertStores[i].getAliases();
                for(int c = 0; c < ksAliases.length; c++){
                    elements.addElement(ksAliases[c]);
                }
        
            }
       
        return elements.elements();
    }

    public
    boolean
    engineContainsAlias(String arg)
    {
        // Certificate-entry checks include the directory, so an alias known only to the directory
        // also counts as contained.
        return (engineIsCertificateEntry(arg) || engineIsKeyEntry(arg));
    }

    public
    int
    engineSize()
    {
        // Counts up to five User entries plus the size of every store; directory entries are not
        // counted, and an exception from one User getter skips the remaining User counts but not
        // the store totals.
        int result = 0;

        if(user != null && user.isLoggedIn()){
            try{
                if(user.getVerificationCertificate() != null) result ++;
                if(user.getEncryptionCertificate() != null) result ++;
                if(user.getSigningKey() != null) result ++;
                if(user.getDecryptionKey() != null) result ++;
                if(user.getCaCertificate() != null) result ++;
            }
            catch (Exception e) { 
            }
        }
        
        if (writeCertStores != null)
            for(int i = 0; i < writeCertStores.length; i++)
                result += writeCertStores[i].size();

        if (readCertStores != null)
            for(int i = 0; i < readCertStores.length; i++)
                result += readCertStores[i].size();
   
        return result;
    }

    public
    boolean
    engineIsKeyEntry(String arg)
    {
        if (user == null || !user.isLoggedIn())
           return false;

        try {
            if (arg.equals("signingKey") || arg.equals("signing"))
		        if (user.getSigningKey()!= null)
                  return true;
            if (arg.equals("decryptionKey") || arg.equals("encryption"))
		        if (user.getDecryptionKey() != null)
                  return true;
        }
        catch (Exception e) {
        }
       
        // With the RSA alias enabled, "RSA" counts as a key entry without checking whether the
        // chosen key exists.
        if (rsaAliasEnabled) {
            if (arg.equals("RSA"))
                return true;
        }
        return false;
    }

    public
    boolean
    engineIsCertificateEntry(String arg)
    {
        if (user == null || !user.isLoggedIn())
           return false;

        try {
            // Key aliases such as "signingKey" do not count as certificate entries; only the
            // certificate names and the short forms do.
            if ((arg.equals("verificationCertificate") || arg.equals("signing")) &&
		        user.getVerificationCertificate() != null)
                  return true;
            if ((arg.equals("encryptionCertificate") || arg.equals("encryption")) &&
		      user.getEncryptionCertificate() != null)
                  return true;
            if (arg.equals("CA") && user.getCaCertificate() != null)
                  return true;
        }
        catch (Exception e) {
        }
       
        if (rsaAliasEnabled) {
          try {
            if (arg.equals("RSA")) {
                // The RSA alias counts as a certificate entry only when the certificate picked by
                // useVerificationKeys exists.
                if ((useVerificationKeys && user.getVerificationCertificate() != null) ||
                    (!useVerificationKeys && user.getEncryptionCertificate() != null))
                    return true;
            }
          }catch (Exception e) { }
        }
       
        if(writeCertStores != null){
            for(int i = 0; i < writeCertStores.length; i++)
                if(writeCertStores[i].containsAlias(arg))
                    return true;
        }
            
        if(readCertStores != null){
            for(int i = 0; i < readCertStores.length; i++)
                if(readCertStores[i].containsAlias(arg))
                   return true;
        }
       
        // look into the directory, if available:
        if(directory != null){
            try{
                // Any userCertificate value found in the directory counts as an entry, without
                // being parsed.
                byte[][] certbuffer = directory.getAttr(arg, "userCertificate");
                if(certbuffer!= null)
                    return true;
            }catch(Exception e){
            }
        }
       
        return false;       
    }

    public
    String
    engineGetCertificateAlias(Certificate arg)
    {
        // Matches against the User's certificates come first and return the long alias names; then
        // each store's getAlias is tried in array order.
        if (user == null || !user.isLoggedIn())
           return null;
        
        try{
            if(arg.equals(user.getVerificationCertificate()))
                return "verificationCertificate";
            if(arg.equals(user.getEncryptionCertificate()))
                return "encryptionCertificate";
            if(arg.equals(user.getCaCertificate()))
                return "CA";
        }
        catch (Exception e) { }
        
        if(writeCertStores != null)
            for(int i = 0; i < writeCertStores.length; i++)
                if(writeCertStores[i].getAlias(arg) != null)
                    return writeCertStores[i].getAlias(arg);
                    
        if(readCertStores != null)
            for(int i = 0; i < readCertStores.length; i++)
                if(readCertStores[i].getAlias(arg) != null)
                    return readCertStores[i].getAlias(arg);
           
        return null;
    }

    public
    void
    engineStore(OutputStream stream, char[] pwd)
    throws
        CertificateException, IOException
    {
        // For ini stores the stream argument is not used: the close password triggers logout, and
        // any other password saves each writable store through its own no-argument store().
        if(this.storeType == STORE_INI){
            if( Arrays.equals(CLOSE_KEY_STORE, pwd))
            {
                try{
                    this.logoutAndClose();
                }catch( UserFatalException eu )
                {
                    throw new IOException(eu.getMessage());    
                }
            }else{
                // save key stores:
                if(writeCertStores != null)
                    for(int i = 0; i < writeCertStores.length; i++)
                        writeCertStores[i].store();
            }
        }else{
            // Non-ini stores require a stream even when there are no writable stores; each
            // writable store then writes to the same stream with the given password, in array
            // order.
            if(stream == null)
                throw new IOException("Output stream is expected.");

            // save pkcs12/cert store:
            if(writeCertStores != null){
                try{
                    
                    SecureStringBuffer password = 
                        new SecureStringBuffer(pwd);
                    
                    for(int i = 0; i < writeCertStores.length; i++)
                        writeCertStores[i].store(stream, password);
                        
                    
                }catch(Exception e){
                    // Any failure while saving is reported as a CertificateException carrying only
                    // the message.
                    throw new CertificateException(e.getMessage());
                }
            }
        }
    }

    public
    void
    engineLoad(InputStream arg, char[] pwd)
        throws IOException, CertificateException
    {
    
        // A null stream leaves the store unloaded, with storeType still -1 and no User.
        if(arg == null){
            // nothing to load
            return;
        }
        
       // check for mainframe
        int EPC_RFC_VERSION = (int) '[';
        int PKCS12_ID = 0x30;
        
        // On OS/390 or Z/OS the two expected first bytes are replaced by the values below; when
        // os.name is not set, the property defaults to "UNIX".
        String osName = System.getProperty("os.name", "UNIX");
        if( osName.equalsIgnoreCase("OS/390") ||  osName.equalsIgnoreCase("Z/OS") )
        {
         EPC_RFC_VERSION = 0xAD;
         PKCS12_ID = 0xF0;    
        }

        // detect, whether we have an epf, ini, pkcs12
        BufferedInputStream bufferedIn = 
                    new BufferedInputStream(arg);
        // Mark, read one byte and reset, so the parsers below still see the whole stream, first
        // byte included.
        bufferedIn.mark(1);
        
        
        int detection_byte = bufferedIn.read(); //read one byte
        bufferedIn.reset();
        
        int answer = 0;
        
        // A first byte of 0x30 is treated as PKCS#12 on every platform, in addition to the
        // platform's PKCS12_ID.
        if(detection_byte == PKCS12_ID || detection_byte == 0x30){//a pkcs12 file
            this.storeType = STORE_PKCS12;
        
            try{
                user = new User();
                PKCS12Reader reader = new PKCS12Reader(bufferedIn);
                // The password is wiped in finally whatever the outcome, and a failed login resets
                // user to null before the CertificateException is raised.
                answer = user.login(reader, 
                    new SecureStringBuffer(new StringBuffer(new String(pwd))));
            }catch(Exception e){
                user = null;
                throw new CertificateException
                ("Tried to read pkcs12 file: " + e.getMessage());
            } finally {
                SecureUtils.wipe(pwd);
                bufferedIn.close();
            }
            
        }else if(detection_byte == EPC_RFC_VERSION){
            // it is an ini file - then we have to find out which one:
            IniFile iniFile = new IniFile(bufferedIn);
            
            // The ini data is already parsed, so the stream can be closed; the parsed file is
            // written out again below for whichever loader runs.
            bufferedIn.close();
            
            // This is the same magic value that loadIniKeyStore checks again after reparsing.
            if(iniFile.getInt("Password Token","Magic Number") == 1789){
                // it's a KeyStore-Ini file.
                this.storeType = STORE_INI;
                
                // A non-empty UALPath means the password comes from decrypting that
                // unattended-login file, and the pwd argument is then never used for login.
                String ualPath = iniFile.getString("Password Token", "UALPath");          
                SecureStringBuffer password = null;
            
                if(!"".equals(ualPath)){
                    // it's an unattended login file!
                
                    SecureByteArray ualArray = null;
                    try{
                        ualArray = readUalCredentials(new FileInputStream(ualPath));
                        password = new SecureStringBuffer
                            (new StringBuffer
                                (new String(ualArray.getByteArray())));
                    }catch(UserFatalException e){
                        // Only UserFatalException from the UAL decryption is turned into this
                        // IOException naming the UAL path.
                        throw new IOException("Fail decoding password. Bad UAL file: " + ualPath);
                    }
                    
                }else{
                    password = new SecureStringBuffer
                        (new StringBuffer(new String(pwd)));;
                }
                
                // write it's content in a byte array stream:
                ByteArrayOutputStream out = 
                    new ByteArrayOutputStream();
                // The parsed ini file is written back to bytes so that loadIniKeyStore can reparse
                // it as a ProtectedIniFile.
                iniFile.writeStream(out);

                answer = loadIniKeyStore
                    (new ByteArrayInputStream(out.toByteArray()), password);
                    
                SecureUtils.wipe(pwd);
                
            } else if(iniFile.getString("Password Token","SaltValue") != null &&
            		iniFile.getString("Password Token","Token")!= null &&
            		iniFile.getString("Password Token","MAC Algorithm")!= null &&
            		iniFile.getInt("Password Token","HashCount") != 0){
                // A file that lacks the magic number but has salt, token and MAC algorithm, with a
                // non-zero HashCount, is treated as a profile.
                this.storeType = STORE_PROFILE;
                
                // it's an epf file
                try{
                    // write it's content in a byte array stream:
                        ByteArrayOutputStream out = 
                        new ByteArrayOutputStream();
                    iniFile.writeStream(out);
                    user = new User();
                    StreamProfileReader reader = 
                        new StreamProfileReader
                        (new ByteArrayInputStream(out.toByteArray()));
                    // The profile is logged into from the re-serialized bytes; on failure the
                    // password is wiped, user is reset to null and a CertificateException is
                    // raised.
                    answer = user.login(reader, 
                        new SecureStringBuffer
                            (new StringBuffer
                                (new String(pwd))));
                    SecureUtils.wipe(pwd);
                }catch(Exception e){
                    SecureUtils.wipe(pwd);
                    user = null;
                    throw new CertificateException(e.getMessage());
                }
                finally
                {
                    bufferedIn.close();
                }
            }else{
                // Any other ini file is rejected after the password is wiped.
                SecureUtils.wipe(pwd);
                bufferedIn.close();
                // some other ini file:
                throw new IOException("Input stream couldn't be " +
                		"identified as an epf nor a KeyStore-Ini-File!");
            }
            
        }else{ // don't know what it is!
            // A first byte that matches neither expected value means the input is not a supported
            // store.
            SecureUtils.wipe(pwd);
            bufferedIn.close();
            throw new IOException("Input stream must point to " +
            		"KeyStore-Ini-File, epf or pkcs12 file!");
        }
        
        try
        {
         bufferedIn.close();
        } 
        catch ( IOException e ) {}  
        
        // If the login result has either bit of 0x120 set, the load fails with IOException, even
        // though the User stays logged in.
        if( (answer & 0x120) != 0)
            throw new IOException("Password is not valid. User is " +
                "logged in, but no data is available. Password has" +
                "to be changed first!");
            
        return;
    }
    
    public 
    User 
    getUser()
    {
        // Returns the live User, so a caller can reach the credentials directly or log the user
        // out.
        return user;
    }
    
    /**
     * Create a new EntrustKeyStore based on the given User
     * @param illUser a logged in user to use in this key store
     * @param useVerifKeys if to use verification keys for the RSA alias
     */
    protected 
    EntrustKeyStoreSpi(
                        final User illUser,
                        final boolean useVerifKeys)
    {
        super();
        // Providers are registered at construction so the ciphers used during load are available.
        Initializer.getInstance().setProviders(1); 
        this.user = illUser;
        this.useVerificationKeys = useVerifKeys;
        // Only this constructor turns on the RSA alias; useVerifKeys picks the verification
        // certificate and signing key, or else the encryption certificate and decryption key.
        // storeType stays -1, so engineStore takes the stream path.
        rsaAliasEnabled = true;
        return;
    }
    
    public 
    EntrustKeyStoreSpi()
    {
        super();
        // This constructor leaves rsaAliasEnabled false and user null until engineLoad runs.
        Initializer.getInstance().setProviders(1); 
    }
    
    /**
     *  Directory used to look up user certificates.
     */
    JNDIDirectory directory = null;

}
