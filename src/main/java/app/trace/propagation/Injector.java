package app.trace.propagation;

import app.trace.SpanContext;

public abstract class Injector {

	/**
	 * Writes spanContext into the carrier through setter. C is the carrier type that setter
	 * accepts.
	 */
	public abstract <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter);

	/**
	 * A setter is used to put a value in the carrier for a given field.
	 *
	 * @param <C> class of the carrier.
	 */
	public abstract static class Setter<C> {

		/**
		 * Puts a key-value pair into the carrier.
		 *
		 * @param carrier the carrier
		 * @param key     the key name
		 * @param value   the value
		 */
		public abstract void put(C carrier, String key, String value);
	}
}
