package com.obvelor.lisa.mobile.utils.function;

/**
 * Represents a simple function with one argument and exactly one result.
 *
 * @param <T> The function argument type
 * @param <R> The function result type
 */
public interface Function<T, R> {
	/**
	 * Invokes the function.
	 *
	 * @param t The argument
	 * @return The result
	 */
	R apply(T t);
	
	/**
	 * Pipes this function to the given operation.
	 *
	 * @param after The second operation to be applied
	 * @return The resultant function
	 */
	<V> Function<T, V> andThen(Function<? super R, ? extends V> after);
}
