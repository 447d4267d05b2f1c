package com.ca.calabs.bilby.util.cache;

/**
 * 
 * Hashing algorithm to generate a key for an object to be stored in the cache.
 * 
 * @see Cache
 *
 * @param <V> is the generic object type of the object of which to generate the hash key
 */
public interface HashBuilder<V> {
	/**
	 * Produces a hash value from the supplied object which is used as an key
	 * to index the container.
	 *  
	 * @param objectToHash to convert to hash code
	 * @return hash value
	 */
	int hashCode(V objectToHash);

}
