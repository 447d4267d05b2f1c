package com.obvelor.lisa.dradis.client;

/**
 * Extended Java bean storage class that represents an access event log entry with a count
 */

public class AccessEventLogExBeanEx extends AccessEventLogExBean {
    private static final long serialVersionUID = 1L;

    private long count;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
