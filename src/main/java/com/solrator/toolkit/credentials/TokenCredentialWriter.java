package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.CertifiedPrivateKey;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Writes a Digital Identity from a credential source onto a PKCS#11 token, and also to an APF file
 * when the profile has one.
 */
class TokenCredentialWriter
	extends PrivateKeyEncoder {

	private SecureRandom random;

	int profileVersion;
	private boolean includeIntermediateCa;
	private boolean writeHistoryKeys;
	boolean hasAuxProfile;
	boolean publicCACerts;		//set from the profile in write().
	boolean publicUserCerts;	//"
	List apfKeyInfo;

	CredentialSource credentialSource;

	int hashCount;
	String macAlgorithm;
	int protectionAlgorithm;
	byte[] auxProtSecret;
	int hasAuxProf;
	Map tokenPasswordProps;
	Map protectedProps;

	private String entrustUser;
	byte[] salt;
	private String entrustPath;

	/**
	 * 0 means no write session is open; openWriter opens one, and release and the error
	 * path in write() reset it.
	 */
	long writeSession;

	// Variables gathered from the profile
	long sessionHandle;
	long slotId;
	JNIPKCS11 jnip11;
	PKCS11LibraryConnection p11LibConn;

	/**
	 * Salt and aux secret sizes in bytes; both are filled from a SecureRandom.
	 */
	static final int SALT_SIZE = 8;
	static final int AUX_SECRET_SIZE = 16;

	/**
	 * Writes <entrustPath>/<entrustUser>.apf, protected by the aux secret. Cert records and
	 * intermediate CA certificates are added only for profile versions above 3.
	 */
	private void writeApfFile()
		throws UserFatalException 
	{
		ProtectedIniFile protectedDataFile = null;
		try {
			protectedDataFile = new ProtectedIniFile();
			protectedDataFile.setProtectionAlgorithm( macAlgorithm, protectionAlgorithm, hashCount );
			protectedDataFile.initFromSecret( auxProtSecret );

			protectedDataFile.putInt( "Password Token", "Protection", this.protectionAlgorithm );

			IdentityStore identityInfo = credentialSource.getIdentityStore();

			// The profile version, MAC algorithm and hash count are also stored in the APF.
			protectedDataFile.putInt( "Password Token", "Profile Version", this.profileVersion );
			protectedDataFile.putString( "Password Token", "MAC Algorithm", this.macAlgorithm );
			protectedDataFile.putInt( "Password Token", "HashCount", this.hashCount );

			// Write the Private Keys back out to the file...
			ApfKeyInfoLoader.writeKeys( protectedDataFile, apfKeyInfo );

			// if the profile version is greater than 3...
			if ( this.profileVersion > 3 ) {
				//write sidecar records
				ApfKeyInfoLoader.writeCertRecords( protectedDataFile, apfKeyInfo );

				// Add the intermediate CA certificates
				ApfKeyInfoLoader.writeIntermediateCertificates( protectedDataFile, identityInfo.getCaCertificates() );
			}

			FileOutputStream apfOs = null;
			try {
				apfOs = new FileOutputStream( new File( entrustPath, entrustUser + ".apf" ) );

				protectedDataFile.writeStream( apfOs );
			} finally {
				// If FileOutputStream could not be created, apfOs is null and the failure to close
				// is swallowed here as well.
				try {
					apfOs.close();
				} catch (Exception e) {
					// failures while closing are ignored
				}
			}
		} catch (Exception ex) {
			throw new UserFatalException(
				"An error occured while writing to an Entrust Digital Identity in APF format",
				ex );
		} finally {
			protectedDataFile.destroyKeys();
			protectedDataFile = null;
		}
	}

	private static String certificateLabelFor( final String keyUsage ) {
		if ("Verification".equals( keyUsage )) {
			return "Signing Certificate";
		}
		if ("Encryption".equals( keyUsage )) {
			return "User Certificate";
		}
		return "Certificates";
	}

	private static String keyLabelFor( final String keyUsage ) {
		if ("Verification".equals( keyUsage )) {
			return "Signing Key";
		}
		if ("Encryption".equals( keyUsage )) {
			return "Private Keys";
		}
		return "Keys";
	}

	/**
	 * One "key=value" line per entry, in the map's iteration order; for example {a=1} gives
	 * "a=1\n".
	 */
	private String mapToString( Map m ) {
		StringBuffer tmpBf = new StringBuffer();

		for ( Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = ( Map.Entry )it.next();

			tmpBf.append( entry.getKey() );
			tmpBf.append( '=' );
			tmpBf.append( entry.getValue() );
			tmpBf.append( '\n' );
		}

		return tmpBf.toString();
	}

	/**
	 * Method writeIdentity writes all data from a credential source to a token that already
	 * holds an identity.
	 * It updates and/or creates the following data types:
	 *    - General data objects
	 *    -- EntrustUser / EntrustPath
	 *    -- Protection information (entries)
	 *    -- Option entries
	 *    -- Password Token entries
	 *    
	 *    -- Certificates (Self and history certificates)
	 *    -- Private Keys (Self and history keys)
	 *    -- Sidecar Records
	 * 
	 * @param creds	The TokenCredentials object used to obtain access to and write objects on the token.
	 * 
	 * @throws UserFatalException	if the data cannot be written
	 */
	private void writeIdentity( TokenCredentials creds )
		throws UserFatalException 
	{
		if ( this.entrustUser != null ) {
			creds.writeString( this.entrustUser, false, "Entrust User" );
		}

		if ( this.entrustPath != null ) {

			try {
				this.entrustPath = new File( this.entrustPath ).getCanonicalPath();
			}
			catch ( Exception e ) {
				throw new UserFatalException( "Unable to convert the 'Entrust Path' into canonical format", e );
			}
			creds.writeString( this.entrustPath, false, "Entrust Path" );
		}

		// The update path stores the history PEM-wrapped, while write() stores plain Base64 for a
		// freshly built token.
		byte[] history = credentialSource.getIdentityStore().getPasswordRecord().getBytes();
		String b64EncodedHistory = Util.toASCIIString( Util.Base64Encode( history ) );
		String PWHistory = ( new PEMString( b64EncodedHistory ) ).getPemString();

		protectedProps.put( "pwHistory", PWHistory );
		creds.writeString( mapToString( protectedProps ), true, "Protected" );

		IdentityStore identityData = credentialSource.getIdentityStore();

		creds.writeString( mapToString( identityData.getRolloverState().getValues() ), true, "Options" );

		creds.writeString( mapToString( tokenPasswordProps ), true, "Password Token" );

		// store the aux secret only if the token has none yet
		long sessionTmpHandle = jnip11.getByteArrayHandle( writeSession, true, "AuxProtSecret" );
		if ( sessionTmpHandle == 0 ) {
			jnip11.setByteArrayObject( writeSession, true, "AuxProtSecret", this.auxProtSecret );
		}

		creds.writeString( Integer.toString( this.hasAuxProf ), true, "HasAuxProf" );

		creds.writeCertificateIfChanged( identityData.getCaCertificate(), !publicCACerts, "CA Certificates", null, true );
		X509Certificate rootCert = identityData.getRootCaCertificate();
		if ( rootCert != null ) {
			creds.writeCertificateIfChanged( rootCert, !publicCACerts, "ROOT CA", null, true );
		}

		List certs = identityData.getCaCertificates();

		if ( this.includeIntermediateCa ) {
			// Write out any intermediate CA certificates that are not yet on the token.
			if ( certs != null ) {
				for ( Iterator it = certs.iterator(); it.hasNext(); ) {
					X509Certificate nextCert = ( X509Certificate )it.next();

					String caCertLabel = CmpSigningKeyInfo.keyIdentifierOf( nextCert );
					X509Certificate intermediateCaTmpCert = creds.readCertificate( !publicCACerts,
						"Intermediate CA Certificates", caCertLabel, false, false );

					if ( intermediateCaTmpCert == null ) {
						creds.writeCertificate( nextCert, !publicCACerts, "Intermediate CA Certificates",
							caCertLabel, false );
					}
				}
			}
		}

		// Pull all of the IDC from the Identity object, and loop through.
		List entries = identityData.getKeyInfos();

		// Entries are walked from last to first, so entries can be removed during the walk.
		ListIterator lit = entries.listIterator( entries.size() );
		boolean protectKeyTransfer = credentialSource.getUser().getClientSettings().getProtectKeyTransfer();

		while ( lit.hasPrevious() ) {
			long sessionTmpHandle2 = 0;

			CmpSigningKeyInfo certInfo = ( CmpSigningKeyInfo )lit.previous();
			CertRecord sideCarRecord = certInfo.getCertRecord();
			String keyId = certInfo.getKeyIdentifier();

			String usage = sideCarRecord.getUsage();

			if ( !sideCarRecord.isUsed() ) {
				// CURRENT KEYS ONLY

				// The key is already on the token; relabel it if its certificate is not there yet.
				try {
					TokenPrivateKey tmp = ( TokenPrivateKey )certInfo.getKey();
					// A nonzero handle means the certificate for this key id is already on the
					// token, so both relabelling and the certificate writes below are skipped.
					sessionTmpHandle2 = jnip11.getCertificateHandle( writeSession, !publicUserCerts, null, Util.toASCIIBytes( keyId ) );
					if ( sessionTmpHandle2 == 0 ) {
						creds.updatePrivateKeyLabel( tmp, keyLabelFor( usage ), keyId );
					}
				}
				// the key is not a token key yet, so it has to be written to the token
				catch ( ClassCastException e ) {
					try {
						CertifiedPrivateKey oldKey = ( CertifiedPrivateKey )certInfo.getKey();

						// Keep a copy of this entry in the APF key list, so the previous entry
						// with the same usage can be marked as history.
						CmpSigningKeyInfo tempKeyInfo = new CmpSigningKeyInfo( certInfo );
						// The copy is appended last, and the search below starts just before it,
						// so it finds the nearest earlier APF entry with the same usage. Example:
						// [A Encryption, B Verification] plus copy C gives size 3; the iterator
						// yields B then A, and A is marked history.
						apfKeyInfo.add( tempKeyInfo );

						// Find the same usage in the APF set and set history to true for it as well,
						// searching backwards through the list.
						for ( ListIterator tempLit = apfKeyInfo.listIterator( apfKeyInfo.size() - 1 ); tempLit.hasPrevious(); ) {
							CmpSigningKeyInfo tempKeyInfo2 = ( CmpSigningKeyInfo )tempLit.previous();
							CertRecord currentSideCar = tempKeyInfo2.getCertRecord();
							if ( usage != null && usage.equals( currentSideCar.getUsage() ) ) {
								currentSideCar.setUsed( Boolean.TRUE );
								break;
							}
						}

						TokenPrivateKey newKey = creds.writePrivateKey( oldKey, keyLabelFor( usage ), keyId, sideCarRecord.getKeyUsage(), protectKeyTransfer, true );
						certInfo.setKey( newKey );
					}
					catch ( ClassCastException e1 ) {
						throw new RuntimeException( "Logic Error: When writing an " +
							"Entrust Digital Identity to a token, the user's current " +
							"keys must be either TokenPrivateKeys or EntrustPrivateKeys: " +
							e1.toString() );
					}
				}

				// This stays 0 both when the token has no certificate for keyId and when the key
				// was just written in the catch path, so a newly written key always gets its
				// certificate written.
				if ( sessionTmpHandle2 == 0 ) {

					String certLabel = certificateLabelFor( usage );
					boolean hasIndex = "Verification".equals( usage ) || "Encryption".equals( usage );
					// Verification and Encryption labels are indexed and hold one current
					// certificate, so the old one is removed before the new one is written.
					if ( hasIndex ) {
						// remove the existing certificate under this label first
						creds.deleteCertificate( !publicUserCerts, certLabel, null, true );
					}

					creds.writeCertificate( certInfo.getCertificate(), !publicUserCerts,
						certificateLabelFor( usage ), keyId, hasIndex );
					if ( usage.equals( "Encryption" ) ) {
						long certificateHistoryHandle = jnip11.getStringHandle( writeSession,
							true, "Certificate History" );
						if ( certificateHistoryHandle != 0 ) {
							jnip11.destroyObject( writeSession, certificateHistoryHandle );
						}
						// Any existing "Certificate History" object is destroyed first, so only
						// the newest encryption key id is kept.
						jnip11.setStringObject( writeSession, true, "Certificate History", keyId );
					}

					// profiles above version 3 carry cert records
					if ( this.profileVersion > 3 ) {
						creds.writeOtherDataOverwrite( sideCarRecord, keyId );
					}
				}
			} else {
				// History keys: the private key is deleted unless it is an encryption key
				// or its flags hold bits other than 1 and 2.
				boolean fullDelete = true;

				if ( !"Encryption".equals( sideCarRecord.getUsage() ) ) {
					final Integer flags = sideCarRecord.getKeyUsage();
					if ( flags != null ) {
						final int val = flags.intValue();
						if ( ( val | 3 ) != 3 ) {
							fullDelete = false;
						}
					}
				} else {
					// encryption history keys are never deleted
					fullDelete = false;
				}

				try {
					TokenPrivateKey oldKey = ( TokenPrivateKey )certInfo.getKey();
					// Only token keys can be relabelled; any other key type ends up in the empty
					// catch, and its entry stays in the list.
					if ( fullDelete ) {
						// relabel the key so that release() removes it
						jnip11.setNewLabel( writeSession, oldKey.getObjectHandle(), "DELETE THIS" );
						if ( this.profileVersion > 3 ) {
							creds.deleteOtherData( keyId );
						}
						// Removing through the iterator after previous() drops this entry from the
						// list returned by getKeyInfos without disturbing the backward walk.
						lit.remove();
					}
				}
				catch ( ClassCastException e ) {
				}

				// The history certificate is removed whether or not the key was deleted.
				sessionTmpHandle2 = jnip11.getCertificateHandle( writeSession, !publicUserCerts,
					null, Util.toASCIIBytes( keyId ) );
				if ( sessionTmpHandle2 != 0 ) {
					// remove the history certificate from the token
					String certLabel = certificateLabelFor( usage );
					boolean hasIndex = "Verification".equals( usage ) || "Encryption".equals( usage );
					creds.deleteCertificate( !publicUserCerts, certLabel, keyId, hasIndex );
				}

				// profiles above version 3 carry cert records; only update them
				// if the current key was not deleted
				if ( this.profileVersion > 3 && !fullDelete ) {
					creds.writeOtherData( sideCarRecord, keyId );
				}
			}
		}
	}

	/**
	 * Writes every object unconditionally, because the token holds no profile yet. A null Entrust
	 * path fails in getCanonicalPath and surfaces as a UserFatalException.
	 */
	private void writeIdentityToNewToken( TokenCredentials creds )
		throws UserFatalException 
	{
		//first write all the general data objects for a new user so we don't
		//have to check to see if they exist and save an operation.
		jnip11.setStringObject( writeSession, false, "Entrust User", this.entrustUser );
		jnip11.setByteArrayObject( writeSession, false, "Entrust Salt", Util.Base64Encode( this.salt ) );

		try {
			this.entrustPath = new File( this.entrustPath ).getCanonicalPath();
		}
		catch ( Exception e ) {
			throw new UserFatalException( "Unable to convert the 'Entrust Path' into canonical format", e );
		}

		jnip11.setStringObject( writeSession, false, "Entrust Path", this.entrustPath );

		String pwHistoryString = mapToString( protectedProps );
		jnip11.setStringObject( writeSession, true, "Protected", pwHistoryString );

		IdentityStore identityData = credentialSource.getIdentityStore();

		String optionsString = mapToString( identityData.getRolloverState().getValues() );
		jnip11.setStringObject( writeSession, true, "Options", optionsString );

		String passwordTokenString = mapToString( tokenPasswordProps );
		jnip11.setStringObject( writeSession, true, "Password Token", passwordTokenString );
		// Unlike writeIdentity, this writes the aux secret without checking for an existing one.
		jnip11.setByteArrayObject( writeSession, true, "AuxProtSecret", this.auxProtSecret );
		jnip11.setStringObject( writeSession, true, "HasAuxProf", new Integer( this.hasAuxProf ).toString() );

		creds.writeCertificate( identityData.getCaCertificate(), !publicCACerts, "CA Certificates", null, true );
		X509Certificate rootCert = identityData.getRootCaCertificate();
		if ( rootCert != null ) {
			creds.writeCertificate( rootCert, !publicCACerts, "ROOT CA", null, true );
		}

		List certs = identityData.getCaCertificates();

		if ( this.includeIntermediateCa ) {
			// Write out all intermediate CA certificates.
			if ( certs != null ) {
				for ( Iterator it = certs.iterator(); it.hasNext(); ) {
					X509Certificate nextCert = ( X509Certificate )it.next();

					String caCertLabel = CmpSigningKeyInfo.keyIdentifierOf( nextCert );
					creds.writeCertificate( nextCert, !publicCACerts, "Intermediate CA Certificates",
						caCertLabel, false );
				}
			}
		}

		//Pull all of the IDC from the Identity object, and loop through.
		List entries = identityData.getKeyInfos();

		ListIterator lit = entries.listIterator( entries.size() );
		boolean protectKeyTransfer = credentialSource.getUser().getClientSettings().getProtectKeyTransfer();
		while ( lit.hasPrevious() ) {
			CmpSigningKeyInfo certInfo = ( CmpSigningKeyInfo )lit.previous();
			CertRecord sideCarRecord = certInfo.getCertRecord();
			String keyId = certInfo.getKeyIdentifier();

			String usage = sideCarRecord.getUsage();
			if ( !sideCarRecord.isUsed() ) {
				try {
					TokenPrivateKey tmp = ( TokenPrivateKey )certInfo.getKey();
					// The key is already on the token; just relabel it.
					creds.updatePrivateKeyLabel( tmp, keyLabelFor( usage ), keyId );
				}
				// the key is not a token key yet, so it has to be written to the token
				catch ( ClassCastException e ) {
					try {
						CertifiedPrivateKey oldKey = ( CertifiedPrivateKey )certInfo.getKey();
						TokenPrivateKey newKey = creds.writePrivateKey( oldKey, keyLabelFor( usage ), keyId, 
							sideCarRecord.getKeyUsage(), protectKeyTransfer, true );
						certInfo.setKey( newKey );
					}
					catch ( ClassCastException e1 ) {
						throw new RuntimeException( "Logic Error: When writing an " +
							"Entrust Digital Identity to a token, the user's current " +
							"keys must be either TokenPrivateKeys or EntrustPrivateKeys: " +
							e1.toString() );
					}
				}

				String certLabel = certificateLabelFor( usage );
				boolean hasIndex = "Verification".equals( usage ) || "Encryption".equals( usage );
				creds.writeCertificate( certInfo.getCertificate(), !publicUserCerts, certLabel, keyId, hasIndex );
				if ( usage.equals( "Encryption" ) ) {
					jnip11.setStringObject( writeSession, true, "Certificate History", keyId );
				}

				// profiles above version 3 carry cert records
				if ( this.profileVersion > 3 ) {
					creds.writeOtherDataOverwrite( sideCarRecord, keyId );
				}
			}
			// history keys are written only when enabled
			else if ( writeHistoryKeys ) {
				// Failing to write a history key only skips that key. If its cert record then
				// fails, the key object just written is destroyed again.
				try {
					CertifiedPrivateKey oldKey = ( CertifiedPrivateKey )certInfo.getKey();
					try {
						TokenPrivateKey newKey = creds.writePrivateKey( oldKey, keyLabelFor( usage ), keyId, 
							sideCarRecord.getKeyUsage(), protectKeyTransfer, false );
						certInfo.setKey( newKey );
						try {
							//profiles above version 3 carry cert records
							if ( this.profileVersion > 3 ) {
								creds.writeOtherDataOverwrite( sideCarRecord, keyId );
							}
						} catch (UserFatalException e) {
							// failed to write side-car data:
							// destroy the private key object just
							// written to the token.
							try {
								jnip11.destroyObject( writeSession, newKey.getObjectHandle() );
							} catch (UserFatalException e2) {
								// can't destroy object
							}
						}
					}
					catch ( UserFatalException e ) {
						//can't write history key to token
					}
				}
				catch ( ClassCastException e1 ) {
					throw new RuntimeException( "Logic Error: When writing an " +
						"Entrust Digital Identity to a token, the user's history " +
						"keys must be EntrustPrivateKeys: " + e1.toString() );
				}
			}
		}
	}

	/**
	 * The profile fields must be loaded before openWriter, which needs the slot, library
	 * connection, key lists and JNI handle.
	 */
	void write()
		throws UserFatalException 
	{

		// Pull all the objects we could need to perform the write out of the profile
		ProfileInfo profile = ( ProfileInfo )credentialSource;
		p11LibConn = profile.getP11LibConn();
		jnip11 = profile.getJNIP11();
		slotId = profile.getSlotId();
		sessionHandle = profile.getSessionHandle();
		publicUserCerts = profile.isPublicUserCerts();
		publicCACerts = profile.isPublicCACerts();
		apfKeyInfo = profile.getAPFKeyInfo();
		profileVersion = profile.getEntrustProfileVersion();

		TokenCredentials creds = null;

		boolean eTokenDataObjectsNotFound = false;
		boolean isNewUser = credentialSource.isNewIdentity();

		try {
			creds = openWriter();	// creates the TokenCredentials writer
			
			// if not creating a new ID, take the values from the existing token profile
			if ( isNewUser == false ) {
				// reading data from TokenProfile
				TokenProfile tokenProfile = ( TokenProfile )credentialSource;

				this.auxProtSecret = tokenProfile.getAuxProtSecret();
				this.protectedProps = tokenProfile.getProtectedEntries();
				this.tokenPasswordProps = tokenProfile.getPasswordTokenEntries();
				this.hasAuxProf = tokenProfile.getHasAuxProf();

				// hasAuxProfile forces an APF
				if ( this.hasAuxProfile ) {
					this.hasAuxProf = 1;
				}

				// An explicitly set MAC algorithm or hash count takes precedence. Otherwise the
				// token's values are used, and then pbeWithSHA1AndCAST5-CBC and a hash count of 2.
				if ( this.macAlgorithm == null ) {
					this.macAlgorithm = tokenProfile.getMacAlgorithm();
					this.protectionAlgorithm = tokenProfile.getProtection();

					if ( this.macAlgorithm == null ) {
						this.macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
						this.protectionAlgorithm = EntrustProfileProtectionAlgorithms.getProtectionId( this.macAlgorithm );
					}
				}
				if ( this.hashCount == 0 ) {
					// Hash Count was not explicitly set
					this.hashCount = tokenProfile.getHashCount();
					if ( this.hashCount == 0 ) {
						this.hashCount = 2;
					}
				}

				if ( this.entrustPath == null ) {
					setEntrustPath( tokenProfile.getEntrustPath() );
				}
				if ( this.entrustUser == null ) {
					this.entrustUser = tokenProfile.getEntrustUser();
				}
			}
			else { //is new user
				// the following condition is used to determine if we can simply add to an existing profile
				// in the token or completely build it up
				eTokenDataObjectsNotFound = ( creds.readString( true, "Password Token", false ) == null );

				if ( this.macAlgorithm == null ) {
					this.macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
					this.protectionAlgorithm = EntrustProfileProtectionAlgorithms.getProtectionId( this.macAlgorithm );
				}
				if ( this.hashCount == 0 ) {
					// Hash Count was not explicitly set
					this.hashCount = 2;
				}

				this.protectedProps = new HashMap();

				byte[] history = credentialSource.getIdentityStore().getPasswordRecord().getBytes();
				String b64EncodedHistory = Util.toASCIIString( Util.Base64Encode( history ) );
				String PWHistory = b64EncodedHistory;

				this.protectedProps.put( "pwHistory", PWHistory );

				this.tokenPasswordProps = new HashMap();
				this.tokenPasswordProps.put( "Protection", new Integer( protectionAlgorithm ) );
				this.tokenPasswordProps.put( "Profile Version", new Integer( profileVersion ) );
				this.hasAuxProf = 1;
				// without hasAuxProfile no APF is written
				if ( !this.hasAuxProfile ) {
					this.hasAuxProf = 0;
				}

				// a profile already on the token keeps its aux secret
				if ( !eTokenDataObjectsNotFound ) {
					this.auxProtSecret = creds.readByteArray( true, "AuxProtSecret", false );
				}
				// when first creating the token, or when it has no aux secret, create the salt and the aux secret
				if ( eTokenDataObjectsNotFound || this.auxProtSecret == null ) {
					if ( random == null ) {
						random = Entrust.getDefaultSecureRandomInstance();
					}
					this.salt = new byte[SALT_SIZE];
					random.nextBytes( this.salt );

					this.auxProtSecret = new byte[AUX_SECRET_SIZE];
					random.nextBytes( this.auxProtSecret );
				}
			}

			// set up protection from the aux secret when certificates are public
			if ( this.publicUserCerts || this.publicCACerts ) {
				creds.initProtection( this.auxProtSecret ); 
			}


			// A fresh profile is written without existence checks; every other case updates
			// objects already on the token.
			if(isNewUser && eTokenDataObjectsNotFound) {
				writeIdentityToNewToken(creds);
			} else {
				// update the identity already on the token
				writeIdentity( creds );
			}
		}
		catch ( Exception e ) {
			// The aux secret is wiped, and the session is closed and zeroed, so a later openWriter
			// opens a new session.
			wipePassword();	// wipes the aux secret

			if ( isNewUser && eTokenDataObjectsNotFound ) {
				creds.deleteEntrustObjects();
			}

			try {
				this.jnip11.closeSession( this.writeSession );
			}
			catch ( Exception ex ) {}

			this.writeSession = 0;

			throw new UserFatalException( "An error occured while writing to an Entrust Digital Identity on a Cryptoki device", e );
		}
		finally {
			if ( creds != null ) {
				creds.destroyProtectionKey();
			}
			creds = null;
		}
	}

	/**
	 * Stores an absolute path, and null stays null; the writers canonicalize it again before
	 * storing it on the token.
	 */
	private void setEntrustPath( String path ) {
		if ( path != null ) {
			this.entrustPath = new File( path ).getAbsolutePath();
		}
		else
			this.entrustPath = path;
	}

	private TokenCredentials openWriter()
		throws UserFatalException 
	{
		TokenCredentials creds = new TokenCredentials();
		creds.setEntries( credentialSource.getIdentityStore().getKeyInfos(), apfKeyInfo );

		// An already open write session is reused.
		if ( this.writeSession == 0 ) {
			this.writeSession = jnip11.openSession( slotId, true );
		}

		creds.initialize( p11LibConn, jnip11, slotId, writeSession, sessionHandle );

		return creds;
	}

	final void setIncludeIntermediateCa( boolean value ) {
		includeIntermediateCa = value;
	}

	final void setWriteHistoryKeys( boolean value ) {
		writeHistoryKeys = value;
	}

	final void setAuxProfile( boolean value ) {
		hasAuxProfile = value;
	}

	void wipePassword() {
		if ( auxProtSecret != null ) {
			SecureUtils.wipe( auxProtSecret );
			auxProtSecret = null;
		}
	}

	int getWriterType() {
		return 2;
	}

	/**
	 * Destroys the private keys writeIdentity relabelled "DELETE THIS", then always closes the
	 * write session and releases the writer, even if the search fails.
	 */
	final void release() {
		try {
			// delete every private key that was labelled for deletion
			long temKeysHandles[] = jnip11.getPrivateKeyHandles( writeSession, "DELETE THIS" );
			for ( int i = 0; i < temKeysHandles.length; i++ ) {
				jnip11.destroyObject( writeSession, temKeysHandles[i] );
			}

		}
		catch ( Exception e ) {
			// failures while looking for the temp keys are ignored
		}
		finally {
			// always close the write session
			try {
				jnip11.closeSession( writeSession );
			}
			catch ( Exception e ) {
				// nothing more can be done here
			}
			this.writeSession = 0;
			super.release();
		}
	}

	/**
	 * The token is written first; write() sets hasAuxProf, which decides whether an APF is written
	 * as well.
	 */
	final void commit()
		throws UserFatalException 
	{
		write();

		//the APF is only written when the profile has one
		if ( this.hasAuxProf == 1 ) {
			writeApfFile();
		}
	}

	/**
	 * Loads only the connection and key-list fields that openWriter needs; certificate visibility
	 * and profile version are left unchanged.
	 */
	KeyGenerationUtil openKeyGenerationSession()
		throws UserFatalException {
		ProfileInfo profile = ( ProfileInfo )credentialSource;
		this.p11LibConn = profile.getP11LibConn();
		this.jnip11 = profile.getJNIP11();
		this.slotId = profile.getSlotId();
		this.sessionHandle = profile.getSessionHandle();
		this.apfKeyInfo = profile.getAPFKeyInfo();

		return openWriter();
	}

	void setCredentialSource( CredentialSource cs )
		throws UserFatalException 
	{
		int credentialType = cs.getCredentialType();
		// Type 6 is accepted as it stands; types 4 and 5 also require Entrust User and Entrust
		// Path, and any other type is rejected.
		if (credentialType != 6) {
			if (credentialType != 4 &&
				credentialType != 5) {
				throw new UserFatalException(
					"Invalid credential-reader credential-writer combination; a " +
						"TokenWriter cannot be used to write a Digital Identity that " +
						"was read using the credential-reader" );
			}
			if (this.entrustUser == null || this.entrustPath == null) {
				throw new UserFatalException( "The values 'Entrust User' and " +
					"'Entrust Path' are required by the TokenWriter when a Digital " +
					"Identity is being created/recovered" );
			}
		}
		this.credentialSource = cs;
	}

	boolean isWritable() {
		return true;
	}

	/**
	 * Changes the Normal User's PIN on the token.
	 * @param currentPIN	the current PIN
	 * @param newPIN	the new PIN
	 * @throws UserBadPasswordException	if the current PIN is incorrect
	 * @throws UserFatalException	if the PIN cannot be changed
	 */
	void setPasswords( SecureStringBuffer currentPIN, SecureStringBuffer newPIN )
		throws UserBadPasswordException, UserFatalException {
		ProfileInfo profile = ( ProfileInfo )credentialSource;

		JNIPKCS11 jnip11Tmp = profile.getJNIP11();
		long slotTmp = profile.getSlotId();
		long sessionTmp2 = 0;

		try {
			sessionTmp2 = jnip11Tmp.openSession( slotTmp, true );
			// When flag 256L is set in the token info, setPin is passed null PINs instead of the
			// supplied ones.
			if ( !jnip11Tmp.getTokenInfo( slotTmp ).isFlagSet( 256L ) ) {
				jnip11Tmp.setPin( sessionTmp2, currentPIN.toString(), newPIN.toString() );
			} else {
				jnip11Tmp.setPin( sessionTmp2, null, null );
			}
		}
		catch ( UserFatalException f ) {
			// A PKCS#11 CKR_PIN_INCORRECT failure is reported as a bad password; every other
			// failure is wrapped.
			if ( f.getMessage().indexOf( "CKR_PIN_INCORRECT" ) != -1 ) {
				throw new UserBadPasswordException( "Incorrect Password!" );
			}

			throw new UserFatalException( "Unable to change the Normal User's PIN on the token", f );
		}
		finally {
			try {
				// sessionTmp2 is still 0 if openSession failed; close failures are ignored.
				jnip11Tmp.closeSession( sessionTmp2 );
			}
			catch ( Exception e ) {//this would indicate an unexpected state
				}
		}
	}

	/**
	 * TokenWriter constructor used to create the user's identity for the first time.
	 * 
	 * @param entrustPath	The directory the identity's files are written to
	 * @param entrustUser	The name of the Entrust user
	 * @param macAlgorithm	If null, the value "pbeWithSHA1AndCAST5-CBC" will be used
	 * @param protectionAlgorithm	The protection algorithm identifier
	 * @param hashCount		If zero, a hash count of 2 will be used
	 */
	TokenCredentialWriter(
		final String entrustPath,
		final String entrustUser,
		final String macAlgorithm,
		final int protectionAlgorithm,
		final int hashCount ) 
	{
		// Defaults: an APF is written, history keys are written, and intermediate CA certificates
		// are not.
		setEntrustPath( entrustPath );
		this.entrustUser = entrustUser;
		this.macAlgorithm = macAlgorithm;
		this.protectionAlgorithm = protectionAlgorithm;
		this.hashCount = hashCount;
		hasAuxProfile = true;
		writeHistoryKeys = true;
		includeIntermediateCa = false;
	}
}
