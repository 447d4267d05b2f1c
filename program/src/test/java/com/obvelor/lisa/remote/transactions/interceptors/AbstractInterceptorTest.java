package com.obvelor.lisa.remote.transactions.interceptors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AbstractInterceptorTest {

    /** Overhead timing switched on while a call is inside the interceptor adds no time for that call. */
    @Test
    void overheadSwitchedOnDuringCallAddsNoTime() {
        AbstractInterceptor icp = new AbstractInterceptor() {
            public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
                setComputeOverhead(true);
                return false;
            }
        };
        icp._block(true, null, "a.B", "a.C", "m", "()V", new Object[0], null);
        assertEquals(0L, icp.getBlockInvocations());
        assertEquals(0L, icp.getTotalBlockTime());
    }
}
