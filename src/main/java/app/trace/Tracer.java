package app.trace;

import com.google.errorprone.annotations.MustBeClosed;

import app.common.Scope;
import app.internal.Utils;

public abstract class Tracer {

	/**
	 * One shared instance, always returned by getDefault.
	 */
	private static final NoopTracer noopTracer = new NoopTracer();

	protected Tracer() {
	}

	static Tracer getDefault() {
		return noopTracer;
	}

	/**
	 * Returns a {@code SpanBuilder} for a {@code Span} with given name, parented to
	 * {@link ContextStorage#getCurrentSpan()}.
	 *
	 * @param name the name of the returned Span.
	 * @return a {@code SpanBuilder} for a {@code Span} with given name.
	 */
	public final SpanBuilder spanBuilder(String name) {
		// The parent is whatever ContextStorage reports as current at the moment of this call, not
		// when the span is built.
		return spanBuilderWithParent(name, ContextStorage.getCurrentSpan());
	}

	/**
	 * Returns a {@code SpanBuilder} for a {@code Span} with given name and given parent.
	 *
	 * @param name   the name of the returned Span.
	 * @param parent the parent span.
	 * @return a {@code SpanBuilder} for a {@code Span} with given name.
	 */
	public abstract SpanBuilder spanBuilderWithParent(String name, Span parent);

	/**
	 * Returns a scope in which the given {@code Span} is the current span.
	 *
	 * @param span The {@code Span} to be set as the current {@code Span}.
	 * @return An object that defines a scope where the span will be set to the current span.
	 */
	@MustBeClosed
	public final Scope withSpan(Span span) {
		Utils.checkNotNull(span, "span");
		// A null span is rejected before storage is touched. The caller must close the returned
		// scope, which @MustBeClosed enforces.
		return ContextStorage.withSpan(span, false);
	}

	private static final class NoopTracer extends Tracer {
		@Override
		public SpanBuilder spanBuilderWithParent(String name, Span parent) {
			// Every builder from this tracer is a NoopSpanBuilder for the given name and parent.
			return SpanBuilder.NoopSpanBuilder.createWithParent(name, parent);
		}
	}
}
