/*
 * Holder for the Code enum only; the private constructor stops Status objects being made
 * elsewhere.
 */
package app.trace;

/**
 * Status of a finished span.
 */
public final class Status {

	private Status() {
	}

	/**
	 * Canonical status codes.
	 */
	public enum Code {
		OK,
		CANCELLED,
		UNKNOWN,
		INVALID_ARGUMENT,
		DEADLINE_EXCEEDED,
		NOT_FOUND,
		INTERNAL,
		UNAVAILABLE
	}
}
