package com.obvelor.lisa.remote.transactions.extensions.qc;

import com.obvelor.lisa.remote.transactions.extensions.WebExtensions;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QCRestClient {

	private static Log s_logger = Log.getLogger(WebExtensions.class.getName());

	/**
	 * Authenticates against QC using basic authentication.
	 * @param authenticateUrl the QC authentication URL
	 * @param user the QC user
	 * @param password the QC password
	 * @return the Set-Cookie header returned by QC, or null if there was none.
	 * @throws IOException 
	 */
	public static String rest_authenticate(URL authenticateUrl, String user, String password) throws IOException {

		final String auth = Base64.encode((user + ":" + password).getBytes());

		HttpURLConnection connection  = (HttpURLConnection) authenticateUrl.openConnection();
		connection.setRequestMethod("GET");
		connection.setDoOutput(false);			
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Authorization", "Basic " + auth);			
		connection.getResponseCode(); // otherwise there will be no cookies
		String qcAuthCookie = connection.getHeaderField("Set-Cookie");
		return qcAuthCookie;
	}


	/**
	 * Gets the content of the specified QC URL in form of plain text, assuming that it is readable plain text. 
	 * 
	 * @param fieldsUrl the QC URL to read
	 * @param authCookie the full Cookie statement, including all the necessary authentication data
	 * @return the content read from the URL
	 * @throws IOException
	 */
	public static String rest_retrieveXmlContent(URL fieldsUrl, String authCookie) throws IOException {
		HttpURLConnection fieldConnection  = (HttpURLConnection) fieldsUrl.openConnection();
		fieldConnection.setRequestMethod("GET");
		fieldConnection.setDoOutput(false);			
		fieldConnection.setDoInput(true);
		fieldConnection.setUseCaches(false);
		fieldConnection.setRequestProperty("Cookie", authCookie);

		fieldConnection.getResponseCode(); // en caso contrario, no pilla las cookies

		byte[] data = IOUtils.fromStream(fieldConnection.getInputStream());
		String fieldXml = new String(data, "UTF-8");
		
		return fieldXml;
	}


	/**
	 * Posts the specified xmlContent into the specified QC destination
	 * @param submitDefectUrl the URL to which post the content
	 * @param authCookie the full Cookie statement, including all the necessary authentication data
	 * @param xmlContent the XML to post
	 * @return if the return code does not contain any indication of having failed, it just returns the word "OK".
	 * @throws IOException
	 */
	public static String rest_postEntity(URL submitDefectUrl, String authCookie, String xmlContent) throws IOException {
		HttpURLConnection submitDefectConnection  = (HttpURLConnection) submitDefectUrl.openConnection();
		submitDefectConnection.setRequestMethod("POST");
		submitDefectConnection.setDoOutput(true);			
		submitDefectConnection.setDoInput(true);
		submitDefectConnection.setUseCaches(false);
		submitDefectConnection.setRequestProperty("Cookie", authCookie);
		
		// contenttype is a must-have header, as well as the accepted response type
		submitDefectConnection.setRequestProperty("Content-Type", "application/xml");
		submitDefectConnection.setRequestProperty("Accept", "application/xml");
		IOUtils.toStream(submitDefectConnection.getOutputStream(), xmlContent.getBytes("UTF-8"));
		submitDefectConnection.getOutputStream().flush();
				
		// do the getResponseCode and return the contents we got back, to check if we need to do anything with them
		int responseCode = submitDefectConnection.getResponseCode();
		InputStream is = (responseCode >= 400)?
						submitDefectConnection.getErrorStream()
						:submitDefectConnection.getInputStream();
		byte[] returnData = (is != null) ? IOUtils.fromStream(is) : new byte[0];
		String xmlResponse = new String(returnData, "UTF-8");
		
		if(xmlResponse.contains("QCRestException")) {
			//extract error message and sent it to log
			String errorMessage = QCXmlUtils.extractFieldValue(xmlResponse, "<Title>", "</Title>");
			s_logger.error("Error submitting defect:" + errorMessage + "\n" + xmlContent);
			return errorMessage;
		}
		if (responseCode >= 400 && responseCode < 500) {
			// a 4xx answer without a QC error still fails, as getInputStream would have
			throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + submitDefectUrl);
		}
		return "OK";
	}
}
