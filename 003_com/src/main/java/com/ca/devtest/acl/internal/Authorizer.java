/*
 * Contract for asking whether the current user may perform a given activity, with an optional
 * second flag.
 */
package com.ca.devtest.acl.internal;

import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;

public interface Authorizer {

    boolean canCurrentUserPerformActivity(IActivity permission);

    boolean canCurrentUserPerformActivity(IActivity permission, boolean displayErrors);
}
