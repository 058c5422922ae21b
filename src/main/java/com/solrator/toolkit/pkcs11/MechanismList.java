/*
 * Keeps the set of mechanism codes a PKCS#11 token reports, as a plain long array, and answers
 * questions about it: whether a code is present, how many there are, and what symbolic name each
 * code has. The static MECHANISM_NAMES map is filled once during class initialization from the
 * CKM_ constants and is shared by every instance; the shown code only reads it after that.
 * getMechanismName resolves codes through this map, and toString calls getMechanismName for each
 * stored entry. Each isXxxSupported helper is a one-line call to hasMechanism with a fixed
 * constant, so every membership check goes through the same linear scan. The constructor is
 * package-private, so instances can only be created from code in this package.
 */
package com.solrator.toolkit.pkcs11;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains a list of available mechanisms.
 *
 */
public class MechanismList
{
    /* package */ MechanismList()
    {
    }

    /**
     * Produces one name per stored code, in array order, joined by single newlines with none after
     * the last. For codes {0x1, 0x220} the result is "CKM_RSA_PKCS\nCKM_SHA_1". An empty list
     * gives the empty string, because the loop body never runs. A code that appears twice is
     * printed twice.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        // The loop is index-based because deciding whether to add a separator depends on whether
        // the current entry is the last one.
        for(int i=0;i<m_mechanisms.length;i++) {
            buffer.append(getMechanismName(m_mechanisms[i]));
            // The separator is written only when another entry follows. With length 3, the test
            // i<2 holds for i = 0 and 1, so exactly two newlines are written and none trails the
            // last name.
            if (i<(m_mechanisms.length-1)) {
                buffer.append("\n");
            }
        }

        return buffer.toString();
    }
  
    /**
     * Checks if a mechanism is in the list.
     * @param mechanism the mechanism to check
     * @return <code>true</code> if the mechanism is in the list, <code>false</code> otherwise.
     */
    public boolean hasMechanism(long mechanism)
    {
        // Scans the array in order and stops at the first match, so the cost grows with the list
        // length and duplicate entries do no harm. Because CKM_RSA_PKCS_KEY_PAIR_GEN is 0, any
        // zero entry in the array counts as that mechanism.
        for (int i=0;i<m_mechanisms.length;i++) {
            // Compares the full 64-bit value with no masking, so stored codes must be widened the
            // same way as the constants to match.
            if (m_mechanisms[i]==mechanism) {
                return true;
            }
        }
        // Reached when no entry matched, which includes the case of an empty array.
        return false;
    }

    /**
     * Gets the number of mechanisms in the list.
     * 
     * @return the number of mechanisms in the list.
     */
    public int getNumberOfMechanisms()
    {
        // This is the raw array length, so repeated codes are each counted. A fresh instance
        // reports 0 because the field starts as an empty array.
        return m_mechanisms.length;
    }

    /**
     * Gets the mechanism list.
     * 
     * @return the mechanism list.
     */
    public long[] getMechanisms()
    {
        // Returns the field's own array rather than a copy. Any change a caller makes to its
        // elements is therefore seen by hasMechanism, toString and later calls to this method.
        return m_mechanisms;
    }

    /**
     * Maps a code to a printable name in one of three ways. Codes below CKM_VENDOR_DEFINED
     * (0x80000000) are looked up in MECHANISM_NAMES: a hit returns the stored name, and a miss
     * returns "CKM_UNKNOWN (" plus the code in decimal. Codes at or above the threshold skip the
     * map and return "CKM_VENDOR_DEFINED (" plus the decimal code; for example, 0x80000001 gives
     * "CKM_VENDOR_DEFINED (2147483649)". Negative longs are below the threshold, so they take the
     * lookup path and come back as CKM_UNKNOWN.
     */
    public static String getMechanismName(long mechanism)
    {
        // This is a signed comparison on long. A code with bit 31 set, widened without sign
        // extension, is at least 0x80000000 and goes to the vendor branch.
        if (mechanism<CKM_VENDOR_DEFINED) {
            // Boxing the code into a Long lets the HashMap compare keys by value, matching the
            // Long keys put in the static block. The cast is needed because the map is a raw type,
            // so get returns Object.
            String name = (String)(MECHANISM_NAMES.get(new Long(mechanism)));
            // A null result means no constant with this value was registered. An example is 0x0A,
            // which falls between CKM_RSA_PKCS_OAEP and CKM_DSA_KEY_PAIR_GEN and is returned as
            // "CKM_UNKNOWN (10)".
            if(name==null) {
                return "CKM_UNKNOWN (" + mechanism + ")";
            } else {
                return name;
            }
        } else {
            // No vendor names are kept, so two different vendor codes are told apart only by the
            // appended number.
            return "CKM_VENDOR_DEFINED (" + mechanism + ")";
        }
    }

