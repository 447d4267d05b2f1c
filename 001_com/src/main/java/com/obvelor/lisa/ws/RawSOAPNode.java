/*
 * Test step that posts a raw SOAP request over HTTP and stores the reply as the state's last
 * response. initialize reads the URL, SOAPAction, body, content type, error policy, discard flag
 * and custom headers from the step's XML element, and writeSubXML writes the same child elements
 * back. execute substitutes state properties into the URL, action and body and builds the header
 * list from static transport headers, the node's SOAPAction/Accept list and the user's custom
 * headers. It then sends through the state's CommTrans and raises request, response-header, timing
 * and response events. actionParm is the same object held in actionPL, so the value execute gives
 * it becomes the SOAPAction header, and clone rebuilds that link for the copy.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.ws.RawSOAPNode.name", moduleKey = ModuleWS.KEY,
        descriptionKey = "com.obvelor.lisa.ws.RawSOAPNode.description", category = {"JCAPS", "Oracle", "Sonic", "TIBCO",
                "bea", "webMethods", "webNodes"}, controller = "com.obvelor.lisa.ws.RawSOAPNodeController",
        editor = "com.obvelor.lisa.ws.RawSOAPNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.soap",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.soap.lg", status = TestObjectStatus.ARCHIVED)
/**
 * This is a node that will allow people to make raw SOAP calls, with optional extra HTTP headers.
 */
public class RawSOAPNode extends TestNode implements CloneImplemented, StepWithErrorHandler {

    /** name */
    private static final String TYPE_NAME = ModuleLegacy.resources.get("ws.node.typeNameMsg");
    /** log */
    protected static Log cat = LogFactory.getLog(RawSOAPNode.class);
    /** url */
    @NonNls
    public static final String URL_PARAM = "url";
    /** action */
    @NonNls
    public static final String ACTION_PARAM = "action";
    /** request */
    @NonNls
    public static final String SOAP_PARAM = "soapRequest";
    /** type */
    @NonNls
    public static final String CONTENT_TYPE_PARAM = "contentType";
    /** on error */
    @NonNls
    public static final String ON_ERROR_PARAM = "onError";
    /** discard */
    @NonNls
    public static final String DISCARD_RESPONSE_PARAM = "discardResponse";
    /** SOAPAction header name */
    private static final String SOAP_ACTION_KEY = "SOAPAction";
    /** Accept header name */
    private static final String SOAP_ACCEPT_KEY = "Accept";
    /** Accept header value */
    @NonNls
    private static final String SOAP_ACCEPT_VALUE = "application/soap+xml, application/dime, multipart/related, text/*";
    /** SOAP 1.1 content type */
    @NonNls
    public static final String SOAP11_CONTENT_TYPE = "text/xml; charset=UTF-8";
    /** SOAP 1.2 content type */
    @NonNls
    public static final String SOAP12_CONTENT_TYPE = "application/soap+xml; charset=UTF-8";

    /** base url */
    private String baseURL;
    /** action */
    private String soapAction = "";
    /** request */
    private String soapRequest;
    /** type */
    private String contentType = SOAP11_CONTENT_TYPE;
    /** on error */
    private String onError = "abort";
    /** discard */
    private boolean discardResponse = false;
    /** action pl */
    private ParameterList actionPL; // http headers
    /** action param */
    private Parameter actionParm; // SOAPAction shim for ParamList

    // extra http headers specified for this step
    /** list holder */
    private CustomHTTPHeaderInfo cHTTPH = new CustomHTTPHeaderInfo();

    /**
     * constructor
     */
    public RawSOAPNode() {
        // The SOAPAction entry starts empty and stays reachable through actionParm, so execute can
        // set its value in place without rebuilding the list; Accept is fixed.
        actionPL = new ParameterList();
        actionParm = new Parameter(SOAP_ACTION_KEY, "");
        actionPL.addParameter(actionParm);
        actionPL.addParameter(new Parameter(SOAP_ACCEPT_KEY, SOAP_ACCEPT_VALUE));
    }

    /**
     * clone
     */
    public Object clone() throws CloneNotSupportedException {
        RawSOAPNode rn = ((RawSOAPNode) super.clone());
        // The header list is rebuilt around the cloned actionParm, so setting its value in
        // execute reaches the list that is sent.
        rn.actionParm = ((Parameter) actionParm.clone());
        rn.actionPL = new ParameterList();
        rn.actionPL.addParameter(rn.actionParm);
        rn.actionPL.addParameter(new Parameter(SOAP_ACCEPT_KEY, SOAP_ACCEPT_VALUE));
        // The custom header container is replaced with its clone, so the copy does not hold the
        // original's container object.
        rn.cHTTPH = ((CustomHTTPHeaderInfo) cHTTPH.clone());
        return rn;
    }

