/*
 * Base type for span events; the package-private constructor limits subclasses to app.trace.
 */
package app.trace;

/**
 * Base of the events that can be recorded on a span.
 */
public abstract class Event {

	Event() {
	}
}
