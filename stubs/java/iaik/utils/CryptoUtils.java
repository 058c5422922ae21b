// Stand-in for the missing IAIK class iaik.utils.CryptoUtils: block compare and xor.
package iaik.utils;

public class CryptoUtils {

	/** True if len bytes of a from aOff equal len bytes of b from bOff (false if either is too short). */
	public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
		if (aOff + len > a.length || bOff + len > b.length)
			return false;
		int diff = 0;
		for (int i = 0; i < len; i++)
			diff |= a[aOff + i] ^ b[bOff + i];
		return diff == 0;
	}

	/** True if both arrays have the same length and contents. */
	public static boolean equalsBlock(byte[] a, byte[] b) {
		return a.length == b.length && equalsBlock(a, 0, b, 0, a.length);
	}

	/** out[i] = a[i] ^ b[i] for the length of out. */
	public static void xorBlock(byte[] a, byte[] b, byte[] out) {
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (a[i] ^ b[i]);
	}
}
