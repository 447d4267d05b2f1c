/*
 * Turns raw query rows into AccessEventRole objects in one of two modes, set by which constructor
 * ran. In the first it fills a single given object from the first row. In the second it builds a
 * new object per row and passes it to an AccessEventRoleObjectReceiver, whose boolean answer
 * decides whether the query goes on.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class AccessEventRoleReceiver implements QueryReceiver {

    public AccessEventRoleReceiver(AccessEventRole accessEventRole) {
        this.accessEventRole = accessEventRole;
        this.receiver = null;
    }

    public AccessEventRoleReceiver(AccessEventRoleObjectReceiver receiver) {
        this.accessEventRole = null;
        this.receiver = receiver;
    }

    @Override
    public boolean receive(Map<String, Object> row) {
        // A null receiver marks the first mode, where the object field is the one that was set.
        if (receiver == null) {
            accessEventRole.fromMap(row);

            // Stop the query after the first record
            return (false);
        } else {
            AccessEventRole accessEventRole = fromMap(row);
            return (receiver.receive(accessEventRole));
        }
    }

    private AccessEventRole fromMap(Map<String, Object> map) {
        AccessEventRole accessEventRole = new AccessEventRole();
        accessEventRole.fromMap(map);
        return (accessEventRole);
    }

    private AccessEventRole accessEventRole;

    private AccessEventRoleObjectReceiver receiver;
}
