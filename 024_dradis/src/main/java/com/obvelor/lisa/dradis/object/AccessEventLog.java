package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.AccessEventLogBean;
import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.AccessEventLogAPI;
import com.obvelor.lisa.dradis.object.api.AccessEventLogAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogMapper;
import com.obvelor.lisa.dradis.object.api.AccessEventLogMapperEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Persistent form of an access event log row. All database work goes through one shared,
 * database-specific API chosen when the class loads.
 */
public class AccessEventLog extends AccessEventLogBean {
  
  /**
   * The database-specific implementation is chosen once, when the class is loaded, in this order:
   * SQL Server, Oracle, MySQL, DB2, then the default. A change of database type after loading is
   * not picked up, and if more than one check were true the earlier branch would win.
   */
  private static AccessEventLogAPI api = 
    DbUtility.isSQLServer() ? new AccessEventLogAPISqlImpl() :
    DbUtility.isOracle() ? new AccessEventLogAPIOracleImpl() : 
    DbUtility.isMySQL() ? new AccessEventLogAPIMySqlImpl() :
    DbUtility.isDB2() ? new AccessEventLogAPIDB2Impl() : 
    new AccessEventLogAPIDefaultImpl();
  
  /**
   * Filter remembered from the filtering constructors so that update(context) can target the same
   * rows. It stays null for the other constructors, and update(context) then passes a null filter
   * to the API.
   */
  private ComplexFilterBean filter = null;

  /**
   * Constructs a new empty object
   */
  public AccessEventLog() {
    super();
  }
  
  /**
   * Constructs a new object from the specified AccessEventLogBean
   */
  public AccessEventLog(SecurityContext context, AccessEventLogBean accessEventLog) 
  	throws SecurityViolation, SQLException {
    // The context is accepted but not used here. No database access or security check happens; the
    // bean's values are only copied in.
    fromBean(accessEventLog);
  }
  
  /**
   * Constructs a single-row and populates it based upon the provided filter
   */
  public AccessEventLog(SecurityContext context, SimpleFilterBean filter) 
  	throws SecurityViolation, SQLException {
    // The receiver is bound to this object. Each row it is given is copied into this object and it
    // returns false, so the fields reflect the first row it handles.
    api.select(context, filter, new AccessEventLogReceiver(this));
    // The simple filter is wrapped as a complex one so that update(context) has a single filter
    // type to pass on.
    this.filter = new ComplexFilterBean(filter);
  }
  
  /**
   * Constructs a single-row and populates it based upon the provided filter
   */
  public AccessEventLog(SecurityContext context, ComplexFilterBean filter) 
  	throws SecurityViolation, SQLException {
    api.select(context, filter, new AccessEventLogReceiver(this));
    // The caller's filter is kept by reference, so changes the caller makes to it later also
    // change which rows update(context) touches.
    this.filter = filter;
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, SimpleFilterBean filter, 
    AccessEventLogObjectReceiver receiver) throws SecurityViolation, SQLException {
    // Each row is turned into a new AccessEventLog and handed to the caller's receiver, whose
    // boolean result is passed back to the API.
    api.select(context, filter, new AccessEventLogReceiver(receiver));
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, ComplexFilterBean filter, 
    AccessEventLogObjectReceiver receiver) throws SecurityViolation, SQLException {
    api.select(context, filter, new AccessEventLogReceiver(receiver));
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, SimpleFilterBean filter, 
    QueryReceiver receiver) throws SecurityViolation, SQLException {
    // Rows are passed on as raw column maps, without building objects.
    api.select(context, filter, receiver);
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, ComplexFilterBean filter, 
    QueryReceiver receiver) throws SecurityViolation, SQLException {
    api.select(context, filter, receiver);
  }
  
