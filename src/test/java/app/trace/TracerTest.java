/*
 * Unit tests for the tracing layer. They cover how scopes set and restore the current span and
 * what new span builders take as parent. They also cover conversion between network and message
 * events, trace id formatting, ordering and equality, the empty tag context, span store summaries
 * and the argument checks in Utils. All tests share the default Tracer.
 */
package app.trace;

import static org.junit.Assert.*;

import app.common.Scope;
import app.internal.Utils;
import app.trace.context.ContextUtils;
import app.trace.event.EventConverter;
import app.trace.store.SpanStore;
import io.grpc.Context;
import java.lang.reflect.Constructor;
import java.util.*;
import org.junit.Test;

public class TracerTest {
	private final Tracer tracer = Tracer.getDefault();

	/**
	 * Span with the invalid context whose end() only counts calls, so a test can see whether
	 * closing a scope ended it.
	 */
	private static final class TestSpan extends Span {
		int ended;
		TestSpan() {
			super(SpanContext.INVALID);
		}
		@Override
		public void end() {
			ended++;
		}
	}

	/**
	 * Reads back the parent that the default tracer's builder took from the current span; the cast
	 * assumes that builder is a NoopSpanBuilder.
	 */
	private Span parentOf(String name) {
		return ((SpanBuilder.NoopSpanBuilder) tracer.spanBuilder(name)).getParent();
	}

	@Test
	public void job() {
		TestSpan span = new TestSpan();
		try (Scope scope = tracer.withSpan(span)) {
			assertSame(span, parentOf("child"));
		}
		// Once the scope closes, new builders fall back to the shared blank span.
		assertSame(BlankSpans.INSTANCE, parentOf("after"));
		// A RECV network event with id 5 and sizes 10 and 3 goes to a message event and back with
		// all three numbers unchanged.
		MessageEvent m = EventConverter.toMessageEvent(NetworkEvent.builder(NetworkEvent.NetworkEventType.RECV, 5)
				.setUncompressedMessageSize(10).setCompressedMessageSize(3).build());
		NetworkEvent n = EventConverter.toNetworkEvent(m);
		assertEquals(Arrays.asList(5L, 10L, 3L),
				Arrays.asList(n.getMessageId(), n.getUncompressedMessageSize(), n.getCompressedMessageSize()));
		assertEquals("00000000000000000000000000000000", TraceId.INVALID.toHexString());
		// Summary.create copies the latency map, so adding "b" afterwards leaves the summary with
		// only a=1.
		Map<Object, Integer> latency = new HashMap<Object, Integer>(Collections.singletonMap((Object) "a", 1));
		SpanStore.Summary summary = SpanStore.Summary.create(latency, new HashMap<Status.Code, Integer>());
		latency.put("b", 2);
		assertEquals(Collections.singletonMap("a", 1), summary.getLatencySampledCounts());
	}

	@Test
	public void scopesRestoreThePreviousSpanAndEndOnlyWhenAsked() {
		TestSpan outer = new TestSpan();
		TestSpan inner = new TestSpan();
		try (Scope o = tracer.withSpan(outer)) {
			try (Scope i = tracer.withSpan(inner)) {
				assertSame(inner, ContextStorage.getCurrentSpan());
			}
			assertSame(outer, ContextStorage.getCurrentSpan());
			assertSame(outer, parentOf("y"));
		}
		assertSame(BlankSpans.INSTANCE, ContextStorage.getCurrentSpan());
		// Closing a scope from tracer.withSpan never ends the span, while withSpan(outer, true)
		// ends it once on close.
		assertEquals(0, outer.ended + inner.ended);
		ContextStorage.withSpan(outer, true).close();
		assertEquals(1, outer.ended);
		try {
			// A null span throws NullPointerException and leaves the current span as it was.
			tracer.withSpan(null);
			fail();
		} catch (NullPointerException expected) {
			assertSame(BlankSpans.INSTANCE, ContextStorage.getCurrentSpan());
		}
	}

	@Test
	public void contextUtilsGivesBlankSpanWhenNone() {
		TestSpan span = new TestSpan();
		assertSame(BlankSpans.INSTANCE, ContextUtils.getSpan(Context.ROOT));
		assertSame(span, ContextUtils.getSpan(ContextUtils.withSpan(Context.ROOT, span)));
		// Storing null in a context reads back as the blank span, the same as no span at all.
		assertSame(BlankSpans.INSTANCE, ContextUtils.getSpan(ContextUtils.withSpan(Context.ROOT, null)));
		assertThrows(NullPointerException.class, () -> ContextUtils.getSpan(null));
	}

	/**
	 * Builds a TraceId from its high and low halves through the non-public constructor, by
	 * reflection.
	 */
	private static TraceId id(long high, long low) throws Exception {
		Constructor<TraceId> c = TraceId.class.getDeclaredConstructor(long.class, long.class);
		c.setAccessible(true);
		return c.newInstance(high, low);
	}

	@Test
	public void traceIdHexOrderAndEquality() throws Exception {
		// The hex form is the high half then the low half, 16 lowercase digits each.
		assertEquals("0123456789abcdeffedcba9876543210",
				id(0x0123456789abcdefL, 0xfedcba9876543210L).toHexString());
		// Ordering compares the high halves as signed longs first, so -1 sorts below 0, and only
		// then looks at the low halves.
		assertTrue(id(-1, 5).compareTo(id(0, 0)) < 0);
		assertTrue(id(1, -1).compareTo(id(0, 5)) > 0);
		assertTrue(id(0, 1).compareTo(TraceId.INVALID) > 0);
		assertEquals(0, id(0, 0).compareTo(TraceId.INVALID));
		assertEquals(TraceId.INVALID, id(0, 0));
		assertEquals(TraceId.INVALID.hashCode(), id(0, 0).hashCode());
		assertNotEquals(id(0, 1), id(1, 0));
		// An id never equals a String, even one that matches its hex form.
		assertNotEquals(TraceId.INVALID, "00000000000000000000000000000000");
	}

	@Test
	public void tagContextBuilderWithNoTagsReturnsEmpty() {
		// An empty builder returns one shared instance whose tag collection cannot be changed.
		TagContext empty = TagContext.builder().build();
		assertSame(empty, TagContext.builder().build());
		assertTrue(empty.getTags().isEmpty());
		assertThrows(UnsupportedOperationException.class, () -> empty.getTags().add("t"));
	}

	@Test
	public void utilsChecks() {
		Object o = new Object();
		assertSame(o, Utils.checkNotNull(o, "m"));
		// The message given to each check becomes the exception's message; checkNotNull returns
		// its argument when that is not null.
		assertEquals("m", assertThrows(NullPointerException.class, () -> Utils.checkNotNull(null, "m")).getMessage());
		Utils.checkArgument(true, "a");
		assertEquals("a", assertThrows(IllegalArgumentException.class, () -> Utils.checkArgument(false, "a")).getMessage());
	}
}
