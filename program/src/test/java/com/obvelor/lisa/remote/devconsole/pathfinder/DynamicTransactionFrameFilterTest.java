package com.obvelor.lisa.remote.devconsole.pathfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DynamicTransactionFrameFilterTest {

    private static TransactionFrame frame(int category, String method, TransactionFrame parent) {
        TransactionFrame f = new TransactionFrame();
        f.setCategory(category);
        f.setMethod(method);
        if (parent != null) {
            f.setParent(parent);
            parent.addChild(f);
        }
        return f;
    }

    /** A JDBC commit folded into its same-category parent hands its child up once, not twice. */
    @Test
    void collapsedPlumbingFrameHoistsItsChildOnce() {
        TransactionFrame root = frame(50, "execute", null);
        TransactionFrame child = frame(10, "run", frame(50, "commit", root));
        Map<Integer, Integer> options = new HashMap<Integer, Integer>();
        options.put(50, 1);
        options.put(10, 1);
        new DynamicTransactionFrameFilter(options).filterInPlace(root);
        assertEquals(Collections.singletonList(child), root.getChildren());
    }
}