  /**
   * Finds rows within the given transaction and matching the specified filter and processes 
   * them through the specified receiver
   */
  public static void select(SecurityContext context, DbTransactionHandle trans, 
    SimpleFilterBean filter, AccessEventLogObjectReceiver receiver) 
    throws SecurityViolation, SQLException {
    api.select(context, trans, filter, new AccessEventLogReceiver(receiver));
  }
  
  /**
   * Finds rows within the given transaction and matching the specified filter and processes 
   * them through the specified receiver
   */
  public static void select(SecurityContext context, DbTransactionHandle trans, 
    ComplexFilterBean filter, AccessEventLogObjectReceiver receiver) 
    throws SecurityViolation, SQLException {
    api.select(context, trans, filter, new AccessEventLogReceiver(receiver));
  }
  
  /**
   * Finds rows within the given transaction and matching the specified filter and processes 
   * them through the specified receiver
   */
  public static void select(SecurityContext context, DbTransactionHandle trans, 
    SimpleFilterBean filter, QueryReceiver receiver) 
    throws SecurityViolation, SQLException {
    api.select(context, trans, filter, receiver);
  }
  
  /**
   * Finds rows within the given transaction and matching the specified filter and processes 
   * them through the specified receiver
   */
  public static void select(SecurityContext context, DbTransactionHandle trans, 
    ComplexFilterBean filter, QueryReceiver receiver) 
    throws SecurityViolation, SQLException {
    api.select(context, trans, filter, receiver);
  }

  /**
   * Inserts a new row into the table from this object
   */
  public void add(SecurityContext context) 
    throws SecurityViolation, DuplicateObjectException, SQLException {
    // The row values come from this object's current fields at the time of the call.
    Map<String, Object>map = toMap();
    api.add(context, map);
  }
  
  /**
   * Inserts a new row into the table from the specified map
   */
  public static void add(SecurityContext context, Map<String, Object>map) 
    throws SecurityViolation, DuplicateObjectException, SQLException {
    api.add(context, map);
  }

  /**
   * Inserts a new row into the table in the context of the given transaction from
   * this object
   */
  public void add(SecurityContext context, DbTransactionHandle trans) 
    throws SecurityViolation, DuplicateObjectException, SQLException {
    Map<String, Object>map = toMap();
    api.add(context, trans, map);
  }
  
  /**
   * Inserts a new row into the table in the context of the given transaction from
   * the specified map
   */
  public void add(SecurityContext context, Map<String, Object>map, DbTransactionHandle trans) 
    throws SecurityViolation, DuplicateObjectException, SQLException {
    // Uses only the given map; this object's own fields are not read.
    api.add(context, trans, map);
  }
  
  /**
   * Update the table row to match this object
   */
  public void update(SecurityContext context) 
  	throws SecurityViolation, SQLException {
    Map<String, Object>map = toMap();
    // Relies on the filter saved by a filtering constructor. For objects built any other way that
    // filter is null.
    api.update(context, filter, map);
  }
  
  /**
   * Update the table rows that matches the filter to match this object
   */
  public void update(SecurityContext context, SimpleFilterBean filter) 
    throws SecurityViolation, SQLException {
    Map<String, Object>map = toMap();
    // The filter is used only for this call; the saved filter is left unchanged.
    api.update(context, filter, map);
  }
  
  /**
   * Update the table rows that matches the filter to match this object
   */
  public void update(SecurityContext context, ComplexFilterBean filter) 
    throws SecurityViolation, SQLException {
    Map<String, Object>map = toMap();
    api.update(context, filter, map);
  }
  
  /**
   * Update the table rows that matches the filter to match specified map
   */
  public void update(SecurityContext context, SimpleFilterBean filter, Map<String, Object>map) 
    throws SecurityViolation, SQLException {
    api.update(context, filter, map);
  }
  
  /**
   * Update the table rows that matches the filter to match specified map
   */
  public void update(SecurityContext context, ComplexFilterBean filter, Map<String, Object>map) 
    throws SecurityViolation, SQLException {
    api.update(context, filter, map);
  }
  
