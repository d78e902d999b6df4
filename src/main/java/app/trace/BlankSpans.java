/*
 * One shared span that records nothing and carries SpanContext.INVALID; ending it has no effect,
 * however often it is called.
 */
package app.trace;

/**
 * The span that does nothing. Used where no span is set.
 */
public final class BlankSpans extends Span {

	public static final BlankSpans INSTANCE = new BlankSpans();

	private BlankSpans() {
		super(SpanContext.INVALID);
	}

	@Override
	public void end() {
	}

	@Override
	public String toString() {
		return "BlankSpans";
	}
}
