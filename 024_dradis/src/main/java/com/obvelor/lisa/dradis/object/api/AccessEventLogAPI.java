/*
 * Declares the object api for the access event log. It adds one query to ObjectAPI, which lists
 * users who were active at overlapping times within a time window.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;

public interface AccessEventLogAPI extends ObjectAPI
{
	public List<AccessEventLogBeanEx> getConcurrentUsersList(SecurityContext ctx, long beginTS, long endTS) throws SecurityViolation, SQLException;

}
