package com.obvelor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ordering of items that name the items they must come before or after.
 */
public final class GraphUtils {

    /**
     * An item with a name and the names of the items it must follow and precede. Either set may be
     * null; names of items not in the list are ignored.
     */
    public interface BeforeAfter {
        String getOrderName();

        Set<String> getOrderThisAfter();

        Set<String> getOrderThisBefore();
    }

    private GraphUtils() {
    }

    /**
     * Adds the item to the list and orders the list so every constraint between its items holds,
     * keeping the existing order wherever the constraints allow (an item with no constraints goes
     * at the end).
     *
     * @throws IllegalStateException when the constraints form a cycle; the list is then unchanged
     */
    public static <T extends BeforeAfter> void addBeforeAfter(List<T> list, T item) {
        List<T> all = new ArrayList<T>(list);
        all.add(item);
        int n = all.size();

        Map<String, Integer> byName = new HashMap<String, Integer>();
        for (int i = 0; i < n; i++) {
            String name = all.get(i).getOrderName();
            if (name != null && !byName.containsKey(name)) {
                byName.put(name, i);
            }
        }

        // edges[i][j]: i must come before j
        boolean[][] edges = new boolean[n][n];
        int[] incoming = new int[n];
        for (int i = 0; i < n; i++) {
            BeforeAfter ba = all.get(i);
            addEdges(edges, incoming, byName, ba.getOrderThisAfter(), i, true);
            addEdges(edges, incoming, byName, ba.getOrderThisBefore(), i, false);
        }

        List<T> sorted = new ArrayList<T>(n);
        boolean[] done = new boolean[n];
        for (int round = 0; round < n; round++) {
            int next = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i]) {
                    next = i;
                    break;
                }
            }
            for (int steps = 0; next >= 0 && incoming[next] > 0; steps++) {
                int pred = -1;
                for (int j = 0; j < n; j++) {
                    if (!done[j] && edges[j][next]) {
                        pred = j;
                        break;
                    }
                }
                next = steps < n ? pred : -1;
            }
            if (next < 0) {
                throw new IllegalStateException("Circular order dependency adding " + item.getOrderName());
            }
            done[next] = true;
            sorted.add(all.get(next));
            for (int j = 0; j < n; j++) {
                if (edges[next][j]) {
                    incoming[j]--;
                }
            }
        }
        list.clear();
        list.addAll(sorted);
    }

    private static void addEdges(boolean[][] edges, int[] incoming, Map<String, Integer> byName, Set<String> names,
            int self, boolean selfIsAfter) {
        if (names == null) {
            return;
        }
        for (String name : names) {
            Integer other = byName.get(name);
            if (other == null || other == self) {
                continue;
            }
            int from = selfIsAfter ? other : self;
            int to = selfIsAfter ? self : other;
            if (!edges[from][to]) {
                edges[from][to] = true;
                incoming[to]++;
            }
        }
    }
}
