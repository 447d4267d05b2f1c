package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.AttributeKeyEnum;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.NonUniqueObjectException;
import com.obvelor.lisa.dradis.client.ObjectNotFoundException;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeAPI;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.ComponentAttributeMapper;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Object for handling database transactions specific to com.obvelor.lisa.dradis.client.ComponentAttribute
and com.obvelor.lisa.dradis.client.ComponentAttributeBean.  At runtime, depending on the database the
Dradis server is configured for use, this object will use an appropriate ComponentAttributeAPI
implementation to complete the requested tasks. */
public class ComponentAttribute extends ComponentAttributeBean {

	/**
	 * The logger is registered under a name in the api subpackage rather than this class's own
	 * package, so logging settings must target that name.
	 */
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.dradis.object.api.ComponentAttribute");
	/**
	 * The implementation is chosen once, when the class loads, from the database type DbUtility
	 * reports at that moment. Every instance and every static method shares it. Checks run in
	 * order, so the first true test wins, and any database not matched falls back to the default
	 * implementation.
	 */
	private static ComponentAttributeAPI api =
		DbUtility.isSQLServer() ? new ComponentAttributeAPISqlImpl() :
		DbUtility.isOracle() ? new ComponentAttributeAPIOracleImpl() :
		DbUtility.isMySQL() ? new ComponentAttributeAPIMySqlImpl() :
		DbUtility.isDB2() ? new ComponentAttributeAPIDB2Impl() :
		new ComponentAttributeAPIDefaultImpl();
	/**
	 * The filter remembered from a filter constructor, used by update(ctx) to locate the stored
	 * row. It stays null for the no-argument and bean constructors.
	 */
	private ComplexFilterBean filter = null;
	
	/**
	 * Creates an empty object whose values are filled later, for example through fromMap by a
	 * receiver.
	 */
	public ComponentAttribute() {
		super();
	}

	/**
	 * Copies the bean's values without touching the database. The context is not used here, and no
	 * filter is kept, so update(ctx) on this object throws.
	 */
	public ComponentAttribute(SecurityContext ctx, ComponentAttributeBean bean) throws SecurityViolation, SQLException {
		this.fromBean(bean);
	}
	
