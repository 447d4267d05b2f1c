package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.FilterLisaInt;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.utils.Messages;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This encapsulates the LISA Integration settings.
 * LISA Integration is when a web service is written with LISA support. The user sets everything on the client
 * side and the extra info (parent logger, how to handle GC, what to do with server exceptions) is transferred
 * as a SOAP header to the server.
 */
public class WSIntegration implements Serializable, CloneImplemented, AxisCallHandlerConfigurator {

    /**
     * LISA logger (log4j).
     */
    protected static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.dynexec.axis.WSIntegration");

    private static final String WSINTEGRATION_TAG = "WSIntegration";
    @NonNls
    private static final String USE_INTEGRATION_HEADER = "useIntegrationHeader";


    /**
     * SOAP integration header. Indicates if we are sending the LISA Integration header.
     * @see {@link WSIntegrationEditor}
     */
    private boolean useIntegrationHeader = false;
    /** SOAP integration header. Indicates if we are forcing GC server side (means a GC will be done). */
    private boolean forceGC = false;
    /** SOAP integration header. Indicates if we should stop test if there are any logged exceptions server side */
    private boolean failTestOnLoggedException = true;
    /** SOAP integration header. What is our parent's logger name */
    private String parentLoggerName;
    /** SOAP integration header. What is our parent's logger level */
    private Level parentLogLevel = Level.INFO;
    private static final long serialVersionUID = 3650320112979309506L;


    public WSIntegration() {
    }