    /**
     * Like every isXxxSupported helper below, this forwards one constant to hasMechanism, so each
     * call costs one scan of the list.
     */
    public boolean isRsaKeyPairGenSupported()
    {
        return this.hasMechanism(CKM_RSA_PKCS_KEY_PAIR_GEN);
    }

    public boolean isRsaPkcsAlgorithmSupported()
    {
        return this.hasMechanism(CKM_RSA_PKCS);
    }

    public boolean isRsa9796AlgorithmSupported()
    {
        return this.hasMechanism(CKM_RSA_9796);
    }

    public boolean isRsaX509AlgorithmSupported()
    {
        return this.hasMechanism(CKM_RSA_X_509);
    }

    public boolean isMd2RsaPkcsAlgorithmSupported()
    {
        return this.hasMechanism(CKM_MD2_RSA_PKCS);
    }

    public boolean isMd5RsaPkcsAlgorithmSupported()
    {
        return this.hasMechanism(CKM_MD5_RSA_PKCS);
    }

    public boolean isSha1RsaPkcsAlgorithmSupported()
    {
        return this.hasMechanism(CKM_SHA1_RSA_PKCS);
    }

    /**
     * Each of the three DSA helpers tests a single code on its own: key generation (0x10), plain
     * DSA (0x11) and DSA with SHA-1 (0x12). A token can list one without the others, and the
     * answers then differ.
     */
    public boolean isDSAKeyPairGenSupported()
    {
        return this.hasMechanism(CKM_DSA_KEY_PAIR_GEN);
    }

    public boolean isDsaSupported()
    {
        return this.hasMechanism(CKM_DSA);
    }

    public boolean isSha1DsaSupported()
    {
        return this.hasMechanism(CKM_DSA_SHA1);
    }

    /**
     * Starts as an empty array rather than null, so toString, hasMechanism and
     * getNumberOfMechanisms work on a fresh instance without a null check. Entries are raw
     * mechanism codes and may repeat.
     */
    private long[] m_mechanisms = new long[0];

    /**
     * A raw Map from Long code to String name, assigned once in the static block below. The field
     * is final, so the reference cannot change. The JVM finishes class initialization before other
     * threads can use the class, so every reader sees the fully populated map.
     */
    private static final Map MECHANISM_NAMES;

    /**
     * Vendor-defined mechanisms start at this value.
     */
    public static final long CKM_VENDOR_DEFINED = 0x80000000L;

    /**
     * The named constants run from 0 up to 0x1070, all below CKM_VENDOR_DEFINED, so
     * getMechanismName sends each of them to the map lookup. Within each family they are listed
     * from highest value to lowest.
     */
    public static final long CKM_FASTHASH =                        0x1070L;

    public static final long CKM_JUNIPER_WRAP =                    0x1065L;
    public static final long CKM_JUNIPER_SHUFFLE =                 0x1064L;
    public static final long CKM_JUNIPER_COUNTER =                 0x1063L;
    public static final long CKM_JUNIPER_CBC128 =                  0x1062L;
    public static final long CKM_JUNIPER_ECB128 =                  0x1061L;
    public static final long CKM_JUNIPER_KEY_GEN =                 0x1060L;

    public static final long CKM_ECDSA_SHA1 =                      0x1042L;
    public static final long CKM_ECDSA =                           0x1041L;
    public static final long CKM_ECDSA_KEY_PAIR_GEN =              0x1040L;
 
    public static final long CKM_BATON_WRAP =                      0x1036L;
    public static final long CKM_BATON_SHUFFLE =                   0x1035L;
    public static final long CKM_BATON_COUNTER =                   0x1034L;
    public static final long CKM_BATON_CBC128 =                    0x1033L;
    public static final long CKM_BATON_ECB96 =                     0x1032L;
    public static final long CKM_BATON_ECB128 =                    0x1031L;
    public static final long CKM_BATON_KEY_GEN =                   0x1030L;

    public static final long CKM_FORTEZZA_TIMESTAMP =              0x1020L;

    public static final long CKM_KEA_KEY_DERIVE =                  0x1011L;
    public static final long CKM_KEA_KEY_PAIR_GEN =                0x1010L;

    public static final long CKM_SKIPJACK_RELAYX =                 0x100AL;
    public static final long CKM_SKIPJACK_PRIVATE_WRAP =           0x1009L;
    public static final long CKM_SKIPJACK_WRAP =                   0x1008L;
    public static final long CKM_SKIPJACK_CFB8 =                   0x1007L;
    public static final long CKM_SKIPJACK_CFB16 =                  0x1006L;
    public static final long CKM_SKIPJACK_CFB32 =                  0x1005L;
    public static final long CKM_SKIPJACK_CFB64 =                  0x1004L;
    public static final long CKM_SKIPJACK_OFB64 =                  0x1003L;
    public static final long CKM_SKIPJACK_CBC64 =                  0x1002L;
    public static final long CKM_SKIPJACK_ECB64 =                  0x1001L;
    public static final long CKM_SKIPJACK_KEY_GEN =                0x1000L;
      