	/**
	 * Fills this object from the query results through a receiver bound to this instance. No count
	 * of matching rows is checked, so with several matches the values come from whichever rows
	 * were delivered, and with none the fields keep their defaults.
	 */
	public ComponentAttribute(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, filter,  new ComponentAttributeReceiver(this));
		// The simple filter is wrapped as a complex one so that update(ctx) can reuse it. This
		// happens only after the select returns, so a failed select leaves no filter stored.
		this.filter = new ComplexFilterBean(filter);
	}
	
	/**
	 * Unlike the simple-filter form, this constructor insists on exactly one match. For example, 2
	 * rows throw NonUniqueObjectException and 0 rows throw ObjectNotFoundException; either way the
	 * filter is not stored.
	 */
	public ComponentAttribute(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, NonUniqueObjectException, ObjectNotFoundException, SQLException {
		// The returned count is the number of rows the select reported, which is what the
		// uniqueness checks below rely on.
		int results = ComponentAttribute.api.select(ctx, filter, new ComponentAttributeReceiver(this));
		if (results > 1)
			throw new NonUniqueObjectException("ComponentAttribute(): filter does not produce a unique object.");
		if (results == 0)
			throw new ObjectNotFoundException("");
		// The caller's filter object is kept by reference, so changing it later changes which rows
		// update(ctx) targets.
		this.filter = filter;
	}
	
	/*******************************************************************************************************************************
	This version of select executes a search of the database given a simple filter defining a specific object.
	@param ctx Dradis security context appropriate for this search.
	@param filter Defines a specific object to search for.
	@param p ComponentAttributeObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, SimpleFilterBean filter, ComponentAttributeObjectReceiver p) throws SecurityViolation, SQLException {
		// Each row is turned into a fresh ComponentAttribute and handed to p. What p's boolean
		// return does to the query is decided by the api implementation.
		ComponentAttribute.api.select(ctx, filter, new ComponentAttributeReceiver(p));
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a complex filter that may define a group of objects rather than a
	specific object.
	@param ctx Dradis security context appropriate for this search.
	@param filter Defines a group of objects to search for.
	@param p ComponentAttributeObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, ComplexFilterBean filter, ComponentAttributeObjectReceiver p) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, filter, new ComponentAttributeReceiver(p));
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a simple filter defining a specific object.
	@param ctx Dradis security context appropriate for this search.
	@param filter Defines a specific object to search for.
	@param r QueryReceiver to receive the map of values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, SimpleFilterBean filter, QueryReceiver r) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, filter, r);
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a complex filter that may define a group of objects rather than a
	specific object.
	@param ctx Dradis security context appropriate for this search.
	@param filter Defines a group of objects to search for.
	@param r QueryReceiver to receive the map of values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, ComplexFilterBean filter, QueryReceiver r) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, filter, r);
	}
	
	/*******************************************************************************************************************************
	This version of select executes a search of the database given a simple filter defining a specific object.  The query executes
	within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for this search.
	@param trans DbTransactionHandle that encapsulates the database transaction in which to execute the query.
	@param filter Defines a specific object to search for.
	@param p ComponentAttributeObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, ComponentAttributeObjectReceiver p) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, trans, filter, new ComponentAttributeReceiver(p));
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a complex filter that may define a group of objects rather than a
	specific object.  The query executes within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for this search.
	@param trans DbTransactionHandle that encapsulates the database transaction in which to execute the query.
	@param filter Defines a group of objects to search for.
	@param p ComponentAttributeObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, ComponentAttributeObjectReceiver p) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, trans, filter, new ComponentAttributeReceiver(p));
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a simple filter defining a specific object.  The query executes
	within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for this search.
	@param trans DbTransactionHandle that encapsulates the database transaction in which to execute the query.
	@param filter Defines a specific object to search for.
	@param r QueryReceiver to receive the map of values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, QueryReceiver r) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, trans, filter, r);
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a complex filter that may define a group of objects rather than a
	specific object.  The query executes within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for this search.
	@param trans DbTransactionHandle that encapsulates the database transaction in which to execute the query.
	@param filter Defines a group of objects to search for.
	@param r QueryReceiver to receive the map of values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, QueryReceiver r) throws SecurityViolation, SQLException {
		ComponentAttribute.api.select(ctx, trans, filter, r);
	}
	
	/*******************************************************************************************************************************
	This method adds a new object to the database containing the current values as defined in the ComponentAttribute object on which
	it is called.
	@param ctx Dradis security context appropriate for the add.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public void add(SecurityContext ctx) throws SecurityViolation, DuplicateObjectException, SQLException {
		// The values are captured at the moment of the call, so changes made to this object
		// afterwards are not part of the add.
		Map<String,Object> data = this.toMap();
		ComponentAttribute.api.add(ctx, data);
	}
	
	/*******************************************************************************************************************************
	This version of add allows the user to execute the add of a new object to the database with explicitly defined values rather
	than the current values in the ComponentAttribute object.
	@param ctx Dradis security context appropriate for the add.
	@param data A Map of String keys and Object values that fully define and object.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public static void add(SecurityContext ctx, Map<String,Object> data) throws SecurityViolation, DuplicateObjectException, SQLException {
		ComponentAttribute.api.add(ctx, data);
	}
	
	/*******************************************************************************************************************************
	This method adds a new object to the database containing the current values as defined in the ComponentAttribute object on which
	it is called.  The add is performed within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for the add.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the add.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public void add(SecurityContext ctx, DbTransactionHandle trans) throws SecurityViolation, DuplicateObjectException, SQLException {
		Map<String,Object> data = this.toMap();
		ComponentAttribute.api.add(ctx, trans, data);
	}
	
	/*******************************************************************************************************************************
	This version of add allows the user to execute the add of a new object to the database with explicitly defined values rather
	than the current values in the ComponentAttribute object.  The add is performed within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for the add.
	@param data A Map of String keys and Object values that fully define and object.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the add.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public void add(SecurityContext ctx, Map<String,Object> data, DbTransactionHandle trans) throws SecurityViolation, DuplicateObjectException, SQLException {
		// This is an instance method but it ignores this object's values and adds only the given
		// map.
		ComponentAttribute.api.add(ctx, trans, data);
	}
	
	/*******************************************************************************************************************************
	This method updates the object from which is was originally created with any unique key values in the ComponentAttribute object
	on which it is called.
	@param ctx Dradis security context appropriate for the update.
	@throws SQLException if a database exception occurs, including no initial unique key values.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx) throws SecurityViolation, SQLException {
		// update(ctx) needs the filter kept by a filter constructor. Objects made empty or from a
		// bean have none, and are refused here before any database work.
		if (this.filter == null)
		throw new SQLException("filter cannot be null");
		Map<String,Object> data = toMap();
		// The filter stays as it was at construction. If the data changes the key columns, a later
		// update(ctx) may no longer match the row it was meant for.
		ComponentAttribute.api.update(ctx, this.filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the ComponentAttribute object on which the update will be called.
	@param ctx Dradis security context appropriate for the update.
	@param filter SimpleFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		// The given filter is used only for this call and does not replace the stored one.
		ComponentAttribute.api.update(ctx, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the ComponentAttribute object on which the update will be called.
	@param ctx Dradis security context appropriate for the update.
	@param filter ComplexFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		ComponentAttribute.api.update(ctx, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update allows the filter and the values to be explicitly defined.
	@param ctx Dradis security context appropriate for the update.
	@param filter SimpleFilterBean defining the object to be updated.
	@param data A Map of String keys and Object values that define the new values for the object.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, SimpleFilterBean filter, Map<String,Object> data) throws SecurityViolation, SQLException {
		// Neither this object's values nor its stored filter are used; only the arguments count.
		ComponentAttribute.api.update(ctx, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update allows the filter and the values to be explicitly defined.
	@param ctx Dradis security context appropriate for the update.
	@param filter ComplexFilterBean defining the object to be updated.
	@param data A Map of String keys and Object values that define the new values for the object.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, ComplexFilterBean filter, Map<String,Object> data) throws SecurityViolation, SQLException {
		ComponentAttribute.api.update(ctx, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the ComponentAttribute object on which the update will be called.  The update is performed within the scope of an existing
	database transaction.
	@param ctx Dradis security context appropriate for the update.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the update.
	@param filter SimpleFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		ComponentAttribute.api.update(ctx, trans, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update allows the filter and the values to be explicitly defined.  The update is performed within the scope of an
	existing database transaction.
	@param ctx Dradis security context appropriate for the update.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the update.
	@param filter SimpleFilterBean defining the object to be updated.
	@param data A Map of String keys and Object values that define the new values for the object.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, Map<String,Object> data) throws SecurityViolation, SQLException {
		ComponentAttribute.api.update(ctx, trans, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the ComponentAttribute object on which the update will be called.  The update is performed within the scope of an existing
	database transaction.
	@param ctx Dradis security context appropriate for the update.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the update.
	@param filter ComplexFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		ComponentAttribute.api.update(ctx, trans, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update allows the filter and the values to be explicitly defined.  The update is performed within the scope of an
	existing database transaction.
	@param ctx Dradis security context appropriate for the update.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the update.
	@param filter ComplexFilterBean defining the object to be updated.
	@param data A Map of String keys and Object values that define the new values for the object.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, Map<String,Object> data) throws SecurityViolation, SQLException {
		ComponentAttribute.api.update(ctx, trans, filter, data);
	}
	
	/*******************************************************************************************************************************
	This method deletes the objects defined by the given filter from the database.
	@param ctx Dradis security context appropriate for the delete.
	@param filter SimpleFilterBean defining the object to be deleted.
	@return Number of objects deleted.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the delete violates the context permissions.
	*******************************************************************************************************************************/
	public static int delete(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		// Every row matching the filter is removed, not only the first, and the count is returned.
		return ComponentAttribute.api.delete(ctx, filter);
	}

	/*******************************************************************************************************************************
	This method deletes the objects defined by the given filter from the database.
	@param ctx Dradis security context appropriate for the delete.
	@param filter ComplexFilterBean defining the objects to be deleted.
	@return Number of objects deleted.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the delete violates the context permissions.
	*******************************************************************************************************************************/
	public static int delete(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		return ComponentAttribute.api.delete(ctx, filter);
	}

	/*******************************************************************************************************************************
	This method deletes the objects defined by the given filter from the database.  The delete is performed within the scope of an
	existing database transaction.
	@param ctx Dradis security context appropriate for the delete.
	@param trans DbTransactionHandle for the database transaction within which to execute the delete.
	@param filter SimpleFilterBean defining the object to be deleted.
	@return Number of objects deleted.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the delete violates the context permissions.
	*******************************************************************************************************************************/
	public static int delete(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		return ComponentAttribute.api.delete(ctx, trans, filter);
	}

	/*******************************************************************************************************************************
	This method deletes the objects defined by the given filter from the database.  The delete is performed within the scope of an
	existing database transaction.
	@param ctx Dradis security context appropriate for the delete.
	@param trans DbTransactionHandle for the database transaction within which to execute the delete.
	@param filter ComplexFilterBean defining the objects to be deleted.
	@return Number of objects deleted.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the delete violates the context permissions.
	*******************************************************************************************************************************/
	public static int delete(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		return ComponentAttribute.api.delete(ctx, trans, filter);
	}
	
	/**
	 * All conversions below go through ComponentAttributeMapper, so adding a field means updating
	 * the mapper rather than this class.
	 */
	public Map<String,Object> toMap() {
		return ComponentAttributeMapper.toMap(this);
	}
	
	public void fromBean(ComponentAttributeBean bean) {
		ComponentAttributeMapper.fromBean(bean, this);
	}
	
	public ComponentAttributeBean toBean() {
		return ComponentAttributeMapper.toBean(this);
	}
	
	public void fromMap(Map<String,Object> params) {
		ComponentAttributeMapper.fromMap(params, this);
	}
	
	/**
	 * The table name comes from the implementation chosen at class load, so it may differ between
	 * database types.
	 */
	public static String getTableName() {
		return ComponentAttribute.api.getTableName();
	}
	
	/**
	 * All lookups below run in the database-specific implementation. ParseException here suggests
	 * startTime is text that the implementation parses.
	 */
	public static ComponentAttribute getComponentAttribute(SecurityContext ctx, String compuuid, String key, String startTime) throws SecurityViolation, NonUniqueObjectException, ObjectNotFoundException, SQLException, ParseException {
		return ComponentAttribute.api.getComponentAttribute(ctx, compuuid, key, startTime);
	}
	
	public static List<ComponentAttributeBean> getConcurrentVsePerfUsage(SecurityContext ctx, long start, long stop) throws SecurityViolation, SQLException {
		return ComponentAttribute.api.getConcurrentVsePerfUsage(ctx, start, stop);
	}
	
	public static int getSingleVSEPerfUsage(SecurityContext ctx,  long start, long stop) throws SecurityViolation, SQLException {
		return ComponentAttribute.api.getSingleVSEPerfUsage(ctx, start, stop);
	}
	
	public static List<ComponentAttributeBean>getTrackingByParmType(SecurityContext ctx, AttributeKeyEnum type) throws SecurityViolation, SQLException {
		return ComponentAttribute.api.getTrackingByParmType(ctx, type);
	}

}
