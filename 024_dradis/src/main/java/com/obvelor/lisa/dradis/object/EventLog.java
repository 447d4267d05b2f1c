package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.EventLogBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.EventLogAPI;
import com.obvelor.lisa.dradis.object.api.EventLogAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.EventLogAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.EventLogAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.EventLogAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.EventLogAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.EventLogMapper;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.Map;

/**
 * Database-facing EventLog object. The work is delegated to an EventLogAPI chosen by database type
 * when the class loads.
 */
public class EventLog extends EventLogBean {

	/**
	 * The implementation is chosen once when the class loads, in the order shown, and anything
	 * unmatched uses the default implementation.
	 */
	private static EventLogAPI api =
		DbUtility.isSQLServer() ? new EventLogAPISqlImpl() :
		DbUtility.isOracle() ? new EventLogAPIOracleImpl() :
		DbUtility.isMySQL() ? new EventLogAPIMySqlImpl() :
		DbUtility.isDB2() ? new EventLogAPIDB2Impl() :
		new EventLogAPIDefaultImpl();
	/**
	 * The filter kept by a filter constructor, used by update(ctx). It is null for objects made
	 * empty or from a bean.
	 */
	private ComplexFilterBean filter = null;

	public EventLog() {
		super();
	}

	/**
	 * Copies the bean's values without touching the database. The context is not used, and no
	 * filter is kept.
	 */
	public EventLog(SecurityContext ctx, EventLogBean bean) throws SecurityViolation, SQLException {
		this.fromBean(bean);
	}
	
	/**
	 * Fills this object from whatever rows match, with no uniqueness check. With no match, the
	 * fields keep their defaults; with several, each row overwrites the last.
	 */
	public EventLog(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		EventLog.api.select(ctx, filter,  new EventLogReceiver(this));
		this.filter = new ComplexFilterBean(filter);
	}
	
	/**
	 * Unlike ComponentAttribute, this constructor ignores the row count: it neither rejects zero
	 * matches nor several.
	 */
	public EventLog(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		EventLog.api.select(ctx, filter, new EventLogReceiver(this));
		// The caller's filter is kept by reference, so changing it later changes which rows
		// update(ctx) targets.
		this.filter = filter;
	}
	
	/*******************************************************************************************************************************
	This version of select executes a search of the database given a simple filter defining a specific object.
	@param ctx Dradis security context appropriate for this search.
	@param filter Defines a specific object to search for.
	@param p EventLogObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, SimpleFilterBean filter, EventLogObjectReceiver p) throws SecurityViolation, SQLException {
		// Each row becomes a new EventLog handed to p.
		EventLog.api.select(ctx, filter, new EventLogReceiver(p));
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a complex filter that may define a group of objects rather than a
	specific object.
	@param ctx Dradis security context appropriate for this search.
	@param filter Defines a group of objects to search for.
	@param p EventLogObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, ComplexFilterBean filter, EventLogObjectReceiver p) throws SecurityViolation, SQLException {
		EventLog.api.select(ctx, filter, new EventLogReceiver(p));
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
		EventLog.api.select(ctx, filter, r);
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
		EventLog.api.select(ctx, filter, r);
	}
	
	/*******************************************************************************************************************************
	This version of select executes a search of the database given a simple filter defining a specific object.  The query executes
	within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for this search.
	@param trans DbTransactionHandle that encapsulates the database transaction in which to execute the query.
	@param filter Defines a specific object to search for.
	@param p EventLogObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter, EventLogObjectReceiver p) throws SecurityViolation, SQLException {
		EventLog.api.select(ctx, trans, filter, new EventLogReceiver(p));
	}

	/*******************************************************************************************************************************
	This version of select executes a search of the database given a complex filter that may define a group of objects rather than a
	specific object.  The query executes within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for this search.
	@param trans DbTransactionHandle that encapsulates the database transaction in which to execute the query.
	@param filter Defines a group of objects to search for.
	@param p EventLogObjectReceiver to receive the values found by the search.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the search violates the context permissions.
	*******************************************************************************************************************************/
	public static void select(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter, EventLogObjectReceiver p) throws SecurityViolation, SQLException {
		EventLog.api.select(ctx, trans, filter, new EventLogReceiver(p));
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
		EventLog.api.select(ctx, trans, filter, r);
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
		EventLog.api.select(ctx, trans, filter, r);
	}
	
