/*
 * Abstract span builder with a protected constructor for subclasses; its nested NoopSpanBuilder
 * only stores a name and a parent for later reading.
 */
package app.trace;

/**
 * Builder of a {@link Span} with a name and a parent.
 */
public abstract class SpanBuilder {

	protected SpanBuilder() {
	}

	/**
	 * Builder that only keeps the name and the parent it was created with.
	 */
	public static final class NoopSpanBuilder extends SpanBuilder {
		private final String name;
		private final Span parent;

		private NoopSpanBuilder(String name, Span parent) {
			this.name = name;
			this.parent = parent;
		}

		/**
		 * Package-private, so only app.trace code creates these; name and parent are stored as
		 * passed, null included.
		 */
		static NoopSpanBuilder createWithParent(String name, Span parent) {
			return new NoopSpanBuilder(name, parent);
		}

		public String getName() {
			return name;
		}

		public Span getParent() {
			return parent;
		}
	}
}
