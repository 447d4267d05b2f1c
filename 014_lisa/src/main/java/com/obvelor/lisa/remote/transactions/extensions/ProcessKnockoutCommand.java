package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.utils.Log;

import java.util.Date;

public class ProcessKnockoutCommand {

	public boolean execute(HttpServletRequest request, HttpServletResponse response) {
		boolean result = false;

		try {
			MultipartFormData multipart = new MultipartFormData(request);
			Ticket t = new Ticket();
			t.setTicketId(multipart.get("ticketId"));
			t.setSessionId(multipart.get("sessionId"));
			t.setCaptureTime(new Date());
			t.setDefectId(multipart.get("defectId"));
			t.setCustomerId(multipart.get("customer"));
			t.setReporterId(multipart.get("reporterId"));
			t.setReporterEmail(multipart.get("email"));
			t.setStatus(1);
			t.setSeverity(multipart.getInt("severity"));
			t.setTitle(multipart.get("title"));
			t.setComponent(multipart.get("component"));
			t.setDescription(multipart.get("description"));
			t.setScreenshot(multipart.get("screenshot"));

         	JMSAgentClient.sendTicket(t);
         	response.setContentType("text/html; charset=UTF-8");
			response.setStatus(200);
			response.flushBuffer();
			result = true;

		} catch (Exception ex) {
			response.setStatus(500);
            Log.getLogger().error("methodHijack", ex);
		}
		return result;
	}
}
