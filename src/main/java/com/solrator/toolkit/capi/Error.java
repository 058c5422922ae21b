/*
 * Maps integer codes to shared Error instances, so an arbitrary int can be turned into a named
 * constant and compared by identity. Each constant is built during class initialization through
 * the package-private constructor, which records the new instance in a static table keyed by its
 * code. intToError reads that table and, for a code with no constant, builds and registers a fresh
 * instance. Later lookups of the same code then return that same object, so the table grows to
 * cover every code seen and never shrinks.
 */
package com.solrator.toolkit.capi;

import java.util.Hashtable;

/**
 * Final, so instances come only from this class or from other classes in this package calling the
 * package-private constructor. The code itself is passed to the CapiConstants constructor; this
 * class adds only the mapping from code to instance and the lookup over it.
 */
public final class Error extends CapiConstants {
    // Must be initialized before the constants below, whose constructors register them here
    private static Hashtable errorsByCode = new Hashtable(400);

    /**
     * Constants are grouped by name prefix. Within the TRUST_E, CERTSRV, CRYPT_E and NTE groups
     * the codes run from larger to smaller values. Lookups go through a hash table keyed by value,
     * so declaration order matters only for which instance stays stored if two declarations share
     * a code. Values in the gaps, such as -2146869220 between this line and the next, have no
     * constant and are created on demand by intToError.
     */
    public static final Error TRUST_E_FINANCIAL_CRITERIA = new Error(-2146869218);
    public static final Error TRUST_E_BASIC_CONSTRAINTS = new Error(-2146869223);
    public static final Error TRUST_E_BAD_DIGEST = new Error(-2146869232);
    public static final Error TRUST_E_TIME_STAMP = new Error(-2146869243);
    public static final Error TRUST_E_CERT_SIGNATURE = new Error(-2146869244);
    public static final Error TRUST_E_COUNTER_SIGNER = new Error(-2146869245);
    public static final Error TRUST_E_NO_SIGNER_CERT = new Error(-2146869246);
    public static final Error TRUST_E_SYSTEM_ERROR = new Error(-2146869247);
    /**
     * The CERTSRV codes form two runs with a gap between CERTSRV_E_UNSUPPORTED_CERT_TYPE and
     * CERTSRV_E_ENCODING_LENGTH; codes inside that gap are resolved only through on-demand
     * creation.
     */
    public static final Error CERTSRV_E_NO_CERT_TYPE = new Error(-2146875391);
    public static final Error CERTSRV_E_UNSUPPORTED_CERT_TYPE = new Error(-2146875392);
    public static final Error CERTSRV_E_ENCODING_LENGTH = new Error(-2146877433);
    public static final Error CERTSRV_E_SERVER_SUSPENDED = new Error(-2146877434);
    public static final Error CERTSRV_E_INVALID_CA_CERTIFICATE = new Error(-2146877435);
    public static final Error CERTSRV_E_PROPERTY_EMPTY = new Error(-2146877436);
    public static final Error CERTSRV_E_BAD_REQUESTSTATUS = new Error(-2146877437);
    public static final Error CERTSRV_E_NO_REQUEST = new Error(-2146877438);
    public static final Error CERTSRV_E_BAD_REQUESTSUBJECT = new Error(-2146877439);
    /**
     * The ASN1-related names, together with CRYPT_E_OSS_ERROR at the end of the group, are
     * registered like any other constant. Nothing in this class links them to each other beyond
     * their shared name prefix.
     */
    public static final Error CRYPT_E_ASN1_NOEOD = new Error(-2146881022);
    public static final Error CRYPT_E_ASN1_EXTENDED = new Error(-2146881023);
    public static final Error CRYPT_E_ASN1_NYI = new Error(-2146881228);
    public static final Error CRYPT_E_ASN1_PDU_TYPE = new Error(-2146881229);
    public static final Error CRYPT_E_ASN1_UTF8 = new Error(-2146881266);
    public static final Error CRYPT_E_ASN1_RULE = new Error(-2146881267);
    public static final Error CRYPT_E_ASN1_CHOICE = new Error(-2146881268);
    public static final Error CRYPT_E_ASN1_BADTAG = new Error(-2146881269);
    public static final Error CRYPT_E_ASN1_BADREAL = new Error(-2146881270);
    public static final Error CRYPT_E_ASN1_BADARGS = new Error(-2146881271);
    public static final Error CRYPT_E_ASN1_BADPDU = new Error(-2146881272);
    public static final Error CRYPT_E_ASN1_OVERFLOW = new Error(-2146881273);
    public static final Error CRYPT_E_ASN1_MEMORY = new Error(-2146881274);
    public static final Error CRYPT_E_ASN1_CONSTRAINT = new Error(-2146881275);
    public static final Error CRYPT_E_ASN1_LARGE = new Error(-2146881276);
    public static final Error CRYPT_E_ASN1_CORRUPT = new Error(-2146881277);
    public static final Error CRYPT_E_ASN1_EOD = new Error(-2146881278);
    public static final Error CRYPT_E_ASN1_INTERNAL = new Error(-2146881279);
    public static final Error CRYPT_E_ASN1_ERROR = new Error(-2146881280);
    public static final Error CRYPT_E_OSS_ERROR = new Error(-2146881536);
    /**
     * The CRYPT_E group spans two separated runs, this one and the one beginning at
     * CRYPT_E_STREAM_INSUFFICIENT_DATA. A code between them, if passed to intToError, yields a
     * newly created instance rather than one of these constants.
     */
    public static final Error CRYPT_E_MISSING_PUBKEY_PARA = new Error(-2146885588);
    public static final Error CRYPT_E_NO_TRUSTED_SIGNER = new Error(-2146885589);
    public static final Error CRYPT_E_NOT_IN_CTL = new Error(-2146885590);
    public static final Error CRYPT_E_VERIFY_USAGE_OFFLINE = new Error(-2146885591);
    public static final Error CRYPT_E_NO_VERIFY_USAGE_CHECK = new Error(-2146885592);
    public static final Error CRYPT_E_NO_VERIFY_USAGE_DLL = new Error(-2146885593);
    public static final Error CRYPT_E_SECURITY_SETTINGS = new Error(-2146885594);
    public static final Error CRYPT_E_FILERESIZED = new Error(-2146885595);
    public static final Error CRYPT_E_NOT_CHAR_STRING = new Error(-2146885596);
    public static final Error CRYPT_E_INVALID_X500_STRING = new Error(-2146885597);
    public static final Error CRYPT_E_INVALID_IA5_STRING = new Error(-2146885598);
    public static final Error CRYPT_E_INVALID_PRINTABLE_STRING = new Error(-2146885599);
    public static final Error CRYPT_E_INVALID_NUMERIC_STRING = new Error(-2146885600);
    public static final Error CRYPT_E_NOT_IN_REVOCATION_DATABASE = new Error(-2146885612);
    public static final Error CRYPT_E_REVOCATION_OFFLINE = new Error(-2146885613);
    public static final Error CRYPT_E_NO_REVOCATION_CHECK = new Error(-2146885614);
    public static final Error CRYPT_E_NO_REVOCATION_DLL = new Error(-2146885615);
    public static final Error CRYPT_E_REVOKED = new Error(-2146885616);
    public static final Error CRYPT_E_PENDING_CLOSE = new Error(-2146885617);
    public static final Error CRYPT_E_NO_SIGNER = new Error(-2146885618);
    public static final Error CRYPT_E_BAD_MSG = new Error(-2146885619);
    public static final Error CRYPT_E_NO_DECRYPT_CERT = new Error(-2146885620);
    public static final Error CRYPT_E_NO_KEY_PROPERTY = new Error(-2146885621);
    public static final Error CRYPT_E_UNEXPECTED_MSG_TYPE = new Error(-2146885622);
    public static final Error CRYPT_E_NO_MATCH = new Error(-2146885623);
    public static final Error CRYPT_E_DELETED_PREV = new Error(-2146885624);
    public static final Error CRYPT_E_SELF_SIGNED = new Error(-2146885625);
    public static final Error CRYPT_E_NO_PROVIDER = new Error(-2146885626);
    public static final Error CRYPT_E_EXISTS = new Error(-2146885627);
    public static final Error CRYPT_E_NOT_FOUND = new Error(-2146885628);
    public static final Error CRYPT_E_FILE_ERROR = new Error(-2146885629);
    public static final Error CRYPT_E_BAD_ENCODE = new Error(-2146885630);
    public static final Error CRYPT_E_BAD_LEN = new Error(-2146885631);
    public static final Error CRYPT_E_STREAM_INSUFFICIENT_DATA = new Error(-2146889711);
    public static final Error CRYPT_E_STREAM_MSG_NOT_READY = new Error(-2146889712);
    public static final Error CRYPT_E_ATTRIBUTES_MISSING = new Error(-2146889713);
    public static final Error CRYPT_E_SIGNER_NOT_FOUND = new Error(-2146889714);
    public static final Error CRYPT_E_ISSUER_SERIALNUMBER = new Error(-2146889715);
    public static final Error CRYPT_E_CONTROL_TYPE = new Error(-2146889716);
    public static final Error CRYPT_E_RECIPIENT_NOT_FOUND = new Error(-2146889717);
    public static final Error CRYPT_E_NOT_DECRYPTED = new Error(-2146889718);
    public static final Error CRYPT_E_ALREADY_DECRYPTED = new Error(-2146889719);
    public static final Error CRYPT_E_INVALID_INDEX = new Error(-2146889720);
    public static final Error CRYPT_E_HASH_VALUE = new Error(-2146889721);
    public static final Error CRYPT_E_AUTH_ATTR_MISSING = new Error(-2146889722);
    public static final Error CRYPT_E_UNEXPECTED_ENCODING = new Error(-2146889723);
    public static final Error CRYPT_E_INVALID_MSG_TYPE = new Error(-2146889724);
    public static final Error CRYPT_E_OID_FORMAT = new Error(-2146889725);
    public static final Error CRYPT_E_UNKNOWN_ALGO = new Error(-2146889726);
    public static final Error CRYPT_E_MSG_ERROR = new Error(-2146889727);
    /**
     * SEC_E names carry negative codes while the interleaved SEC_I names carry positive ones. The
     * group is therefore sorted neither by value nor by sign, which is harmless because lookup is
     * by exact key.
     */
    public static final Error SEC_E_SECURITY_QOS_FAILED = new Error(-2146893006);
    public static final Error SEC_E_ALGORITHM_MISMATCH = new Error(-2146893007);
    public static final Error SEC_E_DECRYPT_FAILURE = new Error(-2146893008);
    public static final Error SEC_E_ENCRYPT_FAILURE = new Error(-2146893015);
    public static final Error SEC_E_CERT_EXPIRED = new Error(-2146893016);
    public static final Error SEC_E_CERT_UNKNOWN = new Error(-2146893017);
    public static final Error SEC_E_ILLEGAL_MESSAGE = new Error(-2146893018);
    public static final Error SEC_E_UNTRUSTED_ROOT = new Error(-2146893019);
    public static final Error SEC_E_TIME_SKEW = new Error(-2146893020);
    /**
     * intToError uses the int exactly as given, with no sign change or masking. This positive code
     * is found only when 590627 itself is passed, and a negative value with the same magnitude
     * would get its own new instance.
     */
    public static final Error SEC_I_NO_LSA_CONTEXT = new Error(590627);
    public static final Error SEC_E_WRONG_PRINCIPAL = new Error(-2146893022);
    public static final Error SEC_I_RENEGOTIATE = new Error(590625);
    public static final Error SEC_I_INCOMPLETE_CREDENTIALS = new Error(590624);
    public static final Error SEC_E_BUFFER_TOO_SMALL = new Error(-2146893023);
    public static final Error SEC_E_INCOMPLETE_CREDENTIALS = new Error(-2146893024);
    public static final Error SEC_E_INCOMPLETE_MESSAGE = new Error(-2146893032);
    public static final Error SEC_E_CONTEXT_EXPIRED = new Error(-2146893033);
    public static final Error SEC_E_BAD_PKGID = new Error(-2146893034);
    public static final Error SEC_I_LOCAL_LOGON = new Error(590613);
    public static final Error SEC_I_COMPLETE_AND_CONTINUE = new Error(590612);
    public static final Error SEC_I_COMPLETE_NEEDED = new Error(590611);
    public static final Error SEC_I_CONTINUE_NEEDED = new Error(590610);
    public static final Error SEC_E_NO_AUTHENTICATING_AUTHORITY = new Error(-2146893039);
    public static final Error SEC_E_OUT_OF_SEQUENCE = new Error(-2146893040);
    public static final Error SEC_E_MESSAGE_ALTERED = new Error(-2146893041);
    public static final Error SEC_E_NO_CREDENTIALS = new Error(-2146893042);
    public static final Error SEC_E_UNKNOWN_CREDENTIALS = new Error(-2146893043);
    public static final Error SEC_E_LOGON_DENIED = new Error(-2146893044);
    public static final Error SEC_E_NO_IMPERSONATION = new Error(-2146893045);
    public static final Error SEC_E_QOP_NOT_SUPPORTED = new Error(-2146893046);
    public static final Error SEC_E_CANNOT_PACK = new Error(-2146893047);
    public static final Error SEC_E_INVALID_TOKEN = new Error(-2146893048);
    public static final Error SEC_E_CANNOT_INSTALL = new Error(-2146893049);
    public static final Error SEC_E_NOT_OWNER = new Error(-2146893050);
    public static final Error SEC_E_SECPKG_NOT_FOUND = new Error(-2146893051);
    public static final Error SEC_E_INTERNAL_ERROR = new Error(-2146893052);
    public static final Error SEC_E_TARGET_UNKNOWN = new Error(-2146893053);
    public static final Error SEC_E_UNSUPPORTED_FUNCTION = new Error(-2146893054);
    public static final Error SEC_E_INVALID_HANDLE = new Error(-2146893055);
    public static final Error SEC_E_INSUFFICIENT_MEMORY = new Error(-2146893056);
    /**
     * The NTE codes form one contiguous descending run from NTE_FIXEDPARAMETER down to
     * NTE_BAD_UID, one value apart each. Any value in that range therefore already has a
     * registered constant.
     */
    public static final Error NTE_FIXEDPARAMETER = new Error(-2146893787);
    public static final Error NTE_TEMPORARY_PROFILE = new Error(-2146893788);
    public static final Error NTE_TOKEN_KEYSET_STORAGE_FULL = new Error(-2146893789);
    public static final Error NTE_SILENT_CONTEXT = new Error(-2146893790);
    public static final Error NTE_SYS_ERR = new Error(-2146893791);
    public static final Error NTE_FAIL = new Error(-2146893792);
    public static final Error NTE_BAD_KEYSET_PARAM = new Error(-2146893793);
    public static final Error NTE_PROV_DLL_NOT_FOUND = new Error(-2146893794);
    public static final Error NTE_PROVIDER_DLL_FAIL = new Error(-2146893795);
    public static final Error NTE_SIGNATURE_FILE_BAD = new Error(-2146893796);
    public static final Error NTE_PROV_TYPE_NO_MATCH = new Error(-2146893797);
    public static final Error NTE_KEYSET_ENTRY_BAD = new Error(-2146893798);
    public static final Error NTE_KEYSET_NOT_DEF = new Error(-2146893799);
    public static final Error NTE_PROV_TYPE_ENTRY_BAD = new Error(-2146893800);
    public static final Error NTE_PROV_TYPE_NOT_DEF = new Error(-2146893801);
    public static final Error NTE_BAD_KEYSET = new Error(-2146893802);
    public static final Error NTE_BAD_PUBLIC_KEY = new Error(-2146893803);
    public static final Error NTE_BAD_PROV_TYPE = new Error(-2146893804);
    public static final Error NTE_BAD_PROVIDER = new Error(-2146893805);
    public static final Error NTE_DOUBLE_ENCRYPT = new Error(-2146893806);
    public static final Error NTE_NOT_FOUND = new Error(-2146893807);
    public static final Error NTE_PERM = new Error(-2146893808);
    public static final Error NTE_EXISTS = new Error(-2146893809);
    public static final Error NTE_NO_MEMORY = new Error(-2146893810);
    public static final Error NTE_NO_KEY = new Error(-2146893811);
    public static final Error NTE_BAD_HASH_STATE = new Error(-2146893812);
    public static final Error NTE_BAD_KEY_STATE = new Error(-2146893813);
    public static final Error NTE_BAD_TYPE = new Error(-2146893814);
    public static final Error NTE_BAD_FLAGS = new Error(-2146893815);
    public static final Error NTE_BAD_ALGID = new Error(-2146893816);
    public static final Error NTE_BAD_VER = new Error(-2146893817);
    public static final Error NTE_BAD_SIGNATURE = new Error(-2146893818);
    public static final Error NTE_BAD_DATA = new Error(-2146893819);
    public static final Error NTE_BAD_LEN = new Error(-2146893820);
    public static final Error NTE_BAD_KEY = new Error(-2146893821);
    public static final Error NTE_BAD_HASH = new Error(-2146893822);
    public static final Error NTE_BAD_UID = new Error(-2146893823);
    /**
     * The ERROR_ constants use small positive codes and, unlike the groups above, are not sorted:
     * ERROR_CALL_NOT_IMPLEMENTED at 120 precedes ERROR_BUSY at 170. Zero has no constant here, so
     * intToError(0) creates and registers a new instance like any other unlisted code.
     */
    public static final Error ERROR_NO_MORE_ITEMS = new Error(259);
    public static final Error ERROR_MORE_DATA = new Error(234);
    public static final Error ERROR_CALL_NOT_IMPLEMENTED = new Error(120);
    public static final Error ERROR_BUSY = new Error(170);
    public static final Error ERROR_INVALID_PARAMETER = new Error(87);
    public static final Error ERROR_NOT_ENOUGH_MEMORY = new Error(8);
    public static final Error ERROR_INVALID_HANDLE = new Error(6);
    public static final Error ERROR_FILE_NOT_FOUND = new Error(2);

