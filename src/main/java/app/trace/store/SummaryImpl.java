/*
 * Summary that keeps the two count maps it is given. Both getters return those same map objects,
 * so a change made through the caller's reference or through a getter's result is seen by every
 * holder.
 */
package app.trace.store;

import app.trace.Status;

import java.util.Map;

/**
 * The {@link SpanStore.Summary} that {@link SpanStore.Summary#create} returns. Holds the maps as
 * given.
 */
final class SummaryImpl extends SpanStore.Summary {

	private final Map<Object, Integer> latencySampledCounts;
	private final Map<Status.Code, Integer> errorSampledCounts;

	SummaryImpl(Map<Object, Integer> latencySampledCounts, Map<Status.Code, Integer> errorSampledCounts) {
		this.latencySampledCounts = latencySampledCounts;
		this.errorSampledCounts = errorSampledCounts;
	}

	@Override
	public Map<Object, Integer> getLatencySampledCounts() {
		return latencySampledCounts;
	}

	@Override
	public Map<Status.Code, Integer> getErrorSampledCounts() {
		return errorSampledCounts;
	}
}
