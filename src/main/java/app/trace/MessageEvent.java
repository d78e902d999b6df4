/*
 * Immutable record of a message event, made only through its builder. The builder fixes the type
 * and id when it is created, lets the two sizes be set in any order and chained, and build copies
 * its current values into a new event.
 */
package app.trace;

/**
 * A message sent or received, with its id and sizes.
 */
public final class MessageEvent extends Event {

	public enum MessageEventType {
		SENT,
		RECEIVED
	}

	/**
	 * None of these fields are checked, so a null type or a negative size is stored as given.
	 */
	private final MessageEventType type;
	private final long messageId;
	private final long uncompressedMessageSize;
	private final long compressedMessageSize;

	private MessageEvent(MessageEventType type, long messageId, long uncompressedMessageSize,
			long compressedMessageSize) {
		this.type = type;
		this.messageId = messageId;
		this.uncompressedMessageSize = uncompressedMessageSize;
		this.compressedMessageSize = compressedMessageSize;
	}

	/**
	 * Returns a builder for the given type and message id. Both sizes start at 0.
	 */
	public static MessageEventBuilder builder(MessageEventType type, long messageId) {
		return new MessageEventBuilder(type, messageId);
	}

	public MessageEventType getType() {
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

	public static final class MessageEventBuilder {
		private final MessageEventType type;
		private final long messageId;
		private long uncompressedMessageSize;
		private long compressedMessageSize;

		private MessageEventBuilder(MessageEventType type, long messageId) {
			this.type = type;
			this.messageId = messageId;
		}

		/**
		 * Returns the same builder so setters can be chained before build.
		 */
		public MessageEventBuilder setUncompressedMessageSize(long uncompressedMessageSize) {
			this.uncompressedMessageSize = uncompressedMessageSize;
			return this;
		}

		public MessageEventBuilder setCompressedMessageSize(long compressedMessageSize) {
			this.compressedMessageSize = compressedMessageSize;
			return this;
		}

		/**
		 * Each call makes a new event from the current values, so later setter calls do not change
		 * events already built.
		 */
		public MessageEvent build() {
			return new MessageEvent(type, messageId, uncompressedMessageSize, compressedMessageSize);
		}
	}
}
