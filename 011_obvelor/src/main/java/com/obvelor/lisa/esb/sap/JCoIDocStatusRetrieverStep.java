/*
 * Polls an SAP system through the JCo function RFC_READ_TABLE on table EDIDS until the IDoc for a
 * given transaction ID reaches a status in IDOC_STATUS_FINISH_LIST, or until a timeout passes.
 * execute wraps openExec. openExec opens the destination asset, fills a lookup call that finds the
 * IDoc number by TID, schedules a SAPTimerTask on a java.util.Timer and waits on syncInstance. On
 * each run the task resolves the IDoc number if it is still unknown, reads every status row of
 * that IDoc and rebuilds the response XML through createResponseXML. The task hands control back
 * through done, errorException and notifyAll on syncInstance. openExec then rethrows errors, warns
 * on an empty response or a timeout, jumps to the timeout node and stores the latest status as a
 * test property.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * IDoc status retriever step for SAP JCo RFC calls. It queries detailed IDoc
 * status from SAP.
 */
@Step(nameKey = "com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStep.name", descriptionKey = "com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStep.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = "SAP", controller = "com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStepController", editor = "com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sap.idoc.receiver", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sap.idoc.receiver.lg")
public class JCoIDocStatusRetrieverStep extends JCoStepBase {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Co.  All rights reserved";

    static {
        // cat is not declared here and is assigned in a static block, so it is a static logger
        // inherited from the superclass. This assignment runs once, when the class loads.
        cat = LogFactory.getLog("com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStep");
    }

    /**
     * State key under which openExec stores currentDocStatus once polling ends, so later steps can
     * read the latest status code.
     */
    public static final String IDOC_CURRENT_STATUS_PROP = "lisa.SAP_IDOC_CURRENT_STATUS";


    /**
     * initialize reads these tag names and writeSubXML writes them, so renaming one breaks loading
     * of saved steps.
     */
    private static final String TIMEOUT_TAG = "timeout";

    private static final String POLLING_INTERVAL_TAG = "pollingInterval";

    private static final String TRANSACTION_ID_TAG = "transactionId";

    private static final String TIMEOUT_NODE = "onTimeout";

    // SAP RFC table read function name
    private static final String RFC_READ_TABLE_CALL = "RFC_READ_TABLE";

    // SAP IDoc statuses table name in RFC_READ_TABLE
    private static final String STATUS_TABLE_NAME = "EDIDS";

    // RFC_READ_TABLE function parameters and data column names that will be
    // used for reading data from SAP table
    private static final String PARAMETER_QUERY_TABLE = "QUERY_TABLE";
    private static final String PARAMETER_FIELDS = "FIELDS";
    private static final String PARAMETER_FIELDNAME = "FIELDNAME";
    private static final String PARAMETER_OPTIONS = "OPTIONS";
    private static final String PARAMETER_TEXT = "TEXT";
    /**
     * After the call, each DATA row holds one record as a single fixed-width string in its WA
     * field. The FIELDS rows then carry an OFFSET and a LENGTH for each requested column, and the
     * result readers use these to slice WA.
     */
    private static final String PARAMETER_DATA = "DATA";
    private static final String PARAMETER_WA = "WA";

    private static final String COLUMN_DOCNUM = "DOCNUM";
    private static final String COLUMN_MANDT = "MANDT";
    private static final String COLUMN_STATUS = "STATUS";
    private static final String COLUMN_OFFSET = "OFFSET";
    private static final String COLUMN_LENGTH = "LENGTH";
    /**
     * COUNTR is parsed as an integer and used as the sort key that puts the newest status row
     * first.
     */
    private static final String COLUMN_COUNTR = "COUNTR";
    private static final String COLUMN_TID = "TID";
    private static final String COLUMN_UNAME = "UNAME";
    private static final String COLUMN_STATXT = "STATXT";
    private static final String COLUMN_STAPA1 = "STAPA1";
    private static final String COLUMN_STAPA2 = "STAPA2";
    private static final String COLUMN_STAPA3 = "STAPA3";
    private static final String COLUMN_STAPA4 = "STAPA4";

    // The columns in SAP table EDIDS that will be read from SAP by
    // RFC_READ_TABLE in pass 1.
    private static final String[] STATUS_TABLE_COLUMNS_PASS1 = {
            COLUMN_DOCNUM
    };

