/*
 * Implements the authorizer by forwarding each check unchanged to the static methods of
 * LisaSecurityManager, so instances hold no state of their own.
 */
package com.ca.devtest.acl.internal;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.test.LisaSecurityManager;

public class DefaultAuthorizer implements Authorizer {

    @Override
    public boolean canCurrentUserPerformActivity(IActivity permission) {
        return LisaSecurityManager.canCurrentUserPerformActivity(permission);
    }

    @Override
    public boolean canCurrentUserPerformActivity(IActivity permission, boolean createAuditLogEntry) {
        return LisaSecurityManager.canCurrentUserPerformActivity(permission, createAuditLogEntry);
    }
}
