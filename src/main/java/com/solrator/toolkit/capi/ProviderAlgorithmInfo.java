package com.solrator.toolkit.capi;

/**
 * One algorithm a provider supports: a PROV_ENUMALGS_EX structure as the provider returns it, whose
 * first field is the algorithm identifier (a little-endian DWORD).
 */
public class ProviderAlgorithmInfo {
	private byte[] info;

	/**
	 * The structure is copied, since the caller reads the next entry into the same array.
	 */
	ProviderAlgorithmInfo(byte[] info) {
		this.info = info.clone();
	}

	/**
	 * Returns the algorithm, or null for an algorithm not defined in this package.
	 */
	public Algorithms getAlgId() {
		// The first four bytes, little-endian; the masks stop sign extension. Bytes 00 A4 00 00
		// give 0x0000A400, CALG_RSA_KEYX. Shorter arrays throw.
		int id = (info[0] & 0xFF) | (info[1] & 0xFF) << 8 | (info[2] & 0xFF) << 16 | (info[3] & 0xFF) << 24;
		return Algorithms.findByCode(id);
	}
}