    /**
     * type name
     */
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * gets the base url
     * 
     * @return the base url
     */
    public String getBaseURL() {
        return baseURL;
    }

    /**
     * sets the base url
     * 
     * @param baseURL the base url
     */
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * gets the action
     * 
     * @return the action
     */
    public String getSoapAction() {
        return soapAction;
    }

    /**
     * sets the action
     * 
     * @param soapAction the action
     */
    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    /**
     * gets the request
     * 
     * @return the request
     */
    public String getSoapRequest() {
        return soapRequest;
    }

    /**
     * sets the request
     * 
     * @param soapRequest the request
     */
    public void setSoapRequest(String soapRequest) {
        this.soapRequest = soapRequest;
    }

    /**
     * getscontent type
     * 
     * @return the type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * sets content type
     * 
     * @param contentType the type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * get on error
     * 
     * @return the on error
     */
    public String getOnError() {
        return onError;
    }

    /**
     * sets on error
     * 
     * @param onError the on error
     */
    public void setOnError(String onError) {
        this.onError = onError;
    }

    /**
     * exec node.
     * 
     * @param ts test state
     */
    public void execute(TestExec ts) throws TestRunException {
        String actualURL = "";
        String actualAction = "";
        String actualSOAP = "";

        // With no URL, the step only raises a definition error and returns, without sending,
        // throwing or touching the last response.
        if (baseURL == null) {
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("ws.node.nourl"));
            return;
        }

        try {
            // The target event is raised after substitution, so it shows the resolved URL rather
            // than the property template.
            actualURL = genActualBuffer(ts, baseURL);

            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, actualURL);

            actualAction = genActualBuffer(ts, soapAction);
            // actionParm is the object already inside actionPL, so the SOAPAction header added
            // below carries this run's resolved action; a null result is sent as an empty value.
            actionParm.setValue(actualAction == null ? "" : actualAction);

            ParameterList headers = new ParameterList();

            // Headers enter the list in a fixed order: static transport headers from state
            // properties with this prefix come first, then SOAPAction and Accept, then the user's
            // custom headers.
            ParameterList staticHeaders = CustomHTTPHeaderInfo.getStaticHeaders(ts, true, "lisa.raw.transport-headers.");
            if (staticHeaders != null) {
                headers.addAll(staticHeaders);
            }

            headers.addAll(actionPL);

            // deal with the extra HTTP headers typed in by user
            if ((cHTTPH != null) && (cHTTPH.getHeaders() != null) && (cHTTPH.getHeaders().size() > 0)) {
                headers.addAll(cHTTPH.getHeaders());
            }

            actualSOAP = genActualBuffer(ts, soapRequest);

            // If the resolved URL does not parse, the MalformedURLException goes to the first
            // catch, which, unlike the general one, rethrows it as a TestRunException.
            URL url = new URL(actualURL);
            CommTrans c = CommTrans.getCommTrans(ts);
            c.setDiscardResponse(discardResponse);

            long s = System.currentTimeMillis();
            // The body is encoded as UTF-8, which matches the charset in both SOAP content type
            // constants; the elapsed time measured from s covers both the send and the getResult
            // call.
            c.sendPOST(url, actualSOAP.getBytes("UTF-8"), contentType, headers);

            ByteArrayOutputStream req = new ByteArrayOutputStream(1024);
            ByteArrayOutputStream resp = new ByteArrayOutputStream(1024);
            // The text written into resp later serves as the response header block, while req
            // supplies the request text for the first request event.
            String res = c.getResult(req, resp);

            long exec = System.currentTimeMillis() - s;

            // When discarding, the received text is replaced by the fixed placeholder envelope, so
            // formatting, the results cache and the response event still get a SOAP envelope.
            if (discardResponse) {
                res = discardedResponse;
            }

            // The request event can fire twice: here with the captured request text, and again at
            // the end with the substituted body; both depend on the same filter check.
            if (!TestEvent.isEventFiltered(ts, 26)) {
                String reqs = req.toString();

                ts.raiseEvent(TestEvent.EVENT_REQUEST, name, reqs, false);
            }

            // Pretty-printing applies only when the state property "ws.raw.format" is true; it
            // defaults to false.
            if (ts.getStateBoolean("ws.raw.format", false)) {
                res = XMLUtils.xmlPrettyFormatter(res);
            }

