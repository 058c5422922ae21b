/*
 * Wraps one int in a value object and holds the int and String constants used as flags, type ids
 * and names across the package. constantToBytes and bytesToConstant convert values to and from a
 * 4-byte big-endian layout, most significant byte first, and undo each other for any int.
 * getAlgClass isolates the class bits of an algorithm id with ALG_CLASS_ALL. equals and hashCode
 * are final and fall back to Object, so two distinct instances holding the same int are unequal,
 * and comparing wrapped numbers needs getValue.
 */
package com.solrator.toolkit.capi;

/**
 * This class defines a limited value object with a value like that found 
 * in C and predating type-safe enumerations. This allows adding new 
 * values by creating a new subtype.
 *  This is the base class for all Capi object constants
 */
public class CapiConstants
{
	/**
	 * Set only by the constructor and never reassigned elsewhere in this class, so an instance's
	 * value is fixed once built.
	 */
	private int value;

	/**
	 * Keeps only the three class bits in 0xE000 and drops type and sub-id bits; for example
	 * 0x0000A400 & 0xE000 gives 0xA000, which equals ALG_CLASS_KEY_EXCHANGE, and an id with none
	 * of those bits set yields 0, the same as ALG_CLASS_ANY.
	 */
	static int getAlgClass(int algid) {
		return algid & ALG_CLASS_ALL;
	}

	/**
	 * Converts a number into a 4-byte raw data buffer
	 *
	 * @param constant the value to convert
	 */
	public static byte[]  constantToBytes( CapiConstants constant)
	{
		byte[] buffer = new byte[4];
		// A null constant fails here with NullPointerException.
		int value = constant.getValue();
		// Filling from the last index backwards puts the least significant byte at index 3, giving
		// big-endian order; value 0x01020304 becomes {0x01, 0x02, 0x03, 0x04}.
		for(int nIndex=3; nIndex>=0;nIndex--)
		{
			// The cast keeps only the low 8 bits, so bytes above 0x7F are negative as Java bytes
			// but still carry the right bit pattern.
			buffer[nIndex] = (byte)(value&0xFF);
			// A signed shift is harmless here: after four rounds every byte is written, so the
			// sign bits shifted in for a negative value such as 0xF0000000 are never stored.
			value>>=8;
		}

		return buffer;
	}

	/**
	 * Converts a number from a 4-byte raw data buffer
	 *
	 * @param           buffer data buffer
	 * @param           offset value offset within the data buffer
	 * @return             decoded value
	 */
	static int bytesToConstant(byte[] buffer, int offset)
	{
		// Rejects a window that does not fit, e.g. offset 2 on a 5-byte array since 2 + 4 > 5; a
		// null buffer with an offset of 0 or more fails at buffer.length with
		// NullPointerException.
		if(offset<0 || offset+4 > buffer.length)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		// Reads the same layout constantToBytes writes, so bytesToConstant(constantToBytes(c), 0)
		// returns c.getValue().
		int result = 0;
		for(int nIndex=3,shift=0;nIndex>=0;nIndex--)
		{
			// Masking with 0xFF stops sign extension; without it byte 0x80 would become 0xFFFFFF80
			// and overwrite the higher bytes already placed. Index 3 enters with shift 0 and index
			// 0 with shift 24, so {0x00, 0x00, 0x01, 0x00} at offset 0 gives 256.
			result = result | ((buffer[nIndex+offset]&0xFF)<<shift);
			shift+=8;
		}
		return result;
	}

	public String toString()
	{
		// Prints the value in signed decimal, so a wrapped 0xF0000000 shows as -268435456.
		return new String( ""+value);
	}

	/**
	 * Being final, this keeps Object's identity hash for every subclass, matching the
	 * identity-based equals below.
	 */
	public final int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * Identity comparison: two separately built instances with the same int are unequal and count
	 * as different keys in hash-based collections.
	 */
	public final boolean equals(Object object)
	{
		return super.equals(object);
	}

	/**
	 * Returns integer representation of a named constant
	 */
	int getValue()
	{
		// Package-private, so code outside the package cannot read the int directly, though
		// constantToBytes exposes it publicly in byte form.
		return value;
	}

