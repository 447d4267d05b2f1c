/*
 * Emails each ticket's reporter a notice built from subject and body templates, with SMTP settings
 * read from Rules when the class loads. notify walks the list and skips tickets with no reporter
 * address. For the rest it fills the %1 placeholders with the ticket title and with a console link
 * from getUrlForTicket. A failed send is logged and the loop moves on, and if no SMTP server is
 * configured nothing is sent and one error is logged.
 */
package com.obvelor.lisa.remote.capture;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.SMTPMail;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class TicketNotifier {
	public static final String PATHFINDER_SMTP_SERVER = "lisa.pathfinder.smtp.server";
	public static final String PATHFINDER_EMAIL_FROM = "lisa.pathfinder.email.from";
	public static final String PATHFINDER_EMAIL_SUBJECT = "lisa.pathfinder.email.subject";
	public static final String PATHFINDER_EMAIL_BODY = "lisa.pathfinder.email.body";
	
	/**
	 * These four settings are static final and read once during class initialization, so later
	 * changes to the rules never reach them.
	 */
	private static final String pathfinderEmailFrom = Rules.getString(PATHFINDER_EMAIL_FROM, "unknown@unknown.com");
	private static final String pathfinderSmtpServer = Rules.getString(PATHFINDER_SMTP_SERVER, null);
	private static final String pathfinderEmailSubject = Rules.getString(PATHFINDER_EMAIL_SUBJECT, "New Pathfinder Case: %1");
	private static final String pathfinderEmailBody = Rules.getString(PATHFINDER_EMAIL_BODY, "Your Pathfinder case has been submitted and can be viewed by clicking on the following link:<CR><CR>%1");

	public static void notify(List tickets) {
		// Both null and the empty string count as "no server configured".
		if (pathfinderSmtpServer != null && !pathfinderSmtpServer.equals("")) {
			Log.getLogger().debug("Ticket Notifier: SMTP server: " + pathfinderSmtpServer);
			
			Iterator i = tickets.iterator();
			
			while (i.hasNext()) {
				Ticket ticket = (Ticket) i.next();
				
				// Both null and the empty string count as a missing address; the ticket is
				// skipped, and the rest of the list is still processed.
				if (ticket.getReporterEmail() == null || ticket.getReporterEmail().equals("")) {
					Log.getLogger().warn("Ticket Notifier: ticket contained empty reporter email address, not sending email notification");
					continue;
				}
				
				try {
					StringBuffer subject = new StringBuffer(128);
					// quoteReplacement is needed because replaceAll treats '$' and '\' in the
					// replacement as group syntax; a title such as "Cost $5" would otherwise be
					// read as a reference to group 5 and throw.
					subject.append(pathfinderEmailSubject.replaceAll("%1", Matcher.quoteReplacement(ticket.getTitle())));
					
					String url = getUrlForTicket(ticket.getTicketId());
					// The <CR> markers are expanded before the URL is inserted, so a "<CR>" inside
					// the URL stays literal; the default body becomes "...link:\r\n\r\n" followed
					// by the URL.
					String body = pathfinderEmailBody.replaceAll("<CR>", "\r\n");
					body = body.replaceAll("%1", Matcher.quoteReplacement(url.toString()));
					
					// send email
					SMTPMail.sendMessage(pathfinderSmtpServer, pathfinderEmailFrom, pathfinderEmailFrom, ticket.getReporterEmail(), ticket.getReporterEmail(), subject.toString(), body.toString());
				} catch (Exception ex) {
					// This catches any exception from building or sending this ticket's mail and
					// logs it with the server and sender, so one bad ticket does not stop the
					// others.
					Log.getLogger().error("Ticket Notifier: Error sending notification email for Pathfinder Live case.", ex);
					Log.getLogger().error("Ticket Notifier: SMTP server (" + pathfinderSmtpServer + ")");
					Log.getLogger().error("Ticket Notifier: Sender address (" + pathfinderEmailFrom + ")");
				}
			}
		} else {
			Log.getLogger().error("Ticket Notifier: no value set for SMTP server, not sending email notification.  Please check your rules.properties settings.");
		}
	}
	
	/**
	 * Unlike the other settings, the console base is read on every call; the query is appended as
	 * is, so an empty base and id "42" give "&op=viewCase&caseId=42".
	 */
	public static String getUrlForTicket(String ticketId) {
		// retrieve the base URL of the Pathfinder console
		String host = Rules.getString("lisa.pathfinder.console", "");
		return(host + "&op=viewCase&caseId=" + ticketId);
	}
}
