package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.versioneddata.DataItems;

import java.io.IOException;

/**
 * Format that converts raw IMS Connect bytes to and from the virtualization request and response
 * models.
 */
public interface IMSConnectFormat
{
/**
 * Read a request.
 * @param request Request.
 * @param paramData Data for the request.
 * @throws IOException IOException.
 */
public void readRequest(Request request, byte[] paramData) throws IOException;

/**
 * Parses response bytes into the given response; callers pass data already decoded from Base64.
 */
public void readResponse( Response response, byte [] paramData )
	throws IOException;
/**
 * Create a byte array for a response based on data from a virtual response.
 * @param response TransientResponse.
 * @throws IOException IOException.
 */
public void writeResponse(TransientResponse response) throws IOException;

/**
 * Returns the data items reached from the current path in the given test execution.
 */
public DataItems getDataItemsFromPath(TestExec testExec);

}
