/*
 * Stores the wall-clock time in milliseconds, taken once when each instance is built.
 */
package dorsalia.kim.util;

/**
 * Records the time it was created.
 */
public class TimeMarker {
    private final long createdAt;

    public TimeMarker() {
        createdAt = System.currentTimeMillis();
    }
}