    /**
     * These two key-wrap codes and everything below them are written with eight hex digits, while
     * the block from 0x1000 up uses four. The difference is formatting only and does not change
     * any value.
     */
    public static final long CKM_KEY_WRAP_SET_OAEP =         0x00000401L;
    public static final long CKM_KEY_WRAP_LYNKS =            0x00000400L;

    public static final long CKM_PBA_SHA1_WITH_SHA1_HMAC =   0x000003C0L;

    public static final long CKM_PKCS5_PBKD2 =               0x000003B0L;

    public static final long CKM_PBE_SHA1_RC2_40_CBC =       0x000003ABL;
    public static final long CKM_PBE_SHA1_RC2_128_CBC =      0x000003AAL;
    public static final long CKM_PBE_SHA1_DES2_EDE_CBC =     0x000003A9L;
    public static final long CKM_PBE_SHA1_DES3_EDE_CBC =     0x000003A8L;
    public static final long CKM_PBE_SHA1_RC4_40 =           0x000003A7L;
    public static final long CKM_PBE_SHA1_RC4_128 =          0x000003A6L;
    public static final long CKM_PBE_SHA1_CAST5_CBC =        0x000003A5L;
    /**
     * This has the same value as CKM_PBE_SHA1_CAST5_CBC, so the two names are aliases.
     * hasMechanism answers identically for both, and the name map keeps only one label for 0x3A5.
     */
    public static final long CKM_PBE_SHA1_CAST128_CBC =      0x000003A5L;
    public static final long CKM_PBE_MD5_CAST5_CBC =         0x000003A4L;
    /**
     * This shares 0x3A4 with CKM_PBE_MD5_CAST5_CBC, so a token listing 0x3A4 satisfies a check for
     * either name.
     */
    public static final long CKM_PBE_MD5_CAST128_CBC =       0x000003A4L;
    public static final long CKM_PBE_MD5_CAST3_CBC =         0x000003A3L;
    public static final long CKM_PBE_MD5_CAST_CBC =          0x000003A2L;
    public static final long CKM_PBE_MD5_DES_CBC =           0x000003A1L;
    public static final long CKM_PBE_MD2_DES_CBC =           0x000003A0L;

    public static final long CKM_SHA1_KEY_DERIVATION =       0x00000392L;
    public static final long CKM_MD2_KEY_DERIVATION =        0x00000391L;
    public static final long CKM_MD5_KEY_DERIVATION =        0x00000390L;

    public static final long CKM_SSL3_SHA1_MAC =             0x00000381L;
    public static final long CKM_SSL3_MD5_MAC =              0x00000380L;
    public static final long CKM_SSL3_KEY_AND_MAC_DERIVE =   0x00000372L;
    public static final long CKM_SSL3_MASTER_KEY_DERIVE =    0x00000371L;
    public static final long CKM_SSL3_PRE_MASTER_KEY_GEN =   0x00000370L;

    public static final long CKM_EXTRACT_KEY_FROM_KEY =      0x00000365L;
    public static final long CKM_XOR_BASE_AND_DATA =         0x00000364L;
    public static final long CKM_CONCATENATE_DATA_AND_BASE = 0x00000363L;
    public static final long CKM_CONCATENATE_BASE_AND_DATA = 0x00000362L;
    public static final long CKM_CONCATENATE_BASE_AND_KEY =  0x00000360L;

    public static final long CKM_GENERIC_SECRET_KEY_GEN =    0x00000350L;

    public static final long CKM_IDEA_CBC_PAD =              0x00000345L;
    public static final long CKM_IDEA_MAC_GENERAL =          0x00000344L;
    public static final long CKM_IDEA_MAC =                  0x00000343L;
    public static final long CKM_IDEA_CBC =                  0x00000342L;
    public static final long CKM_IDEA_ECB =                  0x00000341L;
    public static final long CKM_IDEA_KEY_GEN =              0x00000340L;

    public static final long CKM_RC5_CBC_PAD =               0x00000335L;
    public static final long CKM_RC5_MAC_GENERAL =           0x00000334L;
    public static final long CKM_RC5_MAC =                   0x00000333L;
    public static final long CKM_RC5_CBC =                   0x00000332L;
    public static final long CKM_RC5_ECB =                   0x00000331L;
    public static final long CKM_RC5_KEY_GEN =               0x00000330L;

    public static final long CKM_CAST128_CBC_PAD =           0x00000325L;
    /**
     * The CAST128 and CAST5 constants pair up on the same six values, 0x320 to 0x325. Each pair is
     * one mechanism under two names.
     */
    public static final long CKM_CAST5_CBC_PAD =             0x00000325L;
    public static final long CKM_CAST128_MAC_GENERAL =       0x00000324L;
    public static final long CKM_CAST5_MAC_GENERAL =         0x00000324L;
    public static final long CKM_CAST128_MAC =               0x00000323L;
    public static final long CKM_CAST5_MAC =                 0x00000323L;
    public static final long CKM_CAST128_CBC =               0x00000322L;
    public static final long CKM_CAST5_CBC =                 0x00000322L;
    public static final long CKM_CAST128_ECB =               0x00000321L;
    public static final long CKM_CAST5_ECB =                 0x00000321L;
    public static final long CKM_CAST128_KEY_GEN =           0x00000320L;
    public static final long CKM_CAST5_KEY_GEN =             0x00000320L;

