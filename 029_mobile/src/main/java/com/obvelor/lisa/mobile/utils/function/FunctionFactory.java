package com.obvelor.lisa.mobile.utils.function;

import com.obvelor.lisa.mobile.utils.function.impl.FunctionFactoryImpl;
import com.obvelor.lisa.mobile.utils.tuple.Tuple;

/**
 * Factory methods for all possible functions
 *
 */
public interface FunctionFactory {
	/**
	 * The instance of the function factory
	 */
	FunctionFactory INSTANCE = new FunctionFactoryImpl();

	/**
	 * Returns a decision function
	 *
	 * @param predicate The predicate to drive the decision
	 * @param _true The functor result when predicate is satisfied
	 * @param _false The functor result when predicate is not satisfied
	 * @return The function result
	 */
	<T1, T2> Function<T1, T2> decision(Predicate<T1> predicate, Function<T1, T2> _true, Function<T1, T2> _false);
	
	/**
	 * Returns a simple identity function that always returns its own argument.
	 *
	 * @param t A value determining the function type
	 * @return The function result
	 */
	<T> Function<T, T> identity(T t);
	
	/**
	 * Returns a member of the given tuple, or null if the tuple is null
	 * 
	 * @param i The member positional index
	 * @param defaultValue A value determining the result type
	 * @return The function result
	 */
	<T> Function<Tuple, T> tupleMember(int i, T defaultValue);
}
