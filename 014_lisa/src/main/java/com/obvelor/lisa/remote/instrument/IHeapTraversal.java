package com.obvelor.lisa.remote.instrument;

/**
 * Callback for walking the live instances of a class on the agent's heap (see IAgent.traverse).
 */
public interface IHeapTraversal {
    /**
     * @param instance a live instance
     * @return true to select the instance and stop the walk
     */
    public boolean traverse(Object instance);
}