    // The columns in SAP table EDIDS that will be read from SAP by
    // RFC_READ_TABLE in pass 2.
    private static final String[] STATUS_TABLE_COLUMNS_PASS2 = {
            COLUMN_MANDT,
            COLUMN_COUNTR,
            COLUMN_STATUS,
            COLUMN_UNAME,
            "LOGDAT",
            "LOGTIM",
            "CREDAT",
            "CRETIM",
            "REPID",
            "ROUTID",
            "STACOD",
            COLUMN_STATXT,
            "SEGNUM",
            "SEGFLD",
            COLUMN_STAPA1,
            COLUMN_STAPA2,
            COLUMN_STAPA3,
            COLUMN_STAPA4,
            "STATYP",
            "STAMQU",
            "STAMID",
            "STAMNO",
            "APPL_LOG"
    };

    /**
     * Each status row becomes one EDI_DS40 element. The CURRENT_ prefix names the root-level
     * copies of the newest row's status and its description.
     */
    private static final String TAG_EDI_DS40 = "EDI_DS40";
    private static final String TAG_STATUS_DESCRIPTION = "STATUS_DESC";
    private static final String CURRENT_STATUS_PREFIX = "CURRENT_";

    /**
     * Holds whole seconds as text. openExec parses it with Integer.valueOf, so a non-numeric value
     * fails at run time rather than on load.
     */
    private String timeout;
    private String pollingInterval;
    /**
     * May contain property references, which fillQueryDocnumParameters expands with parseInState
     * into sapTid.
     */
    private String transactionId;
    /**
     * initialize overwrites this default with the XML value when the onTimeout tag is present.
     */
    private String timeoutNode = "abort";
    /**
     * Overwritten by createResponseXML on every poll that reaches the status query. It stays ""
     * when building the XML fails.
     */
    private String response;
    private String sapTid;
    /**
     * Status code of the newest status row, as returned by createResponseXML. It is written under
     * syncInstance until the waiting thread abandons the task.
     */
    private String currentDocStatus;
    /**
     * Serves as the monitor for wait and notifyAll, and as the lock under which the task checks
     * abandoned before it writes shared results.
     */
    private volatile Object syncInstance = new Object();
    /**
     * Set by the timer thread and read by the waiting loop in openExec. openExec resets it at the
     * start of each run, because the step instance is reused.
     */
    private boolean done;
    /**
     * Set by the task when a call fails, unless the task was abandoned. openExec rethrows it ahead
     * of the timeout and empty-response handling.
     */
    private Exception errorException;
    /**
     * The same code is the first entry of IDOC_STATUS_FINISH_LIST, so reaching it ends polling.
     */
    public static final String IDOC_STATUS_CODE_SUCCESS = "53";

    // IDoc status codes that end the polling
    private static final String[] IDOC_STATUS_FINISH_LIST = {

            "53", "02",

            "04", "05", "07", "09", "11", "20", "21", "23", "26", "27", "29",
            "31", "34", "37", "51", "52", "54", "56", "57", "60", "63", "65",
            "68"
    };

