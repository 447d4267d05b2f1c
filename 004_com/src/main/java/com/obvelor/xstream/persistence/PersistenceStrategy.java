package com.obvelor.xstream.persistence;

import java.util.Iterator;

/**
 * Contract for a key-value store whose entries can be persisted; put and remove return an Object,
 * which the shown code does not describe further, and callers must not rely on any iteration
 * order.
 */
public interface PersistenceStrategy {

	/**
	 * Returns an iterator over the elements in this strategy which can have persistent mapping. The order is unspecified.
	 * 
	 * @return an iterator over the mapped containing values.
	 */
	Iterator iterator();

	/**
	 * Returns the number of mappings in this strategy.
	 * 
	 * @return the number of mappings in this strategy.
	 */
	int size();

	/**
	 * Returns the persistent value to which the specified key is mapped, or null if this strategy contains no mapping
	 * for the key.
	 * 
	 * @param key
	 *            the key whose associated value is to be returned.
	 * @return the persistent value to which this strategy maps the key, or null if the map contains no mapping for the
	 *         key.
	 */
	Object get(Object key);

	/**
	 * Associates the specified value with the specified key in this strategy.
	 * 
	 * @param key
	 *            key with which the specified value is to be associated.
	 * @param value
	 *            value to be associated with the specified key.
	 */
	Object put(Object key, Object value);

	/**
	 * Removes the mapping for this key from this strategy if present.
	 * 
	 * @param key
	 *            key whose mapping is to be removed from the map.
	 */
	Object remove(Object key);

}
