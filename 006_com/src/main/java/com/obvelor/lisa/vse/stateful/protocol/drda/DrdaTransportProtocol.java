/*
 * Records DB2 DRDA traffic through a TCP recording proxy and turns each captured exchange into
 * virtual-service transactions. TCP settings and record start/stop go to an embedded TCP handler.
 * This class adds three DRDA settings: server addresses, proxy address and a stored-procedure
 * argument delimiter, saved next to the TCP settings. processTransaction parses the captured bytes
 * into DRDA commands, groups them by correlation id and pairs request groups with response groups;
 * each new request gets an operation, arguments and an XML body derived from its commands. A query
 * instance identifier kept on the instance is regenerated whenever a stored-procedure call is
 * parsed, then written into continue-query and open-query commands and into session-key metadata,
 * so the order in which exchanges are processed decides which identifier each one carries.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.CheckResultPropRegEx;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaCommand;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaParameter;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaTransaction;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.Coordinator;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.ProxyConfig;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSummaryWizardPanel;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Serves as the transaction processor and proxy configuration for its own recording:
 * beginRecordProcess hands this instance to the TCP handler, and createCoordinator builds
 * coordinators from its settings.
 */
public class DrdaTransportProtocol extends TransportProtocol implements TransactionProcessor, ProxyConfig {

    private static final Log log = LogFactory.getLog(DrdaTransportProtocol.class);

    // routing delegate
    private TCPProtocolHandler tcpTransportProtocol = new TCPProtocolHandler();

    // data - DRDA
    private DrdaDelimiter requestDelimiter;
    /**
     * Registered as the request-side data protocol in the constructor; the package setter only
     * reassigns this field and leaves that registration as it was.
     */
    private DrdaDataProtocol requestDataProtocol = new DrdaDataProtocol();
    /**
     * Response-side counterpart, registered with the flag false right after the request side.
     */
    private DrdaDataProtocol responseDataProtocol;

    // IP address
    private String db2IpAddressesUnparsed;
    /**
     * Kept as entered; createCoordinator resolves it against the test execution state, while the
     * step factories copy the unresolved text.
     */
    private String lisaIpAddressUnparsed;
    /**
     * Used by processStoredProcArgs to split FDODTA data; a blank value skips that split entirely.
     */
    private String storedProcParamDelimiterUnparsed;

    /**
     * Shared between calls: processStoredProcArgs sets a fresh value for each stored-procedure
     * call, and buildRequest, buildResponse and continue-query handling read it. It stays null
     * until the first such call.
     */
    private String queryInstanceIdentifier;

    /**
     * Null until getWizardSteps runs for the FINALIZE phase; every summary write checks for null
     * first, so earlier messages go only to the log or nowhere.
     */
    private RecordingSummaryWizardPanel recordingSummary;

    /**
     * Argument key under which lookForAndProcessContinueQueryArgs stores the current identifier.
     */
    @NonNls
    public static final String REQ_ARG_QUERY_INSTANCE_IDENTIFIER = "queryInstanceIdentifier";
    /**
     * Request attribute that holds the same XML string that becomes the new request's body.
     */
    @NonNls
    public static final String REQ_ATTR_RECORDED_REQUEST_XML = "recorded_request_xml";

    /**
     * Child element names read by initialize and written by writeSubXML; both must use the same
     * names or saved settings will not load back.
     */
    private static final String TAG_LISA_IP_ADDRESS_UNPARSED = "lisaIpAddressUnparsed";
    private static final String TAG_DB2_IP_ADDRESSES_UNPARSED = "db2IpAddressesUnparsed";
    private static final String TAG_STORED_PROC_PARAM_DELIMITER_UNPARSED = "storedProcArgDelimiterUnparsed";

    /**
     * Registers the request protocol before the response protocol, then gives the DRDA delimiter
     * to the TCP handler. initialize later clears both protocol lists.
     */
    public DrdaTransportProtocol() {

        addDataProtocol(requestDataProtocol, true);
        responseDataProtocol = new DrdaDataProtocol();
        addDataProtocol(responseDataProtocol, false);
        requestDelimiter = new DrdaDelimiter();
        setRequestDelimiter(requestDelimiter);
    }

