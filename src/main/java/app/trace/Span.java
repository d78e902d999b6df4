/*
 * Base of all spans: it fixes its SpanContext at construction and leaves end to subclasses, and
 * the final getContext stops subclasses from changing what it returns.
 */
package app.trace;

/**
 * A unit of traced work, identified by its {@link SpanContext}.
 */
public abstract class Span {

	private final SpanContext context;

	protected Span(SpanContext context) {
		this.context = context;
	}

	public final SpanContext getContext() {
		return context;
	}

	/**
	 * Marks the end of the span.
	 */
	public abstract void end();
}
