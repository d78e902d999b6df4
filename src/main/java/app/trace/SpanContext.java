/*
 * Identity of a span, holding only its TraceId; because the constructor is private, INVALID, built
 * on TraceId.INVALID, is the only instance this class creates.
 */
package app.trace;

/**
 * The identifying part of a {@link Span}.
 */
public final class SpanContext {

	/**
	 * Span context with the invalid trace id.
	 */
	public static final SpanContext INVALID = new SpanContext(TraceId.INVALID);

	private final TraceId traceId;

	private SpanContext(TraceId traceId) {
		this.traceId = traceId;
	}

	public TraceId getTraceId() {
		return traceId;
	}
}