	/**
	 * Ctor. This is package-private so that only classes of this package
	 * may create constants.
	 * 
	 * @param           value a value for the enumeration
	 */
	CapiConstants(int value)
	{
		this.value = value;
	}

	/**
	 * PKCS 7 and X509 encodings sit in separate bit ranges and can be ORed; X509_ASN_ENCODING |
	 * PKCS_7_ASN_ENCODING gives 0x00010001.
	 */
	public static final int	PKCS_7_NDR_ENCODING			= 0x00020000;
	public static final int	PKCS_7_ASN_ENCODING			= 0x00010000;
	public static final int	X509_NDR_ENCODING			= 0x00000002;
	public static final int	X509_ASN_ENCODING			= 0x00000001;
	public static final int	CERT_CHAIN_DISABLE_AUTH_ROOT_AUTO_UPDATE	= 
		0x00000100;
	public static final int	CERT_CHAIN_RETURN_LOWER_QUALITY_CONTEXTS	= 
		0x00000080;
	public static final int	CERT_CHAIN_DISABLE_PASS1_QUALITY_FILTERING	= 
		0x00000040;
	/**
	 * 0x80000000 is Integer.MIN_VALUE as a Java int, so test this bit with (flags &
	 * CERT_CHAIN_REVOCATION_CHECK_CACHE_ONLY) != 0, not with a greater-than-zero check.
	 */
	public static final int	CERT_CHAIN_REVOCATION_CHECK_CACHE_ONLY		= 
		0x80000000;
	public static final int	CERT_CHAIN_REVOCATION_CHECK_CHAIN_EXCLUDE_ROOT	= 
		0x40000000;
	public static final int	CERT_CHAIN_REVOCATION_CHECK_CHAIN			= 
		0x20000000;
	public static final int	CERT_CHAIN_REVOCATION_CHECK_END_CERT		= 
		0x10000000;
	public static final int	CERT_CHAIN_ENABLE_SHARE_STORE				= 
		0x00000020;
	public static final int	CERT_CHAIN_ENABLE_CACHE_AUTO_UPDATE			= 
		0x00000010;
	public static final int	CERT_CHAIN_USE_LOCAL_MACHINE_STORE			= 
		0x00000008;
	public static final int	CERT_CHAIN_CACHE_ONLY_URL_RETRIEVAL			= 
		0x00000004;
	public static final int	CERT_CHAIN_THREAD_STORE_SYNC				= 
		0x00000002;
	public static final int	CERT_CHAIN_CACHE_END_CERT					= 
		0x00000001;
	public static final int	CERT_TRUST_IS_COMPLEX_CHAIN					= 
		0x00010000;
	public static final int	CERT_TRUST_HAS_VALID_NAME_CONSTRAINTS		= 
		0x00000400;
	public static final int	CERT_TRUST_HAS_ISSUANCE_CHAIN_POLICY		= 
		0x00000200;
	public static final int	CERT_TRUST_HAS_PREFERRED_ISSUER				= 
		0x00000100;
	public static final int	CERT_TRUST_IS_SELF_SIGNED					= 
		0x00000008;
	public static final int	CERT_TRUST_HAS_NAME_MATCH_ISSUER			= 
		0x00000004;
	public static final int	CERT_TRUST_HAS_KEY_MATCH_ISSUER				= 
		0x00000002;
	public static final int	CERT_TRUST_HAS_EXACT_MATCH_ISSUER			= 
		0x00000001;
	public static final int	CERT_TRUST_CTL_IS_NOT_VALID_FOR_USAGE		= 
		0x00080000;
	public static final int	CERT_TRUST_CTL_IS_NOT_SIGNATURE_VALID		= 
		0x00040000;
	public static final int	CERT_TRUST_CTL_IS_NOT_TIME_VALID			= 
		0x00020000;
	public static final int	CERT_TRUST_IS_PARTIAL_CHAIN					=
		0x00010000;
	public static final int	CERT_TRUST_NO_ISSUANCE_CHAIN_POLICY			= 
		0x02000000;
	public static final int	CERT_TRUST_IS_OFFLINE_REVOCATION			= 
		0x01000000;
	public static final int	CERT_TRUST_HAS_EXCLUDED_NAME_CONSTRAINT		= 
		0x00008000;
	public static final int	CERT_TRUST_HAS_NOT_PERMITTED_NAME_CONSTRAINT= 
		0x00004000;
	public static final int	CERT_TRUST_HAS_NOT_DEFINED_NAME_CONSTRAINT	= 
		0x00002000;
	public static final int	CERT_TRUST_HAS_NOT_SUPPORTED_NAME_CONSTRAINT= 
		0x00001000;
	public static final int	CERT_TRUST_INVALID_NAME_CONSTRAINTS			= 
		0x00000800;
	public static final int	CERT_TRUST_INVALID_BASIC_CONSTRAINTS		= 
		0x00000400;
	public static final int	CERT_TRUST_INVALID_POLICY_CONSTRAINTS		= 
		0x00000200;
	public static final int	CERT_TRUST_INVALID_EXTENSION				= 
		0x00000100;
	public static final int	CERT_TRUST_IS_CYCLIC						= 
		0x00000080;
	public static final int	CERT_TRUST_REVOCATION_STATUS_UNKNOWN		= 
		0x00000040;
	public static final int	CERT_TRUST_IS_UNTRUSTED_ROOT				= 
		0x00000020;
	public static final int	CERT_TRUST_IS_NOT_VALID_FOR_USAGE			= 
		0x00000010;
	public static final int	CERT_TRUST_IS_NOT_SIGNATURE_VALID			= 
		0x00000008;
	public static final int	CERT_TRUST_IS_REVOKED						= 
		0x00000004;
	public static final int	CERT_TRUST_IS_NOT_TIME_NESTED				= 
		0x00000002;
	public static final int	CERT_TRUST_IS_NOT_TIME_VALID				= 
		0x00000001;
	/**
	 * Zero, so flags & CERT_TRUST_NO_ERROR is always 0; this case is tested by comparing the whole
	 * status word with ==.
	 */
	public static final int	CERT_TRUST_NO_ERROR							= 
		0x00000000;
	public static final int	CERT_CLOSE_STORE_CHECK_FLAG					= 
		0x00000002;
	public static final int	CERT_CLOSE_STORE_FORCE_FLAG					= 
		0x00000001;
	/**
	 * Each location value is the matching _ID constant shifted left by
	 * CERT_SYSTEM_STORE_LOCATION_SHIFT; for instance 2 << 16 = 0x00020000, the LOCAL_MACHINE
	 * value.
	 */
	public static final int	CERT_SYSTEM_STORE_LOCAL_MACHINE_ENTERPRISE	= 
		0x00090000;
	public static final int	CERT_SYSTEM_STORE_LOCAL_MACHINE_GROUP_POLICY= 
		0x00080000;
	public static final int	CERT_SYSTEM_STORE_CURRENT_USER_GROUP_POLICY	= 
		0x00070000;
	public static final int	CERT_SYSTEM_STORE_USERS						= 
		0x00060000;
	public static final int	CERT_SYSTEM_STORE_SERVICES					= 
		0x00050000;
	public static final int	CERT_SYSTEM_STORE_CURRENT_SERVICE			= 
		0x00040000;
	public static final int	CERT_SYSTEM_STORE_LOCAL_MACHINE				= 
		0x00020000;
	public static final int	CERT_SYSTEM_STORE_CURRENT_USER				= 
		0x00010000;
	public static final int	CERT_SYSTEM_STORE_LOCAL_MACHINE_ENTERPRISE_ID	= 9;
	public static final int	CERT_SYSTEM_STORE_LOCAL_MACHINE_GROUP_POLICY_ID	= 8;
	public static final int	CERT_SYSTEM_STORE_CURRENT_USER_GROUP_POLICY_ID	= 7;
	public static final int	CERT_SYSTEM_STORE_USERS_ID						= 6;
	public static final int	CERT_SYSTEM_STORE_SERVICES_ID					= 5;
	public static final int	CERT_SYSTEM_STORE_CURRENT_SERVICE_ID			= 4;
	public static final int	CERT_SYSTEM_STORE_LOCAL_MACHINE_ID				= 2;
	public static final int	CERT_SYSTEM_STORE_CURRENT_USER_ID				= 1;
	/**
	 * An _ID comes back out of combined flags as (flags & CERT_SYSTEM_STORE_LOCATION_MASK) >>
	 * CERT_SYSTEM_STORE_LOCATION_SHIFT; flags 0x40020000 give 2,
	 * CERT_SYSTEM_STORE_LOCAL_MACHINE_ID, because the mask drops the 0x40000000 unprotected bit.
	 */
	public static final int	CERT_SYSTEM_STORE_LOCATION_SHIFT				= 16;
	/**
	 * Evaluates to 0x00FF0000, bits 16 to 23, wide enough for every _ID above (1 to 9).
	 */
	public static final int	CERT_SYSTEM_STORE_LOCATION_MASK					= 0xFF << 
		CERT_SYSTEM_STORE_LOCATION_SHIFT;
	public static final int	CERT_SYSTEM_STORE_UNPROTECTED_FLAG				= 0x40000000;
	public static final int	CERT_STORE_MAXIMUM_ALLOWED_FLAG					= 0x00001000;
	public static final int	CERT_STORE_CREATE_NEW_FLAG						= 0x00002000;
	public static final int	CERT_STORE_OPEN_EXISTING_FLAG					= 0x00004000;
	public static final int	CERT_STORE_READONLY_FLAG						= 0x00008000;
	public static final int	CERT_STORE_BACKUP_RESTORE_FLAG					= 0x00000800;
	public static final int	CERT_STORE_UPDATE_KEYID_FLAG					= 0x00000400;
	public static final int	CERT_STORE_ENUM_ARCHIVED_FLAG					= 0x00000200;
	public static final int	CERT_STORE_MANIFOLD_FLAG						= 0x00000100;
	public static final int	CERT_STORE_SHARE_CONTEXT_FLAG					= 0x00000080;
	public static final int	CERT_STORE_SHARE_STORE_FLAG						= 0x00000040;
	public static final int	CERT_STORE_DELETE_FLAG							= 0x00000010;
	public static final int	CERT_STORE_DEFER_CLOSE_UNTIL_LAST_FREE_FLAG		= 0x00000004;
	public static final int	CERT_STORE_SET_LOCALIZED_NAME_FLAG				= 0x00000002;
	public static final int	CERT_STORE_NO_CRYPT_RELEASE_FLAG				= 0x00000001;
	/**
	 * Some values here repeat those of other groups, such as CERT_STORE_DELTA_CRL_FLAG and
	 * CERT_STORE_ENUM_ARCHIVED_FLAG both at 0x200, so a bare int cannot be mapped back to one name
	 * without knowing its group.
	 */
	public static final int	CERT_STORE_DELTA_CRL_FLAG						= 0x00000200;
	public static final int	CERT_STORE_BASE_CRL_FLAG						= 0x00000100;
	public static final int	CERT_STORE_NO_ISSUER_FLAG						= 0x00020000;
	public static final int	CERT_STORE_NO_CRL_FLAG							= 0x00010000;
	public static final int	CERT_STORE_REVOCATION_FLAG						= 0x00000004;
	public static final int	CERT_STORE_TIME_VALIDITY_FLAG					= 0x00000002;
	public static final int	CERT_STORE_SIGNATURE_FLAG						= 0x00000001;