    /**
     * Splits the comma-separated server list and resolves each entry, plus the proxy address,
     * through the recording session's test execution state. For example, "hostA,hostB" yields a
     * two-element list. The coordinator gets the same delimiter instance that the constructor
     * handed to the TCP handler.
     */
    public Coordinator createCoordinator(String endpoint) {

        TestExec testExec = getRecordingSession().getTestExec();

        List<String> db2IpAddressesUnparsed = Arrays.asList(StringUtils.split(getDb2IpAddressesUnparsed(), ","));
        List<String> db2IpAddresses = new ArrayList<String>();

        for (String s : db2IpAddressesUnparsed) {

            db2IpAddresses.add(testExec.parseInState(s));
        }

        return new DrdaCoordinator(this, endpoint, requestDelimiter, db2IpAddresses,
                testExec.parseInState(getLisaIpAddressUnparsed()));
    }

    /**
     * Copies the listen-side TCP settings and the three DRDA settings, unresolved, into a new
     * listen step whose name comes from a resource key.
     */
    public TestNode createListenStep(TestCase testCase) {

        DrdaListenStep step = RecordingSession.createStep(testCase,
                ModuleLegacy.resources.get("vse.drda.listen.step"), DrdaListenStep.class);

        step.setListenPort(tcpTransportProtocol.getListenPortUnparsed());
        step.setTreatRequestAsText(tcpTransportProtocol.isTreatRequestAsText());
        step.setDelimiter(tcpTransportProtocol.getRequestDelimiter());
        step.setDb2IpAddress(getDb2IpAddressesUnparsed());
        step.setLisaIpAddress(getLisaIpAddressUnparsed());
        step.setStoredProcParamDelimiter(getStoredProcParamDelimiterUnparsed());

        return step;
    }

    /**
     * Mirrors createListenStep for the forwarding side: target host, port and response handling
     * come from the TCP handler, and the DRDA settings come from this instance.
     */
    public TestNode createLiveInvocationStep(TestCase testCase) {

        DrdaLiveInvocationStep step = RecordingSession.createStep(testCase,
                ModuleLegacy.resources.get("vse.drda.live.invocation.step"), DrdaLiveInvocationStep.class);

        step.setTargetServer(tcpTransportProtocol.getTargetHostUnparsed());
        step.setTargetPort(tcpTransportProtocol.getTargetPortUnparsed());
        step.setTreatResponseAsText(tcpTransportProtocol.isTreatResponseAsText());
        step.setResponseDelimiter(tcpTransportProtocol.getResponseDelimiter());
        step.setDb2IpAddress(getDb2IpAddressesUnparsed());
        step.setLisaIpAddress(getLisaIpAddressUnparsed());
        step.setStoredProcParamDelimiter(getStoredProcParamDelimiterUnparsed());

        return step;
    }

    /**
     * The assertion checks property lisa.vse.drda.reqs.complete against the pattern "true".
     * finalizeModel points the else links at this step by the same resource name, so the two names
     * must stay in step.
     */
    public TestNode createPreResponseLookupStep(TestCase testCase) {

        DrdaResponseBuilderStep node = RecordingSession.createStep(testCase,
                ModuleLegacy.resources.get("vse.drda.response.builder.step"), DrdaResponseBuilderStep.class);
        CheckResultPropRegEx assertion = new CheckResultPropRegEx();
        assertion.setAssertTrue(true);
        assertion.setName(ModuleLegacy.resources.get("vse.drda.response.builder.step.assertion.name"));
        assertion.setThen(ModuleLegacy.resources.get("vse.drda.response.builder.step.assertion.then"));
        assertion.setProp("lisa.vse.drda.reqs.complete");
        assertion.setParam("true");
        assertion.setLog(ModuleLegacy.resources.get("vse.drda.response.builder.step.assertion.log"));
        node.getAssertions().add(assertion);

        return node;
    }

