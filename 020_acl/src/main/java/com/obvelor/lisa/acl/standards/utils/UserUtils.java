/*
 * Returns the User object for a name looked up through the module's ACL helper, first creating the
 * stored user with the given password and roles when it is missing and auto-add is allowed.
 */
package com.obvelor.lisa.acl.standards.utils;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.app.helpers.ModuleUtils;

public class UserUtils {

	private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);

	public static User addUser(final String user, final String password, boolean autoAddUser, final String... roles) {
		User aclUser = null;
		DbUser dbUser = ACL_HELPER.getUser(user);
		if (dbUser != null) {
			aclUser = ACL_HELPER.createPojoForUser(dbUser);
		} else {
			// With auto-add off, a missing user yields null; for an existing user the given
			// password and roles are not applied.
			if (autoAddUser) {
				dbUser = ACL_HELPER.addUser(user, password, roles);
				aclUser = ACL_HELPER.createPojoForUser(dbUser);
			}
		}

		return aclUser;
	}
}