	/**
	 *  maximum length of a container unique Id string 
	 */
	public static final int	MAXUIDLEN				= 64;

	/**
	 *  Name of the Entrust Symmetric Cryptographic Provider
	 */
	public static final String	ENTRUST_SYMMETRIC_PROV	= "Entrust Symmetric Cryptographic Provider";

	/**
	 *  Name of the Entrust Enhanced Cryptographic Provider
	 */
	public static final String	ENTRUST_ENHANCED_PROV	= "Entrust Enhanced Cryptographic Provider";

	/**
	 *  Name of the Microsoft Base Smart Card Providers
	 */
	public static final String	MS_SCARD_PROV			= "Microsoft Base Smart Card Crypto Provider";

	/**
	 *  Name of the Microsoft Def DH Secure Channel Provider
	 */
	public static final String	MS_DEF_DH_SCHANNEL_PROV	= "Microsoft DH SChannel Cryptographic Provider";

	/**
	 *  Name of the Microsoft Enhanced DSS and DH Cryptographic Provider
	 */
	public static final String	MS_ENH_DSS_DH_PROV		= "Microsoft Enhanced DSS and Diffie-Hellman Cryptographic Provider";

	/**
	 *  Name of the Microsoft Base DSS and DH Cryptographic Provider
	 */
	public static final String	MS_DEF_DSS_DH_PROV		= "Microsoft Base DSS and Diffie-Hellman Cryptographic Provider";

