/*
 * Tests EventConverter's mapping between NetworkEvent and MessageEvent in both directions. The
 * types map RECV to RECEIVED and SENT to SENT, while the message id and both sizes carry over. A
 * value already of the target type comes back as the same object, and null is rejected with
 * NullPointerException.
 */
package app.trace.event;

import static org.junit.Assert.*;

import app.trace.MessageEvent;
import app.trace.MessageEvent.MessageEventType;
import app.trace.NetworkEvent;
import app.trace.NetworkEvent.NetworkEventType;
import org.junit.Test;

public class EventConverterTest {

	/**
	 * Both helpers use id 9, uncompressed 30 and compressed 20; the two sizes differ, so swapped
	 * fields would fail the checks.
	 */
	private static NetworkEvent network(NetworkEventType type) {
		return NetworkEvent.builder(type, 9).setUncompressedMessageSize(30).setCompressedMessageSize(20).build();
	}

	private static MessageEvent message(MessageEventType type) {
		return MessageEvent.builder(type, 9).setUncompressedMessageSize(30).setCompressedMessageSize(20).build();
	}

	@Test
	public void networkToMessage() {
		MessageEvent received = EventConverter.toMessageEvent(network(NetworkEventType.RECV));
		assertEquals(MessageEventType.RECEIVED, received.getType());
		assertEquals(9, received.getMessageId());
		assertEquals(30, received.getUncompressedMessageSize());
		assertEquals(20, received.getCompressedMessageSize());
		// For SENT only the type and one size are checked; the RECEIVED case already checks every
		// field.
		MessageEvent sent = EventConverter.toMessageEvent(network(NetworkEventType.SENT));
		assertEquals(MessageEventType.SENT, sent.getType());
		assertEquals(20, sent.getCompressedMessageSize());
	}

	@Test
	public void messageToNetwork() {
		NetworkEvent recv = EventConverter.toNetworkEvent(message(MessageEventType.RECEIVED));
		assertEquals(NetworkEventType.RECV, recv.getType());
		assertEquals(9, recv.getMessageId());
		assertEquals(30, recv.getUncompressedMessageSize());
		assertEquals(20, recv.getCompressedMessageSize());
		NetworkEvent sent = EventConverter.toNetworkEvent(message(MessageEventType.SENT));
		assertEquals(NetworkEventType.SENT, sent.getType());
		assertEquals(30, sent.getUncompressedMessageSize());
	}

	@Test
	public void targetTypeIsReturnedAsIsAndNullRejected() {
		MessageEvent m = message(MessageEventType.SENT);
		NetworkEvent n = network(NetworkEventType.RECV);
		assertSame(m, EventConverter.toMessageEvent(m));
		assertSame(n, EventConverter.toNetworkEvent(n));
		assertThrows(NullPointerException.class, () -> EventConverter.toMessageEvent(null));
		assertThrows(NullPointerException.class, () -> EventConverter.toNetworkEvent(null));
	}
}
