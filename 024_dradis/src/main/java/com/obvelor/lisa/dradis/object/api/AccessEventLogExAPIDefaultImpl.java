/*
 * Answers read-only reporting queries over the access event log view: which license roles were
 * held concurrently, which components ran, and per-registry session and component counts within a
 * time window. Each method turns the window's epoch bounds into database timestamp text and builds
 * one SQL string. It runs that string through DbUtility.select with a receiver that turns each row
 * into a bean or string, collects them in a local list or set, and returns that collection.
 * Failures are logged and rethrown unchanged. Text arguments are quote-escaped, and backslashes
 * are also doubled when the instance is the MySQL subclass.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogExBean;
import com.obvelor.lisa.dradis.client.AccessEventLogExBeanEx;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.db.Views;
import com.obvelor.lisa.dradis.object.AccessEventLogEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AccessEventLogExAPIDefaultImpl extends ObjectReadAPIImpl implements AccessEventLogExAPI {
    private static Logger log = Logger.getLogger(AccessEventLogExAPIDefaultImpl.class);

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Null passes through as null; for example O'Neil becomes O''Neil, which the database
        // reads back as O'Neil inside a '...' literal.
        return value == null ? null : value.replace("'", "''");
    }

    // MySQL also treats the backslash as an escape character inside string literals
    private String escapeSqlLiteralForDb(String value) {
        // The instanceof test makes this branch depend on the runtime subclass: only
        // AccessEventLogExAPIMySqlImpl, or a subclass of it, doubles backslashes first, so a\b'x
        // becomes a\\b''x there but a\b''x for the Oracle and SQL variants.
        if (value != null && this instanceof AccessEventLogExAPIMySqlImpl) {
            value = value.replace("\\", "\\\\");
        }
        return escapeSqlLiteral(value);
    }

    @Override
	public String getTableName() {
        return Views.ACCESS_EVENT_LOG_EX;
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.dradis.object.api.AccessEventLogExAPI#getConcurrentRoleList(com.obvelor.lisa.dradis.security.SecurityContext, long, long)
     */
    @Override
	public List<AccessEventLogExBean> getConcurrentRoleList(SecurityContext context, long beginTS, long endTS)
        throws SecurityViolation, SQLException {
        // Both bounds are spliced into the SQL without surrounding quotes, so the converter's
        // output has to be a complete timestamp expression for the target database.
        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);

        // get all the license role within the time period and curr role is not end before start_tm (ie overlap)
        String sql = "select lic_role_id, v1.reg_uuid, user_id, comp_name, host_name, start_tm, end_tm from " + Views.ACCESS_EVENT_LOG_EX + " v1 " +
            "where exists (select 1 from " + Views.ACCESS_EVENT_LOG_EX + " v2 " +
                "where ( " +
                "not ((v1.end_tm < " + beginTimestamp + ") or (v1.start_tm > " + endTimestamp + ")) " +
                "and (v1.lic_role_id = v2.lic_role_id) " +
                "and (v1.access_event_uuid != v2.access_event_uuid) " +
                "and (not ((v1.end_tm < v2.start_tm) or (v1.start_tm > v2.end_tm))) " +
                ")) " +
            "order by lic_role_id, start_tm";

        log.debug("getConcurrentRoleList, the query is " + sql);
        // Captured by the anonymous receiver below, hence final; rows are appended in the query's
        // sort order.
        final List<AccessEventLogExBean> accessEvtViewList = new ArrayList<AccessEventLogExBean>();
        
        try {
            DbUtility.select(context, sql, new QueryReceiver() {
                    public boolean receive(Map<String, Object> row) {
                        AccessEventLogEx accessEventView = new AccessEventLogEx();
                        // Each row map is loaded into a fresh AccessEventLogEx and then converted,
                        // so the bean's fields come from the row's column names.
                        accessEventView.fromMap(row);        
                        AccessEventLogExBean accessEventViewBean = accessEventView.toBean();
                        accessEvtViewList.add(accessEventViewBean);
                        return true;
                    }
                });
            log.debug("Get concurrent role list for a given timeframe query executed successfully");        
            return accessEvtViewList;
        } catch (SecurityViolation sv) {
            log.error("Error executing get concurrent role list for a given timeframe.", sv);
            throw(sv);
        } catch (SQLException sqle) {
            // The full SQL text is logged, including the spliced timestamps, so the failing
            // statement can be rerun by hand; the same exception object is then rethrown.
            log.error("getConcurrentRoleList, Error executing get concurrent role list for a given timeframe: " + sql);
            log.error("SQLException: " + sqle.getMessage(), sqle);
            throw(sqle);
        }
    }
      
    /* (non-Javadoc)
     * @see com.obvelor.lisa.dradis.object.api.AccessEventLogExAPI#getConcurrentRoleByReg(com.obvelor.lisa.dradis.security.SecurityContext, long, long)
     */
    @Override
	public List<AccessEventLogExBean> getConcurrentRoleByReg(SecurityContext context, long beginTS, long endTS)
        throws SecurityViolation, SQLException {
        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);
        
        // Unlike getConcurrentRoleList, the window test here needs v1's start or its end to fall
        // inside the window, with inclusive BETWEEN bounds: for a 09:00-10:00 window, an event
        // 08:00-11:00 matches neither test and is left out, while 09:30-11:00 is kept. Same-role,
        // different-event overlap is then required as before, and results are also ordered by
        // registry.
        String sql = "select lic_role_id, v1.reg_uuid, user_id, comp_name, host_name, start_tm, end_tm from " + Views.ACCESS_EVENT_LOG_EX + " v1 " +
            "where exists (select 1 from " + Views.ACCESS_EVENT_LOG_EX + " v2 " +
                "where (" +
                "(v1.start_tm between " + beginTimestamp + " and " + endTimestamp + ") " +
                "or (v1.end_tm between " + beginTimestamp + " and " + endTimestamp + ")" +
                ") " +
                "and (v1.lic_role_id = v2.lic_role_id) " +
                "and (v1.access_event_uuid != v2.access_event_uuid) " +
                "and (not ((v1.end_tm < v2.start_tm) or (v1.start_tm > v2.end_tm))) " +
                ") " +
            "order by lic_role_id, v1.reg_uuid, start_tm";

        log.debug("getConcurrentRoleList, the query is " + sql);
        final List<AccessEventLogExBean> accessEvtViewList = new ArrayList<AccessEventLogExBean>();
        
        try {
            DbUtility.select(context, sql, new QueryReceiver() {
                    public boolean receive(Map<String, Object> row) {
                        AccessEventLogEx accessEventView = new AccessEventLogEx();
                        accessEventView.fromMap(row);        
                        AccessEventLogExBean accessEventViewBean = accessEventView.toBean();
                        accessEvtViewList.add(accessEventViewBean);
                        return true;
                    }
                });
            log.debug("Get concurrent role list grouped by registry query executed successfully");        
            return accessEvtViewList;
        } catch (SecurityViolation sv) {
            log.error("Error executing get concurrent role list grouped by registry.", sv);
            throw(sv);
        } catch (SQLException sqle) {
            log.error("getConcurrentRoleByReg, Error executing get concurrent role list grouped by registry: " + sql);
            log.error("SQLException: " + sqle.getMessage(), sqle);
            throw(sqle);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.obvelor.lisa.dradis.object.api.AccessEventLogExAPI#getComponentList(com.obvelor.lisa.dradis.security.SecurityContext, long, long)
	 */
	@Override
	public List<String> getComponentList(SecurityContext context, long beginTS, long endTS) throws SecurityViolation, SQLException {
        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);
               
        // get all components within time period whose role is not end before start_tm (ie, overlap)
        String sql = "select distinct(comp_name) from access_event_log_ex where (not ((end_tm < " + beginTimestamp + ") " +
            "or (start_tm > " + endTimestamp + ")" +
            ") " +
            ") " +
            "order by comp_name";
        
        log.debug("getComponentList, the query is " + sql);
        final List<String> componentList = new ArrayList<String>();
        
        try {
            DbUtility.select(context, sql, new QueryReceiver() {                    
                    public boolean receive(Map<String, Object> row) {        
                        // Only comp_name is read here; no domain object is built because the query
                        // returns a single column.
                        componentList.add(DbTypeConverter.getRowStringValue(row, "comp_name"));
                        return true;
                    }
                });
            log.debug("Get component list for time period query executed successfully");
            return componentList;
        } catch (SecurityViolation sv) {
            log.error("Error executing get component list for time period.", sv);
            throw(sv);
        } catch (SQLException sqle) {
            log.error("getComponentList, Error executing get component list for time period: " + sql);
            log.error("SQLException: " + sqle.getMessage(), sqle);
            throw(sqle);
        }
	}
	
	@Override
	public List<AccessEventLogExBeanEx> getSessionList(SecurityContext context, long beginTS, long endTS)
	throws SecurityViolation, SQLException {
	    String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
	    String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);

	    // count sessions for each registry, user and role within time period whose role is not end before start_tm (ie, overlap)
	    String sql = "select reg_uuid, user_id, lic_role_id, count(user_id) as count from access_event_log_ex where (not ((end_tm < " + beginTimestamp + ") " +
	        "or (start_tm > " + endTimestamp + ")" +
	        ") " +
	        ") " +
	        "group by reg_uuid, user_id, lic_role_id";

	    log.debug("getSessionList, the query is " + sql);
	    final List<AccessEventLogExBeanEx> accessEvtViewList = new ArrayList<AccessEventLogExBeanEx>();

	    try {
	        DbUtility.select(context, sql, new QueryReceiver() {
	            @Override
				public boolean receive(Map<String, Object> row) {
	                AccessEventLogEx accessEventView = new AccessEventLogEx();
	                accessEventView.fromMap(row);
	                AccessEventLogExBeanEx beanEx = accessEventView.toBeanEx();
	                // count is not one of the mapped event fields, so it is copied separately;
	                // casting to Number accepts whatever numeric type the JDBC driver returns for
	                // COUNT, such as Long or BigDecimal, and longValue() normalizes it.
	                if (row.containsKey("count")) {
	                    Object countValue = row.get("count");
	                    beanEx.setCount(((Number)countValue).longValue());
	                }
	                accessEvtViewList.add(beanEx);
	                return true;
	            }
	        });
	        log.debug("Get session list for time period query executed successfully");
	        return accessEvtViewList;
	    } catch (SecurityViolation sv) {
	        log.error("Error executing get session list for time period.", sv);
	        throw(sv);
	    } catch (SQLException sqle) {
	        log.error("getSessionList, Error executing get session list for time period: " + sql);
	        log.error("SQLException: " + sqle.getMessage(), sqle);
	        throw(sqle);
	    }
	}

	/* 
	 *  (non-Javadoc)
	 * @see com.obvelor.lisa.dradis.object.api.AccessEventLogExAPI#getComponentCounts(com.obvelor.lisa.dradis.security.SecurityContext, long, long, java.lang.String, java.lang.String, java.lang.String)
	 */	
	@Override
	public List<AccessEventLogExBeanEx> getComponentCounts(SecurityContext context, long beginTS, long endTS,
	    String regUuid, String userId, String licType)
	throws SecurityViolation, SQLException {
	    String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
	    String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);

	    // get component count for the given registry, user and role within time period and curr role not end before start_tm (ie, overlap)
	    String sql = "select comp_name, count(comp_name) as count from access_event_log_ex where reg_uuid='" + escapeSqlLiteralForDb(regUuid) + "' " +
	        "and user_id='" + escapeSqlLiteralForDb(userId) + "' " +
	        "and lic_role_id='" + escapeSqlLiteralForDb(licType) + "' " +
	        "and (" +
	        "not (" +
	        "(end_tm < " + beginTimestamp + ") " +
	        "or (start_tm > " + endTimestamp + ")" +
	        ")" +
	        ") " +
	        "group by comp_name";

	    log.debug("getComponentCounts, the query is " + sql);
	    final List<AccessEventLogExBeanEx> accessEvtViewList = new ArrayList<AccessEventLogExBeanEx>();

	    try {
	        DbUtility.select(context, sql, new QueryReceiver() {
	            @Override
				public boolean receive(Map<String, Object> row) {
	                AccessEventLogEx accessEventView = new AccessEventLogEx();
	                accessEventView.fromMap(row);
	                AccessEventLogExBeanEx beanEx = accessEventView.toBeanEx();
	                // Same count handling as in getSessionList; here each bean's count is the
	                // number of overlapping events for its component.
	                if (row.containsKey("count")) {
	                    Object countValue = row.get("count");
	                    beanEx.setCount(((Number)countValue).longValue());
	                }
	                accessEvtViewList.add(beanEx);
	                return true;
	            }
	        });
	        log.debug("Get component counts for time period query executed successfully");
	        return accessEvtViewList;
	    } catch (SecurityViolation sv) {
	        log.error("Error executing get component counts for time period.", sv);
	        throw(sv);
	    } catch (SQLException sqle) {
	        log.error("getComponentCounts, Error executing get component counts for time period: " + sql);
	        log.error("SQLException: " + sqle.getMessage(), sqle);
	        throw(sqle);
	    }
	}
	
    /* (non-Javadoc)
     * @see com.obvelor.lisa.dradis.object.api.AccessEventLogExAPI#getRegistryRoleList(com.obvelor.lisa.dradis.security.SecurityContext, long, long, java.lang.String)
     */
    @Override
    public Set<String> getRegistryRoleList(SecurityContext context, long beginTS, long endTS, String licType) throws SecurityViolation, SQLException {

        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);

        // get the list of comp_names that ran within time period and lic type
        String sql = "select comp_name from component c inner join " +
            "( select distinct(reg_uuid) from access_event_log_ex where (not ((end_tm < " + beginTimestamp + ") " +
                "or (start_tm > " + endTimestamp + ")" + ")" +
                ") " +
                "and lic_role_id = '" + escapeSqlLiteralForDb(licType) + "'" +
                ") v " + 
            "on c.comp_uuid=v.reg_uuid " +
            "order by comp_name";


        log.debug("getComponentCounts, the query is " + sql);
        // The HashSet drops duplicate names and does not keep the ORDER BY comp_name ordering, so
        // callers get an unordered set.
        final Set<String> registryList = new HashSet<String>();

        try {
            DbUtility.select(context, sql, new QueryReceiver() {
                @Override
                public boolean receive(Map<String, Object> row) {
                    // Rows without a comp_name key are skipped; the value is cast directly to
                    // String.
                    if (row.containsKey("comp_name")) {
                        registryList.add((String)row.get("comp_name"));
                    }
                    return true;
                }
            });
            log.debug("Get registry list of role usage for time period query executed successfully");
            return registryList;
        } catch (SecurityViolation sv) {
            log.error("Error executing get registry list of role usage for time period.", sv);
            throw(sv);
        } catch (SQLException sqle) {
            log.error("getRegistryRoleList, Error executing get registry list of role usage for time period: " + sql);
            log.error("SQLException: " + sqle.getMessage(), sqle);
            throw(sqle);
        }
    }
    
}
