package com.obvelor.util.graph;

import com.obvelor.util.helpers.ToStringConverter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Finds whether a {@link DirectedGraph} holds a cycle.
 *
 * @param <T> - the type of object that the nodes of the graph hold
 */
public class CycleDetector<T> {

    private final DirectedGraph<T> graph;

    public CycleDetector(final DirectedGraph<T> graph) {
        this.graph = graph;
    }

    public boolean hasCycles() {
        Set<T> done = new HashSet<T>();
        for (T v : graph.vertices()) {
            if (visit(v, new HashSet<T>(), done)) {
                return true;
            }
        }
        return false;
    }

    private boolean visit(T v, Set<T> path, Set<T> done) {
        if (path.contains(v)) {
            return true;
        }
        if (!done.add(v)) {
            return false;
        }
        path.add(v);
        List<T> edges = graph.outboundEdges(v);
        if (edges != null) {
            for (T e : edges) {
                if (visit(e, path, done)) {
                    return true;
                }
            }
        }
        path.remove(v);
        return false;
    }

    public void logError(final Logger log, final ToStringConverter converter) {
        log.error("Cycle found in " + graph.toString(converter));
    }
}