	/**
	 *  Name of the Microsoft Default DSS Cryptographic Provider
	 */
	public static final String	MS_DEF_DSS_PROV			= "Microsoft Base DSS Cryptographic Provider";

	/**
	 *  Name of the Default RSA Secure Channel Provider
	 */
	public static final String	MS_DEF_RSA_SCHANNEL_PROV= "Microsoft RSA SChannel Cryptographic Provider";

	/**
	 *  Name of the Default RSA Signature Cryptographic Provider
	 */
	public static final String	MS_DEF_RSA_SIG_PROV		= "Microsoft RSA Signature Cryptographic Provider";

	/**
	 *  Name of the Microsoft Strong Cryptographic Provider
	 */
	public static final String	MS_STRONG_PROV			= "Microsoft Strong Cryptographic Provider";

	/**
	 *  Name of the Microsoft Enhanced Cryptographic Provider
	 */
	public static final String	MS_ENHANCED_PROV		= "Microsoft Enhanced Cryptographic Provider v1.0";

	/**
	 *  Name of the Microsoft Default Cryptographic Provider
	 */
	public static final String	MS_DEF_PROV				= "Microsoft Base Cryptographic Provider v1.0";

   /**
    * Protocol flags are single bits, so CRYPT_FLAG_SSL3 | CRYPT_FLAG_TLS1 gives 0x0C.
    */
   public static final int CRYPT_FLAG_SIGNING = 0x00000020;

