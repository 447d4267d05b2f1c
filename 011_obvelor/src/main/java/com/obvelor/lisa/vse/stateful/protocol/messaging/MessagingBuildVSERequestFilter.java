/*
 * An abstract base for filters that turn captured messages into virtual-service requests. It holds
 * four settings: object form, tracking by correlation id, tracking by message id, and a
 * transaction-tracking mode. getParameters publishes them under fixed names, and initialize reads
 * them back from the same attribute or child names in XML. Subclasses pass a built Request to
 * setRequest, which stores the result either as the last response or under the filter's
 * value-to-filter state key.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class MessagingBuildVSERequestFilter extends FilterBaseImpl {
    protected static Log log = LogFactory.getLog(MessagingBuildVSERequestFilter.class);

    public static final String VSE_REPLYTO_DESTINATION_SKEY = "lisa.vse.replyto.destination";
    public static final String VSE_MESSAGE_ID_SKEY = "lisa.vse.messageid";
    public static final String VSE_CORRELATION_ID_SKEY = "lisa.vse.correlationid";


    /**
     * These names are shared by getParameters and initialize as XML attribute or child names, so
     * renaming one stops saved definitions from loading that setting.
     */
    @NonNls public static final String OBJECT_FORM_PARAM = "objectForm";
    public static final String OBJECT_FORM_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilter.str.1");
    @NonNls public static final String TRACK_CID_PARAM = "trackCid";
    public static final String TRACK_CID_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilter.str.3");
    @NonNls public static final String TRACK_MID_PARAM = "trackMid";
    public static final String TRACK_MID_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilter.str.5");
    @NonNls public static final String TRANS_TRACK_PARAM = "transTrack";
    public static final String TRANS_TRACK_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingBuildVSERequestFilter.str.7");

    protected boolean objectForm;
    protected boolean trackByCorrelationId;
    protected boolean trackByMessageId;
    /**
     * Starts as SEQUENTIAL. The setter and initialize never assign null, which keeps the name()
     * call in getParameters from failing.
     */
    protected DestinationProperties.TransactionTracking transactionTracking = DestinationProperties.TransactionTracking.SEQUENTIAL;

    public boolean isTrackByCorrelationId() {
        return trackByCorrelationId;
    }

    public void setTrackByCorrelationId(boolean trackByCorrelationId) {
        this.trackByCorrelationId = trackByCorrelationId;
    }

    public boolean isTrackByMessageId() {
        return trackByMessageId;
    }

    public void setTrackByMessageId(boolean trackByMessageId) {
        this.trackByMessageId = trackByMessageId;
    }

    public DestinationProperties.TransactionTracking getTransactionTracking() {
        return transactionTracking;
    }

    /**
     * Null maps to SEQUENTIAL.
     */
    public void setTransactionTracking(DestinationProperties.TransactionTracking transactionTracking) {
        this.transactionTracking = transactionTracking != null ? transactionTracking : DestinationProperties.TransactionTracking.SEQUENTIAL;
    }

    public boolean isObjectForm() {
        return objectForm;
    }

    public void setObjectForm(boolean xmlForm) {
        this.objectForm = xmlForm;
    }

    /**
     * Booleans are written with String.valueOf (for example "true"), and the enum is written with
     * name() (for example "MESSAGE_ID"), which are the forms initialize parses back.
     */
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(OBJECT_FORM_PARAM_DESC, OBJECT_FORM_PARAM, String.valueOf(objectForm), Boolean.class));
        p.addParameter(new Parameter(TRACK_CID_PARAM_DESC, TRACK_CID_PARAM, String.valueOf(trackByCorrelationId), Boolean.class));
        p.addParameter(new Parameter(TRACK_MID_PARAM_DESC, TRACK_MID_PARAM, String.valueOf(trackByMessageId), Boolean.class));
        p.addParameter(new Parameter(TRANS_TRACK_PARAM_DESC, TRANS_TRACK_PARAM, transactionTracking.name(), DestinationProperties.TransactionTracking.class));
        return p;
    }

    public Collection getFilterNodeConnections(ParameterList params) {
        return null;
    }

    /**
     * Missing or unparsable values fall back to false for the three flags and to SEQUENTIAL for
     * the tracking mode. The base-class thread flag is set to true first.
     */
    public void initialize(org.w3c.dom.Element e) throws TestDefException {
        setThreadSafe(true);
        objectForm = (StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, OBJECT_FORM_PARAM), false));
        trackByCorrelationId = (StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, TRACK_CID_PARAM), false));
        trackByMessageId = (StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, TRACK_MID_PARAM), false));
        transactionTracking = StrUtil.safeEnumValue(XMLUtils.getAttributeOrChildText(e, TRANS_TRACK_PARAM), DestinationProperties.TransactionTracking.class, DestinationProperties.TransactionTracking.SEQUENTIAL);
    }

    public boolean subPreFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /**
     * With no value-to-filter key configured, BaseListenStep.setRequest is asked to set the last
     * response. Otherwise the returned object is stored as a state object under that key instead.
     * The method is final, so subclasses share this routing.
     */
    protected final Object setRequest(TestExec testExec, Request request) {
        boolean setLastResponse = StrUtil.isEmpty(getValueToFilterPropKey());
        Object resp = BaseListenStep.setRequest(testExec, request, objectForm, setLastResponse);
        if (!setLastResponse) {
            testExec.setStateObject(getValueToFilterPropKey(), resp);
        }
        return resp;
    }

    public boolean supportsDynamicResponseToFilter() {
        return true;
    }

}
