package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.transactions.extensions.qc.AbstractQCUrlFactory;
import com.obvelor.lisa.remote.transactions.extensions.qc.QCConversionUtils;
import com.obvelor.lisa.remote.transactions.extensions.qc.QCRestClient;
import com.obvelor.lisa.remote.transactions.extensions.qc.QCUrlFactoryRuleImpl;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.utils.Log;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Submits the defect form of the capture page to Quality Center: the QC user, password, domain and
 * project fields sign in and pick the project, every other field becomes a defect field.
 */
public class ProcessQCDefectCommand {

	private static final String QC_USER = "qcUser";
	private static final String QC_PASSWORD = "qcPassword";
	private static final String QC_DOMAIN = "qcDomain";
	private static final String QC_PROJECT = "qcProject";

	public boolean execute(HttpServletRequest request, HttpServletResponse response) {
		boolean result = false;

		try {
			MultipartFormData multipart = new MultipartFormData(request);
			Map<String, String> defect = new LinkedHashMap<String, String>(multipart.getFields());
			String user = defect.remove(QC_USER);
			String password = defect.remove(QC_PASSWORD);
			String domain = defect.remove(QC_DOMAIN);
			String project = defect.remove(QC_PROJECT);

			AbstractQCUrlFactory urls = new QCUrlFactoryRuleImpl();
			String cookie = QCRestClient.rest_authenticate(urls.produceAuthenticationURL(), user, password);
			String outcome = QCRestClient.rest_postEntity(urls.produceDefectsURL(domain, project), cookie,
					QCConversionUtils.convertMapToXmlDefect(defect));

			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(200);
			PrintWriter writer = response.getWriter();
			writer.print(outcome);
			writer.flush();
			response.flushBuffer();
			result = true;

		} catch (Exception ex) {
			response.setStatus(500);
			Log.getLogger().error("methodHijack", ex);
		}
		return result;
	}
}