   public static final int CRYPT_FLAG_IPSEC = 0x00000010;

   public static final int CRYPT_FLAG_TLS1 = 0x00000008;

   public static final int CRYPT_FLAG_SSL3 = 0x00000004;

   public static final int CRYPT_FLAG_SSL2 = 0x00000002;

   public static final int CRYPT_FLAG_PCT1 = 0x00000001;

   public static final int CRYPT_UI_PROMPT = 0x00000004;

   public static final int CRYPT_PSTORE = 0x00000002;

   public static final int CRYPT_SEC_DESCR = 0x00000001;

   public static final int CRYPT_SGC_ENUM = 0x00000004;

   public static final int CRYPT_NEXT = 0x00000002;

   public static final int CRYPT_FIRST = 0x00000001;

   /**
    * These values are powers of two from 1 to 128 and fit together in one byte; CRYPT_ENCRYPT |
    * CRYPT_DECRYPT | CRYPT_MAC is 35.
    */
   public static final int CRYPT_IMPORT_KEY = 128;

   public static final int CRYPT_EXPORT_KEY = 64;

   public static final int CRYPT_MAC = 32;

   public static final int CRYPT_WRITE = 16;

   public static final int CRYPT_READ = 8;

   public static final int CRYPT_EXPORT = 4;

   public static final int CRYPT_DECRYPT = 2;

   public static final int CRYPT_ENCRYPT = 1;

   /**
    * Cipher modes are sequential ids from 1 to 10, not bits, so they are compared with ==; ORing
    * them mixes ids, as CRYPT_MODE_CBC | CRYPT_MODE_ECB gives 3, which is CRYPT_MODE_OFB.
    */
   public static final int CRYPT_MODE_CBCOFMI = 10;

   public static final int CRYPT_MODE_CBCOFM = 9;

   public static final int CRYPT_MODE_OFBP = 8;

   public static final int CRYPT_MODE_CFBP = 7;

   public static final int CRYPT_MODE_CBCI = 6;

   public static final int CRYPT_MODE_CTS = 5;

   public static final int CRYPT_MODE_CFB = 4;

   public static final int CRYPT_MODE_OFB = 3;

   /** Electronic Code Book (ECB) mode.
	*/
   public static final int CRYPT_MODE_ECB = 2;

   /** Cipher-Block Chaining (CBC) mode.
	*/
   public static final int CRYPT_MODE_CBC = 1;



