package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <p>Default implementation of a data protocol execution filter</p>
 */
@Deprecated
public class DataProtocolStandardControlFilter extends FilterBaseImpl {
    /**
     * These keys are the XML element names read by initialize and written by writeXML; changing
     * one breaks filters already saved.
     */
    public static final String DATAPROTO_PARAM = "dataProtocol";
    public static final String DATAPROTO_PARAM_DESC = "Data Protocol: ";
    public static final String PROCESS_REQUESTS_PARAM = "processRequests";
    public static final String PROCESS_REQUESTS_PARAM_DESC = "Process Requests";
    public static final String PROCESS_RESPONSES_PARAM = "processResponses";
    public static final String PROCESS_RESPONSES_PARAM_DESC = "Process Responses";

    /** Class name of the data protocol */
    private String dataProtocolClassName;
    /** Whether to process requests or not */
    private boolean processRequests = true;
    /** Whether to process responses or not */
    private boolean processResponses = false;

    /** The dataProtocolInstance */
    protected DataProtocol dataProtocolInstance;

    /**
     * {@inheritDoc}
     */
    public String getTypeName() {
        return "Virtualize Data Protocol Execution Shell (Legacy)";
    }

    /**
     * {@inheritDoc}
     */
    public ParameterList getParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(DATAPROTO_PARAM_DESC, DATAPROTO_PARAM, dataProtocolClassName, ProtocolInfo.class));
        pl.addParameter(new Parameter(PROCESS_REQUESTS_PARAM_DESC, PROCESS_REQUESTS_PARAM, Boolean.toString(processRequests), Boolean.class));
        pl.addParameter(new Parameter(PROCESS_RESPONSES_PARAM_DESC, PROCESS_RESPONSES_PARAM, Boolean.toString(processResponses), Boolean.class));
        return pl;
    }

    /**
     * Get the data protocol.
     *
     * @return The dataProtocolClassName.
     */
    public String getDataProtocol() {
        return dataProtocolClassName;
    }

    /**
     * Set the data protocol.
     *
     * @param dataProtocolClassName The dataProtocolClassName to set.
     */
    public void setDataProtocol(String dataProtocolClassName) {
        this.dataProtocolClassName = dataProtocolClassName;
    }

    /**
     * Convenience path to ask for the instance of the data protocol.
     * If the class cannot be found we will throw an exception.
     *
     * @return the actual instance of the data protocol or null if not available
     *         (which most likely means that there is an issue).
     */
    protected DataProtocol getDataProtocolInstance() throws ClassNotFoundException {
        // A new instance is made only when the name is non-empty and differs from the class of the
        // current instance. An empty name drops the instance. A name not in the registry throws
        // ClassNotFoundException.
        if (!StrUtil.isEmpty(dataProtocolClassName)
            && (dataProtocolInstance == null || !dataProtocolInstance.getClass().getName().equals(dataProtocolClassName))) {
            ProtocolInfo protocolInfo = ProtocolInfo.getProtocolInfo(dataProtocolClassName);
            if (protocolInfo == null) {
                throw new ClassNotFoundException(dataProtocolClassName);
            }
            dataProtocolInstance = protocolInfo.createDataProtocol();
        } else {
            if (StrUtil.isEmpty(dataProtocolClassName) && dataProtocolInstance != null)
                dataProtocolInstance = null;
        }
        return dataProtocolInstance;
    }

    /**
     * Determine whether this filter runs in a request context.
     * 
     * @return true if filtering for requests
     */
    public boolean isProcessRequests() {
        return processRequests;
    }

    /**
     * Set if filtering for requests.
     * 
     * @param newState Yes for requests
     */
    public void setProcessRequests(boolean newState) {
        processRequests = newState;
    }

    /**
     * Determine whether this filter runs in a response context.
     *
     * @return true if filtering for responses
     */
    public boolean isProcessResponses() {
        return processResponses;
    }

    /**
     * Set if filtering for responses.
     * 
     * @param newState Yes for responses
     */
    public void setProcessResponses(boolean newState) {
        processResponses = newState;
    }

    /**
     * {@inheritDoc}
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        // The pre-filter handles responses only; it returns false in every path, so it never stops
        // filtering.
        if (!processResponses)
            return false;

        try {
            getDataProtocolInstance();
        }
        catch (ClassNotFoundException cnfe) {
            throw new TestRunException("data protocol", "Missing VSE data protocol handler class.", cnfe);
        }

        if (dataProtocolInstance != null) {
            Object object = getValueToFilter(ts);
            // Any type other than a TransientResponse, a List of them, or their XML string form is
            // skipped without a warning.
            if (object == null
                    || !((object instanceof TransientResponse) || (object instanceof List) || (object instanceof String)))
                return false;

            try {
                boolean xmlForm = false;
                // An XML string is read into objects, changed, and written back, so the stored
                // value keeps the type it came in.
                if (object instanceof String) {
                    // back to object form for standard processing
                    object = Streamer.fromXML((String) object);
                    xmlForm = true;
                }

                if (object instanceof List) {
                    // process list of responses
                    List<TransientResponse> responses = (List<TransientResponse>) object;
                    for (TransientResponse response : responses) {
                        dataProtocolInstance.updateResponse(ts, response);
                    }
                } else if (object instanceof TransientResponse) {
                    TransientResponse response = (TransientResponse) object;
                    dataProtocolInstance.updateResponse(ts, response);
                }

                if (xmlForm) {
                    // put back to xml now that we are done getting task done
                    object = Streamer.toXML(object);
                }

                // The result replaces the last response when no property key is set, otherwise the
                // named state value. In both cases it is also stored as lisa.vse.response.
                if (StrUtil.isEmpty(getValueToFilterPropKey())) {
                    ts.setLastResponse(object);
                } else {
                    ts.setStateObject(getValueToFilterPropKey(), object);
                }
                ts.setStateObject("lisa.vse.response", object);
            }
            catch (Exception e) {
                // Parse or update errors, including a ClassCastException from a list of the wrong
                // type, only log a warning; the transaction goes on unchanged.
                ts.warn(getTypeName(), "Did not get a valid response object so we ignore processing this transaction. ", e);
            }
        } else {
            ts.warn("The VSE data protocol execution filter does not have a valid instance of the data protocol = [" + dataProtocolClassName + "]");
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        // The post-filter handles requests only, in the same way as the pre-filter handles
        // responses.
        if (!processRequests)
            return false;

        try {
            getDataProtocolInstance();
        }
        catch (ClassNotFoundException cnfe) {
            throw new TestRunException("data protocol", "Missing VSE data protocol handler class.", cnfe);
        }

        if (dataProtocolInstance != null) {
            Object object = getValueToFilter(ts);
            if (object == null
                    || !((object instanceof Request) || (object instanceof String)))
                return false;

            try {
                Request request = null;
                boolean xmlForm = false;
                if (object instanceof String)
                    xmlForm = true;
                if (object instanceof Request)
                    request = (Request) object;
                else if (object instanceof String)
                    request = (Request) Streamer.fromXML((String) object);

                // When XML parses to null, the update is skipped and null is written back as XML.
                if (request != null)
                    dataProtocolInstance.updateRequest(ts, request);

                // put back to xml now that we are done getting task done
                if (xmlForm)
                    object = Streamer.toXML(request);

                if (StrUtil.isEmpty(getValueToFilterPropKey())) {
                    ts.setLastResponse(object);
                } else {
                    ts.setStateObject(getValueToFilterPropKey(), object);
                }
                ts.setStateObject("lisa.vse.request", object);
            }
            catch (Exception e) {
                ts.warn(getTypeName(), "Did not get a valid Request object so we ignore processing this transaction. ", e);
            }
        } else {
            ts.warn("The VSE data protocol execution filter does not have a valid instance of the data protocol = [" + dataProtocolClassName + "]");
        }
        return false;
    }

    /**
     * Init with the data protocol class name and the processing sides.
     *
     * @param e The element holding the filter definition
     * @see com.obvelor.lisa.test.FilterBase#initialize(org.w3c.dom.Element)
     */
    public void initialize(Element e) throws TestDefException {
        // initialize runs this lookup, so a definition naming an unknown protocol fails while
        // loading rather than at run time.
        setThreadSafe(true);
        
        dataProtocolClassName = XMLUtils.getAttributeOrChildText(e, DATAPROTO_PARAM);
        // A missing or unreadable value falls back to processing requests and not responses, the
        // same as the field defaults.
        processRequests = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, PROCESS_REQUESTS_PARAM), true);
        processResponses = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, PROCESS_RESPONSES_PARAM), false);
        try {
            getDataProtocolInstance();
        }
        catch (ClassNotFoundException cnfe) {
            throw new TestDefException("data protocol", "Missing VSE data protocol handler class.", cnfe);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeSubXML(PrintWriter ps) {
        writeXML(ps, getParameters());
    }

    /**
     * Utility method for xml persistence for general reuse within VSE software.
     *
     * @param pw Print writer to stream XML definition
     * @param pl Parameter list to stream out (dataprotocol, processrequests, processresponses)
     */
    public static void writeXML(PrintWriter pw, ParameterList pl) {
        Parameter dp = pl.getParameter(DATAPROTO_PARAM);
        Parameter preq = pl.getParameter(PROCESS_REQUESTS_PARAM);
        Parameter presp = pl.getParameter(PROCESS_RESPONSES_PARAM);
        // A parameter missing from the list is left out of the XML, and initialize then uses its
        // default.
        if (dp != null)
            XMLUtils.streamTagAndChild(pw, DATAPROTO_PARAM, dp.getValue());
        if (preq != null)
            XMLUtils.streamTagAndChild(pw, PROCESS_REQUESTS_PARAM, preq.getValue());
        if (presp != null)
            XMLUtils.streamTagAndChild(pw, PROCESS_RESPONSES_PARAM, presp.getValue());
    }
}
