package app.trace.event;

import app.internal.Utils;
import app.trace.Event;
import app.trace.MessageEvent;
import app.trace.NetworkEvent;

/**
 * Converter between {@link MessageEvent} and {@link NetworkEvent}.
 */
public final class EventConverter {

    /**
     * Converts the event as a {@link MessageEvent}.
     *
     * <p>If event is an instance of MessageEvent, returns the event. Otherwise, the returned object
     * will contain the information of given event.
     *
     * @param event event.
     * @return the corresponding MessageEvent.
     * @throws NullPointerException if event is null.
     */
    public static MessageEvent toMessageEvent(Event event) {
        Utils.checkNotNull(event, "event");
        if (event instanceof MessageEvent) {
            return (MessageEvent) event;
        }
        // Any Event that is not a MessageEvent is cast here. Other subtypes throw
        // ClassCastException.
        NetworkEvent networkEvent = (NetworkEvent) event;
        // Only RECV becomes RECEIVED. Every other network type becomes SENT.
        if (networkEvent.getType() == NetworkEvent.NetworkEventType.RECV) {
            MessageEvent.MessageEventBuilder builder = MessageEvent.builder(
                    MessageEvent.MessageEventType.RECEIVED, networkEvent.getMessageId());
            // The message id and both sizes carry over unchanged, so a round trip keeps them.
            builder.setUncompressedMessageSize(networkEvent.getUncompressedMessageSize());
            builder.setCompressedMessageSize(networkEvent.getCompressedMessageSize());
            return builder.build();
        } else {
            MessageEvent.MessageEventBuilder builder = MessageEvent.builder(
                    MessageEvent.MessageEventType.SENT, networkEvent.getMessageId());
            builder.setUncompressedMessageSize(networkEvent.getUncompressedMessageSize());
            builder.setCompressedMessageSize(networkEvent.getCompressedMessageSize());
            return builder.build();
        }
    }

    /**
     * Converts the event as an {@link NetworkEvent}.
     *
     * <p>If event is an instance of NetworkEvent, returns the event. Otherwise, the returned object
     * will contain the information of given event.
     *
     * @param event event.
     * @return the corresponding NetworkEvent.
     * @throws NullPointerException if event is null.
     */
    public static NetworkEvent toNetworkEvent(Event event) {
        Utils.checkNotNull(event, "event");
        if (event instanceof NetworkEvent) {
            return (NetworkEvent) event;
        }
        // Any Event that is not a NetworkEvent is cast here. Other subtypes throw
        // ClassCastException.
        MessageEvent messageEvent = (MessageEvent) event;
        // Only RECEIVED becomes RECV. Every other message type becomes SENT.
        if (messageEvent.getType() == MessageEvent.MessageEventType.RECEIVED) {
            NetworkEvent.NetworkEventBuilder builder =
                    NetworkEvent.builder(NetworkEvent.NetworkEventType.RECV, messageEvent.getMessageId());
            builder.setUncompressedMessageSize(messageEvent.getUncompressedMessageSize());
            builder.setCompressedMessageSize(messageEvent.getCompressedMessageSize());
            return builder.build();
        } else {
            NetworkEvent.NetworkEventBuilder builder =
                    NetworkEvent.builder(NetworkEvent.NetworkEventType.SENT, messageEvent.getMessageId());
            builder.setUncompressedMessageSize(messageEvent.getUncompressedMessageSize());
            builder.setCompressedMessageSize(messageEvent.getCompressedMessageSize());
            return builder.build();
        }
    }
}