    public static final long CKM_CAST3_CBC_PAD =             0x00000315L;
    public static final long CKM_CAST3_MAC_GENERAL =         0x00000314L;
    public static final long CKM_CAST3_MAC =                 0x00000313L;
    public static final long CKM_CAST3_CBC =                 0x00000312L;
    public static final long CKM_CAST3_ECB =                 0x00000311L;
    public static final long CKM_CAST3_KEY_GEN =             0x00000310L;

    public static final long CKM_CAST_CBC_PAD =              0x00000305L;
    public static final long CKM_CAST_MAC_GENERAL =          0x00000304L;
    public static final long CKM_CAST_MAC =                  0x00000303L;
    public static final long CKM_CAST_CBC =                  0x00000302L;
    public static final long CKM_CAST_ECB =                  0x00000301L;
    public static final long CKM_CAST_KEY_GEN =              0x00000300L;

    public static final long CKM_RIPEMD160_HMAC_GENERAL =    0x00000242L;
    public static final long CKM_RIPEMD160_HMAC =            0x00000241L;
    public static final long CKM_RIPEMD160 =                 0x00000240L;

    public static final long CKM_RIPEMD128_HMAC_GENERAL =    0x00000232L;
    public static final long CKM_RIPEMD128_HMAC =            0x00000231L;
    public static final long CKM_RIPEMD128 =                 0x00000230L;

    public static final long CKM_SHA_1_HMAC_GENERAL =        0x00000222L;
    public static final long CKM_SHA_1_HMAC =                0x00000221L;
    public static final long CKM_SHA_1 =                     0x00000220L;

    public static final long CKM_MD5_HMAC_GENERAL =          0x00000212L;
    public static final long CKM_MD5_HMAC =                  0x00000211L;
    public static final long CKM_MD5 =                       0x00000210L;

    public static final long CKM_MD2_HMAC_GENERAL =          0x00000202L;
    public static final long CKM_MD2_HMAC =                  0x00000201L;
    public static final long CKM_MD2 =                       0x00000200L;

    public static final long CKM_CDMF_CBC_PAD =              0x00000145L;
    public static final long CKM_CDMF_MAC_GENERAL =          0x00000144L;
    public static final long CKM_CDMF_MAC =                  0x00000143L;
    public static final long CKM_CDMF_CBC =                  0x00000142L;
    public static final long CKM_CDMF_ECB =                  0x00000141L;
    public static final long CKM_CDMF_KEY_GEN =              0x00000140L;

    public static final long CKM_DES3_CBC_PAD =              0x00000136L;
    public static final long CKM_DES3_MAC_GENERAL =          0x00000135L;
    public static final long CKM_DES3_MAC =                  0x00000134L;
    public static final long CKM_DES3_CBC =                  0x00000133L;
    public static final long CKM_DES3_ECB =                  0x00000132L;
    public static final long CKM_DES3_KEY_GEN =              0x00000131L;
    public static final long CKM_DES2_KEY_GEN =              0x00000130L;

    public static final long CKM_DES_CBC_PAD =               0x00000125L;
    public static final long CKM_DES_MAC_GENERAL =           0x00000124L;
    public static final long CKM_DES_MAC =                   0x00000123L;
    public static final long CKM_DES_CBC =                   0x00000122L;
    public static final long CKM_DES_ECB =                   0x00000121L;
    public static final long CKM_DES_KEY_GEN =               0x00000120L;

    public static final long CKM_RC4 =                       0x00000111L;
    public static final long CKM_RC4_KEY_GEN =               0x00000110L;

    public static final long CKM_RC2_CBC_PAD =               0x00000105L;
    public static final long CKM_RC2_MAC_GENERAL =           0x00000104L;
    public static final long CKM_RC2_MAC =                   0x00000103L;
    public static final long CKM_RC2_CBC =                   0x00000102L;
    public static final long CKM_RC2_ECB =                   0x00000101L;
    public static final long CKM_RC2_KEY_GEN =               0x00000100L;

    public static final long CKM_DH_PKCS_DERIVE =            0x00000021L;
    public static final long CKM_DH_PKCS_KEY_PAIR_GEN =      0x00000020L;

    public static final long CKM_DSA_SHA1 =                  0x00000012L;
    public static final long CKM_DSA =                       0x00000011L;
    public static final long CKM_DSA_KEY_PAIR_GEN =          0x00000010L;