    /**
     * Precondition: the test case already contains the selection node and the tracking node under
     * these resource names, and the selection node is cast to ConversationalStep.
     */
    public void finalizeModel(TestCase testCase) {

        // set the 'else' link for the selection node to be the response builder for these DB2
        // specific responses
        ConversationalStep responseSelectionStep = (ConversationalStep) testCase
                .getNode(ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaTransportProtocol.str.2"));
        responseSelectionStep.setElseNode(ModuleLegacy.resources.get("vse.drda.response.builder.step"));
        responseSelectionStep.setRequestPropertyName("lisa.vse.drda.request");

        TestNode virtualServiceTracking = testCase.getNode(ModuleLegacy.resources.get("vse.drda.tracking.node.name"));
        virtualServiceTracking.setElseNode(ModuleLegacy.resources.get("vse.drda.response.builder.step"));
    }

    /**
     * Returns null for any phase other than CONFIGURATION and FINALIZE. The FINALIZE branch also
     * stores the summary panel in the field that processTransaction writes messages to.
     */
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {

        WizardStep[] steps = null;

        switch (phase) {
        case CONFIGURATION:
            steps = new WizardStep[]{
                    new DrdaConfigurationWizardPanel(this)
            };
            break;
        case FINALIZE:
            steps = new WizardStep[]{
                    recordingSummary = new RecordingSummaryWizardPanel(wizard, this,
                            ModuleLegacy.resources.get("vse.drda.name"))
            };
            break;
        default:
            break;
        }

        return steps;
    }

    /**
     * processTransaction bulk of the conversion from DB2 specific request->response transactions to
     * LISA recording transactions.
     */
    public void processTransaction(Transaction transaction) {

        // 1. Translate the request and the response into lists of DrdaCommand objects.
        Request recordedRequest = transaction.getRequest();
        // The request is parsed here for grouping; the fallback branch parses it again to get the
        // ungrouped command list.
        DrdaTransaction reqTransaction = DrdaHelper.buildTransaction(recordedRequest);
        Map<Integer, List<DrdaCommand>> reqCommandsByCorrelationId = DrdaHelper
                .organizeCommandsByCorrelationId(reqTransaction.getCommands());

        // if there were no DB2 responses, then we can't generate a recording.
        int responseSize = transaction.getResponses().size();

        // The response count decides the path: zero adds nothing, otherwise group counts choose
        // between pairing and merging.
        log.info("processTransaction.responseSize: " + responseSize);

        // No transaction is added for this exchange; the message, which includes the request id,
        // reaches the summary panel only if it exists.
        if (responseSize == 0) {
            StringBuilder message = new StringBuilder();
            message.append(ModuleVSE.resources
                    .get("autogen.vse.stateful.protocol.drda.DrdaTransportProtocol.str.3",
                            transaction.getRequest().getId()));
            if (getRecordingSummary() != null) {
                getRecordingSummary().add(message.toString());
            }
            return;
        }

        // Only the first recorded response is used; any further responses in the transaction are
        // ignored.
        Response recordedResponse = transaction.getResponses().get(0);
        DrdaTransaction rspTransaction = DrdaHelper.buildTransaction(recordedResponse);
        Map<Integer, List<DrdaCommand>> rspCommandsByCorrelationId = DrdaHelper
                .organizeCommandsByCorrelationId(rspTransaction.getCommands());
        // Pairing is by position in each map's key iteration order, not by matching ids. For
        // example, request keys [1, 2] and response keys [5, 6] pair 1 with 5 and 2 with 6.
        List<Integer> reqCorrelationIds = new ArrayList<Integer>(reqCommandsByCorrelationId.keySet());
        int numReqTransactions = reqCorrelationIds.size();
        List<Integer> rspCorrelationIds = new ArrayList<Integer>(rspCommandsByCorrelationId.keySet());
        int numRspTransactions = rspCorrelationIds.size();

        // 2. Try our best to match up request transactions with response transactions.
        if (numReqTransactions == numRspTransactions) {
            for (int i = 0; i < numReqTransactions; i++) {

                // Create new transactions and add request/response pairs
                Integer reqCorrelationId = reqCorrelationIds.get(i);
                Integer rspCorrelationId = rspCorrelationIds.get(i);

                // buildRequest runs before buildResponse for each pair, so an identifier generated
                // while reading stored-procedure arguments is the one written into the matching
                // OPNQRYRM reply.
                Request newRequest = buildRequest(recordedRequest, reqCommandsByCorrelationId.get(reqCorrelationId));
                Response newResponse = buildResponse(recordedRequest, recordedResponse,
                        rspCommandsByCorrelationId.get(rspCorrelationId));
                Transaction newTransaction = Transaction.promote(newRequest, newResponse);

                addTransaction(newTransaction);
            }
        } else {
            // 3. There are more/less responses than requests. Fall back to combining
            // the requests and responses across all transactions into a single transaction.
            String message = ModuleVSE.resources
                    .get("autogen.vse.stateful.protocol.drda.DrdaTransportProtocol.str.4");
            // Reached when group counts differ, for example three request groups against two
            // response groups; exactly one merged transaction results.
            log.warn(message);
            if (getRecordingSummary() != null) {
                getRecordingSummary().add(message);
            }

            // Uses every request command and every response command ungrouped, so the single
            // transaction covers all correlation ids.
            Request newRequest = buildRequest(recordedRequest,
                    DrdaHelper.buildTransaction(recordedRequest).getCommands());
            Response newResponse = buildResponse(recordedRequest, recordedResponse,
                    DrdaHelper.buildTransaction(recordedResponse).getCommands());

            Transaction newTransaction = Transaction.promote(newRequest, newResponse);
            addTransaction(newTransaction);
        }
    }

    /**
     * For ad hoc SQL the operation is the SQL operation name; otherwise it is the stored-procedure
     * name. If that lookup yields null, the transaction's own operation is used instead.
     */
    protected Request buildRequest(Request recordedRequest, List<DrdaCommand> reqCommands) {

        Request newRequest = new Request();

        DrdaTransaction reqTrans = new DrdaTransaction(reqCommands);

        // Grab the interesting command (sql statement or stored procedure)
        String operationName = DrdaHelper.isAdHocSql(reqCommands) ? DrdaHelper.getSqlOperationName(reqCommands)
                : DrdaHelper.getStoredProcedureName(reqCommands);

        String requestTransOperation = reqTrans.getOperation();

        newRequest.setOperation(operationName != null ? operationName : requestTransOperation);

        // ** Pull out arguments
        newRequest.getArguments().addAll(getRequestArguments(reqTrans, newRequest));

        // ** Update the 'recorded_request_xml'
        String reqXml = DrdaHelper.object2Xml(reqTrans);
        // Body and the recorded_request_xml attribute receive the identical XML string.
        newRequest.setBody(reqXml);
        newRequest.getAttributes().put(REQ_ATTR_RECORDED_REQUEST_XML, reqXml);

        // ** Add the session key when an operation name was found
        if (StringUtils.isNotBlank(operationName)) {
            // Set after argument extraction, so the key carries any identifier that
            // processStoredProcArgs has just generated; a blank operation name skips it.
            newRequest.getMetaData().setParameterValue("lisa.vse.session.key",
                    getQueryInstanceIdentifier());
        }

        return newRequest;
    }

    /**
     * Serialises the response commands to XML and copies all metadata from the recorded response.
     * When an OPNQRYRM reply is present, its QRYINSID is overwritten with the current identifier,
     * and the session key is set on the recorded request passed in, not on the new request.
     */
    protected Response buildResponse(Request recordedRequest, Response recordedResponse, List<DrdaCommand> rspCommands) {

        Response newResponse = new Response();
        DrdaTransaction rspTrans = new DrdaTransaction(rspCommands);

        DrdaCommand opnqryrmCommand = DrdaHelper.getNamedCommand(rspCommands, "OPNQRYRM");
        if (opnqryrmCommand != null) {
            DrdaParameter param = DrdaHelper.getNamedParameter(opnqryrmCommand.getParamaters(),
                    "QRYINSID");
            param.setDataHex(getQueryInstanceIdentifier());
            log.debug("updated response queryInstanceIdentifier to: " + getQueryInstanceIdentifier());
            recordedRequest.getMetaData().setParameterValue("lisa.vse.session.key",
                    getQueryInstanceIdentifier());
        }

        newResponse.setBody(DrdaHelper.object2Xml(rspTrans));
        // Every response built from one recorded response gets that response's full metadata, so
        // paired responses share identical metadata.
        newResponse.getMetaData().addAll(recordedResponse.getMetaData());
        return newResponse;
    }

    /**
     * Ad hoc SQL takes its arguments only from the statement text. Otherwise three scans run in
     * order: stored-procedure arguments first, so that a new identifier exists before CNTQRY
     * handling reads it, then continue-query, then ACCSEC.
     */
    public ParameterList getRequestArguments(DrdaTransaction transaction, Request request) {
        ParameterList requestArgs = new ParameterList();
        List<DrdaCommand> commands = transaction.getCommands();

        if (DrdaHelper.isAdHocSql(commands)) {
            requestArgs = getAdHodSqlRequestArgs(commands);

        } else {

            // look for a stored procedure invocation with comma delimited parameters.
            // EXCSQLSTT data example: UPDATE PEC.SIMPLE_TABLE SET
            // COL_4=?,MOD_SEQ_NBR=?,SET_BY_SRC_NM=?,COMPONENT_ID=? ,LST_UPDT_TS=?
            lookForAndProcessStoredProcArgs(requestArgs, commands);

            // look to see if this is a CNTQRY command - thus we may not have an EXCSQLSTT command.
            lookForAndProcessContinueQueryArgs(request, requestArgs, commands);

            // look for ACCSEC command which is sent on an initial connection
            lookForAndProcessAccSecArgs(requestArgs, commands);
        }

        return requestArgs;
    }

    /**
     * Checks each adjacent pair of commands: the first name must contain EXCSQLSTT and the second
     * must equal SQLDTA. It stops at the first match. With fewer than two commands the loop never
     * runs and the list comes back unchanged. It returns the same list it was given.
     */
    private ParameterList lookForAndProcessStoredProcArgs(ParameterList requestArgs, List<DrdaCommand> commands) {

        // look for a stored procedure invocation with comma delimited parameters.
        for (int i = 0; i < (commands.size() - 1); i++) {
            DrdaCommand command = commands.get(i);
            String commandName = command.getDdm().getCodePointAbbr();
            DrdaCommand nextCommand = commands.get(i + 1);
            String nextCommandName = nextCommand.getDdm().getCodePointAbbr();

            // assumes that the EXCSQLSTT command is followed by an SQLDTA command
            if (StringUtils.contains(commandName, "EXCSQLSTT") &&
                    StringUtils.equals(nextCommandName, "SQLDTA")) {

                processStoredProcArgs(requestArgs, command, nextCommand);
                break;
            }
            // Logged only for pairs that did not match, because a match breaks out before this
            // line.
            log.debug("storedProcedureMatchingArguments: " + requestArgs);
        }

        return requestArgs;
    }

    /**
     * Each ACCSEC parameter becomes an argument named by its code point abbreviation. RDBNAM,
     * compared case-insensitively, is stored as EBCDIC-decoded text; every other parameter is
     * stored as hex.
     */
    private void lookForAndProcessAccSecArgs(ParameterList requestArgs, List<DrdaCommand> commands) {

        DrdaCommand accsecCommand = DrdaHelper.getNamedCommand(commands, "ACCSEC");

        if (accsecCommand != null) {
            List<DrdaParameter> drdaParams = accsecCommand.getParamaters();
            for (DrdaParameter drdaParam : drdaParams) {
                String argName = drdaParam.getCodePointAbbr();
                String argValue = StringUtils.equalsIgnoreCase(drdaParam.getCodePointAbbr(), "RDBNAM") ?
                        drdaParam.getDataEbcdic() : drdaParam.getDataHex();
                requestArgs.setParameterValue(argName, argValue);
            }
        }
    }

    /**
     * Acts only when both a CNTQRY command and its QRYINSID parameter exist. It then overwrites
     * that parameter's hex data with the current identifier and records the same value as an
     * argument and as the request's session key.
     */
    private void lookForAndProcessContinueQueryArgs(Request request, ParameterList requestArgs,
                                                    List<DrdaCommand> commands) {

        // replace the QRYINSID with the current query instance identifier
        DrdaCommand cntqryCommand = DrdaHelper.getNamedCommand(commands, "CNTQRY");
        if (cntqryCommand != null) {
            DrdaParameter qryinsidParam = DrdaHelper.getNamedParameter(cntqryCommand.getParamaters(),
                    "QRYINSID");
            if (qryinsidParam != null) {
                qryinsidParam.setDataHex(getQueryInstanceIdentifier());
                log.debug("queryInstanceIdentifier: " + getQueryInstanceIdentifier());
                requestArgs.setParameterValue(REQ_ARG_QUERY_INSTANCE_IDENTIFIER, getQueryInstanceIdentifier());
                request.getMetaData().setParameterValue("lisa.vse.session.key",
                        getQueryInstanceIdentifier());
            }
        }
    }

    /**
     * Generates the new identifier before parsing. Arguments come from two passes: a
     * separator-based pass over the text from the first ';', then an optional split of the full
     * text on the configured delimiter.
     */
    private void processStoredProcArgs(ParameterList requestArgs, DrdaCommand command, DrdaCommand nextCommand) {

        // this is a stored procedure with delimited arguments
        DrdaCommand sqldtaCommand = nextCommand;

        // update the query instance id only for a stored procedure invocation
        setQueryInstanceIdentifier(DrdaHelper.getNewQueryInstanceIdentifier());

        DrdaParameter fdodtaParam = DrdaHelper.getNamedParameter(sqldtaCommand.getParamaters(),
                "FDODTA");
        // FDODTA is read as ASCII or EBCDIC text, so both passes work on decoded characters.
        String storedProcParamValues = fdodtaParam.getDataAsAsciiOrEbcdic();
        // The clean copy starts at the first ';' and keeps it; only the separator-based pass uses
        // this copy.
        String storedProcParamValuesClean = StringUtils.substring(storedProcParamValues,
                StringUtils.indexOf(storedProcParamValues, ";"));

        // try and figure out if the stored procedure parameters are comma delimited
        processStoredProcArgCommas(requestArgs, storedProcParamValues, storedProcParamValuesClean);

        // Now pick off the parameters based on the user specified delimiter character
        // e.g. ABCDJANE!SMITH!123!55!
        if (StringUtils.isNotBlank(getStoredProcParamDelimiterUnparsed())) {

            // StringUtils.split treats each character of the delimiter as a separator and drops
            // empty pieces. For example, "ABCDJANE!SMITH!123!55!" with "!" gives ABCDJANE, SMITH,
            // 123 and 55.
            String[] parsed = StringUtils.split(storedProcParamValues, getStoredProcParamDelimiterUnparsed());
            for (String s : parsed) {
                s = DrdaHelper.stripNonAscii(s);
                log.debug("setting delimited request arg: " + requestArgs.size() + " to : " + s);
                // Each name is built from the list size at the moment of the call; with one entry
                // already present, the first piece is written under arg1.
                requestArgs.setParameterValue("arg"+requestArgs.size()+"", s);
            }
        }

    }

    /**
     * XML-encodes the clean text with XMLUtils and searches it for the literal pair '&#0;&#8;'.
     * Only if that pair is absent does it look for '&#0;&#0;'. Finding N occurrences produces N+1
     * arguments, arg0 to argN. If neither pair is found, the whole original text, stripped,
     * becomes arg1, and any exception falls back to that same arg1 after a warning.
     */
    private void processStoredProcArgCommas(ParameterList requestArgs, String storedProcParamValues,
                                            String storedProcParamValuesClean) {

        try {
            // try and figure out if the stored procedure parameters are comma delimited
            String encoded = XMLUtils.encodeString(storedProcParamValuesClean);
            int count = 0;

            // The order of the checks matters: when both pairs occur, only '&#0;&#8;' is used as
            // the separator.
            if (StringUtils.contains(encoded, "&#0;&#8;")) {
                count = StringUtils.countMatches(encoded, "&#0;&#8;");
                parseCommaDelimitedParams(requestArgs, encoded, count, "&#0;&#8;");

            } else if (StringUtils.contains(encoded, "&#0;&#0;")) {
                count = StringUtils.countMatches(encoded, "&#0;&#0;");
                parseCommaDelimitedParams(requestArgs, encoded, count, "&#0;&#0;");
            }

            // if no delimiters were found, treat the data as a single argument
            if (count == 0) {
                log.debug("count == 0, setting request arg1 to : " + DrdaHelper.stripNonAscii(storedProcParamValues));
                requestArgs.setParameterValue("arg1", DrdaHelper.stripNonAscii(storedProcParamValues));
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(ModuleVSE.resources
                    .get("autogen.vse.stateful.protocol.drda.DrdaTransportProtocol.str.9", storedProcParamValues, e
                    .getMessage()));
            log.warn(sb.toString());
            if (getRecordingSummary() != null) {
                getRecordingSummary().add(sb.toString());
            }
            requestArgs.setParameterValue("arg1", DrdaHelper.stripNonAscii(storedProcParamValues));
        }
    }

    /**
     * Reads the SQL text from the first parameter of the command at index 2 and lets DrdaHelper
     * derive the arguments from it. The returned list replaces the empty one created in
     * getRequestArguments.
     */
    private ParameterList getAdHodSqlRequestArgs(List<DrdaCommand> commands) {
        // this is an ad-hoc sql statement

        DrdaCommand command = commands.get(2);

        String sqlStatement = command.getParamaters().get(0).getDataAsAsciiOrEbcdic();

        log.debug("sqlStatement: '" + sqlStatement + "'");

        ParameterList requestArgs = DrdaHelper.getSqlArguments(sqlStatement);

        return requestArgs;
    }

    /**
     * Produces count+1 arguments, each XML-decoded and stripped. The first is the text before the
     * first delimiter. Each later one starts delim.length() characters past the previous
     * argument's length and runs to the end of the string. For example, "A" + delim + "B" with
     * count 1 gives arg0 "A"; arg1 starts at 1+8=9 and is "B".
     */
    private static void parseCommaDelimitedParams(ParameterList requestArgs, String encoded, int count, String delim) {
        String arg = "";
        for (int j = 0; j <= count; j++) {
            // delimIndex is only used for j == 0; later arguments are positioned from the previous
            // argument's length.
            int delimIndex = encoded.indexOf(delim, arg.length());

            if (j == 0) {
                arg = StringUtils.substring(encoded, 0, delimIndex);
            } else {
                arg = StringUtils.substring(encoded, arg.length() + delim.length(), encoded.length());
            }

            log.debug("setting request arg" + j + "to : " + DrdaHelper.stripNonAscii(arg));
            requestArgs.setParameterValue("arg"+j+"", DrdaHelper.stripNonAscii(XMLUtils.decodeString(arg)));
        }
    }

    /**
     * Clears both data protocol lists before reading, so any protocols registered earlier are
     * dropped. The TCP handler then reads its own settings from the same element, followed by the
     * three DRDA children.
     */
    public void initialize(Element element) {

        getDataProtocols(true).clear();
        getDataProtocols(false).clear();

        // init tcp handler
        tcpTransportProtocol.initialize(element);

        // init params specific to DRDA
        setStoredProcParamDelimiterUnparsed(
                XMLUtils.findChildGetItsText(element, TAG_STORED_PROC_PARAM_DELIMITER_UNPARSED));
        setDb2IpAddressesUnparsed(XMLUtils.findChildGetItsText(element, TAG_DB2_IP_ADDRESSES_UNPARSED));
        setLisaIpAddressUnparsed(XMLUtils.findChildGetItsText(element, TAG_LISA_IP_ADDRESS_UNPARSED));
    }

    /**
     * Writes the TCP settings first and then the three DRDA tags, using the same names that
     * initialize reads.
     */
    public void writeSubXML(PrintWriter out) {

        tcpTransportProtocol.writeSubXML(out);

        XMLUtils.streamTagAndChild(out, TAG_STORED_PROC_PARAM_DELIMITER_UNPARSED, getStoredProcParamDelimiterUnparsed());
        XMLUtils.streamTagAndChild(out, TAG_DB2_IP_ADDRESSES_UNPARSED, getDb2IpAddressesUnparsed());
        XMLUtils.streamTagAndChild(out, TAG_LISA_IP_ADDRESS_UNPARSED, getLisaIpAddressUnparsed());
    }

    /**
     * Only the TCP handler receives the delimiter; createCoordinator passes along the field set in
     * the constructor.
     */
    void setRequestDelimiter(DrdaDelimiter requestDelimiter) {
        tcpTransportProtocol.setRequestDelimiter(requestDelimiter);
    }

    public DrdaDataProtocol getRequestDataProtocol() {
        return requestDataProtocol;
    }

    /**
     * Only reassigns the field; the data protocol registration is not touched.
     */
    void setRequestDataProtocol(DrdaDataProtocol requestDataProtocol) {
        this.requestDataProtocol = requestDataProtocol;
    }

    public DrdaDataProtocol getResponseDataProtocol() {
        return responseDataProtocol;
    }

    void setResponseDataProtocol(DrdaDataProtocol responseDataProtocol) {
        this.responseDataProtocol = responseDataProtocol;
    }

    public RecordingSummaryWizardPanel getRecordingSummary() {
        return recordingSummary;
    }

    /**
     * Lets a summary panel be supplied without going through the FINALIZE wizard step.
     */
    void setRecordingSummary(RecordingSummaryWizardPanel recordingSummary) {
        this.recordingSummary = recordingSummary;
    }

    public String getDb2IpAddressesUnparsed() {
        return db2IpAddressesUnparsed;
    }

    void setDb2IpAddressesUnparsed(String db2IpAddressesUnparsed) {
        this.db2IpAddressesUnparsed = db2IpAddressesUnparsed;
    }

    public String getLisaIpAddressUnparsed() {
        return lisaIpAddressUnparsed;
    }

    void setLisaIpAddressUnparsed(String lisaIpAddressUnparsed) {
        this.lisaIpAddressUnparsed = lisaIpAddressUnparsed;
    }

    public String getQueryInstanceIdentifier() {
        return queryInstanceIdentifier;
    }

    /**
     * Written by processStoredProcArgs during argument extraction; callers read it afterwards
     * through the getter.
     */
    void setQueryInstanceIdentifier(String queryInstanceIdentifier) {
        this.queryInstanceIdentifier = queryInstanceIdentifier;
    }

    public String getStoredProcParamDelimiterUnparsed() {
        return storedProcParamDelimiterUnparsed;
    }

    void setStoredProcParamDelimiterUnparsed(String storedProcParamDelimiterUnparsed) {
        this.storedProcParamDelimiterUnparsed = storedProcParamDelimiterUnparsed;
    }

    /////////////////
    // DELEGATION  //
    /////////////////
    protected void beginRecordProcess(TestExec testExec) throws Exception {
        // Passes this instance to the TCP handler as its second argument; starting and stopping
        // the recording are otherwise left entirely to the handler.
        tcpTransportProtocol.beginRecordProcess(testExec, this);
    }

    protected void endRecordProcess() {
        tcpTransportProtocol.endRecordProcess();
    }

    /**
     * The respond step comes unchanged from the TCP handler; no DRDA settings are added to it.
     */
    public TestNode createRespondStep(TestCase testCase) {
        return tcpTransportProtocol.createRespondStep(testCase);
    }

    /**
     * From here on, every member forwards to the TCP handler, so host and port values live only
     * there and never in this class.
     */
    void setListenPortUnparsed(String listenPortUnparsed) {
        tcpTransportProtocol.setListenPortUnparsed(listenPortUnparsed);
    }

    @SuppressWarnings("unused")
    public void setTargetHostUnparsed(String targetHostUnparsed) {
        tcpTransportProtocol.setTargetHostUnparsed(targetHostUnparsed);
    }

    public void setTargetPortUnparsed(String targetPortUnparsed) {
        tcpTransportProtocol.setTargetPortUnparsed(targetPortUnparsed);
    }

    public String getTargetHostUnparsed() {
        return tcpTransportProtocol.getTargetHostUnparsed();
    }

    public String getListenPortUnparsed() {
        return tcpTransportProtocol.getListenPortUnparsed();
    }

    public String getTargetPortUnparsed() {
        return tcpTransportProtocol.getTargetPortUnparsed();
    }

    /**
     * Numeric setters sit alongside the unparsed text setters; both forward to the handler, which
     * holds each form.
     */
    void setListenPort(int listenPort) {
        tcpTransportProtocol.setListenPort(listenPort);
    }

    void setTargetHost(String targetHost) {
        tcpTransportProtocol.setTargetHost(targetHost);
    }

    void setTargetPort(int targetPort) {
        tcpTransportProtocol.setTargetPort(targetPort);
    }

    public String getTargetHost() {
        return tcpTransportProtocol.getTargetHost();
    }

    public int getTargetPort() {
        return tcpTransportProtocol.getTargetPort();
    }

    public int getListenPort() {
        return tcpTransportProtocol.getListenPort();
    }

}
