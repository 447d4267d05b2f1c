/*
 * Runs two maintenance statements against the component, event, metric and access-event tables.
 * One closes open component attribute rows by setting their end time. Its WHERE clause inlines the
 * time bounds as database-specific timestamp literals, while the end time and component uuid are
 * bound as parameters. The other purges old events and metrics and, on request, deleted
 * components. All of that purge work runs on one transaction handle, which is committed at the end
 * or rolled back when a statement throws SQLException.
 */
package com.obvelor.lisa.dradis.db;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dradis.client.AccessEventLogColumns;
import com.obvelor.lisa.dradis.client.ComponentAttributeColumns;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentColumns;
import com.obvelor.lisa.dradis.client.EventLogColumns;
import com.obvelor.lisa.dradis.client.MetricColumns;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbQueries {
    @NonNls
    protected static Log log = LogFactory.getLog(DbQueries.class);

    /**
     * Returns the row count from DbUtility.update, or 0 when endTime is null or empty.
     */
    public static int updateComponentAttributeEndTimes(SecurityContext sc, String compUuid, String startTime, String endTime) throws SecurityViolation, SQLException,
        ParseException {
        log.debug("updateComponentAttributeEndTimes: comp uuid=" + compUuid + " startTime=" + startTime + " endTime=" + endTime);
        // Without an end time there is nothing to set, so no statement runs.
        if (endTime != null && !endTime.isEmpty()) {
            String whereClause;
            if (startTime != null && !startTime.isEmpty()) {
                // Closes rows still open (null end) whose start falls in [startTime, endTime],
                // both ends inclusive; with start 10:00 and end 11:00, a row started at 10:30
                // matches and one started at 11:05 does not.
                whereClause = ("WHERE " + ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName() + " = ?" + " " + "AND "
                    + ComponentAttributeColumns.START_TIME.getDatabaseName() + " >= " + DbTypeConverter.convertToDbSpecificTimestamp(startTime)
                    + " " + "AND " + ComponentAttributeColumns.START_TIME.getDatabaseName() + " <= "
                    + DbTypeConverter.convertToDbSpecificTimestamp(endTime) + " " + "AND "
                    + ComponentAttributeColumns.END_TIME.getDatabaseName() + " is null");
            } else {
                // With no start time, only rows whose start and end are both null are closed.
                whereClause = ("WHERE " + ComponentAttributeColumns.COMPONENT_UUID.getDatabaseName() + " = ?" + " " + "AND "
                    + ComponentAttributeColumns.START_TIME.getDatabaseName() + " is null " + "AND "
                    + ComponentAttributeColumns.END_TIME.getDatabaseName() + " is null");
            }
            String sql = "UPDATE " + Tables.COMPONENT_ATTRIBUTE + " " + "SET " + ComponentAttributeColumns.END_TIME.getDatabaseName() + " = ? "
                + whereClause;
            log.debug("updateComponentAttributeEndTimes: sql='" + sql + "'");
            // Argument order must follow the placeholders: the first ? takes the new end time and
            // the second takes the component uuid.
            return DbUtility.update(null, sql, DbTypeConverter.toDatabaseTimestamp(endTime), compUuid);
        } else {
            log.debug("End time is null, can't update component attribute end time");
            return 0;
        }
    }

    /**
     * ts is in epoch milliseconds; events and metrics strictly older than it are removed, and
     * purgeDeleted adds the cleanup of deleted components.
     */
    public static void purgeDatabase(SecurityContext sc, long ts, boolean purgeDeleted) throws SecurityViolation, SQLException {
        StringBuilder sql = new StringBuilder();
        // Converted once and inlined as a literal in both time comparisons below.
        String timestamp = DbTypeConverter.convertToDbSpecificTimestamp(ts);
        int deleted = 0;
        // Every statement below uses this handle, so the purge commits or rolls back as a unit.
        DbTransactionHandle dbTrans = DbUtility.beginTransaction();
        try {
            log.debug("Database Purge: Deleting events and metrics older than " + new Timestamp(ts));

            // Delete the event_logs.
            sql = new StringBuilder();
            sql.append("DELETE FROM " + Tables.EVENT_LOG + " ");
            sql.append("WHERE " + EventLogColumns.EVENT_TIME.getDatabaseName() + " < " + timestamp);
            deleted = DbUtility.delete(sc, dbTrans, sql.toString());
            if (deleted > 0) {
                log.debug("Database Purge: Deleted " + deleted + " event log rows.");
            }

            sql = new StringBuilder();
            sql.append("DELETE FROM " + Tables.METRIC + " ");
            sql.append("WHERE " + MetricColumns.METRIC_TIME.getDatabaseName() + " < " + timestamp);
            deleted = DbUtility.delete(sc, dbTrans, sql.toString());
            if (deleted > 0) {
                log.debug("Database Purge: Deleted " + deleted + " metric rows.");
            }

            if (purgeDeleted) {
                // Remove components marked as deleted that have no access events.
                sql = new StringBuilder();
                // Selects components flagged deleted that no access event refers to through its
                // registry uuid.
                sql.append("SELECT * ");
                sql.append("FROM " + Tables.COMPONENT + " c1 ");
                sql.append("WHERE " + ComponentColumns.IS_DELETED.getDatabaseName() + " = 1 ");
                sql.append("AND NOT EXISTS ( ");
                sql.append("SELECT 1 ");
                sql.append("FROM " + Tables.ACCESS_EVENT_LOG + " a1 ");
                sql.append("WHERE a1." + AccessEventLogColumns.REGISTRY_UUID.getDatabaseName() + " = c1." + ComponentColumns.COMPONENT_UUID.getDatabaseName()
                    + " ");
                sql.append(")");

                final List<ComponentBeanEx> cbexs = new ArrayList<ComponentBeanEx>();
                // Rows are first collected into beans, and the deletes run only after the select
                // has finished.
                DbUtility.select(sc, dbTrans, sql.toString(), new QueryReceiver() {
                    @Override
                    public boolean receive(Map<String, Object> row) {
                        Component comp = new Component();
                        comp.fromMap(row);
                        ComponentBeanEx cb = comp.toBeanEx();
                        cbexs.add(cb);
                        return true;
                    }
                });

                for (ComponentBeanEx cb : cbexs) {
                    sql = new StringBuilder();
                    sql.append("DELETE FROM " + Tables.COMPONENT + " ");
                    // Removes the component itself and every component whose registry uuid points
                    // to it; the uuid is quoted into the SQL text.
                    sql.append("WHERE " + ComponentColumns.COMPONENT_UUID.getDatabaseName() + " = '" + cb.getComponentUuid() + "' ");
                    sql.append("OR " + ComponentColumns.REGISTRY_UUID.getDatabaseName() + " = '" + cb.getComponentUuid() + "'");
                    deleted = DbUtility.delete(sc, dbTrans, sql.toString());
                    if (deleted > 0) {
                        log.debug("Database Purge: Deleted " + deleted + " component rows that were marked for deletion.");
                    }
                }
            }

            // Reached only when every delete has succeeded.
            DbUtility.commit(dbTrans);
        } catch (SQLException e) {
            // An SQLException undoes every delete done so far, and the exception is then rethrown
            // to the caller.
            DbUtility.rollback(dbTrans);
            throw e;
        }
    }

}
