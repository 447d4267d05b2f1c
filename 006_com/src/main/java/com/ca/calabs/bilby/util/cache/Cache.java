package com.ca.calabs.bilby.util.cache;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 
 * An generic object cache that uses hash values to index the objects.
 *
 * @param <K> are the keys for retrieving an object from the cache.
 * @param <V> are the object type to be stored in the cache.
 */
public class Cache<K, V> {
	
	private static final int initialNonZeroOddNumber = 5;
	private static final int multiplierNonZeroOddNumber = 17;

	private static final boolean testTransientFields = false;
	private static class DefaultHashBuilder<T> implements HashBuilder<T> {
		
		/**
		 * One builder per cache; reflectionHashCode is static, so these seeds are not used by it.
		 */
		private HashCodeBuilder hcb = new HashCodeBuilder(initialNonZeroOddNumber, multiplierNonZeroOddNumber);
		
		@Override
		public int hashCode(T objectToHash) {
			// Hashes all non-transient fields by reflection, so keys with equal field values map
			// to the same entry.
			return hcb.reflectionHashCode(objectToHash, testTransientFields);
		}
	}
	
	// ---- members ----
	
	/**
	 * Hash value to object
	 */
	private Map<Integer, V> cachedObjects = null;
	
	/**
	 * Algorithm to hash the objects held in the cache.
	 * This hash is used to index the items in the cache.
	 */
	private HashBuilder<K> hashBuilder = null;
	
	// ---- constructors ----
	
	public Cache() {
		this(new DefaultHashBuilder<K>());		
	}
	
	public Cache(HashBuilder<K> aNewHashBuilder) {
		this.cachedObjects = new TreeMap<Integer, V>();
		this.hashBuilder = aNewHashBuilder;
	}
	
	// ---- access abstraction ----
	
	/**
	 * Convert a key to its hash, used as the access key.
	 * 
	 * @param key to hash
	 * @return the hash of the key
	 */
	private Integer toHash(K key) {
		return hashBuilder.hashCode(key);
	}
	
	/**
	 * Check for the existence of a key in the cache.
	 *  
	 * @param key to lookup an object
	 * @return {@code true} if the cache contains the key.
	 */
	public boolean contains(K key) {
		return (cachedObjects.containsKey(toHash(key)));
	}
	
	/**
	 * Add an object to the cache. An index key will be generated from the supplied key.
	 * 
	 * @param key used to index the object
	 * @param object to store in the cache
	 * @return the previous entry with the corresponding key or null.
	 */
	public V put(K key, V object) {
		// Returns whatever was stored under the same hash, which may belong to a different key.
		return this.cachedObjects.put(toHash(key), object);
	}
	
	/**
	 * Gets an object from the cache or null, if no such key is present.
	 * 
	 * @param key used to get the corresponding cache entry is present
	 */
	public V get(K key) {
		return this.cachedObjects.get(toHash(key));
	}
}
