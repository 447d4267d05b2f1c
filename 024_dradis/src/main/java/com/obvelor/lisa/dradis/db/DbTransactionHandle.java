/*
 * Wraps a JDBI Handle that DbUtility's begin, commit and rollback calls pass around.
 */
package com.obvelor.lisa.dradis.db;

import org.skife.jdbi.v2.Handle;

public class DbTransactionHandle {
    private Handle handle;

    public Handle getHandle() {
	return this.handle;
    }

    public DbTransactionHandle(Handle handle) {
	this.handle = handle;
    }
}
