package com.solrator.toolkit.util;

/**
 * The 16-bit CRC (CRC-16/ARC: polynomial 0x8005, reflected, initial value 0).
 */
public class CRC {

	public int calculateCRC(byte[] data) {
		int crc = 0;
		for (int i = 0; i < data.length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}
}
