/*
 * Queries the component attribute table through DbUtility and returns rows as ComponentAttribute
 * objects or lists of ComponentAttributeBean. Each query method builds its SQL by string
 * concatenation. It takes column names from ComponentAttributeColumns and timestamp literals from
 * DbTypeConverter, then passes a QueryReceiver that turns each row map into a bean through
 * ComponentAttribute.fromMap and toBean. Two methods treat rows keyed VSE_PERFORMANCE with string
 * value '1' as active intervals and test whether they overlap a time window. Exceptions that are
 * caught are logged and rethrown unchanged.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AttributeKeyEnum;
import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
import com.obvelor.lisa.dradis.client.ComponentAttributeColumns;
import com.obvelor.lisa.dradis.client.NonUniqueObjectException;
import com.obvelor.lisa.dradis.client.ObjectNotFoundException;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.db.Tables;
import com.obvelor.lisa.dradis.object.ComponentAttribute;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ComponentAttributeAPIDefaultImpl extends ObjectAPIImpl implements ComponentAttributeAPI {
    /**
     * One static logger is shared by all instances, and the anonymous receivers reach it through
     * the class name.
     */
    private static Logger log = Logger.getLogger(ComponentAttributeAPIDefaultImpl.class);

    // Doubles single quotes so a value cannot terminate a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        // A null value stays null, and string concatenation then writes it as the text null
        // between the quotes; for example a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Only getComponentAttribute reads the table name through this method; the other queries use
     * Tables.COMPONENT_ATTRIBUTE directly, so overriding it affects only that method.
     */
    @Override
    public String getTableName() {
        return Tables.COMPONENT_ATTRIBUTE;
    }

    /**
     * Builds a filter that matches one component, key and start time; compUuid and attributeKey
     * are escaped and quoted, while the converted start time is appended without quotes.
     */
    @Override
    public ComponentAttribute getComponentAttribute(SecurityContext context, final String compUuid, 
            final String attributeKey, final String startTime) throws SecurityViolation,
            NonUniqueObjectException, ObjectNotFoundException, SQLException, ParseException {
        log.debug("getComponentAttribute: key=" + attributeKey + " startTime=" + startTime);
        final ComplexFilterBean cfb = new ComplexFilterBean();
        cfb.setColumns("*");
        String where = "WHERE " + ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName()
            + " = '" + escapeSqlLiteral(compUuid) + "'" + " " + "AND " + ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName() + " = '"
            + escapeSqlLiteral(attributeKey) + "'" + " " + "AND " + ComponentAttributeColumns.START_TIME.getDatabaseName() + " = "
            + DbTypeConverter.convertToDbSpecificTimestamp(startTime);
        cfb.setWhereClause(where);
        // The rendered statement is written to the debug log; the filter bean, not this string, is
        // what is passed to the ComponentAttribute constructor, together with a null first
        // argument.
        String sql = cfb.getSelectStatement(getTableName());
        log.debug("getComponentAttribute: sql='" + sql + "'");
        return new ComponentAttribute(null, cfb);
    }

    /**
     * Returns the VSE_PERFORMANCE rows with value '1' that overlap the window from beginTS to
     * endTS and also overlap an active row of a different component, ordered by start time.
     */
    @Override
    public List<ComponentAttributeBean> getConcurrentVsePerfUsage(SecurityContext context, long beginTS, long endTS) throws SecurityViolation, SQLException {
    
        final List<ComponentAttributeBean> trackingList = new ArrayList<ComponentAttributeBean>();
    
        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);
    
        // Two intervals overlap unless one ends before the other starts, and the bounds are
        // inclusive; with window 100..200, a row 150..250 passes because 250<100 and 150>200 are
        // both false, while a row 50..90 fails because 90<100. v2 only has to overlap v1, not the
        // window, and each v1 row appears once however many others overlap it, because exists
        // needs just one match.
        String sql = "select " + ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName() + ", "
                + ComponentAttributeColumns.START_TIME.getDatabaseName() + ", " 
                + ComponentAttributeColumns.END_TIME.getDatabaseName() +  " from " 
                + Tables.COMPONENT_ATTRIBUTE + " v1 where exists ( "
                + " select 1 from " + Tables.COMPONENT_ATTRIBUTE + " v2 "
                + " where (not ((v1.end_tm < " + beginTimestamp + " ) or (v1.start_tm > " + endTimestamp + ")) "
                + "and (v1.comp_uuid != v2.comp_uuid) "
                + "and (v1." + ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName() + " = '" + AttributeKeyEnum.VSE_PERFORMANCE.getName() + "') "
                + "and (v2." + ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName() + " = '" + AttributeKeyEnum.VSE_PERFORMANCE.getName() + "') "
                + "and (v1.str_value = '1') and (v2.str_value = '1') "
                + "and (not ((v1.end_tm < v2.start_tm) or (v1.start_tm > v2.end_tm)))))"
                + " order by start_tm";
    
    
        log.debug("getConcurrentVsePerfUsage, the query is " + sql);
        try {
            // Each delivered row becomes a bean appended to trackingList, which has to be final
            // for the anonymous receiver to capture it.
            DbUtility.select(context, sql, new QueryReceiver() {
                @Override
                public boolean receive(Map<String, Object> row) {
                    ComponentAttribute component = new ComponentAttribute();
                    component.fromMap(row);
                    ComponentAttributeBean bean = component.toBean();
                    trackingList.add(bean);                
                    return true;
                }
            });
            log.debug("getConcurrentVsePerfUsage for a given timeframe query executed successfully");
            return trackingList;
        } catch (SecurityViolation sv) {
            log.error("Error executing getConcurrentVsePerfUsage for a given timeframe.", sv);            
            throw (sv);
        } catch (SQLException sqle) {
            log.error("getConcurrentUsersList, Error executing getConcurrentVsePerfUsage for a given timeframe: " + sql);            
            log.error("SQLException: " + sqle.getMessage(),sqle);
            throw (sqle);
        }
        
    }

    /**
     * Counts the active VSE_PERFORMANCE rows of any component that overlap the window, using the
     * same inclusive overlap test, then reduces the count to a flag.
     */
    @Override
    public int getSingleVSEPerfUsage(SecurityContext context, final long beginTS, final long endTS) throws SecurityViolation, SQLException {
        String beginTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
        String endTimestamp = DbTypeConverter.convertToDbSpecificTimestamp(endTS);
    
        String sql = "select count(*) as vse_count "
                + " from " + Tables.COMPONENT_ATTRIBUTE + " where (not ((" 
                + ComponentAttributeColumns.END_TIME.getDatabaseName() + " < " + beginTimestamp + " ) or (" 
                + ComponentAttributeColumns.START_TIME.getDatabaseName() + " > " + endTimestamp + "))) "
                + "and (" + ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName() + " = '" + AttributeKeyEnum.VSE_PERFORMANCE.getName() + "') "
                + "and (" + ComponentAttributeColumns.STRING_VALUE.getDatabaseName() + " = '1') ";
                
    
        // The anonymous receiver can capture only a final local, so the count is written into this
        // mutable holder instead of a plain int.
        class CountBean {
            private int count = 0;
            
            public void setCount(int count) {
                this.count = count;
            }
            
            public int getCount() {
                return this.count;
            }
        }
        
        final CountBean countbean = new CountBean();
    
    
        log.debug("getSingleVSEPerfUsage, the query is " + sql);
        try {
            DbUtility.select(context, sql, new QueryReceiver() {
                @Override
                public boolean receive(Map<String, Object> row) {
                    // The count is read through Number.intValue, so any numeric type the row holds
                    // works; a row without vse_count leaves the count at 0.
                    if (row.containsKey("vse_count")) {
                        Object obj = row.get("vse_count");                    
                        ComponentAttributeAPIDefaultImpl.log.info("count: " + ((Number)obj).intValue());                    
                        countbean.setCount(((Number)obj).intValue());                        
                    }
                    return true;
                }
            });
            log.debug("getSingleVSEPerfUsage for a given timeframe query executed successfully");
        } catch (SQLException sqle) {
            log.error("Error executing getSingleVSEPerfUsage for a given timeframe: " + sql);            
            log.error("SQLException: " + sqle.getMessage(),sqle);
            throw (sqle);
        }
        
        
        // Returns 1 when any row matched and otherwise the stored count; for example, 3
        // overlapping rows give 1 and none give 0.
        if (countbean.getCount() > 0)
            return 1;
        else
            return countbean.getCount();
    }

    /**
     * Returns every row whose attribute key equals the name of parmType, with no time filter;
     * parmType must not be null, because getName is called on it.
     */
    @Override
    public List<ComponentAttributeBean> getTrackingByParmType(SecurityContext context, AttributeKeyEnum parmType) throws SecurityViolation, SQLException {

        final List<ComponentAttributeBean> trackingList = new ArrayList<ComponentAttributeBean>();

        String sql = "SELECT *  FROM " + Tables.COMPONENT_ATTRIBUTE + " WHERE " 
            + ComponentAttributeColumns.ATTRIBUTE_KEY.getDatabaseName() + " = '" + parmType.getName() + "'";
        
        try {
            DbUtility.select(context, sql, new QueryReceiver() {
                @Override
                public boolean receive(Map<String, Object> row) {
                    ComponentAttribute component = new ComponentAttribute();
                    component.fromMap(row);
                    ComponentAttributeBean bean = component.toBean();
                    trackingList.add(bean);                
                    return true;
                }
            });
            log.debug("Get tracking items for a given parameter type query executed successfully");
            return trackingList;
        } catch (SecurityViolation sv) {
            log.error("Error executing get tracking items for a given parameter type.", sv);            
            throw (sv);
        } catch (SQLException sqle) {
            log.error("Error executing get tracking items for a given parameter type.", sqle);          
            
            throw (sqle);
        }        

    }
}
