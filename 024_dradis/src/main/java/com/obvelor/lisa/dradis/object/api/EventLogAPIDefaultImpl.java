/*
 * Builds SQL where clauses to look up event log rows and puts each one into a ComplexFilterBean
 * that selects all columns; an EventLog is then constructed from that filter. getComponentEvent
 * matches one component, event type and exact event time. getComponentRelationshipEvent parses a
 * time string and matches relationship events of a component in the same calendar hour. That hour
 * clause comes from an overridable method, so database-specific subclasses replace only that
 * clause, while the DB2 subclass inherits it unchanged.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.EventLogBean;
import com.obvelor.lisa.dradis.client.EventLogColumns;
import com.obvelor.lisa.dradis.client.EventTypeEnum;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.db.Tables;
import com.obvelor.lisa.dradis.object.EventLog;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;
import com.obvelor.lisa.utils.DradisDateUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * See EventLogAPI for function definitions.
 *
 */
@SuppressWarnings("serial")
public class EventLogAPIDefaultImpl extends ObjectAPIImpl implements EventLogAPI {
	private static Logger log = Logger.getLogger(EventLogAPIDefaultImpl.class);

	public EventLogAPIDefaultImpl() {
		super();
	}

	public String getTableName() {
		return Tables.EVENT_LOG;
	}

	/** Doubles single quotes so the value can be placed inside a quoted SQL literal. */
	protected static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds an exact-match filter from the bean. The UUID is quoted after escapeLiteral. The
	 * event type goes through Integer.parseInt and is written unquoted, so a null or non-numeric
	 * type throws NumberFormatException. The time is written by
	 * DbTypeConverter.convertToDbSpecificTimestamp.
	 */
	public EventLog getComponentEvent(SecurityContext me, EventLogBean elb) throws SecurityViolation, SQLException {
		log.debug("getComponentEvent: eventTime=" + elb.getEventTime());
		
		ComplexFilterBean cfb = new ComplexFilterBean();
		cfb.setColumns("*");
		String where = 
				"WHERE " +
				EventLogColumns.COMPONENT_UUID.getDatabaseName()+" = '"+escapeLiteral(elb.getComponentUuid())+"' " +
				"AND "+
				EventLogColumns.EVENT_TYPE.getDatabaseName()+" = "+Integer.parseInt(elb.getEventType())+" " +
				"AND "+
				EventLogColumns.EVENT_TIME.getDatabaseName()+" = "+DbTypeConverter.convertToDbSpecificTimestamp(elb.getEventTime());
		cfb.setWhereClause(where);
		log.debug("getComponentEvent: where='"+where+"'");
		
		EventLog el = new EventLog(null, cfb);
		return el;
	}

	public EventLog getComponentRelationshipEvent(SecurityContext me, String compUuid, String eventTime) throws SecurityViolation, SQLException {
		log.debug("getComponentRelationshipEvent: eventTime=" + eventTime);
		Calendar calEventTime = null;
		// A string that DradisDateUtils cannot parse turns into an unchecked
		// IllegalArgumentException that carries the ParseException as its cause, so callers never
		// receive ParseException itself.
		try {
			Date date = DradisDateUtils.parse(eventTime);
			// Calendar.getInstance uses the JVM's default time zone, so the day and hour compared
			// in the clause are those of that zone.
			calEventTime = Calendar.getInstance();
			calEventTime.setTime(date);
		}catch(ParseException pe) {
			throw new IllegalArgumentException("Unparseable event time: " + eventTime, pe);
		}
		
		ComplexFilterBean cfb = new ComplexFilterBean();
		cfb.setColumns("*");
		String where = getComponentRelationshipEventWhereClause(compUuid, calEventTime);
		cfb.setWhereClause(where);
		log.debug("getComponentRelationshipEvent: where='"+where+"'");
		
		EventLog el = new EventLog(null, cfb);
		return el;
	}

	/**
	 * Builds the where clause for relationship events of the component within the hour of the event time.
	 */
	protected String getComponentRelationshipEventWhereClause(String compUuid, Calendar calEventTime) {
		// Compares only year, month, day and hour, so every event from minute 0 to minute 59 of
		// that hour matches. Calendar.MONTH counts from 0, hence the +1: a time in March at 14:25
		// gives MONTH 2, written as 3, and HOUR_OF_DAY 14, since that is the 24-hour field.
		String where = 
				"WHERE " +
				EventLogColumns.COMPONENT_UUID.getDatabaseName()+" = '"+escapeLiteral(compUuid)+"' " +
				"AND "+
				EventLogColumns.EVENT_TYPE.getDatabaseName()+" = "+EventTypeEnum.RELATIONSHIP.getDatabaseValue()+" " +
				"AND year("+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+calEventTime.get(Calendar.YEAR)+" "+
				"AND month("+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+(calEventTime.get(Calendar.MONTH)+1)+" "+
				"AND day("+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+calEventTime.get(Calendar.DAY_OF_MONTH)+" "+
				"AND hour("+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+calEventTime.get(Calendar.HOUR_OF_DAY)+""
				;
		return where;
	}
	
}
