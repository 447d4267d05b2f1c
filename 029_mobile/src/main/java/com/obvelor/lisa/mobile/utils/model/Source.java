package com.obvelor.lisa.mobile.utils.model;

import com.obvelor.lisa.mobile.utils.Distance;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;

import java.util.Comparator;
import java.util.List;

/**
 * Source of element resources.
 * 
 */
public interface Source<T extends Element> {
	/**
	 * A predicate that checks if two elements are equals.
	 * Equality is based on ObjectUtils#equal(Object, Object). 
	 * 
	 * @param <T>
	 */
	final class Equals<T extends Element> extends PredicateImpl<T> {
		private T element;
		
		public Equals(T element) {
			super();
			this.element = element;
		}
		
		@Override
		public boolean test(T item) {
			// Argument order passes the tested item first and the stored element second.
			return ObjectUtils.equal(item, element);
		}
	}
	
	/**
	 * Clears this source cache
	 */
	void clearCache();
	
	/**
	 * Returns the subset of the given elements that match the given predicate.
	 *
	 * @param elements The elements to be filtered
	 * @param predicate The predicate the elements must match
	 * @return The filtered list of elements
	 */
	List<T> filter(List<T> elements, Predicate<T> predicate);
	
	/**
	 * Returns the element from the given list that best matches the given element.
	 * If the element is not found, it returns the fallback element.
	 * 
	 * Best matches are calculated through the given distance.
	 *
	 * @param elements The elements to search
	 * @param element The device element
	 * @param distance The provided match method
	 * @param fallback The element to return if none matches
	 * @return Returns the element which is more similar to the given element, or the fallback.
	 */
	@Deprecated
	T find(List<T> elements, T element, Distance<T> distance, T fallback);

	/**
	 * Returns the element from the given list that matches the given predicate.
	 * If the element is not found, it returns the fallback one.
	 * 
	 * @param elements The elements to search
	 * @param predicate The predicate the element must match
	 * @param fallback The element to return if none matches
	 * @return Returns the matching element, or the fallback.
	 */
	T find(List<T> elements, Predicate<T> predicate, T fallback);
	
	/**
	 * Returns the element from the given list that is equal to the given element.
	 * If the element is not found, it returns null.
	 * 
	 * @param elements The elements to search
	 * @param element The device element
	 * @return Returns the element equal to the given element, or null.
	 */
	T find(List<T> elements, T element);
	
	/**
	 * Returns whether the source is fully loaded in memory
	 * 
	 * @return True if the source is cached completely, otherwise false
	 */
	boolean isCached();
	
	/**
	 * Returns whether the source is currently accessible or not.
	 * 
	 * @return True if the source is available, otherwise false
	 */
	boolean isAvailable();
	
	/**
	 * Returns the resources of this source without applying any filter.
	 * 
	 * @return The resources
	 */
	List<T> query() throws SourceException;
	
	/**
	 * Sorts the elements according to the given comparator
	 *
	 * @param elements The elements to be sorted
	 * @param comparator The comparator to drive the sort
	 * @return The sorted elements
	 */
	List<T> sort(List<T> elements, Comparator<T> comparator);
}
