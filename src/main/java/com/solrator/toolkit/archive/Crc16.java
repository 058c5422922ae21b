package com.solrator.toolkit.archive;

/**
 * A class for calculating 16 bit CRCs.
 */
class Crc16 {

    /**
     * There is one entry per byte value, built once for the polynomial given to the constructor.
     */
    private int[] crcTable;

    /**
     * Update the CRC value by adding a single byte.
     */
    int updateByte(int crc, byte b) {
        // Masking keeps the state in 16 bits, so callers may pass any int.
        crc = crc & 0xFFFF;
        // The update shifts right: the low state byte XOR the input byte selects the entry, and
        // the high byte shifts down.
        return ((crc >> 8) ^ crcTable[(crc & 0xFF) ^ (int)b & 0xFF]) & 0xFFFF;
    }

    /**
     * Update the CRC value by adding n bytes of the given byte array
     * starting from the given offset.
     */
    int updateBytes(int crc, byte[] array, int offset, int n)
        throws ArrayIndexOutOfBoundsException
    {
        // The range is checked before any byte is processed. A negative n runs no iterations and
        // returns the masked crc.
        if (offset < 0 || offset + n > array.length)
            throw new ArrayIndexOutOfBoundsException();
        crc = crc & 0xFFFF;
        for (int i = 0; i < n; i++)
            crc =
                ((crc >> 8) ^
                crcTable[(crc & 0xFF) ^ (int)array[i + offset] & 0xFF]) & 0xFFFF;
        return crc;
    }

    /**
     * Constructor which takes a CRC polynomial value with the bit
     * for x^16 omitted.
     */
    Crc16(int poly) {

        crcTable = new int[256];
        poly = poly & 0xFFFF;
        // Each entry is the index run through eight shift-and-XOR steps, low bit first, matching
        // the right-shifting update. Entry 0 stays 0.
        for (int i = 0; i < crcTable.length; i++) {
            int k = i;
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            k = (k >> 1) ^ (((k & 0x1) != 0) ? poly : 0);
            crcTable[i] = k;
        }
    }
}
