/*
 * Declares a lookup, run under a security context, of the license role ids recorded for one access
 * event.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;

public interface AccessEventRoleAPI extends ObjectAPI {
	List<String> getLicenseRoleListByUuid(SecurityContext context, String uuid) 
		throws SecurityViolation, SQLException;
}