    /**
     * Returns the registered instance for code, creating one when none exists, and never returns
     * null. Example: intToError(-2146893818) finds NTE_BAD_SIGNATURE and returns that same object,
     * so comparing the result with == against the constant holds. intToError(-2146869220) finds
     * nothing and constructs an Error, whose constructor stores it, so a second call with
     * -2146869220 returns that stored object. Each distinct unregistered code adds one permanent
     * entry.
     */
    public static Error intToError(int code) {
        // A freshly created Integer works as the key because Integer equality and hashing depend
        // only on the wrapped int value, not on object identity. The cast is required because the
        // raw Hashtable returns Object.
        Error error = (Error) errorsByCode.get(new Integer(code));
        // No explicit put is needed in this branch: constructing the instance registers it in
        // errorsByCode as a side effect. That is what makes the next lookup of this code return
        // the same object.
        if (error == null) {
            error = new Error(code);
        }
        return error;
    }

    /**
     * Package-private, so code outside this package can obtain instances only through the
     * constants or intToError. It runs once per constant during static initialization, which is
     * why errorsByCode must already hold a table. If the field were still null, the put below
     * would throw and initialization of the whole class would fail.
     */
    Error(int code) {
        super(code);
        // Registration overwrites any instance already stored under the same code. A second
        // construction for an existing code, possible from elsewhere in this package, makes later
        // intToError calls return the newer object instead of the earlier constant. Because the
        // put comes after the super call, an exception thrown by the superclass constructor leaves
        // nothing in the table.
        errorsByCode.put(new Integer(code), this);
    }
}
