/*
 * Default access event log api. It builds its SQL by concatenating database-specific timestamp
 * literals and collects each result row into an extended bean. The DB2, MySQL, Oracle and SQL
 * Server subclasses inherit all of this behaviour unchanged.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.db.Tables;
import com.obvelor.lisa.dradis.object.AccessEventLog;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AccessEventLogAPIDefaultImpl  extends ObjectAPIImpl implements AccessEventLogAPI
{
	private static Logger log = Logger.getLogger(AccessEventLogAPIDefaultImpl.class);

	public String getTableName()
	{
		return(Tables.ACCESS_EVENT_LOG);
	}
	
	public List<AccessEventLogBeanEx> getConcurrentUsersList(SecurityContext ctx, final long beginTS, final long endTS) throws SecurityViolation, SQLException
	{	
		//Convert the start and end dates.
		String ts1 = DbTypeConverter.convertToDbSpecificTimestamp(beginTS);
		// Both timestamps become literal strings placed straight into the SQL text, not bound
		// parameters.
		String ts2 = DbTypeConverter.convertToDbSpecificTimestamp(endTS);
		StringBuilder sb = new StringBuilder();
		sb.append("select access_event_uuid, x1.reg_uuid, comp_name, x1.host_name, user_id, start_tm, end_tm ");
		sb.append("from access_event_log x1 ");
		// The left outer join keeps events that have no matching component row. For those events,
		// comp_name comes back null.
		sb.append("left outer join component c1 on x1.comp_uuid = c1.comp_uuid ");
		sb.append("where exists (select 1 from access_event_log x2 ");
		// BETWEEN includes both ends. An event qualifies when its start or its end falls within
		// the window, so an event that begins before the window and ends after it does not qualify
		// through this test.
		sb.append("where ((x1.start_tm between ").append(ts1).append(" and ");
		sb.append(ts2).append(") or (x1.end_tm between ").append(ts1).append(" and ").append(ts2).append(")) ");
		sb.append("and (x1.user_id = x2.user_id) ");
		sb.append("and (x1.access_event_uuid  != x2.access_event_uuid)  ");
		sb.append("and (x1.reg_uuid = x2.reg_uuid) ");
		// Two events overlap unless one ends strictly before the other starts. For example,
		// 10:00-10:30 and 10:30-11:00 for the same user and registry count as concurrent, because
		// 10:30 < 10:30 is false.
		sb.append("and (not ((x1.end_tm < x2.start_tm) or (x1.start_tm > x2.end_tm)))) ");
		// The ordering groups the rows by registry and then by user, with each user's events in
		// start-time order.
		sb.append("order by x1.reg_uuid, user_id, start_tm");
		final String sql = sb.toString();
		log.debug("getConcurrentUsers, the query is " + sql);
		// The result list starts empty, so a query that finds no rows returns an empty list rather
		// than null.
		final List<AccessEventLogBeanEx> accessEvtBeanExs = new ArrayList<AccessEventLogBeanEx>();		
		try 
		{
			DbUtility.select(ctx,sql, new QueryReceiver()
			{
				    public boolean receive(Map<String, Object> row)
				    {
				    	AccessEventLog accessEventLog = new AccessEventLog();
				    	accessEventLog.fromMap(row);
	 		            AccessEventLogBeanEx accessEventBeanEx = accessEventLog.toBeanEx();
	 		            // The component name and host name are read from the joined row columns,
	 		            // because the fields mapped from AccessEventLog alone do not supply them.
	 		            accessEventBeanEx.setComponentName(DbTypeConverter.getRowStringValue(row,"comp_name"));
	 		            accessEventBeanEx.setHostName(DbTypeConverter.getRowStringValue(row,"host_name"));
				        accessEvtBeanExs.add(accessEventBeanEx);
			            // Returns true for every row, so that each row is added to the list.
			            return(true);
			        }
			    }
			);
			log.debug("Get concurrent users for a given timeframe query executed successfully");
			
		} 
		catch (SecurityViolation sv)
		{
			log.error("Error executing get concurrent users for a given timeframe.", sv);
			throw(sv);
		} 
		catch (SQLException sqle)
		{
			// The full SQL text is logged before the exception is rethrown, which lets a failing
			// generated query be seen.
			log.error("getConcurrentUsersList, Error executing get concurrent users for a given timeframe: "+sql);
			log.error("SQLException: " + sqle.getMessage(), sqle);
			throw(sqle);
		}
		return(accessEvtBeanExs);		
	}
	
}
