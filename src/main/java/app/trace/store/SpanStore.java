/*
 * Keeps a set of span names behind an abstract store and builds immutable summaries of
 * sampled-span counts, keyed by latency bucket and by status code. create() returns the only
 * implementation shown, which adds names while holding a lock on its set.
 */
package app.trace.store;

import app.internal.Utils;
import app.trace.Status;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 存储接口
 */
public abstract class SpanStore {

	protected SpanStore() {
	}

	/**
	 * Each call returns a new store with its own empty name set.
	 */
	static SpanStore create() {
		return new SpanStoreImpl();
	}

	@Deprecated
	public abstract void updateSpanNames(Collection<String> spanNames);

	private static final class SpanStoreImpl extends SpanStore {
		/**
		 * Names only accumulate here. The HashSet drops duplicates, and nothing removes a name.
		 */
		private final Set<String> spanNames = new HashSet<String>();
		private static final Summary EMPTY_SUMMARY = Summary.create(
			Collections.<Object, Integer>emptyMap(), Collections.<Status.Code, Integer>emptyMap());

		@Deprecated
		@Override
		public void updateSpanNames(Collection<String> spanNames) {
			Utils.checkNotNull(spanNames, "spanNames");
			// HashSet is not thread-safe, so adds from different threads are serialized by locking
			// on the set itself.
			synchronized (this.spanNames) {
				this.spanNames.addAll(spanNames);
			}
		}


	}

	public abstract static class Summary {
		Summary() {
		}

		/**
		 * 创建新的数据摘要
		 */
		public static Summary create(Map<Object, Integer> numbersOfLatencySampledSpans, Map<Status.Code, Integer> numbersOfErrorSampledSpans) {
			Utils.checkNotNull(numbersOfLatencySampledSpans, "numbersOfLatencySampledSpans");
			// Each map is copied into a new HashMap before it is wrapped, so later changes to the
			// caller's map do not show in the summary.
			Map<Object, Integer> latencySampledCountsCopy =
				Collections.unmodifiableMap(new HashMap<Object, Integer>(numbersOfLatencySampledSpans));
			Utils.checkNotNull(numbersOfErrorSampledSpans, "numbersOfErrorSampledSpans");
			Map<Status.Code, Integer> errorSampledCountsCopy =
				Collections.unmodifiableMap(new HashMap<Status.Code, Integer>(numbersOfErrorSampledSpans));
			return new SummaryImpl(latencySampledCountsCopy, errorSampledCountsCopy);
		}

		public abstract Map<Object, Integer> getLatencySampledCounts();

		public abstract Map<Status.Code, Integer> getErrorSampledCounts();
	}
}
