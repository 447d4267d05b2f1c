/*
 * Keeps tickets in the LISA_TICKET table and sends commands through JMSConsoleClient. sendTicket
 * fills unset fields before the ticket is sent; flushTickets and enableCleaner send script text to
 * be run on the other side. The query methods each open a connection from PersistManager and close
 * it in a finally block. getTickets builds its SQL from only the filters that were supplied.
 * getStatistics and getTicketConversation join a ticket to its session's transactions and to
 * discovery statistics, over the span from the first transaction to the capture time.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.persist.PersistUtils;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Ticket access and management.
 * 
 */
public class TicketsClient {

  /**
   * Transaction query timeout
   */
  private static int TX_QUERY_TIMEOUT = Rules.getInt("TRANSACTION_QUERY_TIMEOUT", 60 * 1000);

  /**
   * Send a ticket, filling in defaults for the fields left unset.
   * @param ticket a Ticket
   * @throws JMSInvocationException
   */
  public static void sendTicket (Ticket ticket) throws JMSInvocationException {
    
    // A missing session id is taken from the transaction client's last run, so the ticket is tied
    // to the latest recorded run.
    if (ticket.getSessionId() == null) {
      ticket.setSessionId(AgentClient.getInstance().getTransactionClient().getLastRunId());
    }
    if (ticket.getTicketId() == null) {
      ticket.setTicketId(UUID.newUUID());
    }
    if (ticket.getCaptureTime() == null) {
      ticket.setCaptureTime(new Date());
    }    
    if (ticket.getDefectId() == null) {
      ticket.setDefectId(UUID.newUUID());
    }
    if (ticket.getReporterId() == null) {
      ticket.setReporterId("LISA");
    }
    if (ticket.getReporterEmail() == null) {
      ticket.setReporterEmail("reporter@tickets.example");
    }
    // A status of 0 counts as unset and becomes 1; any other value is kept as given.
    if (ticket.getStatus() == 0) {
      ticket.setStatus(1);
    }
    // This must stay after the ticket id default, because the generated title embeds the ticket
    // id, which may have just been created above.
    if (ticket.getTitle() == null) {
      ticket.setTitle("LISA-generated ticket " + ticket.getTicketId());
    }    
    JMSConsoleClient.sendClientTicket(ticket);

  }

  public void flushTickets ()
    throws JMSInvocationException {

    // The call is sent as script text and runs on the receiving side, not in this JVM.
    JMSMethodInvocation jmi = new JMSMethodInvocation("TicketsBuffer.flushTickets();");
    JMSConsoleClient.invoke(jmi);

  }

  public List getTickets (int offset, int limit, Date from, Date to, int status, String ticketId, String defectId,
                          String component, String title, String customer, String reporter)
    throws SQLException {

    List tickets = new ArrayList();
    Connection c = PersistManager.getSafeConnection();
    // Each clause is non-empty only when its filter is supplied, and the binding block below uses
    // that same test, in the same order, to number the placeholders. The two capture-time bounds
    // are exclusive.
    String andFrom = (from != null ? "and LISA_TICKET.CAPTURE_TIME > ? " : "");
    String andTo = (to != null ? "and LISA_TICKET.CAPTURE_TIME < ? " : "");
    String andStatus = (status > 0 ? "and LISA_TICKET.STATUS = ? " : "");
    String andTicket = (ticketId != null && ticketId.length() > 0 ? "and LISA_TICKET.TICKET_ID = ? " : "");
    // A '%' anywhere in the value switches to LIKE; otherwise the match is exact. For example,
    // title "Login%" adds "and LISA_TICKET.TITLE LIKE ?".
    String andDefect = (defectId != null && defectId.length() > 0 ? "and LISA_TICKET.DEFECT_ID" +
                       (defectId.indexOf('%') != -1 ? " LIKE ? " : " = ? ") : "");
    String andComponent = (component != null && component.length() > 0 ? "and LISA_TICKET.COMPONENT = ? " : "");
    String andTitle = (title != null && title.length() > 0 ? "and LISA_TICKET.TITLE" +
                      (title.indexOf('%') != -1 ? " LIKE ? " : " = ? ") : "");
    String andCustomer = (customer != null && customer.length() > 0 ? "and LISA_TICKET.CUSTOMER_ID" +
                          (customer.indexOf('%') != -1 ? " LIKE ? " : " = ? ") : "");
    String andReporter = (reporter != null && reporter.length() > 0 ? "and LISA_TICKET.REPORTER_EMAIL" +
                          (reporter.indexOf('%') != -1 ? " LIKE ? " : " = ? ") : "");

    // Only PostgreSQL and MySQL get SQL limit/offset clauses. On other databases the offset is
    // ignored, and only setMaxRows below caps the result.
    boolean remoteSink = PersistManager.isPostgres() || PersistManager.isMysql();
    String limitBit = (remoteSink ? "limit ? " : "");
    String offsetBit = (remoteSink ? "offset ?" : "");

    // The constant "1 = 1" lets every optional clause begin with "and".
    String query = "select * from LISA_TICKET where 1 = 1 ";
    query += andFrom + andTo;
    query += andStatus + andTicket + andDefect + andComponent;
    query += andTitle + andCustomer + andReporter;
    query += " order by LISA_TICKET.CAPTURE_TIME ";
    query += limitBit + offsetBit;

    try {
      PreparedStatement ps = c.prepareStatement(query);
      setQueryTimeout(ps);
      // A limit of 0 or less means no cap, expressed as Integer.MAX_VALUE.
      ps.setMaxRows((limit > 0 ? limit : Integer.MAX_VALUE));
      // Worked case: with from set, status 2 and limit 10 on PostgreSQL, the bindings are 1=from
      // in milliseconds, 2=2, 3=10, 4=offset.
      int cnt = 1;
      // Capture times are stored as epoch milliseconds, so the Date bounds are bound as longs.
      if (andFrom.length() > 0) ps.setLong(cnt++, from.getTime());
      if (andTo.length() > 0) ps.setLong(cnt++, to.getTime());
      if (andStatus.length() > 0) ps.setInt(cnt++, status);
      if (andTicket.length() > 0) ps.setString(cnt++, ticketId);
      if (andDefect.length() > 0) ps.setString(cnt++, defectId);
      if (andComponent.length() > 0) ps.setString(cnt++, component);
      if (andTitle.length() > 0) ps.setString(cnt++, title);
      if (andCustomer.length() > 0) ps.setString(cnt++, customer);
      if (andReporter.length() > 0) ps.setString(cnt++, reporter);
      if (remoteSink) ps.setInt(cnt++, (limit > 0 ? limit : Integer.MAX_VALUE));
      if (remoteSink) ps.setInt(cnt, offset);
      ResultSet rs = ps.executeQuery();
      try {
        while (rs.next()) {
          tickets.add(loadTicket(rs));
        }
      }
      finally {
        ps.close();
      }
    }

    finally {
      c.close();
    }

    return tickets;

  }