    /**
     * Reads the settings from the "WSIntegration" child of parent; when that child is absent every
     * field keeps its field default.
     */
    public WSIntegration(Element parent) {
        Element elem = XMLUtils.findChildElement(parent, WSINTEGRATION_TAG);
        if (elem != null) {
            // Each boolean falls back to its current field default when its tag is missing or
            // unparsable, so an older file without "failOnLoggedException" still fails tests on
            // logged exceptions.
            useIntegrationHeader = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(elem, USE_INTEGRATION_HEADER), useIntegrationHeader);
            forceGC = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(elem, "forceGC"), forceGC);
            failTestOnLoggedException = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(elem, "failOnLoggedException"), failTestOnLoggedException);
            parentLoggerName = StrUtil.safeString(XMLUtils.findChildGetItsText(elem, "parentLoggerName"));
            // Level.toLevel turns an unrecognised or empty name into DEBUG, not INFO, so a missing
            // level tag does not keep the INFO default.
            parentLogLevel = Level.toLevel(StrUtil.safeString(XMLUtils.findChildGetItsText(elem, "parentLoggerLevel")));
        }
    }

    /**
     * A null filter leaves all fields at their defaults; otherwise every field is copied from the
     * filter.
     */
    public WSIntegration(FilterLisaInt filter) {
        if (filter != null) {
            useIntegrationHeader = filter.isUseIntegrationHeader();
            forceGC = filter.isForceGC();
            failTestOnLoggedException = filter.isFailTestOnLoggedException();
            parentLoggerName = filter.getParentLoggerName();
            // As in the XML constructor, an unknown or empty level name from the filter becomes
            // DEBUG.
            parentLogLevel = Level.toLevel(StrUtil.safeString(filter.getParentLogLevel()));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The field copies below repeat what super.clone already copied; Level and String are
        // shared, not duplicated.
        WSIntegration wi = (WSIntegration) super.clone();
        wi.setFailTestOnLoggedException(failTestOnLoggedException);
        wi.setForceGC(forceGC);
        wi.setUseIntegrationHeader(useIntegrationHeader);
        wi.setParentLoggerName(parentLoggerName);
        wi.setParentLogLevel(parentLogLevel);
        return wi;
    }

    public boolean isUseIntegrationHeader() {
        return useIntegrationHeader;
    }

    public void setUseIntegrationHeader(boolean useIntegrationHeader) {
        this.useIntegrationHeader = useIntegrationHeader;
    }

    public boolean isForceGC() {
        return forceGC;
    }

    public void setForceGC(boolean forceGC) {
        this.forceGC = forceGC;
    }

    public boolean isFailTestOnLoggedException() {
        return failTestOnLoggedException;
    }

    public void setFailTestOnLoggedException(boolean failTestOnLoggedException) {
        this.failTestOnLoggedException = failTestOnLoggedException;
    }

    public String getParentLoggerName() {
        return parentLoggerName;
    }

    public void setParentLoggerName(String parentLoggerName) {
        this.parentLoggerName = parentLoggerName;
    }

    public Level getParentLogLevel() {
        return parentLogLevel;
    }

    public void setParentLogLevel(Level parentLogLevel) {
        this.parentLogLevel = parentLogLevel;
    }

    /**
     * if the user checked to send our integration header, then we will create a header for it.
     * @param ts for possible tracing
     * @param call for possible tracing
     * @param cb for possible tracing
     * @return the new handler or null
     */
    @Override
    public Handler[] processHandlerConfig(TestExec ts, Call call, CallPreparedCallback cb) {
        // Returning null rather than an empty array signals that no handler is added when the
        // header is switched off.
        return useIntegrationHeader ? new Handler[]{new WSIntegrationHeaderHandler()} : null;
    }

    /**
     * no code - just here to match interface.
     */
    @Override
    public void postProcessHandlerConfig(TestExec ts, Call call) throws AxisFault {
    }

    /**
     * no code - just here to match interface.
     */
    @Override
    public Handler[] processHandlerConfigResponse(TestExec ts, Call call) throws AxisFault {
        // No response handlers are needed; an empty array, not null, is returned here.
        return new Handler[0];
    }

    /**
     * Tag names must match those read by the Element constructor so a written file reads back the
     * same settings.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, WSINTEGRATION_TAG);
        XMLUtils.streamTagAndChild(pw, USE_INTEGRATION_HEADER, String.valueOf(useIntegrationHeader));
        XMLUtils.streamTagAndChild(pw, "forceGC", String.valueOf(forceGC));
        XMLUtils.streamTagAndChild(pw, "failOnLoggedException", String.valueOf(failTestOnLoggedException));
        // A null logger name is written through StrUtil.safeString, so it does not reach the
        // stream as null.
        XMLUtils.streamTagAndChild(pw, "parentLoggerName", StrUtil.safeString(parentLoggerName));
        // parentLogLevel is never null after the constructors, but a null passed to
        // setParentLogLevel would fail here.
        XMLUtils.streamTagAndChild(pw, "parentLoggerLevel", parentLogLevel.toString());
        XMLUtils.streamCloseTag(pw, WSINTEGRATION_TAG);
    }

    /**
     * handles the LISA integration header for this
     */
    class WSIntegrationHeaderHandler extends BasicHandler {
        /**
         * Adds the LISA integration header to the current message.
         * @param msgContext with the needed info to set the header. The header element is LISAINT2.
         * @throws AxisFault if the header could not be built
         */
        @Override
        public void invoke(MessageContext msgContext) throws AxisFault {
            LOGGER.debug("Enter: WSIntegrationHeaderHandler::invoke");
            // The header flag is checked again at call time, and the header is only added when
            // FeatureMatrix allows LISA integration; otherwise the message passes through
            // unchanged.
            if (useIntegrationHeader && FeatureMatrix.canLisaInt()) {
                try {
                    Message msg = msgContext.getCurrentMessage();
                    SOAPEnvelope se = msg.getSOAPEnvelope();
                    SOAPHeader header = se.getHeader();
                    // The server side looks for the element LISAINT2 in the LISA namespace;
                    // changing the name, prefix or namespace breaks that match.
                    Name name = se.createName("LISAINT2", "LISA", "http://www.obvelor.com/lisa/lisaint");
                    SOAPHeaderElement headerElement = header.addHeaderElement(name);
                    // The child element comes from the Axis SOAP factory loaded by class name, so
                    // a missing Axis class surfaces as an exception caught below.
                    SOAPElement lisaElem = ((SOAPFactory) Class.forName("org.apache.axis.soap.SOAPFactoryImpl").newInstance()).createElement("LISAINT2");
                    lisaElem.addAttribute(se.createName("forceGC"), String.valueOf(forceGC));
                    lisaElem.addAttribute(se.createName("failOnLoggedException"), String.valueOf(failTestOnLoggedException));
                    // parentLoggerName may be null when it was never set.
                    lisaElem.addAttribute(se.createName("parentLoggerName"), parentLoggerName);
                    lisaElem.addAttribute(se.createName("parentLoggerLevel"), parentLogLevel.toString());
                    headerElement.addChildElement(lisaElem);
                }
                catch (Exception e) {
                    LOGGER.error(Messages.getMessage("exception00"), e);
                    // Any failure while building the header is logged and rethrown as an
                    // AxisFault, which aborts the call instead of sending it without the header.
                    throw AxisFault.makeFault(e);
                }
            }
            LOGGER.debug("Exit: WSIntegrationHeaderHandler::invoke");
        }
    }
}
