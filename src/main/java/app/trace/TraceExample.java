/*
 * Command-line walk through the tracing API that prints each result. It makes one span, then
 * checks which parent new builders see before, inside and after withSpan. It also converts a
 * network event to a message event and back, compares trace ids, builds tag contexts twice, and
 * changes maps after passing them to a span store summary.
 */
package app.trace;

import app.common.Scope;
import app.trace.context.ContextUtils;
import app.trace.event.EventConverter;
import app.trace.store.SpanStore;
import io.grpc.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Goes through the public calls of the tracing library and prints what they return.
 */
public final class TraceExample {

	public static void main(String[] args) {
		Tracer tracer = Tracer.getDefault();
		// Anonymous span on SpanContext.INVALID; toString returns "work" so it can be recognised
		// in the printed parents.
		Span work = new Span(SpanContext.INVALID) {
			@Override
			public void end() {
			}

			@Override
			public String toString() {
				return "work";
			}
		};
		System.out.println("parent before withSpan: " + parentOf(tracer.spanBuilder("a")));
		// try-with-resources closes the scope at the closing brace, so the builder for "c" is made
		// after the earlier context is back.
		try (Scope scope = tracer.withSpan(work)) {
			System.out.println("parent inside withSpan: " + parentOf(tracer.spanBuilder("b")));
		}
		System.out.println("parent after scope closed: " + parentOf(tracer.spanBuilder("c")));
		System.out.println("spanBuilderWithParent(\"d\", work): " + parentOf(tracer.spanBuilderWithParent("d", work)));

		System.out.println("ContextUtils.getSpan(ROOT): " + ContextUtils.getSpan(Context.ROOT));
		System.out.println("ContextUtils.getSpan(withSpan(ROOT, work)): "
				+ ContextUtils.getSpan(ContextUtils.withSpan(Context.ROOT, work)));

		NetworkEvent recv = NetworkEvent.builder(NetworkEvent.NetworkEventType.RECV, 7)
				.setUncompressedMessageSize(100).setCompressedMessageSize(40).build();
		// The network event has id 7, uncompressed size 100 and compressed size 40, and both
		// conversions print these fields after each step.
		MessageEvent message = EventConverter.toMessageEvent(recv);
		System.out.println("toMessageEvent(RECV 7/100/40): " + message.getType() + " " + message.getMessageId()
				+ "/" + message.getUncompressedMessageSize() + "/" + message.getCompressedMessageSize());
		NetworkEvent back = EventConverter.toNetworkEvent(message);
		System.out.println("toNetworkEvent(back): " + back.getType() + " " + back.getMessageId()
				+ "/" + back.getUncompressedMessageSize() + "/" + back.getCompressedMessageSize());

		// work was built on SpanContext.INVALID, whose trace id is TraceId.INVALID, so id and
		// TraceId.INVALID are the same object in these comparisons.
		TraceId id = work.getContext().getTraceId();
		System.out.println("TraceId.INVALID.toHexString(): " + TraceId.INVALID.toHexString());
		System.out.println("TraceId.INVALID: " + TraceId.INVALID);
		System.out.println("compareTo / equals / same hashCode: " + id.compareTo(TraceId.INVALID) + " / "
				+ id.equals(TraceId.INVALID) + " / " + (id.hashCode() == TraceId.INVALID.hashCode()));

		// The == test reports whether two builds return the very same instance.
		TagContext tags = TagContext.builder().build();
		System.out.println("TagContext.builder().build().getTags(): " + tags.getTags()
				+ ", same as a second build: " + (tags == TagContext.builder().build()));

		Map<Object, Integer> latency = new HashMap<Object, Integer>();
		latency.put("10ms", 3);
		Map<Status.Code, Integer> errors = new HashMap<Status.Code, Integer>();
		errors.put(Status.Code.CANCELLED, 1);
		SpanStore.Summary summary = SpanStore.Summary.create(latency, errors);
		// These changes come after create, so the printout shows whether the summary kept the
		// caller's maps or copies of them.
		latency.put("1s", 9);
		errors.clear();
		System.out.println("Summary after caller's maps changed: latency=" + summary.getLatencySampledCounts()
				+ " errors=" + summary.getErrorSampledCounts());
	}

	private static Span parentOf(SpanBuilder builder) {
		// The cast throws ClassCastException if the builder is not a NoopSpanBuilder.
		return ((SpanBuilder.NoopSpanBuilder) builder).getParent();
	}
}
