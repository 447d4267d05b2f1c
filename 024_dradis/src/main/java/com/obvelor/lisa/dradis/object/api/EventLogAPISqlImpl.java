/*
 * Builds the where clause that picks relationship events of one component within one clock hour,
 * matching year(), month(), day() and datepart(hh, ...) of the event time.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.EventLogColumns;
import com.obvelor.lisa.dradis.client.EventTypeEnum;

import java.util.Calendar;

public class EventLogAPISqlImpl extends EventLogAPIDefaultImpl
{

	/**
	 * Single quotes in the uuid are doubled to keep it one literal. Calendar months start at zero,
	 * so March (MONTH 2) is written as 3.
	 */
	protected String getComponentRelationshipEventWhereClause(String compUuid, Calendar calEventTime)
	{
		return "WHERE " + EventLogColumns.COMPONENT_UUID.getDatabaseName() + " = '" + String.valueOf(compUuid).replace("'", "''") + "' " 
				+ "AND " + EventLogColumns.EVENT_TYPE.getDatabaseName() + " = " + EventTypeEnum.RELATIONSHIP.getDatabaseValue() + " " 
				+ "AND year(" + EventLogColumns.EVENT_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.YEAR)  + " "
				+ "AND month(" + EventLogColumns.EVENT_TIME.getDatabaseName() + ") = " + (calEventTime.get(Calendar.MONTH) + 1) + " "
				+ "AND day(" + EventLogColumns.EVENT_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.DAY_OF_MONTH) + " "
				+ "AND datepart(hh," + EventLogColumns.EVENT_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.HOUR_OF_DAY) ;
	}

}