  /**
   * Reads the current row only; the caller moves the cursor. CAPTURE_TIME is rebuilt from its
   * millisecond value, and the screenshot is read as CLOB text.
   */
  private Ticket loadTicket (ResultSet rs)
    throws SQLException {
    Ticket ticket = new Ticket();
    ticket.setTicketId(rs.getString("TICKET_ID"));
    ticket.setSessionId(rs.getString("SESSION_ID"));
    ticket.setFrameId(rs.getString("FRAME_ID"));
    ticket.setCaptureTime(new Date(rs.getLong("CAPTURE_TIME")));
    ticket.setDefectId(rs.getString("DEFECT_ID"));
    ticket.setCustomerId(rs.getString("CUSTOMER_ID"));
    ticket.setReporterId(rs.getString("REPORTER_ID"));
    ticket.setReporterEmail(rs.getString("REPORTER_EMAIL"));
    ticket.setStatus(rs.getInt("STATUS"));
    ticket.setSeverity(rs.getInt("SEVERITY"));
    ticket.setTitle(rs.getString("TITLE"));
    ticket.setComponent(rs.getString("COMPONENT"));
    ticket.setDescription(rs.getString("DESCRIPTION"));
    ticket.setScreenshot(PersistUtils.getClobContent(rs, "SCREENSHOT"));
    return ticket;
  }

  public List getAllReporters () throws SQLException {
    List reportersList = new ArrayList();
    // Lists each distinct reporter email once, in sorted order.
    String sql = "select distinct reporter_email from LISA_TICKET order by reporter_email";
    Connection conn = PersistManager.getSafeConnection();
    try {
      PreparedStatement stmt = conn.prepareStatement(sql);
      ResultSet rset = stmt.executeQuery();
      while (rset.next()) {
        reportersList.add(rset.getString("reporter_email"));
      }
    }
    finally {
      conn.close();
    }
    return reportersList;

  }

  /**
   * Returns null when no row matches. If more than one row matches, only the first is used.
   */
  public Ticket findTicketById (String ticketId) throws SQLException {
    Ticket ticket = null;

    String sql = "select * from LISA_TICKET where TICKET_ID = ?";
    Connection conn = PersistManager.getSafeConnection();
    try {
      PreparedStatement stmt = conn.prepareStatement(sql);
      stmt.setString(1, ticketId);
      ResultSet rset = stmt.executeQuery();
      if (rset.next()) {
        ticket = loadTicket(rset);
      }
    }
    finally {
      conn.close();
    }
    return ticket;
  }

  public List getTransactions (String sessionId) throws SQLException {
    return AgentClient.getInstance().getTransactionClient().getConversationTrees(sessionId);
  }

