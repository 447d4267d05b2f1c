/*
 * Writes captured tickets to LISA_TICKET and, in the same transaction, sets bit value 8 in FLAGS
 * on LISA_TRANSACTION_FRAME rows tied to each ticket's session. The list method opens one
 * non-auto-commit connection, picks the pin statement for the database in use, and lets the
 * per-ticket method add one insert and one pin to each batch. It then runs both batches and
 * commits, or rolls back. A separate method deletes tickets by capture age.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.utils.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TicketPersister {
    
    private static final String TICKET_INSERT =
        "insert into LISA_TICKET (TICKET_ID, SESSION_ID, " +
        "FRAME_ID, CAPTURE_TIME, DEFECT_ID, CUSTOMER_ID, " +
        "REPORTER_ID, REPORTER_EMAIL, STATUS, SEVERITY, " +
        "TITLE, COMPONENT, DESCRIPTION, SCREENSHOT) values " +
        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * This form sets bit 8 with a bitwise OR on every row whose TRANSACTION_ID appears in a row
     * for the session.
     */
    private static final String TRANSACTION_PIN =
        "update LISA_TRANSACTION_FRAME set FLAGS = FLAGS | 8 where TRANSACTION_ID in " +
        "(select TRANSACTION_ID from LISA_TRANSACTION_FRAME where SESSION_ID = ?)";
    
    /**
     * This form matches rows by FRAME_ID instead of TRANSACTION_ID. Each matched row takes the
     * joined session row's FLAGS with 8 ORed in.
     */
    private static final String TRANSACTION_PIN_MYSQL =
        "update LISA_TRANSACTION_FRAME ltf1 inner join LISA_TRANSACTION_FRAME ltf2 on ltf1.FRAME_ID = ltf2.FRAME_ID " +
        "set ltf1.FLAGS = ltf2.FLAGS | 8 where ltf2.SESSION_ID = ?";
    
    /**
     * Adding 8 and subtracting bitand(FLAGS, 8) sets the bit only once. For example, FLAGS 5 gives
     * 5+8-0=13, and FLAGS 13 gives 13+8-8=13.
     */
    private static final String TRANSACTION_PIN_ORACLE =
        "update LISA_TRANSACTION_FRAME set FLAGS = FLAGS + 8 - bitand(FLAGS, 8) where TRANSACTION_ID in " +
        "(select TRANSACTION_ID from LISA_TRANSACTION_FRAME where SESSION_ID = ?)";
    
    /**
     * With integer division, mod(FLAGS,16)/8 is 1 exactly when bit 8 is set. For example, FLAGS 5
     * gives 5+8*(1-0)=13, and FLAGS 13 gives 13+8*(1-1)=13.
     */
    private static final String TRANSACTION_PIN_DERBY =
        "update LISA_TRANSACTION_FRAME set FLAGS = FLAGS + 8 * (1 - (mod(FLAGS, 16) / 8)) where TRANSACTION_ID in " +
        "(select TRANSACTION_ID from LISA_TRANSACTION_FRAME where SESSION_ID = ?)";
    
    /**
     * Synchronized on the class, so only one batch is written at a time. Turning auto-commit off
     * makes the inserts and pins commit or roll back together.
     */
    static synchronized void persistTickets(List tickets) {
        try {
            Log.getLogger().debug("Persisting " + tickets.size() + " tickets...");
            Connection c;
            try {
                c = PersistManager.getSafeConnection();
                c.setAutoCommit(false);
            } catch (SQLException e) {
                Log.getLogger().error("getConnection", e);
                return;
            }
            try {
                PreparedStatement ps = c.prepareStatement(TICKET_INSERT);
                PreparedStatement ps2 = null;
                if(PersistManager.isDerby()) {
                    ps2 = c.prepareStatement(TRANSACTION_PIN_DERBY);
                } else if(PersistManager.isMysql()) {
                    ps2 = c.prepareStatement(TRANSACTION_PIN_MYSQL);
                } else if(PersistManager.isOracle()) {
                    ps2 = c.prepareStatement(TRANSACTION_PIN_ORACLE);
                } else {
                    ps2 = c.prepareStatement(TRANSACTION_PIN);
                }
                for (Iterator i = tickets.iterator(); i.hasNext();) {
                    Ticket ticket = (Ticket) i.next();
                    // Several tickets from the same session each add a pin. This repeats
                    // harmlessly because the pin only sets an already-set bit again.
                    persistTickets(ps, ps2, ticket);
                }
                ps.executeBatch();
                ps2.executeBatch();
                c.commit();
            } catch (SQLException e) {
                Log.getLogger().error("persistTickets", e);
                // Only SQLException triggers a rollback. Errors from rollback or close, and other
                // exceptions, fall through to the outer catch and are logged.
                c.rollback();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.getLogger().error("persistTickets", e);
        } finally {
            // This logs even after a failed connection or a rollback, so it does not mean the rows
            // were stored.
            Log.getLogger().debug("Tickets persisted...");
        }
    }

    /**
     * Parameters are bound in the column order of TICKET_INSERT, 14 in total. The capture time
     * must be non-null and is stored as epoch milliseconds.
     */
    static synchronized void persistTickets(PreparedStatement ps, PreparedStatement ps2, Ticket ticket) throws SQLException {
        int cnt = 1;
        ps.setString(cnt++, ticket.getTicketId());
        ps.setString(cnt++, ticket.getSessionId());
        ps.setString(cnt++, ticket.getFrameId());
        ps.setLong(cnt++, ticket.getCaptureTime().getTime());
        ps.setString(cnt++, ticket.getDefectId());
        ps.setString(cnt++, ticket.getCustomerId());
        ps.setString(cnt++, ticket.getReporterId());
        ps.setString(cnt++, ticket.getReporterEmail());
        ps.setInt(cnt++, ticket.getStatus());
        ps.setInt(cnt++, ticket.getSeverity());
        ps.setString(cnt++, ticket.getTitle());
        ps.setString(cnt++, ticket.getComponent());
        ps.setString(cnt++, ticket.getDescription());
        String screenshot = null;
        if(ticket.getScreenshot() != null) {
            screenshot = ticket.getScreenshot();
        }
        ps.setString(cnt, screenshot);
        ps.addBatch();
        
        ps2.setString(1, ticket.getSessionId());
        ps2.addBatch();
    }
   
    public static int clearTicketsOlderThan(long millis) {
        // The first parameter is the current time and the second is the age limit. For example,
        // with millis 604800000 (7 days), any ticket captured more than 7 days ago is deleted.
        String sql = "delete from LISA_TICKET where (? - capture_time) > ?";
        int rows = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            int i = 1;
            long currentTime = new Date().getTime();
            conn = PersistManager.getSafeConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setLong(i++, currentTime);
            stmt.setLong(i, millis);
            // Returns the number of deleted rows, or 0 when any exception is logged. Close errors
            // on the statement and connection are swallowed.
            rows = stmt.executeUpdate();
        } catch (SQLException e) {
            Log.getLogger().error("TicketPersister.clearTicketsOlderThan", e);
        } catch (Exception e) {
            Log.getLogger().error("TicketPersister.clearTicketsOlderThan", e);
        } finally {
            
            // Close connex
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
            // close connex
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
        return rows;
    }
}
