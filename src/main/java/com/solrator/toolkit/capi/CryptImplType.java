package com.solrator.toolkit.capi;

/**
 * The enumerated values for Implementation Type
 */
public final class CryptImplType extends CapiConstants {
    /**
     * The implementation type is unknown.
     */
    public static final CryptImplType CRYPT_IMPL_UNKNOWN;
    /**
     * The CSP is implemented with hardware.
     */
    public static final CryptImplType CRYPT_IMPL_HARDWARE;
    /**
     * The CSP uses mixed software and hardware implementation.
     */
    public static final CryptImplType CRYPT_IMPL_MIXED;
    /**
     * The CSP is implemented completely in software.
     */
    public static final CryptImplType CRYPT_IMPL_SOFTWARE;

    static {
        // Declaration order differs from numeric order; fromInt relies only on the numeric values
        // assigned here.
        CRYPT_IMPL_HARDWARE = new CryptImplType(0x00000001);
        CRYPT_IMPL_SOFTWARE = new CryptImplType(0x00000002);
        CRYPT_IMPL_MIXED = new CryptImplType(0x00000003);
        CRYPT_IMPL_UNKNOWN = new CryptImplType(0x00000004);
    }

    /**
     * Any value outside 1 to 3, including 4 itself and zero, maps to CRYPT_IMPL_UNKNOWN, so
     * callers never receive null.
     */
    static CryptImplType fromInt(int n) {
        switch (n) {
            case 1 :
                return CryptImplType.CRYPT_IMPL_HARDWARE;

            case 2 :
                return CryptImplType.CRYPT_IMPL_SOFTWARE;

            case 3 :
                return CryptImplType.CRYPT_IMPL_MIXED;

            default :
                return CryptImplType.CRYPT_IMPL_UNKNOWN;

        }
    }

    private CryptImplType(int v) {
        super(v);
    }
}