	/*******************************************************************************************************************************
	This method adds a new object to the database containing the current values as defined in the EventLog object on which
	it is called.
	@param ctx Dradis security context appropriate for the add.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public void add(SecurityContext ctx) throws SecurityViolation, DuplicateObjectException, SQLException {
		// The values are captured at the moment of the call, so later changes to this object are
		// not part of the add.
		Map<String,Object> data = this.toMap();
		EventLog.api.add(ctx, data);
	}
	
	/*******************************************************************************************************************************
	This version of add allows the user to execute the add of a new object to the database with explicitly defined values rather
	than the current values in the EventLog object.
	@param ctx Dradis security context appropriate for the add.
	@param data A Map of String keys and Object values that fully define and object.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public static void add(SecurityContext ctx, Map<String,Object> data) throws SecurityViolation, DuplicateObjectException, SQLException {
		EventLog.api.add(ctx, data);
	}
	
	/*******************************************************************************************************************************
	This method adds a new object to the database containing the current values as defined in the EventLog object on which
	it is called.  The add is performed within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for the add.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the add.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public void add(SecurityContext ctx, DbTransactionHandle trans) throws SecurityViolation, DuplicateObjectException, SQLException {
		Map<String,Object> data = this.toMap();
		EventLog.api.add(ctx, trans, data);
	}
	
	/*******************************************************************************************************************************
	This version of add allows the user to execute the add of a new object to the database with explicitly defined values rather
	than the current values in the EventLog object.  The add is performed within the scope of an existing database transaction.
	@param ctx Dradis security context appropriate for the add.
	@param data A Map of String keys and Object values that fully define and object.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the add.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the add violates the context permissions.
	@throws DuplicateObjectException if an object with the same values already exists in the database.
	*******************************************************************************************************************************/
	public void add(SecurityContext ctx, Map<String,Object> data, DbTransactionHandle trans) throws SecurityViolation, DuplicateObjectException, SQLException {
		// This instance method ignores this object's values and adds only the given map.
		EventLog.api.add(ctx, trans, data);
	}
	
	/*******************************************************************************************************************************
	This method updates the object from which is was originally created with any unique key values in the EventLog object
	on which it is called.
	@param ctx Dradis security context appropriate for the update.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx) throws SecurityViolation, SQLException {
		// There is no null check on the stored filter here. For objects built empty or from a
		// bean, a null filter is passed on to the api.
		Map<String,Object> data = toMap();
		EventLog.api.update(ctx, this.filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the EventLog object on which the update will be called.
	@param ctx Dradis security context appropriate for the update.
	@param filter SimpleFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		// The given filter is used only for this call and is not stored.
		EventLog.api.update(ctx, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the EventLog object on which the update will be called.
	@param ctx Dradis security context appropriate for the update.
	@param filter ComplexFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		EventLog.api.update(ctx, filter, data);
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
		EventLog.api.update(ctx, filter, data);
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
		EventLog.api.update(ctx, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the EventLog object on which the update will be called.  The update is performed within the scope of an existing database
	transaction.
	@param ctx Dradis security context appropriate for the update.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the update.
	@param filter SimpleFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, DbTransactionHandle trans, SimpleFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		EventLog.api.update(ctx, trans, filter, data);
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
		EventLog.api.update(ctx, trans, filter, data);
	}
	
	/*******************************************************************************************************************************
	This version of update defines a new filter for the object to be updated along with the values with which it will be updated in
	the EventLog object on which the update will be called.  The update is performed within the scope of an existing database
	transaction.
	@param ctx Dradis security context appropriate for the update.
	@param trans DbTransactionHandle that encapsulates the database transaction within which to execute the update.
	@param filter ComplexFilterBean defining the object to be updated.
	@throws SQLException if a database exception occurs.
	@throws SecurityViolation if the update violates the context permissions.
	*******************************************************************************************************************************/
	public void update(SecurityContext ctx, DbTransactionHandle trans, ComplexFilterBean filter) throws SecurityViolation, SQLException {
		Map<String,Object> data = this.toMap();
		EventLog.api.update(ctx, trans, filter, data);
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
		EventLog.api.update(ctx, trans, filter, data);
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
		// Every row matching the filter is deleted, and the count is returned.
		return EventLog.api.delete(ctx, filter);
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
		return EventLog.api.delete(ctx, filter);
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
		return EventLog.api.delete(ctx, trans, filter);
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
		return EventLog.api.delete(ctx, trans, filter);
	}
	
	/**
	 * Conversions go through EventLogMapper, so field changes belong in the mapper.
	 */
	public Map<String,Object> toMap() {
		return EventLogMapper.toMap(this);
	}
	
	public void fromBean(EventLogBean bean) {
		EventLogMapper.fromBean(bean, this);
	}
	
	public EventLogBean toBean() {
		return EventLogMapper.toBean(this);
	}
	
	public void fromMap(Map<String,Object> params) {
		EventLogMapper.fromMap(params, this);
	}
	
	public static String getTableName() {
		return EventLog.api.getTableName();
	}
	
	/**
	 * These lookups run in the database-specific implementation chosen when the class loads.
	 */
	public static EventLog getComponentEvent(SecurityContext ctx, EventLogBean elb) throws SecurityViolation, SQLException{
		return EventLog.api.getComponentEvent(ctx, elb);
	}
	
	public static EventLog getComponentRelationshipEvent(SecurityContext ctx, String compUuid, String eventTime) throws SecurityViolation, SQLException{
		return EventLog.api.getComponentRelationshipEvent(ctx, compUuid, eventTime);
	}
	
}
