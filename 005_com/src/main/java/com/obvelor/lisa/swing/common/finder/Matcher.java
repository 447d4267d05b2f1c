/*
 * Predicate that accepts or rejects a candidate object during a search.
 */
package com.obvelor.lisa.swing.common.finder;

public interface Matcher
{
	public boolean matches(Object object);
}