    public static final long CKM_RSA_PKCS_OAEP =             0x00000009L;

    public static final long CKM_RIPEMD160_RSA_PKCS =        0x00000008L;
    public static final long CKM_RIPEMD128_RSA_PKCS =        0x00000007L;
    public static final long CKM_SHA1_RSA_PKCS =             0x00000006L;
    public static final long CKM_MD5_RSA_PKCS =              0x00000005L;
    public static final long CKM_MD2_RSA_PKCS =              0x00000004L;
    public static final long CKM_RSA_X_509 =                 0x00000003L;
    public static final long CKM_RSA_9796 =                  0x00000002L;
    public static final long CKM_RSA_PKCS =                  0x00000001L;
    /**
     * Zero is a real mechanism code here, so a zero left in the array is read as this mechanism,
     * not as an empty slot.
     */
    public static final long CKM_RSA_PKCS_KEY_PAIR_GEN =     0x00000000L;

    static {
        // Populates the shared lookup table. Insertion order matters only where two constants
        // share a value, because HashMap.put replaces the name already stored for an equal key.
        MECHANISM_NAMES = new HashMap();
        // Each call boxes the constant into a new Long key. Keys compare by value, so the lookup
        // in getMechanismName finds them regardless of object identity.
        MECHANISM_NAMES.put(new Long(CKM_RSA_PKCS_KEY_PAIR_GEN), "CKM_RSA_PKCS_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(CKM_RSA_PKCS), "CKM_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(CKM_RSA_9796), "CKM_RSA_9796");
        MECHANISM_NAMES.put(new Long(CKM_RSA_X_509), "CKM_RSA_X_509");

        MECHANISM_NAMES.put(new Long(CKM_MD2_RSA_PKCS), "CKM_MD2_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(CKM_MD5_RSA_PKCS), "CKM_MD5_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(CKM_SHA1_RSA_PKCS), "CKM_SHA1_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(CKM_RIPEMD128_RSA_PKCS), "CKM_RIPEMD128_RSA_PKCS");
        MECHANISM_NAMES.put(new Long(CKM_RIPEMD160_RSA_PKCS), "CKM_RIPEMD160_RSA_PKCS");

        MECHANISM_NAMES.put(new Long(CKM_RSA_PKCS_OAEP), "CKM_RSA_PKCS_OAEP");

        MECHANISM_NAMES.put(new Long(CKM_DSA_KEY_PAIR_GEN), "CKM_DSA_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(CKM_DSA), "CKM_DSA");
        MECHANISM_NAMES.put(new Long(CKM_DSA_SHA1), "CKM_DSA_SHA1");

        MECHANISM_NAMES.put(new Long(CKM_DH_PKCS_KEY_PAIR_GEN), "CKM_DH_PKCS_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(CKM_DH_PKCS_DERIVE), "CKM_DH_PKCS_DERIVE");

        MECHANISM_NAMES.put(new Long(CKM_RC2_KEY_GEN), "CKM_RC2_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_RC2_ECB), "CKM_RC2_ECB");
        MECHANISM_NAMES.put(new Long(CKM_RC2_CBC), "CKM_RC2_CBC");
        MECHANISM_NAMES.put(new Long(CKM_RC2_MAC), "CKM_RC2_MAC");
        MECHANISM_NAMES.put(new Long(CKM_RC2_MAC_GENERAL), "CKM_RC2_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_RC2_CBC_PAD), "CKM_RC2_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_RC4_KEY_GEN), "CKM_RC4_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_RC4), "CKM_RC4");
        MECHANISM_NAMES.put(new Long(CKM_DES_KEY_GEN), "CKM_DES_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_DES_ECB), "CKM_DES_ECB");
        MECHANISM_NAMES.put(new Long(CKM_DES_CBC), "CKM_DES_CBC");
        MECHANISM_NAMES.put(new Long(CKM_DES_MAC), "CKM_DES_MAC");
        MECHANISM_NAMES.put(new Long(CKM_DES_MAC_GENERAL), "CKM_DES_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_DES_CBC_PAD), "CKM_DES_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_DES2_KEY_GEN), "CKM_DES2_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_DES3_KEY_GEN), "CKM_DES3_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_DES3_ECB), "CKM_DES3_ECB");
        MECHANISM_NAMES.put(new Long(CKM_DES3_CBC), "CKM_DES3_CBC");
        MECHANISM_NAMES.put(new Long(CKM_DES3_MAC), "CKM_DES3_MAC");
        MECHANISM_NAMES.put(new Long(CKM_DES3_MAC_GENERAL), "CKM_DES3_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_DES3_CBC_PAD), "CKM_DES3_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_CDMF_KEY_GEN), "CKM_CDMF_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_CDMF_ECB), "CKM_CDMF_ECB");
        MECHANISM_NAMES.put(new Long(CKM_CDMF_CBC), "CKM_CDMF_CBC");
        MECHANISM_NAMES.put(new Long(CKM_CDMF_MAC), "CKM_CDMF_MAC");
        MECHANISM_NAMES.put(new Long(CKM_CDMF_MAC_GENERAL), "CKM_CDMF_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_CDMF_CBC_PAD), "CKM_CDMF_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_MD2), "CKM_MD2");
        MECHANISM_NAMES.put(new Long(CKM_MD2_HMAC), "CKM_MD2_HMAC");
        MECHANISM_NAMES.put(new Long(CKM_MD2_HMAC_GENERAL), "CKM_MD2_HMAC_GENERAL");

        MECHANISM_NAMES.put(new Long(CKM_MD5), "CKM_MD5");
        MECHANISM_NAMES.put(new Long(CKM_MD5_HMAC), "CKM_MD5_HMAC");
        MECHANISM_NAMES.put(new Long(CKM_MD5_HMAC_GENERAL), "CKM_MD5_HMAC_GENERAL");

        MECHANISM_NAMES.put(new Long(CKM_SHA_1), "CKM_SHA_1");
        MECHANISM_NAMES.put(new Long(CKM_SHA_1_HMAC), "CKM_SHA_1_HMAC");
        MECHANISM_NAMES.put(new Long(CKM_SHA_1_HMAC_GENERAL), "CKM_SHA_1_HMAC_GENERAL");

        MECHANISM_NAMES.put(new Long(CKM_RIPEMD128), "CKM_RIPEMD128");
        MECHANISM_NAMES.put(new Long(CKM_RIPEMD128_HMAC), "CKM_RIPEMD128_HMAC");
        MECHANISM_NAMES.put(new Long(CKM_RIPEMD128_HMAC_GENERAL), "CKM_RIPEMD128_HMAC_GENERAL");

        MECHANISM_NAMES.put(new Long(CKM_RIPEMD160), "CKM_RIPEMD160");
        MECHANISM_NAMES.put(new Long(CKM_RIPEMD160_HMAC), "CKM_RIPEMD160_HMAC");
        MECHANISM_NAMES.put(new Long(CKM_RIPEMD160_HMAC_GENERAL), "CKM_RIPEMD160_HMAC_GENERAL");

        MECHANISM_NAMES.put(new Long(CKM_CAST_KEY_GEN), "CKM_CAST_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_CAST_ECB), "CKM_CAST_ECB");
        MECHANISM_NAMES.put(new Long(CKM_CAST_CBC), "CKM_CAST_CBC");
        MECHANISM_NAMES.put(new Long(CKM_CAST_MAC), "CKM_CAST_MAC");
        MECHANISM_NAMES.put(new Long(CKM_CAST_MAC_GENERAL), "CKM_CAST_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_CAST_CBC_PAD), "CKM_CAST_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_CAST3_KEY_GEN), "CKM_CAST3_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_CAST3_ECB), "CKM_CAST3_ECB");
        MECHANISM_NAMES.put(new Long(CKM_CAST3_CBC), "CKM_CAST3_CBC");
        MECHANISM_NAMES.put(new Long(CKM_CAST3_MAC), "CKM_CAST3_MAC");
        MECHANISM_NAMES.put(new Long(CKM_CAST3_MAC_GENERAL), "CKM_CAST3_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_CAST3_CBC_PAD), "CKM_CAST3_CBC_PAD");

        // CKM_CAST5_KEY_GEN and CKM_CAST128_KEY_GEN are both 0x320, so this entry is overwritten
        // by the next line. The same happens for each CAST5/CAST128 pair below: the CAST128 name
        // is put second and wins, so getMechanismName(CKM_CAST5_CBC) returns "CKM_CAST128_CBC".
        // Swapping the order within a pair would change which name toString prints.
        MECHANISM_NAMES.put(new Long(CKM_CAST5_KEY_GEN), "CKM_CAST5_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_CAST128_KEY_GEN), "CKM_CAST128_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_CAST5_ECB), "CKM_CAST5_ECB");
        MECHANISM_NAMES.put(new Long(CKM_CAST128_ECB), "CKM_CAST128_ECB");
        MECHANISM_NAMES.put(new Long(CKM_CAST5_CBC), "CKM_CAST5_CBC");
        MECHANISM_NAMES.put(new Long(CKM_CAST128_CBC), "CKM_CAST128_CBC");
        MECHANISM_NAMES.put(new Long(CKM_CAST5_MAC), "CKM_CAST5_MAC");
        MECHANISM_NAMES.put(new Long(CKM_CAST128_MAC), "CKM_CAST128_MAC");
        MECHANISM_NAMES.put(new Long(CKM_CAST5_MAC_GENERAL), "CKM_CAST5_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_CAST128_MAC_GENERAL), "CKM_CAST128_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_CAST5_CBC_PAD), "CKM_CAST5_CBC_PAD");
        MECHANISM_NAMES.put(new Long(CKM_CAST128_CBC_PAD), "CKM_CAST128_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_RC5_KEY_GEN), "CKM_RC5_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_RC5_ECB), "CKM_RC5_ECB");
        MECHANISM_NAMES.put(new Long(CKM_RC5_CBC), "CKM_RC5_CBC");
        MECHANISM_NAMES.put(new Long(CKM_RC5_MAC), "CKM_RC5_MAC");
        MECHANISM_NAMES.put(new Long(CKM_RC5_MAC_GENERAL), "CKM_RC5_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_RC5_CBC_PAD), "CKM_RC5_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_IDEA_KEY_GEN), "CKM_IDEA_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_IDEA_ECB), "CKM_IDEA_ECB");
        MECHANISM_NAMES.put(new Long(CKM_IDEA_CBC), "CKM_IDEA_CBC");
        MECHANISM_NAMES.put(new Long(CKM_IDEA_MAC), "CKM_IDEA_MAC");
        MECHANISM_NAMES.put(new Long(CKM_IDEA_MAC_GENERAL), "CKM_IDEA_MAC_GENERAL");
        MECHANISM_NAMES.put(new Long(CKM_IDEA_CBC_PAD), "CKM_IDEA_CBC_PAD");

        MECHANISM_NAMES.put(new Long(CKM_GENERIC_SECRET_KEY_GEN), "CKM_GENERIC_SECRET_KEY_GEN");

        MECHANISM_NAMES.put(new Long(CKM_CONCATENATE_BASE_AND_KEY), "CKM_CONCATENATE_BASE_AND_KEY");
        MECHANISM_NAMES.put(new Long(CKM_CONCATENATE_BASE_AND_DATA), "CKM_CONCATENATE_BASE_AND_DATA");
        MECHANISM_NAMES.put(new Long(CKM_CONCATENATE_DATA_AND_BASE), "CKM_CONCATENATE_DATA_AND_BASE");
        MECHANISM_NAMES.put(new Long(CKM_XOR_BASE_AND_DATA), "CKM_XOR_BASE_AND_DATA");
        MECHANISM_NAMES.put(new Long(CKM_EXTRACT_KEY_FROM_KEY), "CKM_EXTRACT_KEY_FROM_KEY");

        MECHANISM_NAMES.put(new Long(CKM_SSL3_PRE_MASTER_KEY_GEN), "CKM_SSL3_PRE_MASTER_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_SSL3_MASTER_KEY_DERIVE), "CKM_SSL3_MASTER_KEY_DERIVE");
        MECHANISM_NAMES.put(new Long(CKM_SSL3_KEY_AND_MAC_DERIVE), "CKM_SSL3_KEY_AND_MAC_DERIVE");

        MECHANISM_NAMES.put(new Long(CKM_SSL3_MD5_MAC), "CKM_SSL3_MD5_MAC");
        MECHANISM_NAMES.put(new Long(CKM_SSL3_SHA1_MAC), "CKM_SSL3_SHA1_MAC");

        MECHANISM_NAMES.put(new Long(CKM_MD5_KEY_DERIVATION), "CKM_MD5_KEY_DERIVATION");
        MECHANISM_NAMES.put(new Long(CKM_MD2_KEY_DERIVATION), "CKM_MD2_KEY_DERIVATION");

        MECHANISM_NAMES.put(new Long(CKM_SHA1_KEY_DERIVATION), "CKM_SHA1_KEY_DERIVATION");

        MECHANISM_NAMES.put(new Long(CKM_PBE_MD2_DES_CBC), "CKM_PBE_MD2_DES_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_MD5_DES_CBC), "CKM_PBE_MD5_DES_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_MD5_CAST_CBC), "CKM_PBE_MD5_CAST_CBC");

        MECHANISM_NAMES.put(new Long(CKM_PBE_MD5_CAST3_CBC), "CKM_PBE_MD5_CAST3_CBC");
        // 0x3A4 is stored here under the CAST5 name, then replaced by the CAST128 name on the next
        // line. The following pair does the same for 0x3A5, leaving "CKM_PBE_SHA1_CAST128_CBC" as
        // its label.
        MECHANISM_NAMES.put(new Long(CKM_PBE_MD5_CAST5_CBC), "CKM_PBE_MD5_CAST5_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_MD5_CAST128_CBC), "CKM_PBE_MD5_CAST128_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_CAST5_CBC), "CKM_PBE_SHA1_CAST5_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_CAST128_CBC), "CKM_PBE_SHA1_CAST128_CBC");
        // The remaining SHA-1 PBE entries are added in descending value order. Their values are
        // all distinct, so insertion order does not affect the result for them.
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_RC4_128), "CKM_PBE_SHA1_RC4_128");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_RC4_40), "CKM_PBE_SHA1_RC4_40");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_DES3_EDE_CBC), "CKM_PBE_SHA1_DES3_EDE_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_DES2_EDE_CBC), "CKM_PBE_SHA1_DES2_EDE_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_RC2_128_CBC), "CKM_PBE_SHA1_RC2_128_CBC");
        MECHANISM_NAMES.put(new Long(CKM_PBE_SHA1_RC2_40_CBC), "CKM_PBE_SHA1_RC2_40_CBC");

        MECHANISM_NAMES.put(new Long(CKM_PKCS5_PBKD2), "CKM_PKCS5_PBKD2");

        MECHANISM_NAMES.put(new Long(CKM_PBA_SHA1_WITH_SHA1_HMAC), "CKM_PBA_SHA1_WITH_SHA1_HMAC");

        MECHANISM_NAMES.put(new Long(CKM_KEY_WRAP_LYNKS), "CKM_KEY_WRAP_LYNKS");
        MECHANISM_NAMES.put(new Long(CKM_KEY_WRAP_SET_OAEP), "CKM_KEY_WRAP_SET_OAEP");

        // The Skipjack entries cover 0x1000 through 0x100A with no gaps, so every value in that
        // range resolves to a name.
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_KEY_GEN), "CKM_SKIPJACK_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_ECB64), "CKM_SKIPJACK_ECB64");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_CBC64), "CKM_SKIPJACK_CBC64");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_OFB64), "CKM_SKIPJACK_OFB64");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_CFB64), "CKM_SKIPJACK_CFB64");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_CFB32), "CKM_SKIPJACK_CFB32");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_CFB16), "CKM_SKIPJACK_CFB16");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_CFB8), "CKM_SKIPJACK_CFB8");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_WRAP), "CKM_SKIPJACK_WRAP");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_PRIVATE_WRAP), "CKM_SKIPJACK_PRIVATE_WRAP");
        MECHANISM_NAMES.put(new Long(CKM_SKIPJACK_RELAYX), "CKM_SKIPJACK_RELAYX");

        MECHANISM_NAMES.put(new Long(CKM_KEA_KEY_PAIR_GEN), "CKM_KEA_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(CKM_KEA_KEY_DERIVE), "CKM_KEA_KEY_DERIVE");

        MECHANISM_NAMES.put(new Long(CKM_FORTEZZA_TIMESTAMP), "CKM_FORTEZZA_TIMESTAMP");

        // BATON covers 0x1030 to 0x1036 with no gaps, and JUNIPER below covers 0x1060 to 0x1065.
        // The values 0x1066 to 0x106F fall back to the CKM_UNKNOWN text.
        MECHANISM_NAMES.put(new Long(CKM_BATON_KEY_GEN), "CKM_BATON_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_BATON_ECB128), "CKM_BATON_ECB128");
        MECHANISM_NAMES.put(new Long(CKM_BATON_ECB96), "CKM_BATON_ECB96");
        MECHANISM_NAMES.put(new Long(CKM_BATON_CBC128), "CKM_BATON_CBC128");
        MECHANISM_NAMES.put(new Long(CKM_BATON_COUNTER), "CKM_BATON_COUNTER");
        MECHANISM_NAMES.put(new Long(CKM_BATON_SHUFFLE), "CKM_BATON_SHUFFLE");
        MECHANISM_NAMES.put(new Long(CKM_BATON_WRAP), "CKM_BATON_WRAP");

        // ECDSA names only 0x1040 to 0x1042, so 0x1043 has no entry and is printed as "CKM_UNKNOWN
        // (4163)".
        MECHANISM_NAMES.put(new Long(CKM_ECDSA_KEY_PAIR_GEN), "CKM_ECDSA_KEY_PAIR_GEN");
        MECHANISM_NAMES.put(new Long(CKM_ECDSA), "CKM_ECDSA");
        MECHANISM_NAMES.put(new Long(CKM_ECDSA_SHA1), "CKM_ECDSA_SHA1");

        MECHANISM_NAMES.put(new Long(CKM_JUNIPER_KEY_GEN), "CKM_JUNIPER_KEY_GEN");
        MECHANISM_NAMES.put(new Long(CKM_JUNIPER_ECB128), "CKM_JUNIPER_ECB128");
        MECHANISM_NAMES.put(new Long(CKM_JUNIPER_CBC128), "CKM_JUNIPER_CBC128");
        MECHANISM_NAMES.put(new Long(CKM_JUNIPER_COUNTER), "CKM_JUNIPER_COUNTER");
        MECHANISM_NAMES.put(new Long(CKM_JUNIPER_SHUFFLE), "CKM_JUNIPER_SHUFFLE");
        MECHANISM_NAMES.put(new Long(CKM_JUNIPER_WRAP), "CKM_JUNIPER_WRAP");

        // CKM_FASTHASH (0x1070) is the largest named value below the vendor threshold, so it is
        // the highest code that resolves to a specific name.
        MECHANISM_NAMES.put(new Long(CKM_FASTHASH), "CKM_FASTHASH");

        MECHANISM_NAMES.put(new Long(CKM_VENDOR_DEFINED), "CKM_VENDOR_DEFINED");
    }
}
