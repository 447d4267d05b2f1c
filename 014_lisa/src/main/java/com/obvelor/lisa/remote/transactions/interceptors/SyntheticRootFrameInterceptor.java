package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Marks the frames of methods picked as synthetic roots (see JDBCInterceptor) when they start a
 * transaction.
 */
public class SyntheticRootFrameInterceptor extends AbstractInterceptor {
    private static final Set s_roots = Collections.synchronizedSet(new HashSet());

    public static void addSyntheticRootFrame(String clazz, String method) {
        s_roots.add(clazz + "." + method);
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (frame.getParent() == null && (s_roots.contains(spec + "." + method) || s_roots.contains(clazz + "." + method))) {
            frame.setCategory(TransactionFrame.CATEGORY_SYNTHETIC_ROOT);
            frame.setSynthetic(true);
        }
        return false;
    }
}
