/*
 * Base for functions that supplies andThen, chaining this function into a following one;
 * subclasses implement only apply.
 */
package com.obvelor.lisa.mobile.utils.function.impl;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.function.Function;

public abstract class FunctionImpl<T, R> implements Function<T, R> {
	
	// Reference to this function, used by the composed function
	private Function<T, R> self = this;
	
	@Override
	public <V> Function<T, V> andThen(final Function<? super R, ? extends V> after) {
		AssertUtils.assertArgument(after != null, "The after method cannot be null");

		return new FunctionImpl<T, V>() {
			@Override
			public V apply(T t) {
				// Runs this function first, then passes its result to after.
				return after.apply(FunctionImpl.this.self.apply(t));
			}
		};
	}
}
