package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.AccessEventLogExBean;
import com.obvelor.lisa.dradis.client.AccessEventLogExBeanEx;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExAPI;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExMapper;
import com.obvelor.lisa.dradis.object.api.AccessEventLogExMapperEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistent form of an extended access event log row, with the same structure as AccessEventLog
 * plus extra reporting queries.
 */
public class AccessEventLogEx extends AccessEventLogExBean {
  
  /**
   * Chosen once at class load, checking SQL Server, Oracle, MySQL and DB2 in that order before
   * falling back to the default.
   */
  private static AccessEventLogExAPI api = 
    DbUtility.isSQLServer() ? new AccessEventLogExAPISqlImpl() :
    DbUtility.isOracle() ? new AccessEventLogExAPIOracleImpl() : 
    DbUtility.isMySQL() ? new AccessEventLogExAPIMySqlImpl() :
    DbUtility.isDB2() ? new AccessEventLogExAPIDB2Impl() : 
    new AccessEventLogExAPIDefaultImpl();

  /**
   * Remembered only by the filtering constructors; it is null otherwise.
   */
  private ComplexFilterBean filter = null;

  /**
   * Constructs a new empty object
   */
  public AccessEventLogEx() {
    super();
  }
  
  /**
   * Constructs a new object from the specified AccessEventLogExBean
   */
  public AccessEventLogEx(SecurityContext context, AccessEventLogExBean accessEventLogEx) 
  	throws SecurityViolation, SQLException {
    // The context is not used; the bean's values are only copied in.
    fromBean(accessEventLogEx);
  }
  
  /**
   * Constructs a single-row and populates it based upon the provided filter
   */
  public AccessEventLogEx(SecurityContext context, SimpleFilterBean filter) 
  	throws SecurityViolation, SQLException {
    // Fills this object from the matching row and then keeps the filter, converted to the complex
    // form.
    api.select(context, filter, new AccessEventLogExReceiver(this));
    this.filter = new ComplexFilterBean(filter);
  }
  
  /**
   * Constructs a single-row and populates it based upon the provided filter
   */
  public AccessEventLogEx(SecurityContext context, ComplexFilterBean filter) 
  	throws SecurityViolation, SQLException {
    api.select(context, filter, new AccessEventLogExReceiver(this));
    // Kept by reference, not copied.
    this.filter = filter;
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, SimpleFilterBean filter, 
    AccessEventLogExObjectReceiver receiver) throws SecurityViolation, SQLException {
    // Each row becomes a new AccessEventLogEx passed to the caller's receiver.
    api.select(context, filter, new AccessEventLogExReceiver(receiver));
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, ComplexFilterBean filter, 
    AccessEventLogExObjectReceiver receiver) throws SecurityViolation, SQLException {
    api.select(context, filter, new AccessEventLogExReceiver(receiver));
  }
  
  /**
   * Finds rows matching the specified filter and processes them through the
   * specified receiver
   */
  public static void select(SecurityContext context, SimpleFilterBean filter, 
    QueryReceiver receiver) throws SecurityViolation, SQLException {
    // Rows are delivered as raw column maps.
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
    SimpleFilterBean filter, AccessEventLogExObjectReceiver receiver) 
    throws SecurityViolation, SQLException {
    api.select(context, trans, filter, new AccessEventLogExReceiver(receiver));
  }
  
  /**
   * Finds rows within the given transaction and matching the specified filter and processes 
   * them through the specified receiver
   */
  public static void select(SecurityContext context, DbTransactionHandle trans, 
    ComplexFilterBean filter, AccessEventLogExObjectReceiver receiver) 
    throws SecurityViolation, SQLException {
    api.select(context, trans, filter, new AccessEventLogExReceiver(receiver));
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
   *  Map the generated data bean object to a map
   */
  public Map<String, Object> toMap() {
    return AccessEventLogExMapper.toMap(this);
  }

  /**
   *  Map the provided bean object into this data object
   */
  public void fromBean(AccessEventLogExBean accessEventLogExBean) {
    AccessEventLogExMapper.fromBean(accessEventLogExBean, this);
  }

  /**
   *  Map this data object into a generated data bean object
   */
  public AccessEventLogExBean toBean() {
    return AccessEventLogExMapper.toBean(this);
  }

  /**
   *  Map this data object into a custom data bean object
   */
  public AccessEventLogExBeanEx toBeanEx() {
    return AccessEventLogExMapperEx.toBeanEx(this);
  }

  /**
   *  Map the provided map into this data object
   */
  public void fromMap(Map<String, Object> map) {
    AccessEventLogExMapper.fromMap(map, this);
  }

  /**
   *  Returns the table name
   */
  public static String getTableName() {
    return api.getTableName();
  }

  /**
   * Get List of concurrent role usage
   */
  public static List<AccessEventLogExBean> getConcurrentRoleList(SecurityContext context, 
    long beginTS, long endTS)
    throws SecurityViolation, SQLException {
    return api.getConcurrentRoleList(context, beginTS, endTS);
  }

  /**
   * Get List of concurrent role usage registry based
   */
  public static List<AccessEventLogExBean> getConcurrentRoleByReg(SecurityContext context, 
    long beginTS, long endTS)
    throws SecurityViolation, SQLException {
    return api.getConcurrentRoleByReg(context, beginTS, endTS);
  }

  /**
   * Get List of components
   */
  public static List<String> getComponentList(SecurityContext context, 
    long beginTS, long endTS)
    throws SecurityViolation, SQLException {
    return api.getComponentList(context, beginTS, endTS);
  }

  /**
   * Get List of sessions
   */
  public static List<AccessEventLogExBeanEx> getSessionList(SecurityContext context, 
    long beginTS, long endTS)
    throws SecurityViolation, SQLException {
    return api.getSessionList(context, beginTS, endTS);
  }

  /**
   * Get number of components used
   */
  public static List<AccessEventLogExBeanEx> getComponentCounts(SecurityContext context, 
    long beginTS, long endTS, String regUuid, String userId, String licType)
    throws SecurityViolation, SQLException {
    // regUuid, userId and licType are passed through unchanged; how nulls are handled is left to
    // the API.
    return api.getComponentCounts(context, beginTS, endTS, regUuid, userId, licType);
  }

  /**
   * Get registry role list
   */
  public static Set<String> getRegistryRoleList(SecurityContext context, 
    long beginTS, long endTS, String licType)
    throws SecurityViolation, SQLException {
    // Returns a Set, so the API decides how duplicate roles are merged.
    return api.getRegistryRoleList(context, beginTS, endTS, licType);
  }

}
