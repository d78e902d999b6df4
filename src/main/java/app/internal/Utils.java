/*
 * Argument guards for the tracing classes: each throws a standard unchecked exception when its
 * condition fails, and otherwise returns without side effects.
 */
package app.internal;

/**
 * Argument checks shared by the tracing classes.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Returns reference, or throws a NullPointerException with errorMessage when it is null.
	 */
	public static <T> T checkNotNull(T reference, Object errorMessage) {
		if (reference == null) {
			// String.valueOf turns a null errorMessage into the text "null", so building the
			// exception never fails.
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}

	/**
	 * Throws an IllegalArgumentException with errorMessage when isValid is false.
	 */
	public static void checkArgument(boolean isValid, Object errorMessage) {
		if (!isValid) {
			throw new IllegalArgumentException(String.valueOf(errorMessage));
		}
	}
}
