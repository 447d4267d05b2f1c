package com.obvelor.lisa.remote.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Map that has a max size
 * 
 * 
 */
public class BoundedMap extends HashMap {
	private int m_size;

	/**
	 * Construct
	 * 
	 * @param size
	 *            the size that the map is not allowed to exceed
	 */
	public BoundedMap(int size) {
		super(size);
		m_size = size;
	}

	/**
	 * Override put to remove items when the size is about to exceed the bounds
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return old value or null
	 */
	@Override
	public Object put(Object key, Object value) {
		while (size() >= m_size) {
			super.remove(keySet().iterator().next());
		}
		return super.put(key, value);
	}

	/**
	 * Not supported
	 * 
	 * @param m
	 *            map to add
	 */
	@Override
	public void putAll(Map m) {
		throw new UnsupportedOperationException("Not implemented");
	}
}
