/*
 * Declares the read-only api for extended access event log reports. It extends ObjectReadAPI
 * rather than ObjectAPI. Each query takes a begin and end timestamp. getComponentCounts also
 * narrows by registry uuid, component uuid and role, and getRegistryRoleList narrows by registry
 * uuid. getRegistryRoleList is the only one that returns a Set, so its role names come back
 * without duplicates.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogExBean;
import com.obvelor.lisa.dradis.client.AccessEventLogExBeanEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface AccessEventLogExAPI extends ObjectReadAPI
{
	public List<AccessEventLogExBean> getConcurrentRoleList(SecurityContext ctx, long beginTS, long endTS) throws SecurityViolation, SQLException;
	public List<AccessEventLogExBean> getConcurrentRoleByReg(SecurityContext ctx, long beginTS, long endTS) throws SecurityViolation, SQLException;
	public List<String> getComponentList(SecurityContext ctx, long beginTS, long endTS) throws SecurityViolation, SQLException;
	public List<AccessEventLogExBeanEx> getSessionList(SecurityContext ctx, long beginTS, long endTS) throws SecurityViolation, SQLException;
	public List<AccessEventLogExBeanEx> getComponentCounts(SecurityContext ctx, long beginTS, long endTS, String reg_uuid, String comp_uuid, String role) throws SecurityViolation, SQLException;
	public Set<String> getRegistryRoleList(SecurityContext ctx, long beginTS, long endTS, String regUuid) throws SecurityViolation, SQLException;
}
