/*
 * Runs a test step that sends IDocs through a JCo destination asset. The message text is saved and
 * restored under the sendMessage XML tag. execute checks that the JCo classes are available, times
 * the call to openExec, and reports the returned transaction ID and request/response events.
 * openExec clones and opens the destination, then parses the message either as EDI text or as XML.
 * It sends the message under a new transaction ID, confirms it, and always closes the asset and
 * the step context.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoDestination;

import java.io.PrintWriter;

import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * This class is the body of the test step that sends SAP IDocs
 */
@Step(
        nameKey = "com.obvelor.lisa.esb.sap.JCoIDocSenderStep.name", 
        descriptionKey = "com.obvelor.lisa.esb.sap.JCoIDocSenderStep.description", 
        moduleKey = "com.obvelor.lisa.esb.ModuleESB",
        controller = JCoIDocSenderStepController.CLASS, 
        editor = "com.obvelor.lisa.esb.sap.JCoIDocSenderStepEditor", 
        category = "SAP",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sap.idoc.sender", 
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sap.idoc.sender.lg")
public class JCoIDocSenderStep extends JCoStepBase {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final String SEND_MSG_TAG = "sendMessage";

    private String sendMessage;

    // sets the logger inherited from JCoStepBase
    static {
        // The static block replaces the cat logger inherited from JCoStepBase, so log lines from
        // this step are named after this class.
        cat = LogFactory.getLog(JCoIDocSenderStep.class.getName());
    }

    /**
     * Standard resources entry
     */
    @Override
    public String getTypeName() {
        return ModuleESB.resources.get("com.obvelor.lisa.esb.sap.JCoIDocSenderStep.name");
    }

    /**
     * Restore from storage
     */
    @Override
    public void initialize(TestCase parent, Element element) throws TestDefException {
        super.initialize(parent, element);
        // The message is stored as the text of a sendMessage child element, the same tag that
        // writeSubXML writes.
        sendMessage = XMLUtils.findChildGetItsText(element, SEND_MSG_TAG);
    }

    /**
     * Save the message to send
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        XMLUtils.streamTagAndChild(pw, SEND_MSG_TAG, sendMessage);
    }
    
    /**
     * Type name followed by the destination host, if any
     */
    public String generateName() {
        String hostName = getDestAsset().getHost();
        // For example, host "sap01" gives the type name followed by " sap01"; a null host gives
        // just the type name.
        return getTypeName() + (hostName != null ? (" " + hostName) : ""); 
    }

    /**
     * Run the test step; this is the main body of the class
     *
     * @param exec the currently running test case
     * @throws TestRunException
     */
    public void execute(TestExec exec) throws TestRunException {
        // Without the JCo classes the step fails at once with a TestRunException, before any asset
        // is opened.
        if (!verifyClassesAvailable()) {
            String msg = ModuleESB.resources.get("sap.jco.base.jco.jars.missing");
            cat.error(msg);
            throw new TestRunException(msg, null);
        }
        try {
            long startTime = System.currentTimeMillis();
            // One-element array used as an out-parameter, so openExec can hand back the
            // transaction ID it created.
            String[] tID = new String[1];
            openExec(exec, getSendMessage(), tID);
            String retMsg = "";
            // Only a non-empty ID is reported. It becomes the last response, a log event and the
            // state value lisa.SAP_TRANSACTION_ID for later steps.
            if (tID[0].length() > 0) {
                retMsg = ModuleESB.resources.get("sap.jco.idoc.sender.tid") + tID[0];
                exec.setLastResponse(retMsg);
                exec.raiseEvent(TestEvent.EVENT_LOGMSG, getName(), retMsg);
                exec.setStateValue("lisa.SAP_TRANSACTION_ID", tID[0]);
            }
            long endTime = System.currentTimeMillis();
            exec.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(endTime - startTime));
            exec.raiseEvent(TestEvent.EVENT_REQUEST, getName(), getSendMessage());
            exec.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), retMsg);
        } catch (Exception ioe) {
            String msg = LisaException.exceptionToString(getTypeName(), ModuleESB.resources.get("sap.jco.base.exe.fail"), getName(), ioe);
            raiseNodeFailedEvent(exec, getErrorNode(), getName(), msg, null);
            exec.setLastResponse(msg);
        }
    }

    public void openExec(TestExec exec, String sendMessage, String[] tID) throws Exception {
        // The step context opened here is closed in the outer finally, whether the send succeeds
        // or fails.
        AssetContext assetContext = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(exec).getStepContext(exec);
        RuntimeAsset<? extends JCoDestination> dest = null;
        JCoDestination runtime = null;
        // The destination is cloned and evaluated against the run, then opened as a
        // JCoDestination. runtime stays null unless the open succeeds, so the finally block closes
        // only an asset that was actually opened.
        try {
            // clone...
            dest = (RuntimeAsset<? extends JCoDestination>)AssetUtils.cloneAndEvaluateAsset(assetContext, exec, getDestRefAsset(), null);

            // open for usage...
            runtime = (JCoDestination)assetContext.getAssetRuntime().openAsset(assetContext, dest, null);
            
            JCoDestinationAsset asset = getDestAsset();

            // The target events use the step's own asset from getDestAsset, not the evaluated
            // clone.
            exec.raiseEvent(TestEvent.EVENT_NODE_TARGET, ModuleESB.resources.get("sap.jco.base.host"), asset.getHost());
            exec.raiseEvent(TestEvent.EVENT_NODE_TARGET, ModuleESB.resources.get("sap.jco.base.destination.key"), asset.getDestinationKeyName());

            IDocRepository iDocRepository = JCoIDoc.getIDocRepository(runtime);
            // One transaction ID is created before sending, and the same ID is used for the send
            // and for confirmTID.
            String tid = runtime.createTID();
            IDocFactory iDocFactory = JCoIDoc.getIDocFactory();
            // A message starting with "EDI_" is converted by JCoIDocTextUtil and syntax-checked
            // before it is sent. Any other message, including null, goes to the XML processor as a
            // list of documents.
            if (sendMessage != null && sendMessage.startsWith("EDI_")) {
                IDocDocument iDocDocument = JCoIDocTextUtil.toIDoc(iDocFactory, iDocRepository, runtime, sendMessage);
                JCoIDocTextUtil.checkSyntax(iDocDocument);
                JCoIDoc.send(iDocDocument, '0', runtime, tid);
            } else {
                IDocXMLProcessor iDocXmlProcessor = iDocFactory.getIDocXMLProcessor();
                IDocDocumentList iDocList = iDocXmlProcessor.parse(iDocRepository, sendMessage);
                JCoIDoc.send(iDocList, '0', runtime, tid);
            }
            // confirmTID runs only after a send returns normally; a failed send skips it and goes
            // to the catch blocks.
            runtime.confirmTID(tid);
            if (tID != null && tID.length > 0) {
                tID[0] = tid;
            }
        } catch (RuntimeException e) {
            String msg = ModuleESB.resources.get("sap.jco.idoc.sender.failed");
            cat.error(msg, e);
            throw new TestRunException(msg, e);
        } catch (Exception e) {
            String msg = ModuleESB.resources.get("sap.jco.idoc.sender.failed");
            cat.error(msg, e);
            throw new TestRunException(msg, e);
        } finally {
            // The nested finally closes the step context even if closeAsset throws.
            try {
                if (runtime != null) {
                    assetContext.getAssetRuntime().closeAsset(assetContext, dest, runtime, null);
                }
            } finally {
                DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(exec).closeStepContext(exec);
            }
        }
    }

    public String getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(String sendMessage) {
        this.sendMessage = sendMessage;
    }
}
