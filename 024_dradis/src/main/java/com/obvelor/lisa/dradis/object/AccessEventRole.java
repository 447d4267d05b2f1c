/*
 * Wraps the access event role bean with database operations. Each select, add, update and delete
 * call hands its arguments to one static API object, picked once at class load from the database
 * DbUtility reports (SQL Server, Oracle, MySQL, DB2, otherwise a default). Rows come back as maps,
 * and AccessEventRoleReceiver turns each one into an AccessEventRole through the mapper. The
 * filter constructors keep their filter so a later update(context) writes the current fields back
 * to the same rows.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.AccessEventRoleBean;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleAPI;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventRoleMapper;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AccessEventRole extends AccessEventRoleBean {

	/**
	 * Leaves every bean field at its default; AccessEventRoleReceiver builds one of these for each
	 * row before filling it.
	 */
	public AccessEventRole()
	{
		super();
	}

	/**
	 * Copies the bean's fields through the mapper, ignores the context and makes no database call,
	 * so the filter field stays null.
	 */
	public AccessEventRole(SecurityContext context, AccessEventRoleBean accessEventRole) throws SecurityViolation, SQLException 
	{
		super();
		fromBean(accessEventRole);
	}

	/**
	 * Loads the first matching row into this object: the receiver built over this fills the fields
	 * and returns false to stop the query. If nothing matches, the fields keep their defaults. The
	 * simple filter is wrapped in a ComplexFilterBean and kept for update(context).
	 */
	public AccessEventRole(SecurityContext context, SimpleFilterBean filter) throws SecurityViolation, SQLException 
	{
		super();
		api.select(context, filter, new AccessEventRoleReceiver(this));
		this.filter = new ComplexFilterBean(filter);
	}

	/**
	 * Stores the caller's filter object itself, so later changes to it also change which rows
	 * update(context) targets.
	 */
	public AccessEventRole(SecurityContext context, ComplexFilterBean filter) throws SecurityViolation, SQLException 
	{
		super();
		api.select(context, filter, new AccessEventRoleReceiver(this));
		this.filter = filter;
	}

	/**
	 * Each row is mapped into a new AccessEventRole before it reaches the caller's receiver, and a
	 * false return from that receiver ends the query.
	 */
	public static void select(SecurityContext context, SimpleFilterBean filter,
                              AccessEventRoleObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, filter, new AccessEventRoleReceiver(receiver));
	}

	public static void select(SecurityContext context, ComplexFilterBean filter,
                              AccessEventRoleObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, filter, new AccessEventRoleReceiver(receiver));
	}

	/**
	 * The caller's QueryReceiver gets raw column maps, with no mapping to objects.
	 */
	public static void select(SecurityContext context, SimpleFilterBean filter,
                              QueryReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, filter, receiver);
	}

	public static void select(SecurityContext context, ComplexFilterBean filter,
                              QueryReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, filter, receiver);
	}

	/**
	 * Same as the overloads above, but the query runs inside the given transaction.
	 */
	public static void select(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter,
                              AccessEventRoleObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, trans, filter, new AccessEventRoleReceiver(receiver));
	}

	public static void select(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter,
                              AccessEventRoleObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, trans, filter, new AccessEventRoleReceiver(receiver));
	}

	public static void select(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter,
                              QueryReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, trans, filter, receiver);
	}

	public static void select(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter,
                              QueryReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, trans, filter, receiver);
	}

	/**
	 * Inserts the current fields as serialized by toMap.
	 */
	public void add(SecurityContext context) throws SecurityViolation,
			DuplicateObjectException, SQLException 
	{
		Map<String, Object> map = toMap();
		api.add(context, map);
	}

	public static void add(SecurityContext context, Map<String, Object> map) throws SecurityViolation,
			DuplicateObjectException, SQLException 
	{
		api.add(context, map);
	}

	public void add(SecurityContext context, DbTransactionHandle trans) throws SecurityViolation,
			DuplicateObjectException, SQLException 
	{
		Map<String, Object> map = toMap();
		api.add(context, trans, map);
	}

	/**
	 * Inserts the given map and does not read this object's fields; here trans comes last, unlike
	 * the other transaction overloads.
	 */
	public void add(SecurityContext context, Map<String, Object> map, DbTransactionHandle trans)
			throws SecurityViolation, DuplicateObjectException, SQLException 
	{
		api.add(context, trans, map);
	}

	/**
	 * Sends the rows matched by the stored filter; that filter is null unless a filter constructor
	 * ran.
	 */
	public void update(SecurityContext context) throws SecurityViolation, SQLException 
	{
		Map<String, Object> map = toMap();
		api.update(context, filter, map);
	}

	/**
	 * The parameter shadows the stored filter, which is left unchanged.
	 */
	public void update(SecurityContext context, SimpleFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		Map<String, Object> map = toMap();
		api.update(context, filter, map);
	}

	public void update(SecurityContext context, ComplexFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		Map<String, Object> map = toMap();
		api.update(context, filter, map);
	}

	/**
	 * Writes the caller's map, not this object's fields.
	 */
	public void update(SecurityContext context, SimpleFilterBean filter, Map<String, Object> map)
			throws SecurityViolation, SQLException 
	{
		api.update(context, filter, map);
	}

	public void update(SecurityContext context, ComplexFilterBean filter, Map<String, Object> map)
			throws SecurityViolation, SQLException 
	{
		api.update(context, filter, map);
	}

	public void update(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		Map<String, Object> map = toMap();
		api.update(context, trans, filter, map);
	}

	public void update(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter,
			Map<String, Object> map) throws SecurityViolation, SQLException 
	{
		api.update(context, trans, filter, map);
	}

	public void update(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		Map<String, Object> map = toMap();
		api.update(context, trans, filter, map);
	}

	public void update(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter,
			Map<String, Object> map) throws SecurityViolation, SQLException 
	{
		api.update(context, trans, filter, map);
	}

	/**
	 * Returns the count from the API's delete.
	 */
	public static int delete(SecurityContext context, SimpleFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		return (api.delete(context, filter));
	}

	public static int delete(SecurityContext context, ComplexFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		return (api.delete(context, filter));
	}

	public static int delete(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		return (api.delete(context, trans, filter));
	}

	public static int delete(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter)
			throws SecurityViolation, SQLException 
	{
		return (api.delete(context, trans, filter));
	}

	// Beans Access functions

	public Map<String, Object> toMap() {

		return (AccessEventRoleMapper.toMap(this));
	}

	public void fromBean(AccessEventRoleBean accessEventRoleBean) {

		AccessEventRoleMapper.fromBean(accessEventRoleBean, this);
	}

	public AccessEventRoleBean toBean() {

		return (AccessEventRoleMapper.toBean(this));
	}

	/**
	 * AccessEventRoleReceiver uses this to fill an object from a result row.
	 */
	public void fromMap(Map<String, Object> map) {

		AccessEventRoleMapper.fromMap(map, this);
	}

	// Miscelanious functions

	public static String getTableName()
	{
		return (api.getTableName());
	}

	public static List<String> getLicenseRoleListByUuid(SecurityContext context, String uuid)
			throws SecurityViolation, SQLException 
	{
		return (api.getLicenseRoleListByUuid(context, uuid));
	}

	// Private Data

	private static AccessEventRoleAPI api = DbUtility.isSQLServer() ? new AccessEventRoleAPISqlImpl()
			: (DbUtility.isOracle() ? new AccessEventRoleAPIOracleImpl()
				: (DbUtility.isMySQL() ? new AccessEventRoleAPIMySqlImpl()
					: (DbUtility.isDB2() ? new AccessEventRoleAPIDB2Impl()
						: new AccessEventRoleAPIDefaultImpl())));

	/**
	 * Set only by the filter constructors and read by update(context).
	 */
	private ComplexFilterBean filter = null;

}
