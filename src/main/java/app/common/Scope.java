package app.common;

/**
 * A scope that is left when it is closed, for use with try-with-resources.
 */
public interface Scope extends AutoCloseable {

	/**
	 * Leaves the scope. Throws no checked exception.
	 */
	@Override
	void close();
}
