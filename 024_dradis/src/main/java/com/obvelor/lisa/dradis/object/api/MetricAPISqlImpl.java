/*
 * Replaces the inherited metric where clause with one that uses year(), month() and day(), and
 * datepart(hh, ...) for the hour, the same functions the event log clause for this database uses.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.MetricColumns;

import java.util.Calendar;

public class MetricAPISqlImpl extends MetricAPIDefaultImpl
{

    /**
     * Hour comes from the 24-hour field, so 14:35 matches datepart(hh, ...) = 14.
     */
    protected String getComponentMetricByNameWhereClause(String compUuid, String metric_class, Calendar calEventTime)
    {
        return "WHERE " + MetricColumns.COMPONENT_UUID.getDatabaseName() + " = '" + String.valueOf(compUuid).replace("'", "''") + "' " 
        		+ "AND " + MetricColumns.METRIC_CLASS.getDatabaseName() + " = '" + String.valueOf(metric_class).replace("'", "''") + "' "
				+ "AND year(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.YEAR)  + " "
				+ "AND month(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + (calEventTime.get(Calendar.MONTH) + 1) + " "
				+ "AND day(" + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.DAY_OF_MONTH) + " "
				+ "AND datepart(hh," + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.HOUR_OF_DAY);
    }
}
