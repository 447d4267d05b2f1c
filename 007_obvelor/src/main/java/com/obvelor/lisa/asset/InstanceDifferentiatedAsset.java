package com.obvelor.lisa.asset;

/**
 * An asset whose equal configurations can still stand for different instances (a temporary queue,
 * for example); {@link #equalsInstance(Asset)} tells whether two assets stand for the same one.
 *
 * @param <C> the type of the live instances.
 */
public interface InstanceDifferentiatedAsset<C> extends Asset<C> {

    /**
     * @return true if the given asset stands for the same instance as this one.
     */
    boolean equalsInstance(Asset<?> asset);
}
