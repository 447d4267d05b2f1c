/*
 * Replaces the inherited metric where clause with one using EXTRACT(YEAR FROM ...) and the like on
 * the metric time; the text it builds is identical to the MySQL subclass.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.MetricColumns;

import java.util.Calendar;

public class MetricAPIOracleImpl extends MetricAPIDefaultImpl
{

    /**
     * Quotes in the uuid and metric class are doubled; months are shifted by one from Calendar's
     * zero-based MONTH, so March is 3.
     */
    protected String getComponentMetricByNameWhereClause(String compUuid, String metric_class, Calendar calEventTime)
    {
        return "WHERE " + MetricColumns.COMPONENT_UUID.getDatabaseName() + " = '" + String.valueOf(compUuid).replace("'", "''") + "' " 
        		+ "AND " + MetricColumns.METRIC_CLASS.getDatabaseName() + " = '" + String.valueOf(metric_class).replace("'", "''") + "' "
				+ "AND EXTRACT(YEAR FROM " + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.YEAR)  + " "
				+ "AND EXTRACT(MONTH FROM " + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + (calEventTime.get(Calendar.MONTH) + 1) + " "
				+ "AND EXTRACT(DAY FROM " + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.DAY_OF_MONTH) + " "
				+ "AND EXTRACT(HOUR FROM " + MetricColumns.METRIC_TIME.getDatabaseName() + ") = " + calEventTime.get(Calendar.HOUR_OF_DAY);
    }
}
