/*
 * Reads the metric table, named by getTableName. One query lists a registry's metrics joined to
 * their component and its lab for names, optionally bounded in time, and turns each row into a
 * MetricBeanEx. The other parses a time string and builds a Metric from a filter matching one
 * component, metric class and hour; subclasses replace only that where clause to suit their
 * database's date functions.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentColumns;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.MetricColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.db.Tables;
import com.obvelor.lisa.dradis.object.Metric;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;
import com.obvelor.lisa.utils.DradisDateUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetricAPIDefaultImpl extends ObjectAPIImpl implements MetricAPI
{
	private static Logger log = Logger.getLogger(MetricAPIDefaultImpl.class); 
	
	public String getTableName()
	{
		return Tables.METRIC;
	}

	public List<MetricBeanEx> getComponentMetricsByRegistryUuid(SecurityContext context, String regUuid, ComponentTypeEnum compType, long beginTS, long endTS) throws SecurityViolation, SQLException
	{
		
		// The component table is joined twice: c is the metric's component and c2, reached through
		// c's lab uuid, gives the lab's display name as lab_name; the outer join keeps metrics
		// with no matching lab, leaving lab_name null.
		String sql = " SELECT m.*, c." + ComponentColumns.COMPONENT_NAME.getDatabaseName()
								+ ", " + "c." + ComponentColumns.DISPLAY_NAME.getDatabaseName()
								+ ", " + "c2." + ComponentColumns.DISPLAY_NAME.getDatabaseName() + " as lab_name"
								+ " FROM " + Tables.METRIC + " m "
								+ " JOIN " + Tables.COMPONENT + " c "
								+ " ON c." + ComponentColumns.COMPONENT_UUID.getDatabaseName() + " = m." + MetricColumns.COMPONENT_UUID.getDatabaseName()
								+ " LEFT OUTER JOIN " + Tables.COMPONENT + " c2 "
								+ " ON c2." + ComponentColumns.COMPONENT_UUID.getDatabaseName() + " = c." + ComponentColumns.LAB_UUID.getDatabaseName();
		String whereClause = "";
		// For a registry the metric's own component uuid is matched; for other types the metric's
		// registry uuid is matched and the component type narrows the rows.
		if( compType == ComponentTypeEnum.REGISTRY )
		{
			whereClause = " WHERE m." + MetricColumns.COMPONENT_UUID.getDatabaseName() + " = '" + String.valueOf(regUuid).replace("'", "''") + "'";
		}
		else
		{
			whereClause								= " WHERE m." + MetricColumns.REGISTRY_UUID.getDatabaseName() + " = '" + String.valueOf(regUuid).replace("'", "''") + "'"
								+ " AND c." + ComponentColumns.COMPONENT_TYPE.getDatabaseName() + " = " + compType.getDatabaseValue();
		}
		// Both bounds must be nonzero to filter; if either is zero every time is kept. The range
		// is inclusive at both ends.
		if ( beginTS != 0 && endTS != 0 )
		{
			whereClause += " AND " + MetricColumns.METRIC_TIME.getDatabaseName() + " >= " + DbTypeConverter.convertToDbSpecificTimestamp(beginTS)
										+ " AND " + MetricColumns.METRIC_TIME.getDatabaseName() + " <= " + DbTypeConverter.convertToDbSpecificTimestamp(endTS);
		}
		// ORDER BY is appended to the where text, so any further filter must be added before this
		// line.
		whereClause += " ORDER BY c." + ComponentColumns.COMPONENT_URL.getDatabaseName() + ", m." + MetricColumns.METRIC_CLASS.getDatabaseName();
		sql += whereClause;
		
		final List<MetricBeanEx> metricBeanExs = new ArrayList<MetricBeanEx>();
		try
		{
			DbUtility.select(context, sql, new QueryReceiver() {
	
				// Each row becomes a Metric and then a bean; the component names and the lab_name
				// alias come from the joined columns.
				public boolean receive(Map<String, Object> row)
				{
					Metric metric = new Metric( );
					metric.fromMap( row );
					MetricBeanEx beanEx = metric.toBeanEx();
					beanEx.setComponentName( DbTypeConverter.getRowStringValue( row, ComponentColumns.COMPONENT_NAME.getDatabaseName() ) );
					beanEx.setDisplayName( DbTypeConverter.getRowStringValue( row, ComponentColumns.DISPLAY_NAME.getDatabaseName() ) );
					beanEx.setLabName( DbTypeConverter.getRowStringValue( row, "lab_name" ) );
					metricBeanExs.add( beanEx );
					return true;
				}
			});
			log.debug("getComponentMetricsByRegistryUuid, query: " + sql);
			return metricBeanExs;
		}
		catch (SQLException sqle)
		{
			log.error("getComponentMetricsByRegistryUuid, Error executing query: " + sql);
			log.error("SQLException: " + sqle.getMessage(), sqle);
			sqle.printStackTrace();
			throw sqle;
		}
	}
	
	public Metric getComponentMetricByName( SecurityContext context, 
	                                        String compUuid,
	                                        String metric_class,
	                                        String eventTime ) 
	   throws SecurityViolation, SQLException
	{
		log.debug( "getComponentMetricByName: eventTime=" + eventTime );
		Date date = null;
		
		Calendar calEventTime = null;
		try
		{
			// When parsing fails an IllegalArgumentException naming the event time is thrown.
			date = DradisDateUtils.parse(eventTime);
			// getInstance uses the default time zone and locale, so the hour matched depends on
			// where the code runs.
			calEventTime = Calendar.getInstance();
			calEventTime.setTime(date);
		}
		catch( ParseException pe )
		{
			// Unable to parse.
			throw new IllegalArgumentException( "Unable to parse event time: " + eventTime, pe );
		}
		
		ComplexFilterBean cfb = new ComplexFilterBean();
		// All columns are selected; the returned Metric is built by its constructor from this
		// filter.
		String cols = "*";
		cfb.setColumns( cols );
		String where = getComponentMetricByNameWhereClause( compUuid, metric_class, calEventTime);
		cfb.setWhereClause(where);
		log.debug( "getComponentMetricByName: where='" + where + "'" );
		Metric metric = new Metric(null, cfb);
		return metric;
	}
	
    /**
     * Matches one clock hour: a time in March at 14:35 gives month = 3, since Calendar months
     * start at zero, and hour = 14. Quotes in both strings are doubled to keep each one literal.
     * Subclasses override this for their database's date functions.
     */
    protected String getComponentMetricByNameWhereClause(String compUuid, String metric_class, Calendar calEventTime)
    {
        return "WHERE " + MetricColumns.COMPONENT_UUID.getDatabaseName() + " = '" + String.valueOf(compUuid).replace("'", "''") + "' " 
        		+ "AND " + MetricColumns.METRIC_CLASS.getDatabaseName() + " = '" + String.valueOf(metric_class).replace("'", "''") + "' "
				+ "AND year(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.YEAR)  + " "
				+ "AND month(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + (calEventTime.get(Calendar.MONTH) + 1) + " "
				+ "AND day(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.DAY_OF_MONTH) + " "
				+ "AND hour(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.HOUR_OF_DAY);
    }

}
