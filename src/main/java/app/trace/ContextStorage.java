/*
 * Makes a span current by attaching a gRPC Context that carries it, and returns a Scope whose
 * close detaches that context again. getCurrentSpan reads the span back through ContextUtils from
 * the context current on the calling thread.
 */
package app.trace;

import app.common.Scope;
import app.trace.context.ContextUtils;
import io.grpc.Context;

/**
 * Keeps the current {@link Span} in the current {@link Context}.
 */
final class ContextStorage {

	private ContextStorage() {
	}

	/**
	 * Returns the span of the current context, or {@link BlankSpans#INSTANCE} if none is set.
	 */
	static Span getCurrentSpan() {
		return ContextUtils.getSpan(Context.current());
	}

	/**
	 * Makes span current until the returned scope is closed. Closing restores the context that was
	 * current before, and ends span when endSpan is true.
	 */
	static Scope withSpan(Span span, boolean endSpan) {
		return new ScopeInSpan(span, endSpan);
	}

	private static final class ScopeInSpan implements Scope {
		private final Context context;
		private final Context previous;
		private final Span span;
		private final boolean endSpan;

		private ScopeInSpan(Span span, boolean endSpan) {
			this.span = span;
			this.endSpan = endSpan;
			// The new context extends the current one, so values already in it stay visible while
			// the span is current.
			this.context = ContextUtils.withSpan(Context.current(), span);
			// Attaching happens in the constructor, so the span is already current when withSpan
			// returns; attach yields the context that close restores.
			this.previous = context.attach();
		}

		@Override
		public void close() {
			// Detach runs before end, so the span is no longer current when it ends; gRPC expects
			// scopes to close in reverse order on the thread that opened them.
			context.detach(previous);
			if (endSpan) {
				span.end();
			}
		}
	}
}
