/*
 * Builds the relationship-event clause for Oracle with EXTRACT(... FROM ...) expressions in place
 * of the default year(), month(), day() and hour() calls, matching the same component, event type
 * and calendar hour.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.EventLogColumns;
import com.obvelor.lisa.dradis.client.EventTypeEnum;

import java.util.Calendar;

@SuppressWarnings("serial")
/**
 * Specific implementation for Oracle databases.
 */
public class EventLogAPIOracleImpl extends EventLogAPIDefaultImpl {

	@Override
	protected String getComponentRelationshipEventWhereClause(String compUuid, Calendar calEventTime) {
		// Writes the same values as the default clause: an escaped and quoted UUID, the
		// relationship type value, the month shifted by +1 from the zero-based Calendar.MONTH, and
		// the 24-hour HOUR_OF_DAY, so every event in that whole hour matches.
		String where = 
				"WHERE " +
				EventLogColumns.COMPONENT_UUID.getDatabaseName()+" = '"+escapeLiteral(compUuid)+"' " +
				"AND "+
				EventLogColumns.EVENT_TYPE.getDatabaseName()+" = "+EventTypeEnum.RELATIONSHIP.getDatabaseValue()+" " +
				"AND EXTRACT(YEAR FROM "+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+calEventTime.get(Calendar.YEAR)+" "+
				"AND EXTRACT(MONTH FROM "+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+(calEventTime.get(Calendar.MONTH)+1)+" "+
				"AND EXTRACT(DAY FROM "+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+calEventTime.get(Calendar.DAY_OF_MONTH)+" "+
				"AND EXTRACT(HOUR FROM "+EventLogColumns.EVENT_TIME.getDatabaseName()+") = "+calEventTime.get(Calendar.HOUR_OF_DAY)+""
				;
		return where;
	}

}
