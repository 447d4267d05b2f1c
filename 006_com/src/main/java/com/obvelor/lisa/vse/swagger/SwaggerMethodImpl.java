/*
 * Represents one HTTP verb on one Swagger path and expands it into request and response models.
 * The constructor stores its inputs, then builds one SwaggerRequestImpl per request MIME type. It
 * also builds one SwaggerResponseImpl per response MIME type and usable status code. The MIME sets
 * come from the endpoint, so every method gets entries for all types seen across the document, not
 * only those its own operation lists. clone rebuilds both lists by running the constructor again
 * on the same inputs.
 */
package com.obvelor.lisa.vse.swagger;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.Swagger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.httpclient.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwaggerMethodImpl implements SwaggerMethod {

    private final static Logger log = LoggerFactory.getLogger(SwaggerMethodImpl.class);

    private final static String HTTP_STATUS_DEFAULT = "default";

    private final static int MAPPED_HTTP_STATUS_FOR_DEFAULT_VALUE = 200;

    private String pathName;

    private HttpMethod httpMethod;

    private List<SwaggerRequest> requests = new ArrayList<>();

    private List<SwaggerResponse> responses = new ArrayList<>();

    private Operation operation;

    private Swagger mSwagger;

    private Set<SwaggerMimeType> requestMimeTypes;

    private Set<SwaggerMimeType> responseMimeTypes;

    private String operationId;

    private static final int PRECONDITION_REQUIRED = 428;

    private static final int TOO_MANY_REQUESTS = 429;

    private static final int REQUEST_HEADER_FIELDS_TOO_LARGE = 431;

    private static final int NETWORK_AUTHENTICATION_REQUIRED = 511;

    /**
     * Codes accepted even when HttpStatus has no text for them, in addition to the codes it does
     * know.
     */
    private final static List<Integer> RFC_6585_STATUS_LIST = Arrays.asList(PRECONDITION_REQUIRED, TOO_MANY_REQUESTS, REQUEST_HEADER_FIELDS_TOO_LARGE, NETWORK_AUTHENTICATION_REQUIRED);

    public SwaggerMethodImpl(String pathName, HttpMethod httpMethod, Operation operation, Set<SwaggerMimeType> requestMimeTypes, Set<SwaggerMimeType> responseMimeTypes, Swagger swagger) {
        this.pathName = pathName;
        this.httpMethod = httpMethod;
        this.operation = operation;
        this.requestMimeTypes = requestMimeTypes;
        this.responseMimeTypes = responseMimeTypes;
        this.mSwagger = swagger;
        // Requires a non-null operation; createRequests and createResponses run last because they
        // read the fields set above.
        operationId = this.operation.getOperationId();
        createRequests();
        createResponses();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#getPathName()
     */
    @Override
    public String getPathName() {
        return pathName;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#getHttpMethod()
     */
    @Override
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        // Example: GET on "/pets" gives "GET /pets".
        StringBuilder sb = new StringBuilder();
        sb.append(httpMethod.name());
        sb.append(" ");
        sb.append(getPathName());
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#getRequests()
     */
    @Override
    public List<SwaggerRequest> getRequests() {
        return requests;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#getResponses()
     */
    @Override
    public List<SwaggerResponse> getResponses() {
        return responses;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#getOperationId()
     */
    @Override
    public String getOperationId() {
        return operationId;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.swagger.SwaggerMethod#clone()
     */
    @Override
    public SwaggerMethod clone() {
        // Shares the operation, model and MIME set instances with this one, but builds fresh
        // request and response lists.
        return new SwaggerMethodImpl(pathName, httpMethod, operation, requestMimeTypes, responseMimeTypes, mSwagger);
    }

    private void createRequests() {
        // Request order follows the set's iteration order, which HashSet does not define.
        for (SwaggerMimeType mimeType : requestMimeTypes) {
            requests.add(createSwaggerRequest(pathName, httpMethod, operation, mimeType, mSwagger));
        }
    }

    private void createResponses() {
        // Responses are grouped by MIME type: two types and status keys {"200","404"} give four
        // entries, both statuses for one type and then both for the other.
        for (SwaggerMimeType mimeType : responseMimeTypes) {
            Map<String, Response> responses = operation.getResponses();
            if (responses != null) {
                for (Entry<String, Response> entry : responses.entrySet()) {
                    String httpStatusUnparsed = entry.getKey();
                    Response response = entry.getValue();
                    try {
                        // -1 marks an entry that is skipped: for keys {"200","default"}, only the
                        // 200 response is added.
                        int httpStatus = -1;
                        //A 'default' response is mapped to status 200 only when it is the sole response.
                        if (!httpStatusUnparsed.equalsIgnoreCase(HTTP_STATUS_DEFAULT)) {
                            // A non-numeric key such as "2XX" throws NumberFormatException, which
                            // is reported below as a parse failure.
                            httpStatus = Integer.parseInt(httpStatusUnparsed);
                        } else if (responses.keySet().size() == 1) {
                            httpStatus = MAPPED_HTTP_STATUS_FOR_DEFAULT_VALUE;
                        }

                        if (httpStatus != -1) {
                            //Check if it's in the http list or RFC 6585 list
                            if ((HttpStatus.getStatusText(httpStatus) == null) && !RFC_6585_STATUS_LIST.contains(httpStatus)) {
                                throw new Exception("httpStatus:[" + httpStatus + "] can't be mapped to valid HttpStatus");
                            }
                            this.responses.add(createSwaggerResponse(response, mimeType, httpStatus, mSwagger));
                        }
                    } catch (Exception ex) {
                        // Any failure for this key, including the one thrown above, is logged and
                        // rethrown as RESOURCE_PARSE_FAIL, which aborts this constructor and so
                        // the endpoint's.
                        String msg = ex.getMessage() + " httpStatusUnparsed:[" + httpStatusUnparsed + "] for '" + getDisplayName() + "'.";
                        log.error(msg, ex);
                        throw new SwaggerException(msg, SwaggerException.Status.RESOURCE_PARSE_FAIL);
                    }
                }
            }
        }
    }

    private SwaggerRequest createSwaggerRequest(String pathName, HttpMethod httpMethod, Operation operation, SwaggerMimeType mimeType, Swagger swagger) {
        return new SwaggerRequestImpl(pathName, httpMethod, mimeType, operation, swagger);
    }

    private SwaggerResponse createSwaggerResponse(Response response, SwaggerMimeType mimeType, int httpStatus, Swagger swagger) {
        return new SwaggerResponseImpl(response, mimeType, httpStatus, swagger);
    }

}
