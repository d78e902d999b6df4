/*
 * Tests that SpanStore.Summary keeps its own unmodifiable copies of the latency and error maps and
 * rejects null for either. It also checks that the deprecated updateSpanNames rejects null.
 */
package app.trace.store;

import static org.junit.Assert.*;

import app.trace.Status;
import java.util.*;
import org.junit.Test;

public class SpanStoreTest {

	@Test
	public void summaryCopiesTheMapsAndRejectsNull() {
		Map<Object, Integer> latency = new HashMap<Object, Integer>();
		latency.put("1ms", 2);
		Map<Status.Code, Integer> errors = new HashMap<Status.Code, Integer>();
		errors.put(Status.Code.UNKNOWN, 1);
		SpanStore.Summary summary = SpanStore.Summary.create(latency, errors);
		// Clearing one source map and adding to the other after create leaves the summary's counts
		// as they were at creation.
		latency.clear();
		errors.put(Status.Code.CANCELLED, 4);
		assertEquals(Collections.singletonMap("1ms", 2), summary.getLatencySampledCounts());
		assertEquals(Collections.singletonMap(Status.Code.UNKNOWN, 1), summary.getErrorSampledCounts());
		assertThrows(UnsupportedOperationException.class, () -> summary.getErrorSampledCounts().clear());
		assertThrows(NullPointerException.class, () -> SpanStore.Summary.create(null, errors));
		assertThrows(NullPointerException.class, () -> SpanStore.Summary.create(latency, null));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void updateSpanNamesRejectsNull() {
		SpanStore store = SpanStore.create();
		assertThrows(NullPointerException.class, () -> store.updateSpanNames(null));
	}
}