            String head = resp.toString();
            // The status line is placed before the header text with the platform line separator,
            // falling back to "\n"; for example, "HTTP/1.1 200 OK" followed by the header lines.
            head = c.getResponseStatusLine() + System.getProperty("line.separator", "\n") + head;

            ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, head, false);

            // With CommTrans statistics on, timing and related events come from the stats object;
            // otherwise the elapsed milliseconds measured here are reported as the execution time.
            if (CommTrans.DO_CT_STATS) {
                CommTransStats cts = c.getStats();
                cts.raisePerfStatEvent(ts, quiet);
                cts.raiseOtherEvents(ts, name, quiet);
            } else {
                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
            }

            // The last response is stored before the response event is raised, with the same body
            // and header text.
            ts.setLastResponse(new XMLResultsCache(res, head));
            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res, false);

            if (!TestEvent.isEventFiltered(ts, 26)) {
                ts.raiseEvent(TestEvent.EVENT_REQUEST, name, actualSOAP, false);
            }
        } catch (MalformedURLException ex) {
            // A malformed URL is reported as a definition error that includes the resolved URL,
            // and the last response is cleared before the exception is rethrown.
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("ws.node.urlex") + " " + actualURL);
            ts.setLastResponse(null);
            throw new TestRunException(ModuleWS.resources.get("autogen.ws.RawSOAPNode.str.9"), ex);
        } catch (Exception ex) {
            // Any other failure is logged, clears the last response and is handed to
            // raiseNodeFailedEvent with the node's onError policy instead of being rethrown here.
            ts.log(ex.toString());
            ts.setLastResponse(null);
            raiseNodeFailedEvent(ts, getOnError(), getName(), ex.toString(), ex);
        }
    }

    /** substitutes state properties into the given text */
    private String genActualBuffer(TestExec state, String sb) {
        // Text with no property reference comes back unchanged. Otherwise it is copied into a
        // StringBuilder sized at twice its length, and parseInState rewrites it in place.
        if (!TestExec.hasState(sb)) {
            return sb.toString();
        }

        StringBuilder actualB = new StringBuilder(sb.length() * 2);
        actualB.append(sb);
        state.parseInState(actualB);

        return actualB.toString();
    }

    /**
     * destroy comm trans
     */
    public void destroy(TestExec ts) {
        // A CommTrans returned for this state is first closed and then destroyed.
        CommTrans c = CommTrans.getCommTrans(ts, false);

        if (c != null) {
            c.close();
            c.destroy();
        }
    }

    /**
     * buffer
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);

        // The localized labels are placed between the node's name, type and base URL.
        sb.append(ModuleWS.resources.get("autogen.ws.RawSOAPNode.str.10"));
        sb.append(name);
        sb.append(ModuleWS.resources.get("autogen.ws.RawSOAPNode.str.11"));
        sb.append(type);
        sb.append(ModuleWS.resources.get("autogen.ws.RawSOAPNode.str.12"));
        sb.append(baseURL);

        return sb.toString();
    }

    /**
     * initialize
     * 
     * @param test parent
     * @param node element
     */
    public void initialize(TestCase test, Element node) throws TestDefException {
        try {
            // Each field is read from the child element named by the matching constant, the same
            // names writeSubXML uses; the content type falls back to the SOAP 1.1 value.
            String url = XMLUtils.findChildGetItsText(node, URL_PARAM);
            String act = XMLUtils.findChildGetItsText(node, ACTION_PARAM);
            String soap = XMLUtils.findChildGetItsText(node, SOAP_PARAM);
            String contentTypeName =
                    StrUtil.safeString(XMLUtils.findChildGetItsText(node, CONTENT_TYPE_PARAM), SOAP11_CONTENT_TYPE);

            String onError = XMLUtils.findChildGetItsText(node, ON_ERROR_PARAM);
            boolean discard = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, DISCARD_RESPONSE_PARAM), false);

            // A content type matching neither full constant but forming a prefix of one is
            // expanded to it: "text/xml" becomes the SOAP 1.1 value and "application/soap+xml" the
            // SOAP 1.2 value. Any other value is kept as read.
            if (!SOAP11_CONTENT_TYPE.equals(contentTypeName) && !SOAP12_CONTENT_TYPE.equals(contentTypeName)) {
                // expand a truncated content type to the full value
                if (SOAP11_CONTENT_TYPE.startsWith(contentTypeName)) {
                    contentTypeName = SOAP11_CONTENT_TYPE;
                } else if (SOAP12_CONTENT_TYPE.startsWith(contentTypeName)) {
                    contentTypeName = SOAP12_CONTENT_TYPE;
                }
            }

            setContentType(contentTypeName);

            // Custom headers are read from the element before the required-field check, so cHTTPH
            // is already replaced even when that check throws.
            cHTTPH = new CustomHTTPHeaderInfo(node);
            // Only url and soapRequest are required; a missing action becomes an empty string.
            if ((url == null) || (soap == null)) {
                throw new TestDefException(name, ModuleLegacy.resources.get("ws.node.needstuff"), null);
            }

            setBaseURL(url);

            if (act == null) {
                act = "";
            }

            setSoapAction(act);
            setSoapRequest(soap);

            // A missing or empty onError becomes "continue (quiet)", whereas a node built by the
            // constructor starts with "abort".
            if (StrUtil.isEmpty(onError)) {
                onError = "continue (quiet)";
            }

            setDiscardResponse(discard);
            setOnError(onError);
        } catch (TestDefException def) {
            // Definition exceptions, including the required-field one above, pass through
            // unchanged; any other failure is wrapped with the generic build message.
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("ws.node.badbuild"), ex);
        }
    }

    /**
     * get custom header conatiner
     * 
     * @return the headers
     */
    public CustomHTTPHeaderInfo getCustomHTTPHeaders() {
        return cHTTPH;
    }

    /**
     * set headeers
     * 
     * @param _cHTTPH the headers
     */
    public void setCustomHTTPHeaders(CustomHTTPHeaderInfo _cHTTPH) {
        this.cHTTPH = _cHTTPH;
    }

    public void fillAllPropertiesReferenced(Collection l) {
        cat.debug("@@@@@ INSIDE fillAllPropertiesReferenced method in RawSOAPNode   @@@@@");
        // Referenced properties are gathered from the URL, action, request and content type
        // strings, from the header list and its SOAPAction parameter, and from the custom headers;
        // onError is not scanned.
        PropertyUserUtils.fillGettersFromString(l, baseURL);
        PropertyUserUtils.fillGettersFromString(l, soapAction);
        PropertyUserUtils.fillGettersFromString(l, soapRequest);
        PropertyUserUtils.fillGettersFromString(l, contentType);

        PropertyUserUtils.autoFillPropsFromObject(l, actionPL, true);
        PropertyUserUtils.autoFillPropsFromObject(l, actionParm, true);

        this.cHTTPH.fillAllPropertiesReferenced(l);
    }

    public void fillAllPropertiesSet(Collection l) {
        cat.debug("@@@@@ INSIDE fillAllPropertiesSet method in RawSOAPNode   @@@@@");
        // Only the header objects and custom headers are scanned for properties this step sets.
        PropertyUserUtils.autoFillPropsFromObject(l, actionPL, false);
        PropertyUserUtils.autoFillPropsFromObject(l, actionParm, false);

        this.cHTTPH.fillAllPropertiesSet(l);
    }

    public void writeSubXML(PrintWriter pw) {
        // The child elements written here are the ones initialize reads, and the custom headers
        // follow as their own XML, which the CustomHTTPHeaderInfo(node) constructor reads back.
        XMLUtils.streamTagAndChild(pw, URL_PARAM, getBaseURL());
        XMLUtils.streamTagAndChild(pw, ACTION_PARAM, getSoapAction());
        XMLUtils.streamTagAndChild(pw, SOAP_PARAM, getSoapRequest(), true);
        XMLUtils.streamTagAndChild(pw, CONTENT_TYPE_PARAM, getContentType());
        XMLUtils.streamTagAndChild(pw, ON_ERROR_PARAM, getOnError());
        XMLUtils.streamTagAndChild(pw, DISCARD_RESPONSE_PARAM, String.valueOf(isDiscardResponse()));

        if (getCustomHTTPHeaders() != null) {
            getCustomHTTPHeaders().writeXML(pw);
        }
    }

    /**
     * get valu eof discard response
     * 
     * @return the value
     */
    public boolean isDiscardResponse() {
        return discardResponse;
    }

    /**
     * set value
     * 
     * @param discardResponse the value
     */
    public void setDiscardResponse(boolean discardResponse) {
        this.discardResponse = discardResponse;
    }

    /** response */
    @NonNls
    String discardedResponse =
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
                    "               xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                    "               xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                    " <soap:Body>\n" +
                    "  <Response xmlns=\"http://www.vendor.example\">\n" +
                    "      <!-- the rawSOAP step was set to deliberately discard the response -->\n" +
                    "  </Response>\n" +
                    " </soap:Body>\n" +
                    "</soap:Envelope>";
}
