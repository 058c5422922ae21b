package com.solrator.toolkit.archive;

/**
 * This is a class to help with various archive operations.
 */
class Base64Checksum {

    /**
     * Constant value 0x8404.
     */
    static final int MAGIC_VALUE = 33796; // 0x8404.

    /**
     * Take an array of Java bytes and make it into an integer MSB first.
     * Returns 0 unless the array has exactly 4 bytes.
     */
    static int bytesToInt(byte[] in)
    {
        // Any length other than 4 returns 0.
        if (in.length != 4) {
            return 0;
        }

        int out = 0;
        for (int i = 3; i >= 0; i--) {
            // in[0] lands in bits 24-31 and in[3] in bits 0-7, so {0x12,0x34,0x56,0x78} gives
            // 0x12345678. The & 0xFF stops sign extension.
            out |= (in[i] & 0xFF) << (8*(3-i));
        }
        return out;
    }

    /**
     * Produce an array of bytes based on an int value MSB first.
     */
    static byte[] intToBytes(int in)
    {
        byte[] out = new byte[4];
        for (int i = 3; i >= 0; i--) {
            // The unsigned shift is used so negative input also yields four bytes. For example, -1
            // gives four 0xFF bytes.
            out[i] = (byte)(in & 0xFF);
            in = in >>> 8;
        }
        return out;
    }

    /**
     * Checksum characters (for a archive) are derived from the
     * base64 standard alphabet, a-z, A-Z, 0-9, +, /, and
     * the '=' character.
     */
    static boolean isBase64Char(char c)
    {
        if ( ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) ||
           ((c >= '0') && (c <= '9')) || (c == '+') ||
                        (c == '/') || (c == '=') ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the checksum over the base64 characters of the array.
     */
    static int base64Checksum(byte[] array) {

        // A one-element array serves as the counter, and the count is discarded.
        int[] counted = new int[1];
        return base64ChecksumCounted(array, counted);
    }

    /**
     * Returns the checksum and adds the number of bytes counted to counted[0].
     * Only the base64 alphabet (a-z, A-Z, 0-9, +, /) and '=' are counted.
     */
    static int base64ChecksumCounted(byte[] array, int[] counted)
    {
        int crc = 0;

        for (int i=0; i < array.length; i++) {
            // A negative byte casts to a char above 0xFF, which is never in the alphabet, so it is
            // skipped.
            if (isBase64Char( (char)array[i] )) {
                // The multiply can overflow and wrap silently.
                crc = (crc * 37) ^ (array[i] - 0x20); 
                counted[0]++;
            }
        }
        // Java's % keeps the sign of crc, so the result is negative whenever the wrapped crc is
        // negative.
        return crc % 0x100007;
    }
}