  /**
   * Update the table rows within given transaction that matches the filter to match this object
   */
  public void update(SecurityContext context, DbTransactionHandle trans, 
  	SimpleFilterBean filter) throws SecurityViolation, SQLException {
    Map<String, Object>map = toMap();
    api.update(context, trans, filter, map);
  }
  
  /**
   * Update the table rows within given transaction that matches the filter to 
   * match specified map
   */
  public void update(SecurityContext context, DbTransactionHandle trans, 
    SimpleFilterBean filter, Map<String, Object>map) 
    throws SecurityViolation, SQLException {
    api.update(context, trans, filter, map);
  }
  
  /**
   * Update the table rows within given transaction that matches the filter to match this object
   */
  public void update(SecurityContext context, DbTransactionHandle trans, 
  	ComplexFilterBean filter) throws SecurityViolation, SQLException {
    Map<String, Object>map = toMap();
    api.update(context, trans, filter, map);
  }
  
  /**
   * Update the table rows within given transaction that matches the filter to 
   * match specified map
   */
  public void update(SecurityContext context, DbTransactionHandle trans, 
    ComplexFilterBean filter, Map<String, Object>map) 
    throws SecurityViolation, SQLException {
    api.update(context, trans, filter, map);
  }
  
  /**
   * Deletes the row(s) that match the filter from the database
   */
  public static int delete(SecurityContext context, SimpleFilterBean filter) 
  	throws SecurityViolation, SQLException {
    // Returns the count that the API reports for the delete.
    return api.delete(context, filter);
  }
  
  /**
   * Deletes the row(s) that match the filter from the database
   */
  public static int delete(SecurityContext context, ComplexFilterBean filter) 
    throws SecurityViolation, SQLException {
    return api.delete(context, filter);
  }
  
  /**
   * Deletes the row(s) within the given transaction that match the filter from the database
   */
  public static int delete(SecurityContext context, DbTransactionHandle trans, SimpleFilterBean filter) 
    throws SecurityViolation, SQLException {
    return api.delete(context, trans, filter);
  }
  
  /**
   * Deletes the row(s) within the given transaction that match the filter from the database
   */
  public static int delete(SecurityContext context, DbTransactionHandle trans, ComplexFilterBean filter) 
    throws SecurityViolation, SQLException {
    return api.delete(context, trans, filter);
  }
  
  /**
   *  Map the generated data bean object to a map
   */
  public Map<String, Object> toMap() {
    // The same mapper is used for both directions, so the keys produced here match what fromMap
    // reads back.
    return AccessEventLogMapper.toMap(this);
  }

  /**
   *  Map the provided bean object into this data object
   */
  public void fromBean(AccessEventLogBean accessEventLogBean) {
    AccessEventLogMapper.fromBean(accessEventLogBean, this);
  }

  /**
   *  Map this data object into a generated data bean object
   */
  public AccessEventLogBean toBean() {
    return AccessEventLogMapper.toBean(this);
  }

  /**
   *  Map this data object into a custom data bean object
   */
  public AccessEventLogBeanEx toBeanEx() {
    return AccessEventLogMapperEx.toBeanEx(this);
  }

  /**
   *  Map the provided map into this data object
   */
  public void fromMap(Map<String, Object> map) {
    AccessEventLogMapper.fromMap(map, this);
  }

  /**
   *  Returns the table name
   */
  public static String getTableName() {
    return api.getTableName();
  }

  /**
   * Get List of concurrent users between the given timestamps
   */
  public static List<AccessEventLogBeanEx> getConcurrentUsersList(SecurityContext context, 
    long beginTS, long endTS)
    throws SecurityViolation, SQLException {
    // The timestamps are passed to the API unchanged; their unit and whether the bounds are
    // inclusive are decided there.
    return api.getConcurrentUsersList(context, beginTS, endTS);
  }
}
