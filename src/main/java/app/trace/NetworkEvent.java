/*
 * Immutable network event with a type, a message id and two sizes, created only through
 * NetworkEventBuilder. The builder fixes type and id when it is made; the sizes can be set in
 * either order by chained setters, and build copies whatever values the builder holds at that
 * moment.
 */
package app.trace;

/**
 * A network event, sent or received, with its id and sizes.
 */
public final class NetworkEvent extends Event {

	public enum NetworkEventType {
		SENT,
		RECV
	}

	/**
	 * Values are stored without checks, so a null type or a negative size passes through
	 * unchanged.
	 */
	private final NetworkEventType type;
	private final long messageId;
	private final long uncompressedMessageSize;
	private final long compressedMessageSize;

	private NetworkEvent(NetworkEventType type, long messageId, long uncompressedMessageSize,
			long compressedMessageSize) {
		this.type = type;
		this.messageId = messageId;
		this.uncompressedMessageSize = uncompressedMessageSize;
		this.compressedMessageSize = compressedMessageSize;
	}

	/**
	 * Returns a builder for the given type and message id. Both sizes start at 0.
	 */
	public static NetworkEventBuilder builder(NetworkEventType type, long messageId) {
		return new NetworkEventBuilder(type, messageId);
	}

	public NetworkEventType getType() {
		return type;
	}

	public long getMessageId() {
		return messageId;
	}

	public long getUncompressedMessageSize() {
		return uncompressedMessageSize;
	}

	public long getCompressedMessageSize() {
		return compressedMessageSize;
	}

	public static final class NetworkEventBuilder {
		private final NetworkEventType type;
		private final long messageId;
		private long uncompressedMessageSize;
		private long compressedMessageSize;

		private NetworkEventBuilder(NetworkEventType type, long messageId) {
			this.type = type;
			this.messageId = messageId;
		}

		/**
		 * Returning this lets calls chain, as in builder(RECV,
		 * 7).setUncompressedMessageSize(100).setCompressedMessageSize(40).build().
		 */
		public NetworkEventBuilder setUncompressedMessageSize(long uncompressedMessageSize) {
			this.uncompressedMessageSize = uncompressedMessageSize;
			return this;
		}

		public NetworkEventBuilder setCompressedMessageSize(long compressedMessageSize) {
			this.compressedMessageSize = compressedMessageSize;
			return this;
		}

		/**
		 * Building again after more setter calls yields a separate event; earlier results keep the
		 * values they copied.
		 */
		public NetworkEvent build() {
			return new NetworkEvent(type, messageId, uncompressedMessageSize, compressedMessageSize);
		}
	}
}
