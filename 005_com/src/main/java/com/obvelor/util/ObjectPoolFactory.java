package com.obvelor.util;

/**
 * Makes and recycles the objects of an {@link ObjectPool}.
 */
public interface ObjectPoolFactory {

    /**
     * @return a new object for the pool
     */
    Object makePooledObject() throws Exception;

    /**
     * Clears an object that is being returned to the pool so it can be handed out again.
     */
    void resetForReuse(Object obj);
}
