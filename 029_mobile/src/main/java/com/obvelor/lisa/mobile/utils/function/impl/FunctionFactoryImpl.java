/*
 * Builds each Function as an anonymous FunctionImpl subclass, so every returned function also
 * supports andThen. decision sends an argument to one of two branch functions chosen by a
 * predicate, identity returns its input, and tupleMember picks one position out of a Tuple.
 */
package com.obvelor.lisa.mobile.utils.function.impl;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.FunctionFactory;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.tuple.Tuple;

public class FunctionFactoryImpl implements FunctionFactory {
	@Override
	public <T1, T2> Function<T1, T2> decision(final Predicate<T1> predicate, final Function<T1, T2> _true, final Function<T1, T2> _false) {
		AssertUtils.assertArgument(predicate != null, "The predicate cannot be null");
		
		return new FunctionImpl<T1, T2>() {
			@Override
			public T2 apply(T1 t) {
				// A null branch yields null for that outcome rather than being called. For
				// example, with _false null, any input failing the predicate returns null.
				if (predicate.test(t)) {
					return _true == null ? null : _true.apply(t);
				} else {
					return _false == null ? null : _false.apply(t);
				}
			}
		};
	}
	
	@Override
	public <T> Function<T, T> identity(final T t) {
		return new FunctionImpl<T, T>() {
			@Override
			public T apply(T t) {
				return t;
			}
		};
	}
	
	@Override
	public <T> Function<Tuple, T> tupleMember(final int index, T defaultValue) {
		return new FunctionImpl<Tuple, T>() {
			@Override
			public T apply(Tuple tuple) {
				// The bounds checks run on each call, and only once a non-null tuple is given,
				// since its size is known only then. The cast to T is unchecked.
				if (tuple == null) return null;
				AssertUtils.assertArgument(index >= 0, "The index must be greater than zero");
				AssertUtils.assertArgument(index < tuple.size(), "The index must be smaller than the tuple size");
				return (T) tuple.get(index);
			}
		};
	}
}
