package app.trace.context;

import app.internal.Utils;
import app.trace.BlankSpans;
import app.trace.Span;
import io.grpc.Context;

/**
 * Utility class for the span key of {@link Context}.
 */
public final class ContextUtils {
    /**
     * The one key that both getSpan and withSpan use. A span stored under it is that context's
     * current span.
     */
    private static final Context.Key<Span> SPAN_KEY = Context.key("opencensus-trace-span-key");

    /**
     * Returns the {@link Span} from the given context.
     *
     * @param context the context to be used.
     * @return the {@code Span} from the given context, or a blank span if none is set.
     * @throws NullPointerException if {@code context} is null.
     */
    public static Span getSpan(Context context) {
        Utils.checkNotNull(context, "context");
        Span span = SPAN_KEY.get(context);
        // Never returns null: a context without a span gives BlankSpans.INSTANCE.
        return span == null ? BlankSpans.INSTANCE : span;
    }

    /**
     * Returns a new {@link Context} with the given span set as the current Span.
     *
     * @param context the parent context.
     * @param span the {@link Span} to be set as current.
     * @return a new {@code Context} with the given span as the current Span.
     * @throws NullPointerException if {@code context} is null.
     */
    public static Context withSpan(Context context, Span span) {
        Utils.checkNotNull(context, "context");
        // Only context is null-checked. span is stored as passed.
        return context.withValue(SPAN_KEY, span);
    }
}
