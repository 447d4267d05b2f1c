/*
 * Wraps the component bean with database operations. Select, add, update and delete calls all go
 * to one static API object, picked once at class load from the database DbUtility reports (SQL
 * Server, Oracle, MySQL, DB2, otherwise a default). Rows arrive as maps and ComponentReceiver maps
 * each one into a Component, either filling the object being constructed or handing new objects to
 * a caller's receiver. The filter constructors keep their filter for update(context). Other
 * methods convert to several bean types and look components up by URL, name or time window.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.client.TimestampedRegistryBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.ComponentAPI;
import com.obvelor.lisa.dradis.object.api.ComponentAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.ComponentAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.ComponentMapper;
import com.obvelor.lisa.dradis.object.api.ComponentMapperEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class Component extends ComponentBean {

	/**
	 * Keeps default field values; used when a receiver maps each row into a fresh Component.
	 */
	public Component()
	{
		super();
	}

	/**
	 * Copies the bean through ComponentMapper without touching the database; the context is unused
	 * and no filter is kept.
	 */
	public Component(SecurityContext context, ComponentBean component) throws SecurityViolation, SQLException 
	{
		super();
		fromBean(component);
	}

	/**
	 * Fills this object from the first row the filter matches, because the receiver built over
	 * this stops the query after one row. With no match the defaults stay in place. The filter is
	 * converted to a ComplexFilterBean and stored for update(context).
	 */
	public Component(SecurityContext context, SimpleFilterBean filter) throws SecurityViolation, SQLException 
	{
		super();
		api.select(context, filter, new ComponentReceiver(this));
		this.filter = new ComplexFilterBean(filter);
	}

	/**
	 * Keeps a reference to the caller's filter, so changing that object later changes what
	 * update(context) affects.
	 */
	public Component(SecurityContext context, ComplexFilterBean filter) throws SecurityViolation, SQLException 
	{
		super();
		api.select(context, filter, new ComponentReceiver(this));
		this.filter = filter;
	}

	/**
	 * Each row is mapped into a new Component for the caller's receiver, which can stop the query
	 * by returning false.
	 */
	public static void select(SecurityContext context, SimpleFilterBean filter,
                              ComponentObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, filter, new ComponentReceiver(receiver));
	}

	public static void select(SecurityContext context, ComplexFilterBean filter,
                              ComponentObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, filter, new ComponentReceiver(receiver));
	}

	/**
	 * Bypasses object mapping and hands raw column maps to the caller.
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
	 * Transaction variants of the selects above, run on the given handle.
	 */
	public static void select(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter,
                              ComponentObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, trans, filter, new ComponentReceiver(receiver));
	}

	public static void select(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter,
                              ComponentObjectReceiver receiver) throws SecurityViolation, SQLException 
	{
		api.select(context, trans, filter, new ComponentReceiver(receiver));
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
	 * Inserts the fields as toMap serializes them.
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
	 * Inserts only the given map and ignores this object's state; the transaction argument comes
	 * last here.
	 */
	public void add(SecurityContext context, Map<String, Object> map, DbTransactionHandle trans)
			throws SecurityViolation, DuplicateObjectException, SQLException 
	{
		api.add(context, trans, map);
	}

	/**
	 * Updates the rows matched by the stored filter, which is null when the object was not built
	 * through a filter constructor.
	 */
	public void update(SecurityContext context) throws SecurityViolation, SQLException 
	{
		Map<String, Object> map = toMap();
		api.update(context, filter, map);
	}

	/**
	 * Uses the argument instead of the stored filter and leaves the field as it was.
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
	 * The caller's map supplies the new values, not this object.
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
	 * Returns the count the API's delete reports.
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

		return (ComponentMapper.toMap(this));
	}

	public void fromBean(ComponentBean componentBean) {

		ComponentMapper.fromBean(componentBean, this);
	}

	public ComponentBean toBean() {

		return (ComponentMapper.toBean(this));
	}

	/**
	 * Fills the caller's bean instead of a new one and returns what the mapper returns.
	 */
	public ComponentBean toBean(ComponentBean bean) {

		return (ComponentMapper.toBean(bean, this));
	}

	/**
	 * Builds the extended bean through ComponentMapperEx rather than ComponentMapper.
	 */
	public ComponentBeanEx toBeanEx() {

		return (ComponentMapperEx.toBeanEx(this));
	}

	/**
	 * Casts the mapper's result to RegistryBean, so this throws ClassCastException if the mapper
	 * returns any other type.
	 */
	public RegistryBean toBean(RegistryBean bean) {

		return ((RegistryBean) ComponentMapper.toBean(bean, this));
	}

	/**
	 * ComponentReceiver calls this to fill a Component from a result row.
	 */
	public void fromMap(Map<String, Object> map) {

		ComponentMapper.fromMap(map, this);
	}

	// Miscelanious functions

	public static String getTableName()
	{
		return (api.getTableName());
	}

	public static Component getComponentByUrl(SecurityContext context, String url)
			throws SecurityViolation, SQLException 
	{
		return (api.getComponentByUrl(context, url));
	}

	/**
	 * Matches on registry uuid, component name and lab uuid together, passed on in that order.
	 */
	public static Component getComponentByName(SecurityContext context, String regUuid,
                                               String componentName, String labUuid) throws SecurityViolation, SQLException 
	{
		return (api.getComponentByName(context, regUuid, componentName, labUuid));
	}

	/**
	 * The begin and end times reach the API unchanged, with no range check here.
	 */
	public static TimestampedRegistryBean getTimestampedRegistryBean(SecurityContext context, String uuid,
                                                                     long beginTime, long endTime) throws SecurityViolation, SQLException 
	{
		return (api.getTimestampedRegistryBean(context, uuid, beginTime, endTime));
	}

	/**
	 * Returns the API's list for the window from beginTS to endTS.
	 */
	public static List<RegistryBean> getHistoricalRegistryBeansForExport(SecurityContext context, long beginTS,
                                                                         long endTS) throws SecurityViolation, SQLException 
	{
		return (api.getHistoricalRegistryBeansForExport(context, beginTS, endTS));
	}

	// Private Data

	private static ComponentAPI api = DbUtility.isSQLServer() ? new ComponentAPISqlImpl()
			: (DbUtility.isOracle() ? new ComponentAPIOracleImpl()
				: (DbUtility.isMySQL() ? new ComponentAPIMySqlImpl()
					: (DbUtility.isDB2() ? new ComponentAPIDB2Impl()
						: new ComponentAPIDefaultImpl())));

	/**
	 * Set only by the filter constructors and read by update(context).
	 */
	private ComplexFilterBean filter = null;

}
