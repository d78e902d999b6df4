package app.trace;

/**
 * Identifier of a trace, held as a high and a low 64-bit half.
 */
public final class TraceId implements Comparable<TraceId> {

	private final long high;
	private final long low;

	/**
	 * Invalid trace id. All bytes are zero.
	 */
	public static final TraceId INVALID = new TraceId(0, 0);

	private TraceId(long high, long low) {
		this.high = high;
		this.low = low;
	}

	/**
	 * 輸出 TraceId 到 char[]。
	 */
	public void writeHexTo(char[] destination, int offset) {
		// Writes 32 hex characters: the high half at offset and the low half at offset + 16. The
		// destination needs 32 free slots from offset.
		Hex.writeLong(high, destination, offset);
		Hex.writeLong(low, destination, offset + 16);
	}

	public String toHexString() {
		char[] chars = new char[32];
		writeHexTo(chars, 0); // High + Low
		return new String(chars);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof TraceId)) {
			return false;
		}
		TraceId that = (TraceId) other;
		return this.high == that.high && this.low == that.low;
	}

	@Override
	public int hashCode() {
		// Folds each 64-bit half to 32 bits by XOR of its upper and lower words. Uses the same
		// fields as equals.
		return ((int) (high ^ (high >>> 32)) + 31) * 31 + (int) (low ^ (low >>> 32));
	}

	@Override
	public String toString() {
		return "TraceId{traceId=" + toHexString() + "}";
	}

	@Override
	public int compareTo(TraceId other) {
		// Orders by the high half first and then the low half, both as signed longs.
		if (high == other.high) {
			if (low == other.low) {// 完全相同
				return 0;
			}
			return low < other.low ? -1 : 1;
		}
		return high < other.high ? -1 : 1;
	}
}