   /**
    * Padding kinds are ids 1 to 3 compared for equality, not bit flags.
    */
   public static final int ZERO_PADDING = 3;

   public static final int RANDOM_PADDING = 2;

   /** PKCS #5 padding.
	*/
   public static final int PKCS5_PADDING = 1;

   public static final int CRYPT_USERDATA = 1;


	/**
	 * Blob types are ids compared for equality; ORing two, such as PUBLICKEYBLOB | SIMPLEBLOB,
	 * gives 7, which is PRIVATEKEYBLOB.
	 */
	public static final int SYMMETRICWRAPKEYBLOB = 0xb;
	public static final int PUBLICKEYBLOBEX = 0xa;
	public static final int OPAQUEKEYBLOB = 0x9;
	public static final int PLAINTEXTKEYBLOB = 0x8;
	public static final int PRIVATEKEYBLOB = 0x7;
	public static final int PUBLICKEYBLOB = 0x6;
	public static final int SIMPLEBLOB = 0x1;


   public static final int  CRYPT_DELETE_DEFAULT = 0x00000004;

   public static final int CRYPT_USER_DEFAULT = 0x00000002;

   public static final int CRYPT_MACHINE_DEFAULT = 0x00000001;

   public static final int CRYPT_X931_FORMAT = 0x00000004;

   public static final int CRYPT_TYPE2_FORMAT = 0x00000002;

   public static final int CRYPT_NOHASHOID = 0x00000001;



   public static final int CRYPT_LITTLE_ENDIAN = 0x00000001;

   public static final int CRYPT_SECRETDIGEST = 0x00000001;


   public static final int CRYPT_BLOB_VER3 = 0x00000080;

   /** Optimal Asymmetric Encryption Padding (OAEP) for RSA.
	*/
   public static final int CRYPT_OAEP = 0x00000040;

   public static final int CRYPT_DESTROYKEY = 0x00000004;

   public static final int CRYPT_SSL2_FALLBACK = 0x00000002;

   public static final int CRYPT_Y_ONLY = 0x00000001;


   /**
    * Selects the upper 16 bits of a key flag word; (RSA1024BIT_KEY & KEY_LENGTH_MASK) >>> 16
    * yields 0x400, which is 1024, while low flags such as CRYPT_EXPORTABLE stay outside the mask.
    * Use >>> because the mask is negative as an int.
    */
   public static final int KEY_LENGTH_MASK = 0xFFFF0000;

   public static final int CRYPT_SERVER = 0x00000400;

   public static final int RSA1024BIT_KEY = 0x04000000;

   public static final int CRYPT_SGCKEY = 0x00002000;

   public static final int CRYPT_VOLATILE = 0x00001000;

   public static final int CRYPT_DATA_KEY = 0x00000800;

   public static final int CRYPT_KEK = 0x00000400;

   public static final int CRYPT_CREATE_IV = 0x00000200;

   public static final int CRYPT_SF = 0x00000100;

   public static final int CRYPT_ONLINE = 0x00000080;

   public static final int CRYPT_INITIATOR = 0x00000040;

   public static final int CRYPT_RECIPIENT = 0x00000010;

   public static final int CRYPT_PREGEN = 0x00000040;

   public static final int CRYPT_NO_SALT = 0x00000010;

   public static final int CRYPT_UPDATE_KEY = 0x00000008;

   public static final int CRYPT_CREATE_SALT = 0x00000004;

   public static final int CRYPT_USER_PROTECTED = 0x00000002;

   public static final int CRYPT_EXPORTABLE = 0x00000001;

   public static final int CRYPT_SILENT = 0x00000040;

   public static final int CRYPT_MACHINE_KEYSET   =0x00000020;

   public static final int CRYPT_DELETEKEYSET= 0x00000010 ;

   public static final int CRYPT_NEWKEYSET= 0x00000008 ;

   /**
    * Sets the top four bits and is negative as a Java int, so test it with (flags &
    * CRYPT_VERIFYCONTEXT) == CRYPT_VERIFYCONTEXT rather than a sign or range check.
    */
   public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;

   /**
	* No specific action
	*/
   public static final int NO_FLAGS = 0x00000000;




