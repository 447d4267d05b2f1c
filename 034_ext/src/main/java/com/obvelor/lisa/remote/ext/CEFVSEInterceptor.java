/*
 * Filters and reshapes the calls seen by a VSE agent, both when recording and when playing back.
 * During recording, the pre- and post-record hooks decide per class and method which calls are
 * skipped, and tag kept frames with a transaction id taken from the thread name. Kept frames are
 * written through VFrameLog, while CSI SOAP, CSI REST and Axis2 exchanges are written to StubLog
 * loggers as delimited request/response lines instead. During playback, onPreHijack lets a call
 * run live (Rules.NO_HIJACK), returns null, or appends the transaction id and hands the call to
 * the base class. Three static ThreadLocals carry a request or fault from an earlier hook to a
 * later one on the same thread, so the hooks must fire in call order.
 */
package com.obvelor.lisa.remote.ext;

import com.att.myworld.sl.server.impl.xcsi.processor.XCsiBaseProcessor;
import com.att.soap.client.CSIMessage;
import com.att.soap.client.CSIReply;
import com.obvelor.lisa.remote.ext.log.StubLog;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.vframe.logging.VFrameLog;
import com.obvelor.lisa.remote.vse.AbstractVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.httpclient.HttpMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CEFVSEInterceptor extends AbstractVSEInterceptor {
    /**
     * Per-instance logger behind the private info helper; every trace line in this class goes
     * through it.
     */
    private final Log log = Log.getLogger("CEFVSEInterceptor");
    /**
     * Used only in the text of log lines in appendVSEAgrsForjava; the transaction id is added
     * there by position, not under this key.
     */
    private static final String HTTP_SESSIONID = "HTTP_SESSIONID";
    /**
     * Fallback key into stubLoggerMap for Axis2 pairs whose host has no service or log entry.
     */
    private static final String UNKNOWN_LOGGER = "UNKNOWN_SERVICE";
    /**
     * Fallback key into stubLoggerMap for CSI SOAP pairs whose host has no log of its own, and the
     * only log used for CSI REST pairs.
     */
    private static final String CSI_LOGGER = "CSI";
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Holds the CSI fault XML with line breaks removed. setCSIException sets it when
     * SoapClient.getException is pre-recorded, and handleCSIMessage reads and removes it when
     * sendMessage returned null. It is static, so every instance shares it, but each thread sees
     * only its own value.
     */
    private static ThreadLocal<String> tLocalCSIException = new ThreadLocal<String>();
    /**
     * Holds the SOAP request envelope text saved at addMessageContext, which
     * writeToFileForOtherWebservices_NEW reads as the request field. It is cleared at every Axis2
     * cleanup call.
     */
    private static ThreadLocal<String> localThread = new ThreadLocal<String>();
    /**
     * Holds the fault envelope saved at AxisFault.getDetail. While it is set, Axis2 pairs are
     * written with this text and status 500 instead of the reply envelope and 200. It is cleared
     * at every Axis2 cleanup call.
     */
    private static ThreadLocal<String> localExceptionThread = new ThreadLocal<String>();
    
    
    /**
     * Maps a host name (as produced by trimEndpoint) to comma-separated text whose first field is
     * compared with "tguard". It is read only together with stubLoggerMap.
     */
    private Map<String, String> urlBEMap = new HashMap<String, String>();
    /**
     * Maps host names to per-backend logs, plus the fixed keys CSI_LOGGER and UNKNOWN_LOGGER. The
     * fallback writes call debug on those fixed entries directly, so both entries must exist
     * before any pair falls back to them.
     */
    private Map<String, StubLog> stubLoggerMap = new HashMap<String, StubLog>();
    
    
    

    /**
     * Only logs; both maps start empty.
     */
    public CEFVSEInterceptor() {
        this.info("CEFVSEInterceptor inside constructor ");
    }

    /**
     * Decides whether a call is skipped (returns true) or passed on to the
     * default recording.
     */
    @Override
    public boolean onPreRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {

        info("CEFVSEInterceptor onPreRecord_0:  Class(" + clazz + ") Method(" + method);
        // Handled before every other rule, so a getException call always records its fault element
        // for this thread and is itself skipped, even when nested.
        if (isCSIGetExceptionMethod(clazz, method, args, frame)) {
            this.info("CEFVSEInterceptor onPreRecord_1:  isCSIGetExceptionMethod entered Class(" + clazz + ") Method(" + method);
            return true;
        }

        // SoapClient calls go straight to base recording and skip the nested-call check below.
        // Before the base class records a sendMessage call, its frame result is preset to
        // "sendMessage_EMPTY".
        if ("com.att.soap.client.SoapClient".equals(clazz)) {
            if ("sendMessage".equals(method)) {
                frame.setFrameResult("sendMessage_EMPTY");
                this.info("CEFVSEInterceptor onPreRecord_2 sendMessage_EMPTY: entered Class(" + clazz + ") Method(" + method);
            }

            return super.onPreRecord(frame, src, clazz, method, signature, args, ret);
        }

        // For these two Axis2 client classes every method except addMessageContext is skipped
        // here.
        if (clazz.equals("org.apache.axis2.client.OperationClient") || clazz.equals("org.apache.axis2.description.OutInAxisOperationClient")) {
            if (!method.equals("addMessageContext")) {
                return true;
            }

        }

        // Saves the outgoing envelope for this thread so the later getMessageContext or cleanup
        // hook can pair it with the reply. A null envelope leaves any earlier value in place. The
        // call does not return here and still passes through the checks below.
        if (clazz.equals("org.apache.axis2.client.OperationClient") || clazz.equals("org.apache.axis2.description.OutInAxisOperationClient")) {
            if (method.equals("addMessageContext")) {
                this.info("CEFVSEInterceptor onPreRecord:  inside if");
                MessageContext msgContext = (MessageContext) args[0];
                SOAPEnvelope soapEnvelope = msgContext.getEnvelope();
                if (soapEnvelope != null) {
                    localThread.set(soapEnvelope.toString());
                }
            }
        }

        // When the dispatcher's call stack holds more than one frame, the call is skipped, so
        // calls made from inside another intercepted call are not recorded on their own.
        if (VSEDispatcher.getCallStack().size() > 1) {
            this.info("CEFVSEInterceptor onPreRecord: Inner Method entered Class(" + clazz + ") Method(" + method);
            return true;
        }

        this.info("CEFVSEInterceptor onPreRecord: entered Class(" + clazz + ") Method(" + method);

        // For this Dao only the three rate-plan detail methods are recorded, and they go straight
        // to base, past the stub, Dao and LDAP rules below. Every other method is skipped.
        if ("com.att.myworld.sl.server.impl.sl.olam.dao.OlamGetRatePlanDetailDao".equals(clazz)) {
            if (!"getMobileRatePlanDetailList".equals(method) && !"getMobileRatePlanDetailMap".equals(method)
                    && !"getMobileRatePlanDetail".equals(method)) {
                this.info("CEFVSEInterceptor onPreRecord: returning true Class(" + clazz + ") Method(" + method);
                return true;
            }
            return super.onPreRecord(frame, src, clazz, method, signature, args, ret);
        }

        // Stub lifecycle calls (remove and constructors) of classes ending in "_WLStub" carry no
        // response worth recording.
        if (clazz.endsWith("_WLStub")) {
            if ("remove".equals(method)) {
                this.info("CEFVSEInterceptor onPreRecord: returning true Class(" + clazz + ") Method(" + method);
                return true;
            } else if ("<init>".equals(method)) {
                this.info("CEFVSEInterceptor onPreRecord: returning true Class(" + clazz + ") Method(" + method);
                return true;
            }
        }

        // Only the two DME2 response methods of this helper continue; the same pair is sent to the
        // base class in onPreHijack.
        if (clazz.equals("com.att.myworld.sl.server.util.DME2Helper")) {
            if (!"getDME2GETResponse".equals(method) && !"getDME2SOAPResponse".equals(method)) {
                this.info("CEFVSEInterceptor onPreRecord: returning true Class(" + clazz + ") Method(" + method);
                return true;
            }
        }
        // Matches any class name ending in "Dao". getAttributeValue is skipped here, while
        // onPostRecordLocal and onPreHijack test only getInstance and createStatement.
        if (clazz.endsWith("Dao")) {
            if ("getInstance".equals(method) || "createStatement".equals(method) || "getAttributeValue".equals(method)) {
                this.info("CEFVSEInterceptor onPreRecord: returning true Class(" + clazz + ") Method(" + method);
                return true;
            }
        }

        // These LDAP rules are repeated in onPostRecordLocal and onPreHijack. The embedded
        // connection is always skipped, the netscape connection keeps only search, modify and
        // authenticate, and both pools keep only getConnection. Change all three places together.
        try {
            if ("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz)) {
                return true;
            } else if ("netscape.ldap.LDAPConnection".equals(clazz)) {
                if ("search".equals(method) || "modify".equals(method) || "authenticate".equals(method)) {
                } else {
                    return true;
                }
            } else if ("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz)
                    || "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz)) {
                if (!"getConnection".equals(method)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A failure in these checks is only logged, and the call then falls through to base
            // recording.
            this.info("::frame.getArguments exception - " + e.getMessage());
            e.printStackTrace();
        }

        return super.onPreRecord(frame, src, clazz, method, signature, args, ret);
    }

    /**
     * Appends the given key/value as an extra XML argument to the frame.
     */
    public void appendVSEAgrs(VSEFrame frame, String key, String valueWithoutTimeStamp, String clazz, String method) {
        this.info("inside appendVSEAgrs");
        this.info("frame   " + frame.toString());
        String value = valueWithoutTimeStamp;
        String key2 = key;

        // Copies every existing XML argument into an array one longer, so the new element always
        // lands last.
        String[] oldArgs = frame.getArgumentsXML();
        String newArgs[] = new String[oldArgs.length + 1];
        int index = 0;
        for (index = 0; index < oldArgs.length; index++) {
            newArgs[index] = oldArgs[index];
        }

        // Every character other than a letter, a digit or a dot becomes "_" so the key can serve
        // as an element name; "tx-id 1" becomes "tx_id_1". The value is inserted as given.
        key2 = key2.replaceAll("[^a-zA-Z0-9\\.]", "_");

        // With key STUB_VALIDATION_KEY_TXID and value "A1B2" this gives
        // "<STUB_VALIDATION_KEY_TXID>A1B2</STUB_VALIDATION_KEY_TXID>".
        newArgs[index] = "<" + key2 + ">" + value + "</" + key2 + ">";

        try {
            frame.setArgumentsXML(newArgs);

            this.info("::frame.setArgumentsXML - clazz/method--{" + clazz + "/" + method + "}--key{" + key + "}--value{" + value + "}");

        } catch (Exception e) {

            // If setArgumentsXML fails, the frame keeps its earlier arguments and the failure is
            // only logged.
            this.info("::frame.setArgumentsXML - clazz/method--{" + clazz + "/" + method + "}--key{" + key + "}--value{" + value + "}--errorMessage{" + e.getMessage() + "}");

            e.printStackTrace();
        }

    }

    /**
     * Writes a kept frame by itself instead of through the base class. When onPostRecordLocal
     * answers false, the frame XML goes to VFrameLog, the frame result is set to null and the flag
     * becomes true. Both branches therefore return true.
     */
    public boolean onPostRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {

        boolean dontRecordThisTx = onPostRecordLocal(frame, src, clazz, method, signature, args, ret);

        if (dontRecordThisTx) {
            this.info("CEFVSEInterceptor onPostRecord_NEW_0: entered dontRecordThisTx Class(" + clazz + ") Method(" + method);
        } else {
            this.info("CEFVSEInterceptor onPostRecord_NEW_1: entered writetFile Class(" + clazz + ") Method(" + method);
            writeToFile(frame);
            frame.setResult(null);
            dontRecordThisTx = true;
        }

        return dontRecordThisTx;
    }

    /**
     * Called only for the Axis2 calls that isWSRecording selects. It handles three cases in turn:
     * an AxisFault detail is stored, cleanup writes any stored fault and clears the thread state,
     * and getMessageContext writes a normal pair.
     */
    public void handleWSRecording(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
        this.info("CEFVSEInterceptor handleWSRecording_0 (" + clazz + ") Method(" + method);
        // to capture exception webservices response
        if (clazz.equals("org.apache.axis2.AxisFault") && method.equals("getDetail")) {
            this.info("CEFVSEInterceptor onPreRecord:  inside AxisFault");
            AxisFault faultElt = (AxisFault) src;
            if (faultElt != null) {

                MessageContext msgContext = faultElt.getFaultMessageContext();
                SOAPEnvelope soapenv = msgContext.getEnvelope();
                localExceptionThread.set(soapenv.toString());
                this.info("************** WEBSERVICES Exception SOAP RESPONSE ***********************" + soapenv.toString());
            }
            return;
        }

        // CleanUP Section
        if (clazz.contains("org.apache.axis2") && method.equals("cleanup")) {

            this.info("CEFVSEInterceptor handleWSRecording_1  CleanUP removing ThreadLocal(" + clazz + ") Method(" + method);
            if (localExceptionThread.get() != null) {
                this.info("CEFVSEInterceptor handleWSRecording Exception Response ");
                MessageContext returnMessageContext = (MessageContext) args[0];
                // ---------------------------------------------------------------------------------
                // Get the BE service address from MessageContext
                // ---------------------------------------------------------------------------------
                String addr = getAddressURL(returnMessageContext);
                this.info("CEFVSEInterceptor Exception handleWSRecording_3 Request value " + returnMessageContext.getEnvelope());
                writeToFileForOtherWebservices_NEW(returnMessageContext, addr);
            }
            localExceptionThread.remove();
            localThread.remove();
            return;
        }

        // Only getMessageContext writes here, using the returned context for the endpoint and the
        // reply. addMessageContext also reaches this branch but writes nothing.
        if (clazz.contains("org.apache.axis2.")) {
            this.info("CEFVSEInterceptor handleWSRecording (" + clazz + ") Method(" + method);
            if (method.equals("getMessageContext")) {
                MessageContext returnMessageContext = (MessageContext) ret;
                // ---------------------------------------------------------------------------------
                // Get the BE service address from MessageContext
                // ---------------------------------------------------------------------------------
                String addr = getAddressURL(returnMessageContext);

                writeToFileForOtherWebservices_NEW(returnMessageContext, addr);
            }
        } else {
            return;
        }
    }

    /**
     * Returns the To address from the context's options, or null when no To reference is set.
     */
    private String getAddressURL(MessageContext returnMessageContext) {
        String addr = null;
        Options options = returnMessageContext.getOptions();
        EndpointReference epr = options.getTo();
        if (epr != null) {
            addr = epr.getAddress();
        }
        return addr;
    }

    /**
     * Matches on a substring of the class name, so a class anywhere under org.apache.axis2 with
     * one of these method names qualifies. Every match is sent to handleWSRecording and never
     * written as a frame.
     */
    public boolean isWSRecording(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
        this.info("CEFVSEInterceptor isWSRecording 0");
        // To Capture normal Webservices response
        if (clazz.contains("org.apache.axis2") && (method.equals("addMessageContext") || method.equals("getMessageContext") || method.equals("cleanup"))) {
            this.info("CEFVSEInterceptor isWSRecording TRUE: entered Class(" + clazz + ") Method(" + method);
            return true;
        }

        this.info("CEFVSEInterceptor isWSRecording 1");
        // To capture exception webservices response
        if (clazz.contains("org.apache.axis2.AxisFault") && method.equals("getDetail")) {
            this.info("CEFVSEInterceptor isWSRecording AxisFault TRUE: entered Class(" + clazz + ") Method(" + method);
            return true;
        }
        this.info("CEFVSEInterceptor isWSRecording 3");

        return false;
    }

    /**
     * Returns true when onPostRecord must not write the frame, either because the call is skipped
     * or because it was written as a pair here. Returns false to have the frame XML written. The
     * rules run in order: Axis2, LDAP, XCSI processors, HttpHelper, stubs, Dao, transaction
     * tagging, SoapClient, the affiliate-balance processor, HttpClient REST, LDAP again and
     * ServiceLocator.
     */
    public boolean onPostRecordLocal(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
        this.info("CEFVSEInterceptor onPostRecord_0: entered Class(" + clazz + ") Method(" + method);

        String txId = null;
        try {
            if (isWSRecording(frame, src, clazz, method, signature, args, ret)) {
                handleWSRecording(frame, src, clazz, method, signature, args, ret);
                return true;
            }

            if ("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz)) {
                return true;
            } else if ("netscape.ldap.LDAPConnection".equals(clazz)) {
                if ("search".equals(method) || "modify".equals(method) || "authenticate".equals(method)) {
                } else {
                    return true;
                }
            } else if ("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz)
                    || "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz)) {
                if (!"getConnection".equals(method)) {
                    return true;
                }
            }

            // Any call whose target is an XCsiBaseProcessor or one of its subclasses is skipped,
            // whatever clazz names; both inner paths return true.
            if (src instanceof XCsiBaseProcessor) {
                if ("com.att.myworld.sl.server.impl.xcsi.processor.XCsiBaseProcessor".equals(clazz)) {
                    return true;
                }
                return true;
            }

            if ("com.att.myworld.sl.server.util.HttpHelper".equals(clazz)) {
                if ("getHttpClient".equals(method) || "getMultiThreadedHttpConnectionManager".equals(method)) {
                    return true;
                }
            }

            if (clazz.endsWith("_WLStub")) {
                if ("remove".equals(method)) {
                    this.info("CEFVSEInterceptor onPostRecord_11: returning true Class(" + clazz + ") Method(" + method);
                    return true;
                } else if ("<init>".equals(method)) {
                    this.info("CEFVSEInterceptor onPostRecord_11: returning true Class(" + clazz + ") Method(" + method);
                    return true;
                }
            }

            if (clazz.endsWith("Dao")) {
                if ("getInstance".equals(method) || "createStatement".equals(method)) {
                    this.info("CEFVSEInterceptor onPostRecord_12: returning true Class(" + clazz + ") Method(" + method);
                    return true;
                }
            }

        } catch (Exception e) {
            this.info("::frame.getArguments exception - " + e.getMessage());
            e.printStackTrace();
        }
        this.info("CEFVSEInterceptor onPostRecord_1: entered Class(" + clazz + ") Method(" + method);
        // Tagging needs at least one argument. The marker "#@%$" is four characters, so +4 starts
        // right after it: thread "exec-7#@%$A1B2" gives "A1B2". Without the marker the tag is
        // "OPSS_Transaction" and txId stays null. The affiliate-balance processor is left out
        // because it is tagged after its arguments are replaced below.
        if (args != null && args.length != 0) {
            String modifiedName = Thread.currentThread().getName();
            if (modifiedName != null && modifiedName.contains("#@%$")) {
                txId = modifiedName.substring(modifiedName.indexOf("#@%$") + 4);
                if (!"com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz) && !(src instanceof XCsiBaseProcessor)) {
                    this.info("CEFVSEInterceptor onPostRecord_2: entered Class(" + clazz + ") Method(" + method);
                    appendVSEAgrs(frame, "STUB_VALIDATION_KEY_TXID", txId, clazz, method);
                }
            } else {
                if (!"com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz)) {
                    this.info("CEFVSEInterceptor onPostRecord_3: entered Class(" + clazz + ") Method(" + method);
                    appendVSEAgrs(frame, "STUB_VALIDATION_KEY_TXID", "OPSS_Transaction", clazz, method);
                }
            }
        }

        // sendMessage is written as a CSI pair by handleCSIMessage, which returns true so the
        // frame is not also written. A null txId from above reaches it and shows as "null" in the
        // first field. Other SoapClient methods are skipped.
        if ("com.att.soap.client.SoapClient".equals(clazz)) {

            if ("sendMessage".equals(method)) {
                this.info("CEFVSEInterceptor onPostRecord_CSI_SoapClient_0: entered Class(" + clazz + ") Method(" + method);
                if (frame.getResult() != null) {
                    this.info("CEFVSEInterceptor onPostRecord_CSI_SoapClient_1: Frame Result::" + frame.getResult());
                }

                return handleCSIMessage(txId, frame, src, clazz, method, signature, args, ret);
            } else {
                this.info("CEFVSEInterceptor onPostRecord_CSI_SoapClient_1: entered Class(" + clazz + ") Method(" + method);
                return true;
            }
        }

        // For execute, the frame arguments become a single element, the private request field read
        // by reflection, and that is then tagged. execute falls through to the final false, so its
        // frame is written. Every other method of this class is skipped.
        if ("com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz)) {
            if ("execute".equals(method)) {
                this.info("CEFVSEInterceptor onPostRecord_4: entered Class(" + clazz + ") Method(" + method);
                // Replace the recorded arguments with the request field only
                Object[] oldArgs = new Object[1];
                oldArgs[0] = getFieldValue(src, "affiliatePymtBalRequest");
                frame.setArguments(oldArgs);

                if (txId != null) {
                    this.info("CEFVSEInterceptor onPostRecord_5: entered Class(" + clazz + ") Method(" + method);
                    appendVSEAgrs(frame, "STUB_VALIDATION_KEY_TXID", txId, clazz, method);

                } else {
                    this.info("CEFVSEInterceptor onPostRecord_6: entered Class(" + clazz + ") Method(" + method);
                    appendVSEAgrs(frame, "STUB_VALIDATION_KEY_TXID", "OPSS_Transaction", clazz, method);

                }
            } else {
                return true;
            }
        }

        // An HttpClient body read is written as a CSI REST pair and never as a frame. The txId is
        // recomputed here with default "TXN_ID" instead of "OPSS_Transaction". An IOException from
        // reading the body is printed, and the call still returns true.
        if (clazz.contains("org.apache.commons.httpclient.") && "getResponseBodyAsStream".equals(method)) {
            // Get the TXID
            String modifiedName = Thread.currentThread().getName();
            if (modifiedName != null && modifiedName.contains("#@%$")) {
                txId = modifiedName.substring(modifiedName.indexOf("#@%$") + 4);
            } else {
                txId = "TXN_ID";
            }
            this.info(" **** write CSIRest Webservices RRPair:: Start  " + txId);
            HttpMethod httpmethod = (HttpMethod) src;
            try {
                writeCSIRestRRPair(txId, httpmethod);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        if ("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz)) {
            return true;
        } else if ("netscape.ldap.LDAPConnection".equals(clazz)) {
            if ("search".equals(method) || "modify".equals(method) || "authenticate".equals(method)) {
                this.info("CEFVSEInterceptor onPostRecord_9: entered Class(" + clazz + ") Method(" + method);
            } else {
                return true;
            }
        }
        if (("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz)
                || "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz))
                && !"getConnection".equals(method)) {
            return true;
        }
        // ServiceLocator frames are never written here; in playback getRemoteEJBReference is sent
        // to the base class.
        if ("com.att.myworld.sl.shared.util.ServiceLocator".equals(clazz) || "com.cingular.cef.common.utilities.ServiceLocator".equals(clazz)) {
            return true;
        }

        this.info("CEFVSEInterceptor onPostRecord_10: entered Class(" + clazz + ") Method(" + method);

        return false;

    }

    private void writeCSIRestRRPair(String TXID, HttpMethod httpmethod) throws IOException {
        String request = null;
        if ("GET".equalsIgnoreCase(httpmethod.getName())) {
            if ((httpmethod.getQueryString() == null) || (httpmethod.getQueryString().isEmpty())) {
                // Does not have query string being appended to URL
                this.info(" ** writeCSIRestRRPair:: csiRestRRPair::  Returning for HTTPMethod ==>" + httpmethod.getName() + "URL  "
                        + httpmethod.getPath());
                return;

            }
            request = httpmethod.getQueryString().replaceAll("\\r|\\n", "");
            String endPointURL = "https://localhost:9001" + httpmethod.getPath();
            // Reads the body a second time as a string; an IOException from this read propagates
            // to onPostRecordLocal.
            String response = httpmethod.getResponseBodyAsString().replaceAll("\\r|\\n", "");
            String CSI_RR_PAIR_TAG = "<CSI_RR_PAIR/>";
            String csiRRPair = TXID + CSI_RR_PAIR_TAG + endPointURL + CSI_RR_PAIR_TAG + request.replaceAll("\\r|\\n", "") + CSI_RR_PAIR_TAG + response.replaceAll("\\r|\\n", "") + CSI_RR_PAIR_TAG
                    + httpmethod.getName() + CSI_RR_PAIR_TAG + "200";
            this.info(" **** writeCSIRestRRPair:: csiRestRRPair Request::" + request);
            // REST pairs always go to the CSI log, never to a per-host log.
            this.stubLoggerMap.get(CSI_LOGGER).debug(csiRRPair);
        } else {
            this.info(" ** writeCSIRestRRPair:: csiRestRRPair::  Returning for HTTPMethod ==>" + httpmethod.getName() + "URL  "
                    + httpmethod.getPath());
            return;
        }
    }

    private String trimEndpoint(String endpoint) {
        String[] endpoints;
        String baseURL = null;
        if (endpoint != null) {
            if (endpoint.contains("https")) {
                endpoint = endpoint.replace("https://", "");
            } else {
                endpoint = endpoint.replace("http://", "");
            }
            endpoints = endpoint.split("/");
            baseURL = endpoints[0];
            if (baseURL.contains(":")) {
                String[] split = baseURL.split(":");
                baseURL = split[0];
            }
            return baseURL.trim();
        }
        return endpoint;
    }

    /**
     * args[0] must be the CSIMessage, and ret is the CSIReply or null. A reply gives a 200 pair.
     * With no reply, a 500 pair is written only if getException stored a fault earlier on this
     * thread; otherwise nothing is written. Always returns true, so the frame itself is not
     * written.
     */
    public boolean handleCSIMessage(String TXID, VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
        this.info("CEFVSEInterceptor handleCSIMessage_0: entered Class(" + clazz + ") Method(" + method);

        CSIMessage csiMessage = (CSIMessage) args[0];
        CSIReply csiReply = (CSIReply) ret;
        if (ret != null) {
            writeCSIRRPair(TXID, csiMessage, csiReply);
        } else {
            try {
                String csiFaultResponse = tLocalCSIException.get();
                this.info("CEFVSEInterceptor handleCSIMessage_1: entered Class(" + clazz + ") Method(" + method + ") csiFaultResponse(" + csiFaultResponse);
                if (csiFaultResponse != null) {
                    csiMessage.getSOAPStr().replaceAll("\\r|\\n", "");
                    csiMessage.getEndPoint();
                    writeCSIRRPairFault(TXID, csiMessage, csiFaultResponse);
                }
            } finally {
                // Removing the fault here keeps a later null reply on this thread from reusing an
                // old fault.
                tLocalCSIException.remove();
            }
        }

        return true;
    }

    /**
     * Rules are tried top to bottom and the first match decides. NO_HIJACK sends the call live,
     * null is returned without asking the base class, and everything else is tagged with txId and
     * passed to super.onPreHijack.
     */
    @Override
    public Object onPreHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret)
            throws Exception {
        String logSuffix = clazz + "." + method;

        String modifiedName = Thread.currentThread().getName();
        this.info("Thread name10   " + modifiedName);
        String txId = null;
        // The same thread-name marker is used as in recording. When the marker is missing, txId
        // is "OPSS_Transaction", the same value recording uses.
        if (modifiedName != null && modifiedName.contains("#@%$")) {
            txId = modifiedName.substring(modifiedName.indexOf("#@%$") + 4);
            this.info("txId   " + txId);
        } else {
            txId = "OPSS_Transaction";
        }

        // Matches any class name containing this text: isDME2GridCall goes to the base class,
        // every other method runs live.
        if (clazz.contains("SlcoreDynamicPropertiesHelper")) {
            if ("isDME2GridCall".equals(method)) {
                this.info(logSuffix + "::going to VSE" + logSuffix);
                appendVSEAgrsForjava(frame, args, txId, clazz, method);
                return super.onPreHijack(frame, src, clazz, method, signature, args, ret);
            } else {
                return Rules.NO_HIJACK;
            }
        }

        // Mirrors onPreRecord: only the two DME2 response methods are sent to the base class, all
        // others run live.
        if (clazz.equals("com.att.myworld.sl.server.util.DME2Helper")) {
            if ("getDME2GETResponse".equals(method) || "getDME2SOAPResponse".equals(method)) {
                this.info("CEFVSEInterceptor onPreHijack: call going to VSE" + "(" + clazz + ") Method(" + method);
                appendVSEAgrsForjava(frame, args, txId, clazz, method);
                return super.onPreHijack(frame, src, clazz, method, signature, args, ret);
            } else {
                this.info("CEFVSEInterceptor onPreHijack: call goign to LIVE " + "(" + clazz + ") Method(" + method);
                return Rules.NO_HIJACK;
            }
        }

        this.info("onPreHijack of  CapmVSEInterceptor::" + logSuffix);

        // These rules apply to every class that gets this far. finalize always runs live, while
        // remove and ensureInitialized are answered with null here and never reach the base class.
        if (!"finalize".equals(method)) {
            if ("remove".equals(method)) {
                this.info("GrepFlag1 : Method call with void response return back in extension itself : " + logSuffix);
                return null;
            } else if ("ensureInitialized".equals(method)) {
                this.info("GrepFlag1 : Method call with void response return back in extension itself : " + logSuffix);
                return null;
            }
        } else {
            this.info("GrepFlag2 : Forcing finilize metod to go live : " + logSuffix);
            return Rules.NO_HIJACK;
        }

        // Only getHttpGET*, getHttpPOST* and getHttpPUT* calls with at least one argument are
        // candidates, and args[0] must be a String URL. URLs containing either nxsATS fragment
        // return NO_HIJACK and run live, whatever the log text says. The rest are tagged and sent
        // to the base class.
        if ("com.att.myworld.sl.server.util.HttpHelper".equals(clazz)) {
            if (args != null && args.length >= 1 && (method.startsWith("getHttpGET") || method.startsWith("getHttpPOST") || method
                    .startsWith("getHttpPUT"))) {
                String firstParamValue = (String) args[0];
                if (firstParamValue.contains("commonLogin/nxsATS") || firstParamValue.contains("Token/nxsATS")) {
                    info("tGuard going to VSE  :   " + clazz + "." + method);
                    return Rules.NO_HIJACK;
                }
                appendVSEAgrsForjava(frame, args, txId, clazz, method);
                return super.onPreHijack(frame, src, clazz, method, signature, args, ret);
            } else {
                return Rules.NO_HIJACK;
            }

        } else if ("com.att.myworld.sl.shared.util.ServiceLocator".equals(clazz)
                || "com.cingular.cef.common.utilities.ServiceLocator".equals(clazz)) {
            if ("getRemoteEJBReference".equals(method)) {
                appendVSEAgrsForjava(frame, args, txId, clazz, method);
                return super.onPreHijack(frame, src, clazz, method, signature, args, ret);
            } else {
                info("Extension forcing the method call to live  :   " + clazz + "." + method);
                return Rules.NO_HIJACK;
            }
        } else if ("com.att.myworld.sl.server.impl.telegence.connection.TelegenceConnectionManager".equals(clazz)
                || "com.cingular.cef.automation.businesslayer.telegence.properties.TelegenceConnectionManager".equals(clazz)) {
            if ("expireTicketIfNeeded".equals(method)) {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): HIJACKED returning null");
                return null;
            } else if ("getUrl".equals(method) || "getTicket".equals(method) || "getFailOverUrlInfoList".equals(method)) {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
                return Rules.NO_HIJACK;
            } else {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
                return Rules.NO_HIJACK;
            }
        } else if ("com.att.myworld.sl.server.impl.capm.processor.CapmGetAffiliatePymtBalanceProcessor".equals(clazz)) {
            // Overwrites args[0] in the caller's array with the same private request field that
            // recording stored. No value is returned here, so control continues down to the final
            // tag-and-base step. args must hold at least one element.
            if ("execute".equals(method)) {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): HIJACKED");
                // Use the request field as the only matched argument
                args[0] = getFieldValue(src, "affiliatePymtBalRequest");
            } else {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
                return Rules.NO_HIJACK;
            }

        }

        // Single-argument verify* calls in these packages return null; every other call in them
        // runs live.
        if (clazz.contains("com.sbc.eia.idl")) {
            if (method.startsWith("verify") && args.length == 1) {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): HIJACKED");
                return null;
            }
            this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
            return Rules.NO_HIJACK;
        }

        // A netscape search, modify or authenticate call has its XML arguments cut to three and
        // then continues to the final step. A pool getConnection call also continues; the embedded
        // connection always runs live.
        if ("weblogic.ldap.EmbeddedLDAPConnection".equals(clazz)) {
            this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
            return Rules.NO_HIJACK;
        } else if ("netscape.ldap.LDAPConnection".equals(clazz)) {
            if ("search".equals(method) || "modify".equals(method) || "authenticate".equals(method)) {
                appendVSEAgrsForLDAP(frame);
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): HIJACKED");
            } else {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
                return Rules.NO_HIJACK;
            }
        } else if ("com.att.myworld.sl.server.base.connection.ldap.LdapConnectionPool".equals(clazz)
                || "com.cingular.cef.automation.ed.businesslayer.connection.EdConnectionPool".equals(clazz)) {
            if ("getConnection".equals(method)) {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): HIJACKED");
            } else {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
                return Rules.NO_HIJACK;
            }
        }

        if (clazz.endsWith("Dao")) {
            if ("getInstance".equals(method) || "createStatement".equals(method)) {
                this.info("onPreHijack: Class(" + clazz + ") Method(" + method + "): NO_HIJACK");
                return Rules.NO_HIJACK;
            }
        }

        // Every call that reaches this line is tagged and sent to the base class.
        info("Adding SessionID  ");
        appendVSEAgrsForjava(frame, args, txId, clazz, method);
        return super.onPreHijack(frame, src, clazz, method, signature, args, ret);
    }

    /**
     * Builds a new array one longer than args with txId, all whitespace removed, as the last
     * element: "TX 42" becomes "TX42". The caller's array is not changed. args must be non-null
     * because the first log line reads its length. If setArguments fails, the failure is logged
     * and the frame keeps its old arguments.
     */
    private void appendVSEAgrsForjava(VSEFrame frame, Object[] args, String txId, String clazz, String method) {
        info("Inside appendVSEAgrsForjava for class " + clazz + " " + method + " Size" + args.length);

        Object[] newArgs = new Object[args.length + 1];
        for (int i = 0; i < args.length; i++) {
            info("Inside for org param " + args[i]);
            newArgs[i] = args[i];
            info("Inside for new  param " + newArgs[i]);
        }
        info("A12345");
        info("B");
        newArgs[args.length] = txId.replaceAll("\\s", "");;
        info("C");
        try {
            info("D");
            info("Vframe original ==>" + frame.toXML());
            frame.setArguments(newArgs);
            info("changed  Frame " + frame.toXML());
            info("::frame.setArgumentsXML - clazz/method--{" + clazz + "/" + method + "}--key{" + HTTP_SESSIONID + "}--value{" + txId
                    + "}");
        } catch (Exception e) {
            info("::frame.setArgumentsXML - clazz/method--{" + clazz + "/" + method + "}--key{" + HTTP_SESSIONID
                    + "}--value{" + txId + "}--errorMessage{" + e.getMessage() + "}");
            e.printStackTrace();
        }

    }

    /**
     * Keeps only the first three XML arguments, so five become the first three. With fewer than
     * three the frame is left unchanged.
     */
    public void appendVSEAgrsForLDAP(VSEFrame frame) {
        if (frame.getArgumentsXML().length < 3) {
            return;
        }
        String[] oldArgs = frame.getArgumentsXML();
        String newArgs[] = new String[3];
        for (int i = 0; i < 3; i++) {
            newArgs[i] = oldArgs[i];
        }

        try {
            frame.setArgumentsXML(newArgs);
        } catch (Exception e) {
            info("::frame.appendVSEAgrsForLDAP" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Object onPostHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret)
            throws Exception {
        // Adds nothing to the base class behaviour.
        return super.onPostHijack(frame, src, clazz, method, signature, args, ret);
    }

    /**
     * getDeclaredField searches only the given class and not its superclasses; setAccessible lets
     * private fields be read.
     */
    public static Field getField(Class clazz, String fieldName)
            throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    /**
     * Any failure, including a null obj or a field declared only in a superclass of the runtime
     * class, prints the stack trace and returns null. The affiliate-balance request field must
     * therefore be declared on the processor's own class.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        try {
            Field field = getField(obj.getClass(), fieldName);
            Object ret = field.get(obj);
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * obj may be null for a static method. An exception thrown by the target method arrives
     * wrapped in InvocationTargetException.
     */
    public static Object invokeMethod(String methodName, String className, Class[] paramTypes, Object[] args, Object obj)
            throws Exception {

        Class c = Class.forName(className);
        Method method = getMethod(methodName, paramTypes, c);
        if (method == null) {
            throw new NoSuchMethodException(className + "." + methodName);
        }

        return method.invoke(obj, args);
    }

    /**
     * Tries declared methods first (any access, this class only) and then public methods,
     * including inherited ones. Lookup exceptions are swallowed, and null is returned when neither
     * search finds the method.
     */
    public static Method getMethod(String methodName, Class[] paramTypes, Class c)
            throws NoSuchMethodException {
        Method method = null;
        try {

            method = c.getDeclaredMethod(methodName, paramTypes);

        } catch (Exception e) {
        }
        if (method == null) {
            try {
                method = c.getMethod(methodName, paramTypes);
            } catch (Exception e) {
            }
        }
        if (method != null) {
            method.setAccessible(true);
        }
        return method;
    }

    /**
     * Unlike invokeMethod, returns null instead of throwing when the method is absent; an unknown
     * class name still throws ClassNotFoundException.
     */
    public static Method getMethod(String className, String methodName, Class[] paramTypes)
            throws Exception {
        Class c = Class.forName(className);
        Method method = getMethod(methodName, paramTypes, c);
        return method;
    }

    /**
     * A null or blank name gives null; otherwise the class needs an accessible no-argument
     * constructor.
     */
    public static Object getObject(String className)
            throws Exception {
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        return getClazz(className).newInstance();
    }

    public static Class getClazz(String className)
            throws Exception {
        return Class.forName(className);
    }

    public static void printMethods(Class c) {
        Method[] methods = null;
        try {

            methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            methods = c.getMethods();
            for (int i = 0; i < methods.length; i++) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks superclasses starting from the direct parent, not the class itself, looking for a name
     * containing "BaseWebServiceProcessor". index is checked after each step, so at most the first
     * 12 ancestors are examined.
     */
    public static boolean isWebSerice(String clazzName)
            throws Exception {

        Class subclass = getClazz(clazzName);
        boolean isWebService = false;
        Class superclass = subclass.getSuperclass();
        String className;
        int index = 0;
        while (superclass != null) {
            className = superclass.getName();

            if (className.contains("BaseWebServiceProcessor")) {
                isWebService = true;
                break;
            }
            subclass = superclass;
            superclass = subclass.getSuperclass();

            if (index > 10) {
                break;
            }
            index++;
        }
        return isWebService;
    }

    public void onNewStream(XStream paramXStream) {
        // canConvert returns false for every class, so XStream's lookup passes over this converter
        // despite its priority of 10000; marshal would write "__NULL" and unmarshal would return
        // null.
        paramXStream.registerConverter(new Converter() {
            @Override
            public void marshal(Object paramObject, HierarchicalStreamWriter paramHierarchicalStreamWriter, MarshallingContext paramMarshallingContext) {
                paramHierarchicalStreamWriter.setValue("__NULL");
            }

            @Override
            public Object unmarshal(HierarchicalStreamReader paramHierarchicalStreamReader, UnmarshallingContext paramUnmarshallingContext) {
                return null;
            }

            @Override
            public boolean canConvert(Class paramClass) {
                return false;
            }
        }, 10000);
    }

    /**
     * The frame XML goes to VFrameLog at debug level, as one entry per kept frame.
     */
    private void writeToFile(VSEFrame frame) {

        VFrameLog.debug(frame.toXML());
    }

    private void info(String msg) {
        log.info(msg);
    }

    /**
     * Writes TXID, endpoint, request, response and "200", separated by "<CSI_RR_PAIR/>". The
     * request is the SOAP text with CR and LF removed, and the response is the reply document
     * serialised and flattened the same way.
     */
    private void writeCSIRRPair(String TXID, CSIMessage csiMessage, CSIReply csiReply) {
        this.info(" **** writeCSIRRPair:: Start");
        String csiRequest = csiMessage.getSOAPStr().replaceAll("\\r|\\n", "");
        String endPointURL = csiMessage.getEndPoint();
        // getXmlFromDOMNode returns null when the document is null or cannot be serialised, and
        // line breaks are then not removed.
        String csiResponse = getXmlFromDOMNode(csiReply.getDocument());
        if (csiResponse != null) {
            csiResponse = csiResponse.replaceAll("\\r|\\n", "");
        }
        String CSI_RR_PAIR_TAG = "<CSI_RR_PAIR/>";
        String csiRRPair = TXID + CSI_RR_PAIR_TAG + endPointURL + CSI_RR_PAIR_TAG + csiRequest + CSI_RR_PAIR_TAG + csiResponse
                + CSI_RR_PAIR_TAG + "200";
        // The log line leaves out the response field that the stub line carries.
        this.info(" ** writeCSIRRPair:: csiRRPair::" + TXID + CSI_RR_PAIR_TAG + endPointURL + CSI_RR_PAIR_TAG + csiRequest
                + CSI_RR_PAIR_TAG + "200");
        // Goes to the per-host log when one exists for the endpoint's host, otherwise to the CSI
        // log.
        String baseURL = trimEndpoint(endPointURL);
        StubLog csiLog = this.stubLoggerMap.get(baseURL);
        if (csiLog != null) {
            csiLog.debug(csiRRPair);
        } else {
            this.stubLoggerMap.get(CSI_LOGGER).debug(csiRRPair);
        }

    }

    /**
     * Same layout as writeCSIRRPair, but the response is the stored fault text (already flattened
     * by setCSIException) and the status is "500".
     */
    private void writeCSIRRPairFault(String TXID, CSIMessage csiMessage, String csiFaultResponse) {
        this.info(" **** writeCSIRRPairFault:: Start");
        String csiRequest = csiMessage.getSOAPStr().replaceAll("\\r|\\n", "");
        String endPointURL = csiMessage.getEndPoint();
        String CSI_RR_PAIR_TAG = "<CSI_RR_PAIR/>";
        String csiRRPair = TXID + CSI_RR_PAIR_TAG + endPointURL + CSI_RR_PAIR_TAG + csiRequest + CSI_RR_PAIR_TAG + csiFaultResponse
                + CSI_RR_PAIR_TAG + "500";
        this.info(" **** writeCSIRRPairFault:: csiFaultRRPair::" + csiRRPair);
        String baseURL = trimEndpoint(endPointURL);
        StubLog csiLog = this.stubLoggerMap.get(baseURL);
        if (csiLog != null) {
            csiLog.debug(csiRRPair);
        } else {
            this.stubLoggerMap.get(CSI_LOGGER).debug(csiRRPair);
        }

    }

    /**
     * Serialises a whole document with an identity transform. INDENT adds line breaks, which the
     * callers strip. Returns null for a null document or a failed transform.
     */
    private String getXmlFromDOMNode(Document node) {
        String xmlString = null;
        if (node != null) {
            this.info(" getXmlFromDOMNode_0::");
            try {
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer trans = transfac.newTransformer();
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(node);
                trans.transform(source, result);
                this.info(" getXmlFromDOMNode_1::");
                xmlString = sw.toString();
            } catch (Exception e) {
                this.info(" getXmlFromDOMNode_3::exception message::" + e.getMessage());
                e.printStackTrace();
            }
            return xmlString;
        } else {
            this.info(" getXmlFromDOMNode_4:: Document is null::");
            return null;
        }
    }

    /**
     * Serialises the fault element, removes CR and LF, and stores the result for this thread. On
     * failure it only logs, so any earlier stored fault stays in place.
     */
    private void setCSIException(Element exceptionElement) {
        if (exceptionElement != null) {
            this.info(" setCSIException_0::");
            try {
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer trans = transfac.newTransformer();
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(exceptionElement);
                trans.transform(source, result);
                this.info(" setCSIException_1::");
                String xmlString = sw.toString();
                xmlString = xmlString.replaceAll("\\r|\\n", "");
                tLocalCSIException.set(xmlString);
                this.info(" setCSIException_2::xmlString::" + xmlString);
            } catch (Exception e) {
                this.info(" getXmlFromDOMNode_3::exception message::" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A true result tells onPreRecord to skip the call. A non-null args[0] is cast to Element and
     * stored as the thread's CSI fault; a null one is only logged.
     */
    private boolean isCSIGetExceptionMethod(String clazz, String method, Object[] args, VSEFrame frame) {

        if ("com.att.soap.client.SoapClient".equals(clazz)) {
            if ("getException".equals(method)) {
                if ((Element) args[0] == null) {
                    this.info(" isCSIGetExceptionMethod_2 ::(Element)args[0] NULL");
                } else {
                    setCSIException(((Element) args[0]));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one Axis2 pair: txId from the thread-name marker (default "TXN_ID"), the full
     * endpoint, the operation's service name, the request from localThread, then the response and
     * status. localThread must already hold this thread's request, or the read below throws
     * NullPointerException.
     */
    private void writeToFileForOtherWebservices_NEW(MessageContext returnMessageContext, String endpoint) {
        String modifiedName = Thread.currentThread().getName();
        String RR_PAIR_TAG = null;
        String txId = null;
        if (modifiedName != null && modifiedName.contains("#@%$")) {
            txId = modifiedName.substring(modifiedName.indexOf("#@%$") + 4);
        } else {
            txId = "TXN_ID";
        }
        this.info(" **** write Other Webservices RRPair:: Start  " + txId);
        // Request envelope captured in onPreRecord for this thread
        String request = localThread.get().replaceAll("\\r|\\n", "");
        // Only the bare host is used for the map lookups; the line itself keeps the full endpoint.
        String endPointURL = trimEndpoint(endpoint);
        String response = null;
        String statusCode = null;
        // A stored fault wins over the reply envelope and sets status 500; otherwise the reply
        // envelope is used with 200.
        if (localExceptionThread.get() != null) {
            response = localExceptionThread.get();
            statusCode = "500";
        } else {
            response = returnMessageContext.getEnvelope().toString();
            statusCode = "200";
        }

        if (response != null) {
            response = response.replaceAll("\\r|\\n", "");
        }

        String rrPair = null;
        String beService = this.urlBEMap.get(endPointURL);
        StubLog stublog = this.stubLoggerMap.get(endPointURL);
        RR_PAIR_TAG = "<OtherWS_RR_PAIR/>";
        if ((beService != null) && (stublog != null)) {
            String[] splitProps = beService.split(",");
            // Only the first comma-separated field is compared, ignoring case.
            if (splitProps[0].equalsIgnoreCase("tguard")) {
                // tguard traffic is not logged
                return;
            }
            rrPair = txId + RR_PAIR_TAG + endpoint + RR_PAIR_TAG + returnMessageContext.getOperationContext().getServiceName()
                    + RR_PAIR_TAG + request + RR_PAIR_TAG + response + RR_PAIR_TAG + statusCode;
            stublog.debug(rrPair);
        } else {
            // When the host has no service or log entry, the pair goes to the "UNKNOWN_SERVICE"
            // log with the same status code.
            rrPair = txId + RR_PAIR_TAG + endpoint + RR_PAIR_TAG + returnMessageContext.getOperationContext().getServiceName()
                    + RR_PAIR_TAG + request + RR_PAIR_TAG + response + RR_PAIR_TAG + statusCode;

            this.stubLoggerMap.get(UNKNOWN_LOGGER).debug(rrPair);
        }
    }

    public void initializeLoggers() {
    }

}
