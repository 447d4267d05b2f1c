/*
 * Base for predicates that supplies and, or and negate. Each wraps this predicate, and the other
 * one where given, in a new PredicateImpl that is evaluated on every call, so subclasses implement
 * only test.
 */
package com.obvelor.lisa.mobile.utils.function.impl;

import com.obvelor.lisa.mobile.utils.function.Predicate;

public abstract class PredicateImpl<T> implements Predicate<T> {
	@Override
	public Predicate<T> and(final Predicate<? super T> other) {
		if (other == null) throw new IllegalArgumentException("The other predicate cannot be null");
		// Combining a predicate with itself returns it unchanged, rather than a wrapper that would
		// test it twice.
		if (other == this) return this; // a && a = a.
		final PredicateImpl<T> self = this;
		return new PredicateImpl<T>() {
			@Override
			public boolean test(T t) {
				return self.test(t) && other.test(t);
			}
		};
	}
	
	@Override
	public Predicate<T> negate() {
		final PredicateImpl<T> self = this;
		return new PredicateImpl<T>() {
			@Override
			public boolean test(T t) {
				return ! self.test(t);
			}
		};
	}
	
	@Override
	public Predicate<T> or(final Predicate<? super T> other) {
		if (other == null) throw new IllegalArgumentException("The other predicate cannot be null");
		if (other == this) return this; // a || a = a. 
		final PredicateImpl<T> self = this;
		return new PredicateImpl<T>() {
			@Override
			public boolean test(T t) {
				return self.test(t) || other.test(t);
			}
		};
	}
}
