package com.obvelor.lisa.mobile.utils.function;

/**
 * Represents a boolean-valued function of one argument.
 * This is similar to Function, but returns only true/false
 *
 * @param <T> The predicate argument type
 * @see Function
 */
public interface Predicate<T> {	
	/**
	 * Applies this predicate to the given argument.
	 *
	 * @param t the argument
	 * @return True if input argument matches the predicate, otherwise false
	 */
	boolean test(T t);
	
	/**
	 * Returns a predicate that represents the logical AND of this predicate and another.
	 * When evaluating the composed predicate, if this predicate is false, then the other predicate is not evaluated.
	 *
	 * @param other a predicate that will be logically-ANDed with this predicate
	 * @return A composed predicate that represents the short-circuiting logical AND of this predicate and another predicate
	 * @throws IllegalArgumentException if other is null
	 */
	Predicate<T> and(Predicate<? super T> other);
	
	/**
	 * Returns a predicate that represents the logical negation of this predicate
	 *
	 * @return A predicate that represents the logical negation of this predicate
	 */
	Predicate<T> negate();
	
	/**
	 * Returns a predicate that represents the logical OR of this predicate and another.
	 * When evaluating the composed predicate, if this predicate is true, then the other predicate is not evaluated.
	 *
	 * @param other a predicate that will be logically-ORed with this predicate
	 * @return a composed predicate that represents the short-circuiting logical OR of this predicate and another predicate
	 * @throws IllegalArgumentException if other is null
	 */
	Predicate<T> or(Predicate<? super T> other);
}