   /**
    * Package-private numbers whose value equals the trailing number in each name; values repeat
    * across sets, e.g. SET1_VALUE_4, SET3_VALUE_4 and SET10_VALUE_4 are all 4.
    */
   static final int SET1_VALUE_7 = 7;
   static final int SET1_VALUE_6 = 6;
   static final int SET1_VALUE_5 = 5;
   static final int SET1_VALUE_4 = 4;
   static final int SET1_VALUE_3 = 3;
   static final int SET1_VALUE_2 = 2;
   static final int SET1_VALUE_1 = 1;
   static final int SET2_VALUE_10 = 10;
   static final int SET2_VALUE_9 = 9;
   static final int SET2_VALUE_8 = 8;
   static final int SET2_VALUE_7 = 7;
   static final int SET2_VALUE_6 = 6;
   static final int SET2_VALUE_5 = 5;
   static final int SET2_VALUE_4 = 4;
   static final int SET3_VALUE_4 = 4;
   static final int SET3_VALUE_3 = 3;
   static final int SET3_VALUE_2 = 2;
   static final int SET3_VALUE_1 = 1;
   static final int SET4_VALUE_4 = 4;
   static final int SET4_VALUE_3 = 3;
   static final int SET4_VALUE_2 = 2;
   static final int SET4_VALUE_1 = 1;
   static final int SET5_VALUE_2 = 2;
   static final int SET5_VALUE_1 = 1;
   static final int SET6_VALUE_2 = 2;
   static final int SET7_VALUE_11 = 11;
   static final int SET7_VALUE_10 = 10;
   static final int SET8_VALUE_17 = 17;
   static final int SET8_VALUE_16 = 16;
   static final int SET8_VALUE_15 = 15;
   static final int SET8_VALUE_14 = 14;
   static final int SET8_VALUE_13 = 13;
   static final int SET8_VALUE_12 = 12;
   static final int SET8_VALUE_9 = 9;
   static final int SET8_VALUE_8 = 8;
   static final int SET8_VALUE_7 = 7;
   static final int SET8_VALUE_6 = 6;
   static final int SET8_VALUE_5 = 5;
   static final int SET8_VALUE_4 = 4;
   static final int SET8_VALUE_3 = 3;
   static final int SET8_VALUE_1 = 1;
   static final int SET9_VALUE_2 = 2;
   static final int SET9_VALUE_1 = 1;
   static final int SET9_VALUE_0 = 0;
   static final int SET10_VALUE_4 = 4;
   static final int SET10_VALUE_3 = 3;
   static final int SET10_VALUE_2 = 2;
   static final int SET10_VALUE_1 = 1;
   static final int SET10_VALUE_0 = 0;
   static final int SET11_VALUE_0 = 0;












	/**
	 * Type values are multiples of 0x200 within bits 9 to 11 (0x0E00), below the class bits, so
	 * one id can carry both; ALG_CLASS_KEY_EXCHANGE | ALG_TYPE_RSA gives 0xA400.
	 */
	public static final int ALG_TYPE_SECURECHANNEL = 0x00000C00;

	public static final int ALG_TYPE_DH = 0x00000A00;

	public static final int ALG_TYPE_STREAM = 0x00000800;

	public static final int ALG_TYPE_BLOCK = 0x00000600;

	public static final int ALG_TYPE_RSA = 0x00000400;

	public static final int ALG_TYPE_DSS = 0x00000200;

	public static final int ALG_TYPE_ANY = NO_FLAGS;

	/**
	 * Every class constant below lies inside bits 13 to 15, which is what lets getAlgClass recover
	 * the class with a single AND.
	 */
	public static final int ALG_CLASS_ALL = 0x0000E000;

	public static final int ALG_CLASS_KEY_EXCHANGE = 0x0000A000;

	public static final int ALG_CLASS_HASH = 0x00008000;

	public static final int ALG_CLASS_DATA_ENCRYPT = 0x00006000;

	public static final int ALG_CLASS_MSG_ENCRYPT = 0x00004000;

	public static final int ALG_CLASS_SIGNATURE = 0x00002000;

	/**
	 * Zero like ALG_TYPE_ANY; getAlgClass returns it for any id with no class bits set.
	 */
	public static final int ALG_CLASS_ANY = NO_FLAGS;


}
