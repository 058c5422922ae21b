package com.solrator.toolkit.keystore;

import com.solrator.toolkit.credentials.NativeUtils;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class KSIniFileCreator
{
    public static final boolean DEBUG = false;

    // various crypto algorithms
    private String protectionAlgorithm;
    public static final String ALG_STRING_IDEA  = "pbeWithSHA1AndIDEA-CBC";
    public static final String ALG_STRING_3DES  = "pbeWithSHA1AndDES-EDE3-CBC";
    public static final String ALG_STRING_DES   = "pbeWithSHA1AndDES-CBC";
    public static final String ALG_STRING_CAST  = "pbeWithSHA1AndCAST5-CBC";

    // various jce stuff
    private SecretKey cipherKey;
    private SecretKey macKey;
    private AlgorithmParameterSpec cipherParams;

    // what stored in the keystore ini file
    private String saltValue;
    private int protectionKeySize;
    private int authorityPort;
    private String authorityAddress;
    private int ldapPort;
    private String ldapAddress;
    private Hashtable readCertificateStores;
    private Hashtable writeCertificateStores;
    private String epfPath;
    private String pkcs12Path;
    private String crLibrary;
    private int crSlotNumber;
    private String crType;
    private int hashCount;

    // our random number generator
    private SecureRandom random;

    // utilities for credentials encryption and so on
    private NativeUtils nativeUtils;

    // generates a MAC over the entire section with the given MAC key and
    // returns it as a hex string
    private String computeSectionMac( String section, String algName,
                                      SecretKey macKey )
        throws GeneralSecurityException
    {
        // The section string is MACed as ASCII bytes. The hex result is what is stored under
        // Integrity/MAC and compared as a string. Any MacGenerator failure is rethrown as
        // GeneralSecurityException.
        ByteArray sectionMac;

        try {

            // generate the mac
            sectionMac = new ByteArray( MacGenerator.generate
                                        ( algName, macKey,
                                          Util.toASCIIBytes( section ) ) );
        } catch( Exception e ) {
            throw new GeneralSecurityException( "Could not generate section " +
                                                "MAC: " + e.getMessage() );
        }

        // convert it to hex
        return sectionMac.toHexString();

    } // end of computeSectionMac

    // wipes a byte array
    private synchronized void zeroize( byte[] buffer )
    {
        if ( buffer == null )
            return;
        for ( int i = 0; i < buffer.length; i++ )
            buffer[i] = 0;
    }

    // decrypt the bytes using the alg of the keystore and perform the MAC
    // check
    private synchronized byte[] decryptEntry( String value,
                                              String section,
                                              String entry )
        throws Base64Exception, InvalidKeyException, GeneralSecurityException,
               NoSuchAlgorithmException
    {
        // This is the inverse of encryptEntry. After CBC decryption with PKCS5 padding, the
        // plaintext is section name, entry name, value, then 8 MAC bytes. The MAC covers
        // everything before it and is checked with macKey. The leading names must then equal
        // section + entry, so a value copied under another entry is rejected. Example: section
        // "Certificate Store" (17 chars), entry "CSP12ReadPwd1" (13 chars) and a 3-byte password
        // give 30 + 3 + 8 = 41 bytes, padded to 48 before encryption. deriveKeys must already have
        // set cipherKey, cipherParams and macKey.
        Cipher key = null;
        byte[] encryptedBytes = null;
        byte[] fullyDecryptedbytes = null;
        byte[] loadedMacBytes = null;
        byte[] computedMacBytes = null;
        StringBuffer buffer = null;

        // The same algorithm string selects the cipher here and the MAC in MacGenerator, so it
        // must be one of the four ALG_STRING constants.
        String algorithm = protectionAlgorithm;

        // get the appropriate cipher
        if( algorithm.equals( ALG_STRING_CAST )) {
            key = Cipher.getInstance( "CAST5/CBC/PKCS5Padding", "Entrust" );
        } else if( algorithm.equals( ALG_STRING_DES )) {
            key = Cipher.getInstance( "DES/CBC/PKCS5Padding", "Entrust" );
        } else if( algorithm.equals( ALG_STRING_3DES )) {
            key = Cipher.getInstance( "DESede/CBC/PKCS5Padding", "Entrust" );
        } else if( algorithm.equals( ALG_STRING_IDEA )) {
            key = Cipher.getInstance( "IDEA/CBC/PKCS5Padding", "IAIK" );
        } else {
            throw new NoSuchAlgorithmException( "Unknown algorithm: " +
                                                algorithm );
        }

        // unpack the encrypted bits
        key.init( Cipher.DECRYPT_MODE, cipherKey, cipherParams );

        // decrypt them
        fullyDecryptedbytes = key.doFinal( Util.Base64Decode
                                           ( Util.toASCIIBytes( value )));

        // everything but the last 8 bytes is the content
        encryptedBytes = new byte[ fullyDecryptedbytes.length - 8 ];
        // Fewer than 8 decrypted bytes makes the size above negative, which throws
        // NegativeArraySizeException before any MAC check.
        System.arraycopy( fullyDecryptedbytes, 0, encryptedBytes, 0,
                          encryptedBytes.length );

        // the last 8 bytes of the decrypted bytes are the MAC
        loadedMacBytes = new byte[ 8 ];
        System.arraycopy( fullyDecryptedbytes, encryptedBytes.length, 
                          loadedMacBytes, 0, loadedMacBytes.length );

        // compute the mac on the remaining bytes using the derived MAC key
        computedMacBytes =
            MacGenerator.generate( algorithm, macKey, encryptedBytes );

        // do the mac check
        if ( !( new ByteArray( loadedMacBytes )
                .isEqual( computedMacBytes ))) {
            zeroize( fullyDecryptedbytes );
            zeroize( encryptedBytes );
            throw new
                GeneralSecurityException( "The MAC was not valid on entry " +
                                          entry );
        }

        // make sure the entry was not copied! check the property and section
        // name
        buffer = new StringBuffer( section + entry );
        for( int i = 0; i < buffer.length(); i++ ) {
            // Names are compared byte by byte as chars, so they are assumed to be single-byte
            // ASCII. If the content is shorter than section + entry, indexing past its end throws
            // ArrayIndexOutOfBoundsException instead of the tamper exception. loadKeyStore turns
            // either one into an IOException.
            if ( buffer.charAt(i) != (char) encryptedBytes[i] ) {
                zeroize( fullyDecryptedbytes );
                zeroize( encryptedBytes );
                throw new
                    GeneralSecurityException( "The value for entry " + entry + 
                                              " has been tampered." );
            }
        }

        // strip out the entry and section
        byte[] finalEncryptedBytes =
            new byte[encryptedBytes.length - ( section.length() + 
                                               entry.length() )];
        System.arraycopy( encryptedBytes, ( section.length() + 
                                            entry.length() ),
                          finalEncryptedBytes, 0, 
                          finalEncryptedBytes.length );

        // trash the intermediate stuff
        zeroize( fullyDecryptedbytes );
        zeroize( encryptedBytes );

        // we're done.
        return finalEncryptedBytes;
    } // end of decryptEntry

    // encodes the password bytes.  It prepends the section and entry
    // names, then appends a mac and then encrypts it all
    private synchronized String encryptEntry( byte[] passwordBytes,
                                              String section,
                                              String entry )
        throws GeneralSecurityException, InvalidKeyException,
               NoSuchAlgorithmException
    {
        // Builds section + entry + password and appends the first 8 bytes of a MAC over that, made
        // with macKey. It encrypts the whole with cipherKey and cipherParams and returns the
        // Base64 text wrapped by PEMString. decryptEntry must be given the same section and entry
        // names, or its prefix check fails.
        Cipher key = null;
        String pemString = null;
        String base64String = null;
        byte[] macBytes = null;
        byte[] encryptedBytes = null;
        byte[] passwordMacBytes = null;

        // get the appropriate cipher
        if( protectionAlgorithm.equals( ALG_STRING_CAST )) {
            key = Cipher.getInstance( "CAST5/CBC/PKCS5Padding", "Entrust" );
        } else if( protectionAlgorithm.equals( ALG_STRING_DES )) {
            key = Cipher.getInstance( "DES/CBC/PKCS5Padding", "Entrust" );
        } else if( protectionAlgorithm.equals( ALG_STRING_3DES )) {
            key = Cipher.getInstance( "DESede/CBC/PKCS5Padding", "Entrust" );
        } else if( protectionAlgorithm.equals( ALG_STRING_IDEA )) {
            key = Cipher.getInstance( "IDEA/CBC/PKCS5Padding", "IAIK" );
        } else {
            throw new NoSuchAlgorithmException( "Unknown algorithm: " +
                                                protectionAlgorithm );
        }    

        // build the content to MAC: section, entry and password
        passwordMacBytes =
            new byte[ section.length() +
                      entry.length() + passwordBytes.length ];
        
        // copy in the entire section
        System.arraycopy( Util.toASCIIBytes( section ), 0, 
                          passwordMacBytes, 0, section.length() );

        // and the entry
        System.arraycopy( Util.toASCIIBytes( entry ), 0,
                          passwordMacBytes,
                          section.length(),
                          entry.length() );

        // copy in the password bytes
        System.arraycopy( passwordBytes, 0, passwordMacBytes,
                          section.length() + entry.length(),
                          passwordBytes.length );

        // The lengths above use String.length() as a byte count, which holds only while section
        // and entry are ASCII.
        macBytes = MacGenerator.generate( protectionAlgorithm, 
                                          macKey, passwordMacBytes );

        // stick the first 8 mac bytes back on the password bytes
        encryptedBytes = new byte[ passwordMacBytes.length + 8 ];
        
        System.arraycopy( passwordMacBytes, 0, encryptedBytes, 0, 
                          passwordMacBytes.length );
        // decryptEntry strips exactly 8 trailing bytes as the MAC, so this length must stay in
        // step with it.
        System.arraycopy( macBytes, 0, encryptedBytes,
                          passwordMacBytes.length, 8 );
        
        // initialise the cipher
        key.init( Cipher.ENCRYPT_MODE, cipherKey, cipherParams);

        // encrypt it and base64 encode it
        base64String = Util.toASCIIString
            ( Util.Base64Encode( key.doFinal( encryptedBytes )));

        // make it a PEM string so it can be stored in the ini file
        pemString = new PEMString( base64String ).getPemString();

        return pemString;

    } // end of encryptEntry

    private void deriveKeys( SecureStringBuffer password,
                             String salt, int keySize,
                             int hashCount, String algorithm )
        throws NoSuchAlgorithmException
    {
        // Derives two keys from the password and the salt string. The cipher key and the IV come
        // from one hasher over password||salt. The MAC key comes from a second hasher over
        // password||salt||"MAC", so the two keys differ for the same password. Key length is
        // keySize/8 bytes: 128 gives 16, 192 gives 24, 64 gives 8. The salt is used as its ASCII
        // text, not as decoded Base64. Results stay in fields for encryptEntry, decryptEntry and
        // the token and section MACs.
        byte[] passwordBytes = null;
        byte[] saltBytes = null;
        byte[] preSalt = null;
        byte[] content = null;
        byte[] macContent = null;
        int keySizeInBytes = 0;
        int hashCountToUse = 0;
        ExtendedHasher hasher = new ExtendedHasher();

        try {

        // get the bytes
        passwordBytes = password.toASCIIByteArray();
            
        saltBytes = Util.toASCIIBytes( salt );

        // build the pre-string
        preSalt = Util.toASCIIBytes( "MAC" );

        // concatenate the password && the salt together
        content = new byte[ passwordBytes.length + saltBytes.length ];
        System.arraycopy( passwordBytes, 0, content, 0, passwordBytes.length );
        System.arraycopy( saltBytes, 0, content, passwordBytes.length, 
                          saltBytes.length );

        // pound the password & salt to derive the key
        hasher.setInput( content );

        // the bytes having been extracted
        if (algorithm.equals(ALG_STRING_CAST)) {
            cipherKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ), 
                "CAST128");
        } else if (algorithm.equals(ALG_STRING_DES)) {
            cipherKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ), 
                "DES");
        } else if (algorithm.equals(ALG_STRING_3DES)) {
            cipherKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ), 
                "3DES");
        } else if (algorithm.equals(ALG_STRING_IDEA)) {
            cipherKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ),
                "IDEA");
        } else {
            throw new NoSuchAlgorithmException
                ( "Unknown algorithm: " + algorithm );
            }

        // and the parameter spec that goes along with the key
        cipherParams = new IvParameterSpec( hasher.getOutput( 8, hashCount ));

        // now, build the MAC content for the MAC key
        macContent = new byte[ content.length + preSalt.length ];
        System.arraycopy( content, 0, macContent, 0, content.length );
        System.arraycopy( preSalt, 0, macContent, content.length,
                          preSalt.length );

        // and get the bytes for the MAC key
        hasher = new ExtendedHasher();
        hasher.setInput( macContent );

        if (algorithm.equals(ALG_STRING_CAST)) {
            macKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ),
                "CAST128");
        } else if (algorithm.equals(ALG_STRING_DES)) {
            macKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ),
                "DES");
        } else if (algorithm.equals(ALG_STRING_3DES)) {
            macKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ),
                "3DES");
        } else if (algorithm.equals(ALG_STRING_IDEA)) {
            macKey = new SecretKey(
                hasher.getOutput( (keySize/8), hashCount ),
                "IDEA");
        } else {
            throw new NoSuchAlgorithmException
                ( "Unknown algorithm: " + algorithm );
            }

    } finally {
	// This runs also when an unknown algorithm throws, so the password bytes and both
	// concatenations are wiped on every exit.
	SecureUtils.wipe( passwordBytes );
        passwordBytes = null;
	SecureUtils.wipe( content );
        content = null;
	SecureUtils.wipe( macContent );
        macContent = null;
        keySizeInBytes = 0;
        hashCountToUse = 0;
        hasher.wipe();      
    } 

    } // end of deriveKeys

    // creates the token value: a MAC over eight zero bytes, using the key
    // and parameters derived from the password
    private String computeZeroSaltMac( String algName, SecretKey macKey,
                                       AlgorithmParameterSpec params )
        throws IOException
    {
        // The password check token is a MAC over eight zero bytes, computed with the cipher key
        // and IV rather than the MAC key. A file is accepted only when the token recomputed from
        // the supplied password equals the stored one.
        ByteArray tokenValue = new ByteArray();
        byte[] macContent = null;

        macContent = new byte[ 8 ];
        for( int i = 0; i < macContent.length; i++ ) {
            macContent[i] = 0;
        }

        try {

            tokenValue = new ByteArray( MacGenerator.generate
                                        ( algName, macKey, macContent,
                                          params ));
        } catch( Exception e ) {
            throw new IOException( "Could not generate Section MAC: " +
                                   e.getMessage() );
        } 

        // convert it to hex
        return tokenValue.toHexString();

    } // end of computeZeroSaltMac

    private String generateSalt()
    {
        // 8 random bytes Base64-encoded give a 12-character salt string: two full 3-byte groups
        // plus one padded group. The generator is created on first use.
        byte[] randBytes = new byte[ 8 ];
        if ( this.random == null )
            random = Entrust.getDefaultSecureRandomInstance();
        random.nextBytes( randBytes );
        return Util.toASCIIString( Util.Base64Encode( randBytes ));
    }

    private void loadKeyStore( InputStream keyStoreStream,
                               SecureStringBuffer password )
        throws NoSuchAlgorithmException, IOException
    {
        // Provider setup comes before the first cipher or MAC lookup by provider name.
        Initializer.getInstance().setProviders( 1 );
        IniFile iniFile = new IniFile( keyStoreStream );
        StringBuffer content = new StringBuffer();
        String tempString = null;

        int magicNumber = 0;
        String version = null;
        String tokenValue = null;
        String macValue = null;
        String computedMac = null;
        String[] cspNames = null;
        String[] cspPasswords = null;

        // lets do some pre-checks...
        // check the magic # first
        magicNumber = iniFile.getInt( "Password Token", "Magic Number" );
        version = iniFile.getString( "Password Token", "Version" );

        // Only magic number 1789 and version "6.0", as written by buildIniFile, are accepted. The
        // same literals head the section MAC content.
        if (( magicNumber != 1789 ) ||
            ( !version.equals( "6.0" )) ) {
            throw new IOException( "The KeyStore-Ini-File is corrupt!" );
        }

        // copy the salt
        saltValue = iniFile.getString( "Password Token", "SaltValue" );

        // how long are the values?
        protectionKeySize = iniFile.getInt( "Password Token", "Protection" );

        // what mac algorithm is being used?
        protectionAlgorithm = iniFile.getString( "Password Token", "MAC Algorithm" );

        hashCount = iniFile.getInt( "Password Token", "HashCount" );

        // generate the keys for this alg from the password
        deriveKeys( password, saltValue, protectionKeySize, hashCount, protectionAlgorithm );

        // get the computed token value
        tokenValue = computeZeroSaltMac( protectionAlgorithm, cipherKey, cipherParams);

        // compare the token value against the one in the keystore
        if ( !( tokenValue.equals( iniFile.getString( "Password Token", "Token" ))) ) {
            // A wrong password and a changed salt, key size, algorithm or hash count all show up
            // here as the same mismatch. No entry is decrypted before this check passes.
            throw new IOException( "Password is incorrect or KeyStore-Ini-File is corrupt!" );
        }

        // we're here, so the password is ok. Now, do the MAC checks. If we can
        // do the mac check, then we can assume the sections haven't been
        // tampered with.

        // load the credential store
        crType = iniFile.getString( "Credential Store", "CRType" );
        // Only these three CRType values carry extra keys. Any other value is kept with no path,
        // library or slot.
        if( crType.equals("EntrustProfile") ) {
            epfPath = iniFile.getString( "Credential Store", "CRPath" );
        }
        if( crType.equals("PKCS12") ) {
            pkcs12Path = iniFile.getString( "Credential Store", "CRPath" );
        }
        if( crType.equals("PKCS11") ) {
            crLibrary = iniFile.getString( "Credential Store", "CRLibrary" );
            crSlotNumber = iniFile.getInt( "Credential Store", "CRSlotNr" );
        }

        // read the certificate stores
        int cspWriteCount = 0;
        String[] entrustSecurityStoreNames = null;
        String[] entrustSecurityStorePasswords = null;

        cspWriteCount = iniFile.getInt( "Certificate Store", "CSP12WriteCount" );

        // for each one, get the name and the password
        if ( cspWriteCount > 0 ) {
            entrustSecurityStoreNames = new String[ cspWriteCount ];
            entrustSecurityStorePasswords = new String[ cspWriteCount ];
            for ( int i = 0; i < cspWriteCount; i++ ) {

                entrustSecurityStoreNames[ i ] = iniFile.getString
                    ( "Certificate Store", "CSP12Write" + String.valueOf( i + 1 ));
                entrustSecurityStorePasswords[ i ] = iniFile.getString
                    ( "Certificate Store", "CSP12WritePwd" + String.valueOf( i + 1 ));

                // add the entrust security store to the list
                try {

                    // Each password is decrypted with the exact key name it was read from, e.g.
                    // "CSP12WritePwd2", since that name is bound into the ciphertext. Duplicate
                    // store names collapse into one Hashtable entry, and the later index wins. Any
                    // failure, including a bad MAC, aborts the whole load.
                    this.writeCertificateStores.put( entrustSecurityStoreNames[ i ],
                                                     new SecureStringBuffer
                                                     ( new StringBuffer
                                                       ( new String
                                                         ( decryptEntry( entrustSecurityStorePasswords[ i ],
                                                                         "Certificate Store",
                                                                         "CSP12WritePwd" + String.valueOf( i + 1 )), 
                                                           Util.getASCIIEncoding() ))));
                } catch( Exception e ) {
                    throw new IOException( "Could not decrypt certificate store password!" );
                }

            } // end of each entry
        } // end of if any entries

        // read the certificate stores
        int cspReadCount = 0;

        cspReadCount = iniFile.getInt( "Certificate Store", "CSP12ReadCount" );

        // for each one, get the name and the password
        if ( cspReadCount > 0 ) {
            cspNames = new String[ cspReadCount ];
            cspPasswords = new String[ cspReadCount ];
            for ( int i = 0; i < cspReadCount; i++ ) {
                
                cspNames[ i ] = iniFile.getString
                    ( "Certificate Store", "CSP12Read" + String.valueOf( i + 1 ));
                cspPasswords[ i ] = iniFile.getString
                    ( "Certificate Store", "CSP12ReadPwd" + String.valueOf( i + 1 ));
            
                // add the entrust security store to the list
                try {

                    this.readCertificateStores.put( cspNames[ i ],
                                                    new SecureStringBuffer
                                                    ( new StringBuffer
                                                      ( new String
                                                        (decryptEntry( cspPasswords[ i ],
                                                                       "Certificate Store",
                                                                       "CSP12ReadPwd" + String.valueOf( i + 1 )), 
                                                         Util.getASCIIEncoding() ))));
                } catch( Exception e ) {
                    throw new IOException( "Could not decrypt certificate store password!" );
                }

            } // end of each entry
        } // end of if has entries

        // load the ldap server info
        tempString = iniFile.getString( "Ldap", "LdapServer" );
        if ( !tempString.equals( "" )) { 
            // The value is "address+port", split at the first '+'. With no '+' it throws
            // StringIndexOutOfBoundsException, and a non-numeric port throws
            // NumberFormatException. An empty value means no LDAP server, and ldapAddress stays
            // null.
            ldapAddress = tempString.substring( 0, tempString.indexOf( '+' ));
            ldapPort = new Integer
                ( tempString.substring( tempString.indexOf( '+' ) + 1, 
                                        tempString.length() )).intValue();
        }
	
        // load the authority
        tempString = iniFile.getString( "Authority", "Authority" );

        if ( !tempString.equals( "" )) { 
            authorityAddress = tempString.substring( 0, tempString.indexOf( '+' ));
            authorityPort = new Integer
            ( tempString.substring( tempString.indexOf( '+' ) + 1, 
                                    tempString.length() )).intValue();
        }

        // now, we're ready to check the mac. We assume that sections are intact...
        macValue = iniFile.getString( "Integrity", "MAC" );

        // The MAC is mandatory, so an empty value rejects the file.
        if ( macValue.equals( "" )) {
            throw new IOException( "Could not read MAC section" );
        }

        // concatenate the data in the order it appears in the properties.

        content.append( "1789" );
        // Build this content in exactly the order buildIniFile uses, with no separators. A field
        // added to one method must be appended at the same place in the other, or every existing
        // file fails the check. Certificate store passwords go in as their stored encrypted text,
        // not decrypted. With the defaults it starts "1789" + "6.0" + salt + token + "128" +
        // "pbeWithSHA1AndCAST5-CBC" + "10000" + CRType.
        content.append( version );
        content.append( saltValue );
        content.append( tokenValue );
        content.append( String.valueOf( protectionKeySize ));
        content.append( protectionAlgorithm );
        content.append( String.valueOf( hashCount ));
        content.append(crType);
      
        if( crType.equals("EntrustProfile" ))
            content.append(epfPath);
        if( crType.equals("PKCS12" ))
            content.append(pkcs12Path);
        if( crType.equals("PKCS11" ))
	{
          content.append(crLibrary);
          content.append(String.valueOf(crSlotNumber));
	}

        // the write certificate stores
        if ( entrustSecurityStoreNames != null ) {
            // Write stores come before read stores, each in file index order, matching
            // buildIniFile.
            for( int i = 0; i < entrustSecurityStoreNames.length; i++ ) {
                content.append( entrustSecurityStoreNames[i] );
                content.append( entrustSecurityStorePasswords[i] );
            }
        }

        // the read certificate stores
        if ( cspNames != null ) {
            for( int i = 0; i < cspNames.length; i++ ) {
                content.append( cspNames[i] );
                content.append( cspPasswords[i] );
            }
        }

        // A null address means the section was absent or empty, and it then contributes nothing to
        // the MAC content.
        if (( ldapAddress != null ) ) {
            content.append( ldapAddress );
            content.append( String.valueOf( ldapPort ));
        }

        if (( authorityAddress != null ) ) {
            content.append( authorityAddress );
            content.append( String.valueOf( authorityPort ));
        }

        // now, compute the section MAC
        try {
            computedMac = computeSectionMac( content.toString(), protectionAlgorithm, macKey );        
        } catch( Exception e ) {
            throw new IOException( "Could not create MAC: " + e.getMessage() );
        }

        // finally, is the mac good?
        if ( !macValue.equals( computedMac ) ) {
            // Reached when the password was right but a value differs from what the MAC was
            // computed over.
            throw new IOException( "The KeyStore-Ini-File is corrupt!" );
        }
    }

    // perform the decrpytion operation - used for normal UAL and cached UAL
    // decryption. The caller must zeroize the result!
    private SecureByteArray decryptCredentials( int version, byte[] credentials,
                                                byte[] seed, byte[] nativeUalBytes )
        throws UserFatalException
    {
        // Version 0 builds the key material by appending the native UAL bytes to the seed. Any
        // other version mixes the seed with the native bytes and then with 32 bytes from
        // PasswordCooker.saltBytes. One hasher yields a 16-byte CAST5 key and then an 8-byte IV,
        // both with count 100. Any failure, including bad padding, becomes a UserFatalException
        // carrying only the message.
        byte[] cookedbytes = new byte[0];
        byte[] cookStuff = new byte[0];
        byte[] salt = new byte[0];
        byte[] cookedpass = null;
        Cipher cipher = null;
        byte[] decryptedCredBytes = null;

        try {

        // version 0: append the seed and the native UAL bytes
        if ( version == 0 ) {
            cookStuff = new PasswordCooker().append( cookStuff, seed );
            cookedpass = new PasswordCooker().append(cookStuff, nativeUalBytes );

        } else {
        // otherwise mix the seed with the native UAL bytes and then with
        // 32 salt bytes
            salt = new PasswordCooker().saltBytes( 32 );
            cookStuff = new PasswordCooker().mix( seed, nativeUalBytes );
            cookedpass = new PasswordCooker().mix( cookStuff, salt );
        }

        // generate a new key and IV for the credentials bytes
        ExtendedHasher keyHasher = new ExtendedHasher();

        keyHasher.setInput( cookedpass );

        // generate the key
        byte[] keybytes = keyHasher.getOutput( 16, 100 );
        SecretKey key = new SecretKey( keybytes, "CAST5" );
        cipher = Cipher.getInstance( "CAST5/CBC/PKCS5Padding", "Entrust");

        // generate the IV
        byte[] ivbytes = keyHasher.getOutput( 8, 100 );
        CAST128ParameterSpec params = new CAST128ParameterSpec( 128, ivbytes );
        cipher.init( Cipher.DECRYPT_MODE, key, params );

        // decrypt the credentials
        decryptedCredBytes = cipher.doFinal( credentials );

        // a version 1 UAL needs its decrypted bytes unpadded
        if ( version == 1 ) {

            decryptedCredBytes = new PasswordCooker().unpad( decryptedCredBytes );
        }

        } catch ( Exception e ) {
            throw new UserFatalException( e.getMessage() );
        }

        SecureByteArray toReturn =
            new SecureByteArray( decryptedCredBytes, 2 );
        return toReturn;

    } // end of decryptCredentials

    // reads version one of the UAL from an ini file
    private SecureByteArray readCredentialsV1( IniFile iniFile )
        throws UserFatalException, Base64Exception
    {
        String currentRI = null;
        String seedBase64 = null;
        String cookieBase64 = null;
        byte[] seedBytes = null;
        byte[] encryptedNativeUALBytes = null;
        byte[] credBytes = null;
        SecureByteArray credentials = null;

        // Tries each UAL index from 0 to lastIndex inclusive and returns the first whose Seed and
        // Credentials values decrypt without an exception. Success only means decryption and
        // unpadding threw nothing. A Base64 error in any section is outside the try, so it
        // propagates and ends the search.
        int lastIndex = nativeUtils.getLastUalIndex();

        // loop over all UAL sections
        for ( int i = 0; i <= lastIndex; i++ ) {

            // build the section name
            currentRI = new StringBuffer().append("Seed").append( i ).toString();

            // get the seed
            seedBase64 = iniFile.getString( "Server Login Credentials", currentRI );

            // get the credentials cookie
            currentRI = new StringBuffer().append("Credentials").append( i ).toString();
            
            cookieBase64 = iniFile.getString( "Server Login Credentials", currentRI );

            // decode the section values
            seedBytes = Util.Base64Decode( seedBase64.getBytes() );
            encryptedNativeUALBytes = Util.Base64Decode( cookieBase64.getBytes() );
            credBytes = nativeUtils.getUalBytesAt( i );

            // if this section fails, we'll come back in the exception
            // handler and try again!
            try {

                // uses version 1 of the UAL
                credentials = decryptCredentials( 1, encryptedNativeUALBytes,
                                                  seedBytes, credBytes );

                // if we get here, the credentials worked!
                return credentials;

            } catch( Exception e ) {
                continue;
            }

        } // end of looping over all entries

        // if we've made it here, we couldn't find credentials that worked, so
        // barf, as it's an invalid UAL
        if ( credentials == null ) {
            // The loop returns on the first success, so reaching here means every index failed.
            throw new UserFatalException( "Bad UAL." );
        }
        return null;

    } // end of readCredentialsV1

    // reads the UAL from the ini file
    private SecureByteArray readCredentials( InputStream credentialsStream )
        throws UserFatalException, Base64Exception
    {
        // A fresh NativeUtils supplies the native UAL bytes that both versions combine with the
        // seed.
        nativeUtils = new NativeUtils();
        int credentialsVersion = 0;
        String seedBase64 = null;
        String cookieBase64 = null;
        byte[] seedBytes = null;
        byte[] encryptedNativeUALBytes = null;
        byte[] credBytes = null;
        SecureByteArray credentials = null;

        IniFile iniFile = new IniFile( credentialsStream );

        // get the version, so that we can figure out what we're doing later.
        credentialsVersion = iniFile.getInt( "Server Login Credentials",
                                             "Version" );

        // decode a V0 file
        if ( credentialsVersion == 0 ) { 

            // grab the credentials bits
            seedBase64 = iniFile.getString( "Server Login Credentials", "Seed" );
            cookieBase64 = iniFile.getString( "Server Login Credentials", "Credentials" );

            // try pre-pend if not found
            if ( seedBase64 == null ) {
                // Version 0 files may keep Seed and Credentials under "Unattended Login
                // Credentials". Each key falls back to that section on its own when the first
                // lookup gave null.
                seedBase64 = iniFile.getString( "Unattended Login Credentials",
                                                "Seed" );
            }
            if ( cookieBase64 == null ) {
                cookieBase64 = iniFile.getString( "Unattended Login Credentials",
                                                  "Credentials" );
            }
            
            // A value missing from both sections is reported as a Base64Exception, not a
            // UserFatalException.
            if ( ( seedBase64 == null ) || ( cookieBase64 == null ) ) {
                throw new Base64Exception( "Could not read credential file." );
            }

            // decode it
            seedBytes = Util.Base64Decode( seedBase64.getBytes() );
            encryptedNativeUALBytes = Util.Base64Decode( cookieBase64.getBytes() ); 

            // uses version 0 of the UAL
            credentials = decryptCredentials( credentialsVersion, 
                                              encryptedNativeUALBytes,
                                              seedBytes,
                                              nativeUtils.getUalBytes() );

        } else if( credentialsVersion == 1 ) {
        // decode a V1 file
            credentials = readCredentialsV1( iniFile );

        } else {
            // Only versions 0 and 1 are understood.
            throw new UserFatalException
                ( "Invalid UAL: version = " + credentialsVersion );
        }
        return credentials;
    } // end of readCredentials()

    private IniFile buildIniFile( SecureStringBuffer password )
        throws NoSuchAlgorithmException, IOException
    {
        // Writes the password token, credential store, certificate stores, LDAP and authority, and
        // finally the integrity MAC over them. The salt is generated once and then kept, so later
        // builds from this object reuse it. Keys and token are re-derived from the given password
        // each time.
        IniFile iniFile = new IniFile();

        StringBuffer content = new StringBuffer();

        int magicNumber = 0;
        String tokenValue = null;
        String computedMac = null;

        // the magic # first
        magicNumber = 1789;

        // if we don't have a salt value, make one.
        if ( saltValue == null ) {
            saltValue = generateSalt();
        }

        // generate the keys for this alg from the password
        deriveKeys( password, saltValue, protectionKeySize, hashCount, protectionAlgorithm );

        // get the computed token value
        tokenValue = computeZeroSaltMac( protectionAlgorithm, cipherKey, cipherParams);

        // write out the mac header section
        iniFile.putInt( "Password Token", "Magic Number", magicNumber );
        iniFile.putString( "Password Token", "Version", "6.0" );
        iniFile.putString( "Password Token", "SaltValue", saltValue );
        iniFile.putString( "Password Token", "Token", tokenValue );
        iniFile.putInt( "Password Token", "Protection", protectionKeySize );
        iniFile.putString( "Password Token", "MAC Algorithm", protectionAlgorithm );
        iniFile.putInt( "Password Token", "HashCount", hashCount );

        // write the credential store configuration...
        iniFile.putString( "Credential Store", "CRType", crType );

        if( crType.equals("EntrustProfile" )) {
            iniFile.putString( "Credential Store", "CRPath", epfPath );
        }
        if( crType.equals("PKCS12" )) {
            iniFile.putString( "Credential Store", "CRPath", pkcs12Path );
        }
        if( crType.equals("PKCS11" )) {
	    iniFile.putString( "Credential Store", "CRLibrary", crLibrary);
	    iniFile.putInt( "Credential Store", "CRSlotNr", crSlotNumber );
        }

        // entrustReadStoreNames and entrustReadStorePasswords hold the write stores. They keep
        // names and encrypted passwords in enumeration order, so the MAC content below lists them
        // in the same order as their CSP12Write indexes.
        String[] entrustReadStoreNames = null;
        String[] entrustReadStorePasswords = null;

        // save off the entrust security stores
        if ( !writeCertificateStores.isEmpty() ) {
           
            // Indexes start at 1 and follow Hashtable enumeration order, so numbering can differ
            // between builds. loadKeyStore depends only on the count and on the indexes as
            // written.
            iniFile.putInt( "Certificate Store",
                            "CSP12WriteCount",
                            writeCertificateStores.size() );
            
            entrustReadStoreNames = new String[ writeCertificateStores.size()];
            entrustReadStorePasswords = new String[ writeCertificateStores.size()];
            
            // loop over each entry in the entrust securtiy stores hash table 
            Enumeration names = writeCertificateStores.keys();
            // Pairing each name with its password relies on keys() and elements() walking the
            // unmodified Hashtable in the same order.
            Enumeration passwords = writeCertificateStores.elements();
            int i = 0;
            
            while( names.hasMoreElements() ) {

                entrustReadStoreNames[i] = (String)names.nextElement();

                iniFile.putString( "Certificate Store", "CSP12Write"+String.valueOf( i+1 ),
                                   entrustReadStoreNames[i] );

                // get the zeroizable bytes, so that we can wipe out 
                // the password
                byte[] passwordBytes = null;

                try {

                    SecureStringBuffer securePassword =
                        (SecureStringBuffer)passwords.nextElement();
                    
                    passwordBytes = securePassword.toASCIIByteArray();
                    // The entry name passed here must equal the key written below, because
                    // decryptEntry checks it against the decrypted prefix. The plaintext bytes are
                    // wiped in finally whether encryption succeeds or not.
                    entrustReadStorePasswords[i] =
                        encryptEntry( passwordBytes,
                                      "Certificate Store",
                                      "CSP12WritePwd" + String.valueOf( i+ 1 ));
                    
                } catch( Exception e ) {
                    throw new IOException( "Could not protect password: " +
                                           e.getMessage() );
                } finally {
                    // zeroize the password bytes
                    SecureUtils.wipe( passwordBytes );
                    passwordBytes = null;
                }
            
                iniFile.putString( "Certificate Store", "CSP12WritePwd"+String.valueOf( i+ 1 ),
                                   entrustReadStorePasswords[i] );
                i++;

            } // end of each entrust security store in the list

        } // end of if any to store

        String[] entrustSecurityStoreNames = null;
        String[] entrustSecurityStorePasswords = null;

        // save off the entrust security stores
        if ( !readCertificateStores.isEmpty() ) {
           
            iniFile.putInt( "Certificate Store", "CSP12ReadCount",
                            readCertificateStores.size() );
            
            entrustSecurityStoreNames = new String[ readCertificateStores.size()];
            entrustSecurityStorePasswords = new String[ readCertificateStores.size()];
            
            // loop over each entry in the entrust securtiy stores hash table 
            Enumeration names = readCertificateStores.keys();
            Enumeration passwords = readCertificateStores.elements();
            int i = 0;
            
            while( names.hasMoreElements() ) {

                entrustSecurityStoreNames[i] = (String)names.nextElement();

                iniFile.putString( "Certificate Store", "CSP12Read"+String.valueOf( i+1 ),
                                   entrustSecurityStoreNames[i] );

                // get the zeroizable bytes, so that we can wipe out 
                // the password
                byte[] passwordBytes = null;

                try {

                    SecureStringBuffer securePassword =
                        (SecureStringBuffer)passwords.nextElement();
                    
                    passwordBytes = securePassword.toASCIIByteArray();
                    // As with the write stores, the entry name must match the CSP12ReadPwd key
                    // written below, or decryptEntry rejects the value on load.
                    entrustSecurityStorePasswords[i] =
                        encryptEntry( passwordBytes,
                                      "Certificate Store",
                                      "CSP12ReadPwd" + String.valueOf( i+ 1 ));
                    
                } catch( Exception e ) {
                    throw new IOException( "Could not protect password: " +
                                           e.getMessage() );
                } finally {
                    // zeroize the password bytes
                    SecureUtils.wipe( passwordBytes );
                    passwordBytes = null;
                }
            
                iniFile.putString( "Certificate Store", "CSP12ReadPwd"+String.valueOf( i+ 1 ),
                                   entrustSecurityStorePasswords[i] );
                i++;

            } // end of each entrust security store in the list

        } // end of if any to store

        // put the ldap server info in the keystore ini file
        if ( ( ldapAddress != null ) ) { 
            // Stored as "address+port", the form loadKeyStore splits at the first '+'. An address
            // containing '+' would be split at that point on reading.
            iniFile.putString( "Ldap", "LdapServer",
                               ldapAddress +
                               "+" + ldapPort );
        }

        // put the authority info in the keystore ini file
        if ( ( authorityAddress != null ) ) { 
            iniFile.putString( "Authority", "Authority",
                               authorityAddress +
                               "+" + authorityPort );
        }
	
        // build the section MAC over the important values, concatenated in
        // the order they appear in the properties

        content.append( "1789" );
        // Must match the order in loadKeyStore exactly.
        content.append( "6.0" );
        content.append( saltValue );
        content.append( tokenValue );
        content.append( String.valueOf( protectionKeySize ));
        content.append( protectionAlgorithm );
        content.append( String.valueOf( hashCount ));
        content.append(crType);
      
        if( crType.equals("EntrustProfile" ))
            content.append(epfPath);
        if( crType.equals("PKCS12" ))
            content.append(pkcs12Path);
        if( crType.equals("PKCS11" ))
	{
            content.append(crLibrary);
            content.append(String.valueOf(crSlotNumber));
	}

        // were any entrust security stores specified?
        if ( entrustReadStoreNames != null ) {
            for( int i = 0; i < entrustReadStoreNames.length; i++ ) {
                content.append( entrustReadStoreNames[i] );
                content.append( entrustReadStorePasswords[i] );
            }
        }

        // were any entrust security stores specified?
        if ( entrustSecurityStoreNames != null ) {
            for( int i = 0; i < entrustSecurityStoreNames.length; i++ ) {
                content.append( entrustSecurityStoreNames[i] );
                content.append( entrustSecurityStorePasswords[i] );
            }
        }

        if ( (  ldapAddress != null  ) ) {
            content.append( ldapAddress );
            content.append( String.valueOf( ldapPort ));
        }

        if ( (  authorityAddress != null  ) ) {
            content.append( authorityAddress );
            content.append( String.valueOf( authorityPort ));
        }

        // now, compute the section MAC
        try {

            computedMac = computeSectionMac( content.toString(), protectionAlgorithm, macKey );        
            
        } catch( Exception e ) {
            throw new IOException( "Could not create MAC: " + e.getMessage() );
        }

        // Written last because it covers every value above.
        iniFile.putString( "Integrity", "MAC", computedMac );

        // return the new ini file
        return iniFile;

    } // end of buildIniFile

    /**
      * Generates a encrypted and mac'ed version of a UAL IniFile and stores it in
      * a OutputStream. This operation is usally applied to a UAL file from which 
      * the password is unknown. To generate the key store from an IniFile with 
      * known password, use the method used to generate it, e.g. 
      * {#link store (String, SecureStringBuffer)}.
      *
      * @param outputStream
      *	    The stream to which the newley created IniFile is written.
      * @param ualPath
      *     The path where the original UAL IniFile is located
      * @exception NoSuchAlgorithmException
      *	    The algorithm to encrypt and/or mac was not found.
      * @exception IOException
      *	    Reading or writing to the key store files failed.
      * @see #KSIniFileCreator (InputStream, SecureStringBuffer)
      *
      */
     
    public final void store (OutputStream outputStream, String ualPath) 
        throws IOException, NoSuchAlgorithmException, UserFatalException
    {
        // Builds a keystore whose password is the decrypted UAL content, turned into a String with
        // the platform default charset. UALPath is written after buildIniFile has computed the
        // MAC. It is therefore not part of the MAC content, and loadKeyStore does not read it.
        SecureByteArray password=null;

        Initializer.getInstance().setProviders( 1 );
        try { 
           password=readCredentials(new FileInputStream(ualPath));
         } catch (Exception e) {
            // Any failure reading or decrypting the UAL, including a missing file, is rethrown as
            // UserFatalException with the cause attached.
            throw new UserFatalException("Fail decoding UAL file. ",e);
         } 

        // create new passord
        SecureStringBuffer passwordToUse =
             new SecureStringBuffer(new StringBuffer(new String(password.getByteArray())));

       IniFile iniFile = buildIniFile( passwordToUse);
      // write the path to generated ual stream
       iniFile.putString("Password Token","UALPath",ualPath);
       iniFile.writeStream(outputStream);

    } // end store (OutputStream)

    /**
      * Generates a encrypted and mac'ed version of a UAL IniFile and stores it to a 
      * file. This operation is usally applied to a UAL file from which the password 
      * is unknown. To generate the key store from an IniFile with a known password, 
      * use the method used to generate it, e.g. 
      * {#link store (String, SecureStringBuffer)}.
      *
      * @param fileName
      *	    The file to which the newley created IniFile is written.
      * @param ualPath
      *     The path where the original UAL IniFile is located
      *         
      * @exception NoSuchAlgorithmException
      *	    The algorithm to encrypt and/or mac was not found.
      * @exception IOException
      *	    Reading or writing to the key store files failed.
      * @see #KSIniFileCreator (InputStream, SecureStringBuffer)
      *
      */
     
    public final void store (String fileName, String ualPath)
        throws IOException, NoSuchAlgorithmException, UserFatalException
    {
        // FileOutputStream truncates an existing file here, before the keystore is built, so a
        // failed build leaves it empty.
        FileOutputStream fileOutputStream = new FileOutputStream( fileName );
        store( (OutputStream)fileOutputStream, ualPath );

    } // end store (String)



    /**
      * Generates a encrypted and mac'ed key store IniFile protected by the
      * given password and stores it in a OutputStream.
      *
      * @param outputStream
      *	    The stream to which the newley created IniFile is written.
      * @param password
      *     The SecureStringBuffer representing password which will be used to 
      *     generate keystore password
      *         
      * @exception NoSuchAlgorithmException
      *	    The algorithm to encrypt and/or mac was not found.
      * @exception IOException
      *	    Reading or writing to the key store files failed.
      * @see #KSIniFileCreator (InputStream, SecureStringBuffer)
      *
      */
     
    public final void store (OutputStream outputStream, SecureStringBuffer password) 
        throws NoSuchAlgorithmException, IOException
    {
        Initializer.getInstance().setProviders( 1 );
       IniFile iniFile = buildIniFile( password);
       iniFile.writeStream(outputStream);

    } // end store (OutputStream)

    /**
      * Generates a encrypted and mac'ed key store IniFile protected by the
      * given password and stores it to a file.
      *
      * @param fileName
      *	    The file to which the newley created IniFile is written.
      * @param password
      *     The SecureStringBuffer representing password which will be used to 
      *     generate keystore password
      *         
      * @exception NoSuchAlgorithmException
      *	    The algorithm to encrypt and/or mac was not found.
      * @exception IOException
      *	    Reading or writing to the key store files failed.
      * @see #KSIniFileCreator (InputStream, SecureStringBuffer)
      *
      */
     
    public final void store (String fileName, SecureStringBuffer password) 
        throws NoSuchAlgorithmException, IOException
    {
        // As above, the target file is truncated before buildIniFile runs.
        FileOutputStream fileOutputStream = new FileOutputStream( fileName );
        store( (OutputStream)fileOutputStream, password );

    } // end store (String)

    /**
     * A null address leaves the Authority section out of the file and out of the MAC content.
     */
    public final void removeAuthority()
    {
        authorityAddress = null;
        authorityPort = 0;
    }

    /**
      * Returns Authority port
      *
      * @return The authority port
      *
      */
    public final int getAuthorityPort()
    {
        return(authorityPort);
    }

    /**
      * Returns Authority address
      *
      * @return The authority address
      *
      */
    public final String getAuthorityAddress()
    {
        return(authorityAddress);
    }

    /**
      * Sets the Authority server
      *
      * @param   myAuthorityAddress The address of the Authority server
      * @param   myAuthorityPort The port of the Authority server
      */
   public final void setAuthority ( final String myAuthorityAddress, final int myAuthorityPort )
    {
        this.authorityAddress = myAuthorityAddress;
        this.authorityPort = myAuthorityPort;
    }

    // Methods for Ldap handling *********************************************************

    /**
      * Removes a Ldap server
      *
      */
    public final void removeLdap ()
    {
        // A null address leaves the Ldap section out of the file and out of the MAC content.
        this.ldapAddress = null;
        this.ldapPort = 0;

    } // end removeLdap

   /**
      * Returns Ldap port
      *
      * @return The ldap port
      *
      */
    public final int getLdapPort()
    {
        return(ldapPort);
    }

    /**
      * Returns Ldap address
      *
      * @return The ldap address
      *
      */
    public final String getLdapAddress()
    {
        return(ldapAddress);
    }


    /**
      * Sets the Ldap server
      *
      * @param   myLdapAddress The address of the Ldap server
      * @param   myLdapPort The port of the Ldap server
      */
   public final void setLdap ( final String myLdapAddress, final int myLdapPort )
    {
        this.ldapAddress = myLdapAddress;
        this.ldapPort = myLdapPort;
    }

    // methods for Entrust Security Store handling ***********************************

    /**
      * Removes all read certificate stores 
      */
    public final void removeAllReadCertificateStores ()
    {
        this.readCertificateStores.clear();
    }

    /**
      * Removes a read certificate stores 
      *
      * @param fileName The file of the certificate store
      */
    public final void removeReadCertificateStore ( final String fileName )
    {
        this.readCertificateStores.remove( fileName );
    }

    /**
      * Removes all write certificate stores 
      */
    public final void removeAllWriteCertificateStores ()
    {
        this.writeCertificateStores.clear();
    }

    /**
      * Removes a write certificate stores 
      *
      * @param fileName The file of the certificate store
      */
    public final void removeWriteCertificateStore ( final String fileName )
    {
        this.writeCertificateStores.remove( fileName );
    }

    public final String[] getReadCertificateStores ()
    {
        // Returns null, not an empty array, when there are none. Order is Hashtable enumeration
        // order.
        if ( this.readCertificateStores.isEmpty() )
            return null;
        String[] stores = new String[this.readCertificateStores.size()];
        int i = 0;
        Enumeration e = this.readCertificateStores.keys();
        while ( e.hasMoreElements() )
            stores[i++] = (String) e.nextElement();
        return stores;
    }

    public final String[] getWriteCertificateStores ()
    {
        // Returns null, not an empty array, when there are none.
        if ( this.writeCertificateStores.isEmpty() )
            return null;
        String[] stores = new String[this.writeCertificateStores.size()];
        int i = 0;
        Enumeration e = this.writeCertificateStores.keys();
        while ( e.hasMoreElements() )
            stores[i++] = (String) e.nextElement();
        return stores;
    }

    /**
      * Adds a read certificate store to the keystore.
      *
      * @param fileName
      *	The path and full file name of the Entrust security store
      * @param password
      *	The password securing the Entrust security store
      *
      * @see #removeReadCertificateStore
      * @see #getReadCertificateStores
      *
      */
    public final void addReadCertificateStore ( final String fileName, final SecureStringBuffer password )
    {
        // Only a case-sensitive "p12" suffix is accepted, so "store.P12" is rejected and
        // "storep12" passes. A store added under an existing name replaces its password. Hashtable
        // rejects a null password with NullPointerException.
        if ( fileName.endsWith( "p12" ) ) { 
            this.readCertificateStores.put( fileName, password );
        } else {
            throw new IllegalArgumentException( "The certificate store must be a p12 file" );
        }
    }

    /**
      * Adds a write certificate store to the keystore.
      *
      * @param fileName
      *	The path and full file name of the Entrust security store
      * @param password
      *	The password to secure the Entrust security store
      *
      * @see #removeWriteCertificateStore
      * @see #getWriteCertificateStores
      * 
      */
   public final void addWriteCertificateStore ( final String fileName,
                                   final SecureStringBuffer password)
    {
        // The same suffix rule applies as for read stores, and an existing name has its password
        // replaced.
        if ( fileName.endsWith( "p12" ) ) { 
            this.writeCertificateStores.put( fileName, password );
        } else {
            throw new IllegalArgumentException( "The certificate store must be a p12 file" );
        }
    }

   /** 
     * Sets protection algorithm to be use to protect file. Note that once the algorithm is set for one store,
     * the same algorithm will be used for any subsequently created stores
     * @param algorithm
     * the name of algorithm to be applied
     * @see #getProtectionAlgorithm()

     */
     
    public final void setProtectionAlgorithm(String algorithm) 
    { 
        // Key size goes with the algorithm: 128 bits for CAST and IDEA, 64 for DES, 192 for 3DES.
        // deriveKeys turns these into 16, 8 and 24 key bytes. Unknown names are rejected before
        // either field changes.
        if (algorithm.equals(ALG_STRING_CAST) || algorithm.equals(ALG_STRING_IDEA)) 
	{
            protectionKeySize = 128;
	}
        else if (algorithm.equals(ALG_STRING_DES))
	{
	    protectionKeySize = 64;
	}
        else if (algorithm.equals(ALG_STRING_3DES))
	{
            protectionKeySize = 192;
	}
        else
	{
	    throw new IllegalArgumentException("Wrong protection algorithm!");
	}

        this.protectionAlgorithm = algorithm;
    }

   /** 
     * Retrieves the currently set protection algorithm.
     * @see #setProtectionAlgorithm(String)

     */
      
    public final String getProtectionAlgorithm() 
    {
        return protectionAlgorithm;
    }

    /** 
     * Set the iteration count to be used, to protect file. Note that once the count is set for one store,
     * the same count will be used for any subsequently created stores
     * @param iterCount
     * integer representing iteration count
     * @see #getHashCount ()

     */
     
    public final void setHashCount(int iterCount) 
    {
        // Not range checked. The value is written as HashCount and fed to both key derivations, so
        // a file opens only with the count it was written with. Loading a file replaces this value
        // with the stored one.
        this.hashCount = iterCount;
    }

    /** 
     * Gets the iteration count to be used, to derive a key from a password
     * @see #setHashCount(int)

     */
      
    public final int getHashCount() 
    {
        return this.hashCount;
    }

    /** 
      * Sets up a KSIniFileCreator from an InputStream and a reference password string
      * loads contents of key store from stream, using the given password.
      * 
      * @param keyStoreStream
      *	    The stream from which the inifile is read.
      * @param password
      *	    The password used to unlock the IniFile.
      * @exception NoSuchAlgorithmException
      *        The algorithm used to encrypt the IniFile was not found.
      * @exception IOException
      *        IniFile could not be loaded from the given stream.
      */
    public KSIniFileCreator (InputStream keyStoreStream, SecureStringBuffer password)
        throws NoSuchAlgorithmException, IOException
	{
		// Defaults are set before loading because loadKeyStore adds to both Hashtables and
		// overwrites only fields present in the file. Anything absent keeps these values.
		pkcs12Path=null;
		crLibrary=null;
		crType=null;
 	        crSlotNumber = 0;
		hashCount = 10000;
		writeCertificateStores = new Hashtable();
		readCertificateStores = new Hashtable();
		protectionAlgorithm = ALG_STRING_CAST;
		protectionKeySize = 128;
		ldapAddress = null;
		ldapPort = 0;
		authorityAddress = null;
		authorityPort = 0;
        	saltValue = null;
    		cipherParams = null;
    		macKey = null;
    		cipherKey = null;
    		nativeUtils = null;
		loadKeyStore( keyStoreStream, password );
	    } // end KSIniFileCreator (InputStream)

    /**
      * Sets up a KSIniFileCreator from a given filename and reference password string
      * loads contents of key store from stream, using the given password.
      * 
      * @param keyStoreFile
      *	    The filename from which the inifile is read.
      * @param password
      *	    The password used to unlock the IniFile.
      * @exception NoSuchAlgorithmException
      *        The algorithm used to encrypt the IniFile was not found.
      * @exception IOException
      *        IniFile could not be loaded from the file.
      * @exception FileNotFoundException 
      *
      */
     
    public KSIniFileCreator (String keyStoreFile, SecureStringBuffer password)
        throws NoSuchAlgorithmException, IOException, FileNotFoundException
	    {
		// The same defaults as the stream constructor must be in place before loadKeyStore runs.
		pkcs12Path=null;
		crLibrary=null;
		crType=null;
 	        crSlotNumber = 0;
		hashCount = 10000;
		writeCertificateStores = new Hashtable();
		readCertificateStores = new Hashtable();
		protectionAlgorithm = ALG_STRING_CAST;
		protectionKeySize = 128;
		ldapAddress = null;
		this.ldapPort = 0;
		authorityAddress = null;
		authorityPort = 0;
        	saltValue = null;
    		cipherParams = null;
    		macKey = null;
    		cipherKey = null;
    		nativeUtils = null;
    	
	        FileInputStream keyStoreStream = new FileInputStream( keyStoreFile );
	        loadKeyStore( keyStoreStream, password );
	    } // end KSIniFileCreator (String)

    /**
      * Sets up a KSIniFileCreator with given PKCS11 dll and slot number
      * No password is required to create this keystore
      *          
      * @param cr_library
      *	    The pkcs11 dll
      * @param slot_number
      *	    The pkcs11 slot number
      *
      */
 
    public KSIniFileCreator (String cr_library, int slot_number)
	    {
		// No password is involved here. Salt, keys and token are created on the first store call.
		pkcs12Path=null;
		crLibrary=null;
		crType=null;
 	        crSlotNumber = 0;
		
	        hashCount = 10000;
		
		writeCertificateStores = new Hashtable();
		readCertificateStores = new Hashtable();
		
		protectionAlgorithm = ALG_STRING_CAST;
		protectionKeySize = 128;
		ldapAddress = null;
		ldapPort = 0;
		
		authorityAddress = null;
		authorityPort = 0;
		
        	saltValue = null;
    		cipherParams = null;
    		macKey = null;
    		cipherKey = null;
    		
    		nativeUtils = null;
    	
		crLibrary = cr_library;
		crSlotNumber = slot_number;
		crType = "PKCS11";
	    } // end KSIniFileCreator (String, int)
    
    /**
      * Sets up a KSIniFileCreator with given PKCS12 or EntrustProfile path
      * No password is required to create this keystore
      *          
      * @param cr_path
      *	    The PKCS12 or EntrustProfile path
      *
      */
 
    public KSIniFileCreator (String cr_path)
	    {
		pkcs12Path=null;
		crLibrary=null;
		crType=null;
 	        crSlotNumber = 0;
		hashCount = 10000;
		
		writeCertificateStores = new Hashtable();
		readCertificateStores = new Hashtable();
		
		protectionAlgorithm = ALG_STRING_CAST;
		protectionKeySize = 128;
		
		ldapAddress = null;
		ldapPort = 0;
		
		authorityAddress = null;
		authorityPort = 0;
		
        	saltValue = null;
    		cipherParams = null;
    		macKey = null;
    		cipherKey = null;
    		
    		nativeUtils = null;
    		
				// The suffix decides the store type: "epf" selects the profile type and "p12"
				// selects PKCS12. Matching is case-sensitive, and anything else is rejected.
				if (cr_path.endsWith("epf"))
				{
					epfPath = cr_path;
					crType = "EntrustProfile";
				}
				else
				if (cr_path.endsWith("p12"))
				{
					pkcs12Path = cr_path;
					crType = "PKCS12";
				}
				else
				{
					throw (new IllegalArgumentException
							("The path must either point to a *.epf or to a *.p12 file"));
				}
	} // end KSIniFileCreator (String)
}// end KSIniFileCreator
