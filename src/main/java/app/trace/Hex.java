/*
 * Lower-case hex output of a long as exactly sixteen digits.
 */
package app.trace;

/**
 * Lower-case hex encoding.
 */
final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * Writes value as 16 hex digits, most significant first, into dest from offset.
	 */
	static void writeLong(long value, char[] dest, int offset) {
		// Digits are filled from the last one back, taking the low four bits at each step, so 0x1f
		// gives "000000000000001f"; dest needs room up to offset + 15.
		for (int i = 15; i >= 0; i--) {
			dest[offset + i] = DIGITS[(int) (value & 0xF)];
			value >>>= 4;
		}
	}
}