    /**
     * Get the name for this step type.
     *
     * @return as above
     */
    public String getTypeName() {
        // Looked up from the module resource bundle. generateName builds the default step name
        // from it.
        return ModuleESB.resources.get("com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStep.name");
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(TestCase test, Element node) throws TestDefException {
        // Base-class settings are read first, and then the four step-specific tags.
        super.initialize(test, node);

        // openExec later parses timeout and pollingInterval as integers, so by execution time both
        // must hold whole-second numbers.
        timeout = XMLUtils.findChildGetItsText(node, TIMEOUT_TAG);
        pollingInterval = XMLUtils.findChildGetItsText(node, POLLING_INTERVAL_TAG);
        transactionId = XMLUtils.findChildGetItsText(node, TRANSACTION_ID_TAG);

        // Only a present onTimeout tag replaces the default "abort".
        String onTimeout = XMLUtils.findChildGetItsText(node, TIMEOUT_NODE);
        if (onTimeout != null) {
            timeoutNode = onTimeout;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        // Writes the same four tags that initialize reads, so a saved step loads back unchanged.
        // onTimeout is written even when it still holds its default.
        super.writeSubXML(pw);

        XMLUtils.streamTagAndChild(pw, TIMEOUT_TAG, timeout);
        XMLUtils.streamTagAndChild(pw, POLLING_INTERVAL_TAG, pollingInterval);
        XMLUtils.streamTagAndChild(pw, TRANSACTION_ID_TAG, transactionId);
        XMLUtils.streamTagAndChild(pw, TIMEOUT_NODE, timeoutNode);
    }

    public String generateName() {
        // For example, a type name "T" and host "h1" give "T h1". A null host gives just "T".
        String hostName = getDestAsset().getHost();
        return getTypeName() + (hostName != null ? (" " + hostName) : "");
    }

    /**
     * {@inheritDoc}
     */
    public void execute(TestExec ts) throws TestRunException {

        // Fails before any connection is made when the JCo classes cannot be loaded. This
        // TestRunException leaves execute instead of being turned into a node-failed event.
        if (!verifyClassesAvailable()) {
            String msg = ModuleESB.resources.get("sap.jco.base.jco.jars.missing");
            cat.error(msg);
            throw new TestRunException(msg, null);
        }

        try {
            // The measured time spans openExec, including the whole polling wait, so
            // EVENT_EXECTIME reflects time to a final status or to the timeout.
            long start = System.currentTimeMillis();

            openExec(ts);

            // The last response is replaced only by a non-empty XML document, not by an empty one.
            if (response != null && !StringUtils.isEmpty(response)) {
                ts.setLastResponse(response);
            }

            long stop = System.currentTimeMillis();
            ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(stop - start));

            if (sapTid != null) {
                ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), ModuleESB.resources.get("sap.jco.idoc.sender.tid") + sapTid);
            }

            if (response != null) {
                ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), response);
            }
        } catch (Exception ioe) {
            String msg = LisaException.exceptionToString(getTypeName(), ModuleESB.resources.get("sap.jco.base.exe.fail"), getName(), ioe);
            raiseNodeFailedEvent(ts, getErrorNode(), getName(), msg, null);
            ts.setLastResponse(msg);
        }
    }

    /**
     * Execute the JCo call to SAP to retrieve an IDoc status.
     *
     * @param ts the test execution object
     * @throws Exception if not good
     */
    public void openExec(TestExec ts) throws Exception {
        // The step context opened here is closed in the outer finally block, whatever happens in
        // between.
        AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
        RuntimeAsset<? extends JCoDestination> clone = null;
        JCoDestination destination = null;

        try {
            // The destination asset is cloned with properties evaluated and then opened. The
            // finally block closes it only when the open returned a destination.
            clone = (RuntimeAsset<? extends JCoDestination>) AssetUtils.cloneAndEvaluateAsset(context, ts, getDestRefAsset(), null);

            destination = (JCoDestination) context.getAssetRuntime().openAsset(context, clone, null);

            JCoDestinationAsset destAsset = getDestAsset();

            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, ModuleESB.resources.get("sap.jco.base.host"), destAsset.getHost());
            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, ModuleESB.resources.get("sap.jco.base.destination.key"), destAsset.getDestinationKeyName());

            // getFunction returns a separate function instance on each call, so the lookup call
            // and the status call keep their own parameter tables. Filling one does not change the
            // other.
            JCoFunction funcGetIDocNum = destination.getRepository().getFunction(RFC_READ_TABLE_CALL);

            if (funcGetIDocNum == null) {
                String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.missing", new String[]{RFC_READ_TABLE_CALL});
                cat.error(msg);
                throw new TestRunException(msg, null);
            }

            // Throws TestRunException when no transaction ID can be resolved, before the timer is
            // created.
            fillQueryDocnumParameters(ts, funcGetIDocNum);

            JCoFunction funcGetIDocStatus = destination.getRepository().getFunction(RFC_READ_TABLE_CALL);

            done = false;
            errorException = null;

            boolean isTimeout = false;

            // For example, timeout "60" and pollingInterval "5" give 60000 ms and 5000 ms.
            long timeoutMs = Integer.valueOf(timeout) * 1000;
            long intervalMs = Integer.valueOf(pollingInterval) * 1000;
            Timer timer = new Timer();
            SAPTimerTask task = new SAPTimerTask(destination, funcGetIDocNum, funcGetIDocStatus, timeoutMs);
            // The first run comes 1 s after scheduling and later runs follow every intervalMs,
            // fixed-delay, on the Timer's single background thread.
            timer.schedule(task, 1000, intervalMs);

            // The monitor is held while done is checked. wait releases it, so the task can enter
            // its synchronized blocks and call notifyAll.
            synchronized (syncInstance) {
                long start = System.currentTimeMillis();

                // The loop guards against wakeups that leave done false. The elapsed-time check
                // below ends the wait at the step's own timeout, counted from here.
                while (!done) {
                    try {
                        syncInstance.wait(timeoutMs);

                        long now = System.currentTimeMillis();

                        // On timeout the loop exits without waiting for done; a poll still running
                        // no longer writes response, currentDocStatus or errorException.
                        if (now - start > timeoutMs) {
                            isTimeout = true;
                            // Set while syncInstance is held, so the task's guarded writes and
                            // this flag cannot interleave.
                            task.abandoned = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        cat.error(e.getMessage(), e);
                        // The timer is cancelled before the interrupt is rethrown, so polling
                        // stops.
                        timer.cancel();
                        throw e;
                    }
                }
            }

            // Prevents further runs. A run already executing on the timer thread is not
            // interrupted.
            timer.cancel();

            // A recorded call failure wins over the timeout and no-status warnings, and no state
            // property is set in that case.
            if (errorException != null) {
                throw errorException;
            }

            // Empty when the IDoc number was never found or the XML could not be built. In that
            // case only a warning is raised.
            if (response == null || response.isEmpty()) {
                String msg = ModuleESB.resources.get("sap.jco.idoc.status.retriever.no.status", new String[]{sapTid});
                cat.warn(msg);
                ts.raiseEvent(TestEvent.EVENT_WARNING, msg, msg);
            }

            // After a timeout the test continues at the step whose display label matches
            // timeoutNode, and not at the next step.
            if (isTimeout) {
                String msg = ModuleESB.resources.get("sap.jco.idoc.status.retriever.timeout.event", new Object[]{Integer.valueOf(timeout)});
                cat.warn(msg);
                ts.raiseEvent(TestEvent.EVENT_WARNING, msg, msg);

                // Jumps to the configured timeout node
                ts.setNextNode(TestNodeInfo.getStepNameForDisplayLabel(getTimeoutNode()));
            }

            // Sets latest IDoc status to LISA Property that may be used by
            // later steps
            ts.setStateValue(IDOC_CURRENT_STATUS_PROP, currentDocStatus);
        } catch (RuntimeException e) {
            // Both catch blocks rethrow unchanged, so all cleanup happens in the finally block.
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // The nested finally closes the step context even if closing the asset throws.
            try {
                if (destination != null) {
                    context.getAssetRuntime().closeAsset(context, clone, destination, null);
                }
            } finally {
                DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
            }
        }
    }


    /*
     * Timer task to retrieve IDoc number and status from SAP.
     */
    class SAPTimerTask extends TimerTask {

        /**
         * Already filled by fillQueryDocnumParameters before the task is scheduled, and executed
         * on each run until an IDoc number is found.
         */
        JCoFunction funcGetIDocNum;

        /**
         * Filled by fillQueryAllStatusParameters only once, when the IDoc number first becomes
         * known.
         */
        JCoFunction funcGetIDocStatus;

        JCoDestination destination;

        boolean firstRun;

        /**
         * Set on the first run, so the task's own timeout counts from the first poll, about 1 s
         * after scheduling, and not from the start of the wait.
         */
        long start;

        long timeout;

        /**
         * Stays null until the lookup returns a row. After that the lookup is never run again.
         */
        String iDocNum;

        /**
         * Set by the waiting thread under syncInstance on timeout, and checked under the same lock
         * before results are written.
         */
        boolean abandoned;

        public SAPTimerTask(JCoDestination destination, JCoFunction funcGetIDocNum, JCoFunction funcGetIDocStatus, long timeout) {
            this.destination = destination;
            this.funcGetIDocNum = funcGetIDocNum;
            this.funcGetIDocStatus = funcGetIDocStatus;
            this.timeout = timeout;
            this.firstRun = true;
            this.iDocNum = null;
        }

        /**
         * Runs on the timer thread. When the task's own timeout has passed, done is set, but this
         * run still polls once more before it cancels.
         */
        public void run() {
            long now = System.currentTimeMillis();

            if (firstRun) {
                start = now;
                firstRun = false;
            } else if (now - start > timeout) {
                if (cat.isDebugEnabled()) {
                    cat.debug("SAPTimerTask timeout, shutdown...");
                }

                JCoIDocStatusRetrieverStep.this.done = true;
            }

            try {
                // The lookup repeats on every run until SAP returns a row for the TID.
                if (iDocNum == null) {
                    // Try to query IDoc number by SAP transaction ID
                    funcGetIDocNum.execute(destination);

                    ParameterList respStatusPass1 = getQueryDocnumResult(funcGetIDocNum);

                    // The size is zero when DATA had no rows, which means the IDoc is not there
                    // yet.
                    if (respStatusPass1.size() > 0) {
                        // We found the IDoc number
                        iDocNum = respStatusPass1.get("DOCNUM");

                        // Prepare function RFC_READ_TABLE to query IDoc
                        // status by IDoc number
                        fillQueryAllStatusParameters(funcGetIDocStatus, iDocNum);
                    }
                }

                // Runs in the same invocation that found the number, so the first status read does
                // not wait for the next tick.
                if (iDocNum != null) {
                    // It's time to monitor IDoc status
                    funcGetIDocStatus.execute(destination);

                    // This is null when no status rows came back. createResponseXML then produces
                    // XML with an empty current status, which never ends polling.
                    ArrayList<Map<String, String>> respStatusPass2 = getQueryAllStatusResult(funcGetIDocStatus);

                    // Build the response XML and get the current IDoc status
                    synchronized (syncInstance) {
                        if (abandoned) {
                            return;
                        }
                        // createResponseXML also sets the response field as a side effect, so both
                        // writes happen under the lock.
                        currentDocStatus = createResponseXML(iDocNum, respStatusPass2);
                    }

                    // Polling ends only on a status listed in the finish list. Any other code
                    // keeps polling until a timeout.
                    if (!currentDocStatus.isEmpty() && Arrays.asList(IDOC_STATUS_FINISH_LIST).contains(currentDocStatus)) {
                        if (cat.isDebugEnabled()) {
                            cat.debug("SAP IDoc receiver finishes successfully. IDoc number : " + iDocNum + ", IDoc status code : " + currentDocStatus);
                        }

                        JCoIDocStatusRetrieverStep.this.done = true;
                    }
                }
            } catch (Exception e) {
                // The same fixed message is logged for a failure of either call.
                final String aeMessage = "JCo RFC function call : [" + RFC_READ_TABLE_CALL + "] failed";
                cat.error(aeMessage, e);
                // A failure is recorded only while openExec is still waiting. done is set
                // regardless, so the first failure stops this task.
                synchronized (syncInstance) {
                    if (!abandoned) {
                        errorException = e;
                    }
                }
                JCoIDocStatusRetrieverStep.this.done = true;
            }

            // notifyAll wakes openExec. cancel stops only this task, and openExec cancels the
            // timer itself.
            if (JCoIDocStatusRetrieverStep.this.done) {
                synchronized (syncInstance) {
                    syncInstance.notifyAll();
                }

                this.cancel();// Stop this task
            }
        }
    }

    /*
     * Set each RFC function parameters to query IDoc number.
     */
    private void fillQueryDocnumParameters(TestExec ts, JCoFunction function) throws TestRunException {
        // When transactionId is null or empty, sapTid is not assigned here, and the check below
        // sees the field's current value.
        if (transactionId != null && !transactionId.isEmpty()) {
            sapTid = ts.parseInState(transactionId);
        }

        if (sapTid == null) {
            String msg = ModuleESB.resources.get("sap.jco.idoc.status.retriever.tid.missing");
            cat.error(msg);
            throw new TestRunException(msg, null);
        }

        JCoParameterList imParamObj = function.getImportParameterList();
        // Both calls read the EDIDS table. Only the requested columns and the WHERE text differ.
        imParamObj.setValue(PARAMETER_QUERY_TABLE, STATUS_TABLE_NAME);

        // Set the columns in SAP table that will be read on
        JCoParameterList tblParamObj = function.getTableParameterList();
        JCoTable fieldsTbl = tblParamObj.getTable(PARAMETER_FIELDS);

        // One FIELDS row is appended per requested column, here DOCNUM only.
        for (String column : STATUS_TABLE_COLUMNS_PASS1) {
            fieldsTbl.appendRow();
            fieldsTbl.setValue(PARAMETER_FIELDNAME, column);
        }

        // Set the condition for getting the IDoc number; quotes are doubled
        // so the transaction ID stays inside the literal
        JCoTable optionsTbl = tblParamObj.getTable(PARAMETER_OPTIONS);
        optionsTbl.appendRow();
        // For example, a TID of ab'c produces the option text TID = 'ab''c'.
        optionsTbl.setValue(PARAMETER_TEXT, "TID = '" + sapTid.replace("'", "''") + "'");
    }

    /*
     * Read IDoc number from SAP returned data.
     */
    private ParameterList getQueryDocnumResult(JCoFunction function) {
        // An empty list tells the caller that the IDoc number is not known yet.
        ParameterList resp = new ParameterList();

        JCoParameterList paramList = function.getTableParameterList();

        if (paramList == null) {
            return resp;
        }

        JCoParameterList tblParamObj = function.getTableParameterList();
        JCoTable dataTbl = tblParamObj.getTable(PARAMETER_DATA);

        if (dataTbl.isEmpty()) {
            return resp;
        }

        // Since we look for IDoc number by SAP transaction ID, only the first row is read
        dataTbl.firstRow();
        // WA holds the requested columns of the first row, laid out at the offsets reported in
        // FIELDS.
        String data = dataTbl.getString(PARAMETER_WA);

        JCoTable fieldsTbl = tblParamObj.getTable(PARAMETER_FIELDS);
        fieldsTbl.firstRow();

        // Read the returned value of each column for the first row
        do {
            // For example, OFFSET 0 and LENGTH 16 on a 16-character WA give the whole string. A
            // shorter WA is cut at its end, and an offset past its end gives "". Unlike pass 2,
            // the value is not trimmed.
            int offset = fieldsTbl.getInt(COLUMN_OFFSET);
            int length = fieldsTbl.getInt(COLUMN_LENGTH);

            String value = "";

            if (offset < data.length()) {
                value = data.substring(offset, Math.min(offset + length, data.length()));
            }

            // The FIELDS row index maps back into the column array, so the returned FIELDS rows
            // must keep the order in which they were requested.
            resp.put(STATUS_TABLE_COLUMNS_PASS1[fieldsTbl.getRow()], value);
        } while (fieldsTbl.nextRow());

        return resp;
    }

    /*
     * Set each RFC function parameters to query IDoc status.
     */
    private void fillQueryAllStatusParameters(JCoFunction function, final String iDocNum) {
        JCoParameterList imParamObj = function.getImportParameterList();
        imParamObj.setValue(PARAMETER_QUERY_TABLE, STATUS_TABLE_NAME);

        // Set the columns in SAP table that will be read on
        JCoParameterList tblParamObj = function.getTableParameterList();
        JCoTable fieldsTbl = tblParamObj.getTable(PARAMETER_FIELDS);

        // The FIELDS rows are appended to this function's own table. This runs once, because
        // iDocNum is only set once.
        for (final String column : STATUS_TABLE_COLUMNS_PASS2) {
            fieldsTbl.appendRow();
            fieldsTbl.setValue(PARAMETER_FIELDNAME, column);
        }

        // Set the condition for reading the IDoc status of a specific IDoc
        JCoTable optionsTbl = tblParamObj.getTable(PARAMETER_OPTIONS);
        optionsTbl.appendRow();
        // For example, IDoc number 0000000000012345 gives the option text DOCNUM =
        // '0000000000012345'.
        optionsTbl.setValue(PARAMETER_TEXT, COLUMN_DOCNUM + " = '" + iDocNum + "'");
    }

    /*
     * Read all IDoc statuses from SAP returned data.
     */
    private ArrayList<Map<String, String>> getQueryAllStatusResult(JCoFunction function) {
        // null, not an empty list, means there are no rows. createResponseXML handles null.
        JCoParameterList paramList = function.getTableParameterList();
        if (paramList == null) {
            return null;
        }

        JCoParameterList tblParamObj = function.getTableParameterList();
        JCoTable dataTbl = tblParamObj.getTable(PARAMETER_DATA);

        if (dataTbl.isEmpty()) {
            return null;
        }

        JCoTable fieldsTbl = tblParamObj.getTable(PARAMETER_FIELDS);

        // The TreeMap keeps the rows sorted by ascending COUNTR. For example, COUNTR values 1, 3
        // and 2 are returned as the list 3, 2, 1. Two rows with the same COUNTR keep only the last
        // one read.
        TreeMap<Integer, Map<String, String>> sortedRecords = new TreeMap<Integer, Map<String, String>>();

        dataTbl.firstRow();

        do {
            int idx = -1;

            String data = dataTbl.getString(PARAMETER_WA);
            Map<String, String> record = new HashMap<String, String>();

            fieldsTbl.firstRow();

            // Read the returned value of each column for each row
            do {
                int offset = fieldsTbl.getInt(COLUMN_OFFSET);
                int length = fieldsTbl.getInt(COLUMN_LENGTH);
                // The key is mapped from the FIELDS row index, as in pass 1, so the columns must
                // come back in the order they were requested.
                String key = STATUS_TABLE_COLUMNS_PASS2[fieldsTbl.getRow()];

                String value = "";

                if (offset < data.length()) {
                    // Values are trimmed, so padding is removed before COUNTR is parsed. For
                    // example, "000003" becomes the integer 3.
                    value = data.substring(offset, Math.min(offset + length, data.length())).trim();
                }

                record.put(key, value);

                if (key.equals(COLUMN_COUNTR)) {
                    // COUNTR is always in the pass-2 column list, so idx is normally replaced
                    // before the row is stored.
                    idx = Integer.valueOf(value);
                }
            } while (fieldsTbl.nextRow());

            // Records are keyed by COUNTR and returned newest first
            sortedRecords.put(idx, record);
        } while (dataTbl.nextRow());

        // Element 0 of the result is the row with the highest COUNTR. createResponseXML treats it
        // as the current status.
        return new ArrayList<Map<String, String>>(sortedRecords.descendingMap().values());
    }

    /*
     * Create the response XML from the IDoc statuses and return the current
     * IDoc status.
     */
    private String createResponseXML(final String IDocNum, ArrayList<Map<String, String>> respStatus) {
        // currentStatus stays "" when there are no rows. response is reset first, so it stays ""
        // if building the XML fails.
        String currentStatus = "";
        String uname;
        String client = "";
        response = "";

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            // The root EDIDS element holds DOCNUM, TID, MANDT, CURRENT_STATUS, an optional
            // CURRENT_STATUS_DESC and UNAME, followed by one EDI_DS40 per status row, newest
            // first.
            Element rootElement = doc.createElement(STATUS_TABLE_NAME);
            doc.appendChild(rootElement);

            Element docId = doc.createElement(COLUMN_DOCNUM);
            docId.setTextContent(IDocNum);

            rootElement.appendChild(docId);

            Element tId = doc.createElement(COLUMN_TID);
            tId.setTextContent(sapTid);

            rootElement.appendChild(tId);

            if (respStatus != null && respStatus.size() > 0) {
                // The client, status and user name are all taken from the newest row, element 0.
                client = respStatus.get(0).get(COLUMN_MANDT);
            }

            Element mandt = doc.createElement(COLUMN_MANDT);
            mandt.setTextContent(client);

            rootElement.appendChild(mandt);

            if (respStatus != null && respStatus.size() > 0) {
                currentStatus = respStatus.get(0).get(COLUMN_STATUS);
            }

            Element lastStatus = doc.createElement(CURRENT_STATUS_PREFIX + COLUMN_STATUS);
            lastStatus.setTextContent(currentStatus);

            rootElement.appendChild(lastStatus);

            // The description element is added only when SAPUtils returns non-empty text for a
            // non-empty status.
            String currentDesc = !currentStatus.isEmpty() ? SAPUtils.getIDocStatusDescription(currentStatus) : "";

            if (currentDesc != null && !currentDesc.isEmpty()) {
                Element lastStatusDesc = doc.createElement(CURRENT_STATUS_PREFIX + TAG_STATUS_DESCRIPTION);
                lastStatusDesc.setTextContent(currentDesc);

                rootElement.appendChild(lastStatusDesc);
            }

            uname = "";

            if (respStatus != null && respStatus.size() > 0) {
                uname = respStatus.get(0).get(COLUMN_UNAME);
            }

            Element unameElement = doc.createElement(COLUMN_UNAME);
            unameElement.setTextContent(uname);
            rootElement.appendChild(unameElement);

            if (respStatus != null) {
                for (Map<String, String> entry : respStatus) {
                    Element status = doc.createElement(TAG_EDI_DS40);
                    rootElement.appendChild(status);

                    // Row children follow the order of STATUS_TABLE_COLUMNS_PASS2 but leave out
                    // UNAME, MANDT and STAPA1 to STAPA4. The STAPA values are merged into STATXT
                    // instead.
                    for (final String s : STATUS_TABLE_COLUMNS_PASS2) {
                        if (!s.equals(COLUMN_UNAME) && !s.equals(COLUMN_MANDT) && !s.equals(COLUMN_STAPA1)
                                && !s.equals(COLUMN_STAPA2) && !s.equals(COLUMN_STAPA3) && !s.equals(COLUMN_STAPA4)) {

                            String v = entry.get(s);

                            if (v != null) {
                                if (s.equals(COLUMN_STATXT)) {
                                    // A missing STAPA value becomes "", so its placeholder is
                                    // removed rather than replaced by "null".
                                    final String[] p = {entry.get(COLUMN_STAPA1) != null ? entry.get(COLUMN_STAPA1) : "",
                                            entry.get(COLUMN_STAPA2) != null ? entry.get(COLUMN_STAPA2) : "",
                                            entry.get(COLUMN_STAPA3) != null ? entry.get(COLUMN_STAPA3) : "",
                                            entry.get(COLUMN_STAPA4) != null ? entry.get(COLUMN_STAPA4) : ""};

                                    // Replace each '&' placeholder with the matching STAPA parameter
                                    for (int i = 0; i < 4; i++) {
                                        // Character code 38 is '&'. For example, "IDoc & sent to
                                        // &" with STAPA1 "42" and STAPA2 "P1" becomes "IDoc 42
                                        // sent to P1". At most four placeholders are replaced, and
                                        // each search starts from the beginning of the text.
                                        int pos = v.indexOf(38);

                                        if (pos >= 0) {
                                            v = v.substring(0, pos) + p[i] + v.substring(pos + 1);
                                        }
                                    }
                                }

                                Element detail = doc.createElement(s);
                                detail.setTextContent(v);

                                status.appendChild(detail);

                                // Add IDoc status description
                                if (s.equals(COLUMN_STATUS)) {
                                    // STATUS_DESC follows STATUS inside each EDI_DS40 and is added
                                    // only when a description is found.
                                    String desc = SAPUtils.getIDocStatusDescription(v);

                                    if (desc != null && !desc.isEmpty()) {
                                        Element statusText = doc.createElement(TAG_STATUS_DESCRIPTION);
                                        statusText.setTextContent(desc);

                                        status.appendChild(statusText);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Indented output makes the response XML readable in event views and as the last
            // response.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

            response = sw.toString();
        } catch (ParserConfigurationException e) {
            cat.error(e.getMessage(), e);
        } catch (TransformerConfigurationException e) {
            cat.error(e.getMessage(), e);
        } catch (TransformerException e) {
            cat.error(e.getMessage(), e);
        }

        // The caller stores this as currentDocStatus and checks it against the finish list.
        return currentStatus;
    }

    /**
     * Returns the stored text unparsed, as it is saved to XML.
     */
    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(String pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTimeoutNode() {
        return timeoutNode;
    }

    /**
     * On timeout openExec passes this value to getStepNameForDisplayLabel to choose the next step.
     */
    public void setTimeoutNode(String timeoutNode) {
        this.timeoutNode = timeoutNode;
    }

    /**
     * Returns the XML from the latest poll, "" after a failed build, or null before any poll
     * reached the status query.
     */
    public String getResponse() {
        return response;
    }
}