  public List getStatistics (String ticketId) throws SQLException {

    // When the ticket is not found, both bounds stay at epoch 0, so statistics are requested for
    // the empty span at 0.
    Date from = new Date(0);
    Date to = new Date(0);

    Ticket ticket = findTicketById(ticketId);
    if (ticket != null) {
      List transactions = getTransactions(ticket.getSessionId());
      // The span starts at the time of the first transaction in the session, or at 0 when the
      // session has none. It ends at the ticket's capture time.
      from = new Date(transactions.size() > 0 ? ((TransactionFrame) transactions.get(0)).getTime() : 0);
      to = ticket.getCaptureTime();
    }

    return AgentClient.getInstance().getDiscoveryClient().getStatistics(null, from, to);

  }

  /**
   * Returns two lists: index 0 holds the session's transactions and index 1 holds the statistics
   * for the same span that getStatistics uses.
   */
  public List[] getTicketConversation (Ticket ticket) throws SQLException {

    List transactions = getTransactions(ticket.getSessionId());
    long from = (transactions.size() > 0 ? ((TransactionFrame) transactions.get(0)).getTime() : 0);
    List statistics = AgentClient.getInstance().getDiscoveryClient().getStatistics(null, new Date(from), ticket.getCaptureTime());
    return new List[] { transactions, statistics };

  }

  /**
   * Rewrites only the seven editable columns, matched by ticket id. Session, frame, capture time,
   * customer, reporter id and screenshot stay as stored.
   */
  public void updateTicket (Ticket ticket) throws SQLException {
    Connection c = PersistManager.getSafeConnection();
    try {
      String query = "update LISA_TICKET set ";
      query += "defect_id = ?, ";
      query += "status = ?, ";
      query += "severity = ?, ";
      query += "title = ?, ";
      query += "component = ?, ";
      query += "description = ?, ";
      query += "reporter_email = ? ";
      query += "where ticket_id = ?";
      PreparedStatement ps = c.prepareStatement(query);
      try {
        int cnt = 1;
        ps.setString(cnt++, ticket.getDefectId());
        ps.setInt(cnt++, ticket.getStatus());
        ps.setInt(cnt++, ticket.getSeverity());
        ps.setString(cnt++, ticket.getTitle());
        ps.setString(cnt++, ticket.getComponent());
        ps.setString(cnt++, ticket.getDescription());
        ps.setString(cnt++, ticket.getReporterEmail());
        ps.setString(cnt, ticket.getTicketId());
        ps.executeUpdate();
      }
      finally {
        ps.close();
      }
    }

    finally {
      c.close();
    }
  }


  public void deleteTicket (Ticket ticket) throws SQLException {

    Connection c = PersistManager.getSafeConnection();
    try {
      PreparedStatement ps = c.prepareStatement("delete from LISA_TICKET where ticket_id = ?");
      try {
        ps.setString(1, ticket.getTicketId());
        ps.executeUpdate();
      }
      finally {
        ps.close();
      }
    }

    finally {
      c.close();
    }
  }

  /**
   * A null or empty screenshot gives a zero-length array; otherwise the stored Base64 text is
   * decoded.
   */
  public byte [] extractScreenshot(Ticket ticket)
    throws IOException {
    String screenshot = ticket.getScreenshot();
    if (screenshot == null || screenshot.equals("")) {
      return new byte [ 0 ];
    }
    else {
      return Base64.decode(ticket.getScreenshot());
    }
  }

  private void setQueryTimeout(Statement s) {
    try {
      // TX_QUERY_TIMEOUT is in milliseconds, and JDBC takes seconds: the default 60000 becomes 60.
      // Integer division turns any value under 1000 into 0.
      s.setQueryTimeout(TX_QUERY_TIMEOUT / 1000);
    }
    catch (SQLException xcp) {
      // ignore
    }
  }

  public static void enableCleaner(boolean enabled)
    throws JMSInvocationException {
    // The boolean is written into the script text, for example "TicketCleaner.setEnabled(true);".
    JMSMethodInvocation jmi = new JMSMethodInvocation("TicketCleaner.setEnabled(" + enabled + ");");
    JMSConsoleClient.invoke(jmi);
  }

  public static void main (String [] args)
    throws SQLException {
    // Marks this JVM as a console process before any query runs. The call with offset 0 and limit
    // 0 fetches every ticket without filters, then prints each ticket's transaction list.
    JMSConnectionConstants.setConsoleProcess();
    List ts = new TicketsClient().getTickets(0, 0, null, null, 0, null, null, null, null, null, null);
    for (Iterator i = ts.iterator(); i.hasNext(); ) {
      List [] s = new TicketsClient().getTicketConversation((Ticket) i.next());
      System.out.println(s[0]);
    }
  }

}
