package com.obvelor.lisa.ws.vs;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Abstract implementation of a WSS4J protocol handler
 */
public abstract class WSS4JDataProtocolHandler extends DataProtocol {
    
    /**
     * The base class logs under the request handler's category, so messages from processWSS appear
     * there for both subclasses.
     */
    protected static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.vs.WSS4JRequestDataProtocolHandler");


    /**
     * The tag name in the XML conf file for the WSS4J config portion
     */
    @NonNls
    private static final String WSS_INFO1 = "wssInfo1";

    /**
     * Each handler owns its own step; wssInfo is taken from it, so edits to wssInfo are the
     * settings that step applies in processWSS.
     */
    NxWSStep nxWSStep = new NxWSStep();
    WSS4JInfo wssInfo = nxWSStep.getSecurityInfo();

    private WSS4JInfoEditor editor;
    private String wizardInstructions;

    /**
     * Constructs a WSS4J data protocol handler.
     * @param wizardInstructions The instructions to the user during the recording wizard
     */
    protected WSS4JDataProtocolHandler(String wizardInstructions) {
        super();
        // The step is used only to run the WS-Security processing on a message body, so its
        // transport is told not to send anything.
        nxWSStep.getTransportInfo().setDontSend(true);
        this.wizardInstructions = wizardInstructions;
    }

    /**
     * called to initialize us from XML
     * @param e the element to parse setup info from
     */
    public void initialize(Element e) {
        // A missing wssInfo1 child is allowed and leaves the defaults set up by the constructors.
        Element node = XMLUtils.findChildElement(e, WSS_INFO1);
        if (node != null) wssInfo.set(node);
    }

    /**
     * called to write us to XML
     * @param pw the stream to write out to
     */
    public void writeSubXML(PrintWriter pw) {
        // The tag name must match the one initialize looks for, or a saved config would not load
        // back.
        XMLUtils.streamOpenTag(pw, WSS_INFO1);
        wssInfo.writeXML(pw);
        XMLUtils.streamCloseTag(pw, WSS_INFO1);
    }

    /**
     * get the swing editor for the "stuff".
     * @param controller the main controller
     * @return a panel where the editor should go
     */
    public JPanel getCustomEditor(Controller controller) {
        // The editor is built lazily and reused; display, save and isEditorValid do nothing until
        // this has been called once.
        if (editor == null) editor = new WSS4JInfoEditor(controller.getTestNode().getTestCaseInfo());
        return editor;
    }

    /**
     * set our data into the editor
     */
    public void display() {
        if (editor != null) editor.display(wssInfo);
    }

    /**
     * grab the stuff out of the editor
     */
    public void save() {
        if (editor != null) editor.save(wssInfo);
    }

    /**
     * Check to see if the user's input in the editor is valid
     * @return null if the input in the editors was valid, otherwise a human readable error
     * message that can be displayed.
     */
    public String isEditorValid() {
        // With no editor built yet, nothing has been entered, so the input counts as valid.
        if (editor != null) return editor.isEditorValid();
        return null;
    }
    
    /**
     * @see com.obvelor.lisa.vse.stateful.protocol.DataProtocol#getWizardSteps(com.obvelor.lisa.vse.stateful.recorder.RecordingWizard, com.obvelor.lisa.vse.stateful.recorder.WizardPhase)
     */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        switch (phase) {
        case CONFIGURATION:
            // Only the configuration phase adds a step; it edits wssInfo in place, so the handler
            // sees the wizard's changes with no copy back.
            return new WizardStep[] { new WSSDataPanel(wizard, wssInfo, wizardInstructions) };
        default:
            return super.getWizardSteps(wizard, phase);
        }
    }

    /**
     * Helper method that actually processes the WS-Security message and gives it back to the client as a String.
     *
     * @param bodyText The text that represents the data of the message
     * @param nxWSStep The WS Step that handles the WSS
     * @param wssInfo The WSS4J info for the step
     * @param testExec The test execution for this test.
     * @param stripSecurity <code>true</code> if we need to strip out all security tags from the message
     * @return A String version of the WS security message.  <code>null</code> if unable to parse.
     */
    protected static String processWSS(String bodyText, NxWSStep nxWSStep, WSS4JInfo wssInfo, TestExec testExec, boolean stripSecurity) {
        
        // Any failure, including a null call, gives null so callers keep the original body
        // unchanged.
        try {
            // This sets a flag on the passed info object, so it stays set on that shared object
            // after the call returns.
            wssInfo.setStripSecurity(stripSecurity);
            // The URL is only a placeholder target; nothing is sent because the transport was set
            // not to send.
            CallWrapper call = nxWSStep.executeCall(testExec, ModuleWS.resources.get("autogen.ws.vs.WSS4JDataProtocolHandler.str.1"), "http://localhost", bodyText, wssInfo, false);
            if (call != null) {
                return call.getSoapResponseFormated();
            } else {
                log.debug("An error occurred processing operation from a soap request.  Assuming it's not soap.");
            }
        } catch (Exception e) {
            log.error("Unable to process soap message", e);
        }
        return null;
    }
    
    /**
     * Wizard step that edits a given WSS4JInfo directly; save always returns true, so this step
     * never blocks the wizard.
     */
    protected class WSSDataPanel extends WizardStep {

        private WSS4JInfoEditor wss4jEditor;
        private WSS4JInfo editableWssInfo;
        private String wizardInstructions;
        
        public WSSDataPanel(RecordingWizard wizard, WSS4JInfo editableWssInfo, String wizardInstructions) {
            // A fresh test case info holding only the wizard's test exec stands in for a real test
            // node, which the editor needs but the wizard lacks.
            TestCaseInfo dummyInfo = new TestCaseInfo();
            dummyInfo.setTestExec(wizard.getTestExec());
            
            wss4jEditor = new WSS4JInfoEditor (dummyInfo);
            wss4jEditor.setPreferredSize(new Dimension(500, 400));
            this.add(wss4jEditor, BorderLayout.CENTER);
            this.editableWssInfo = editableWssInfo;
            this.wizardInstructions = wizardInstructions;
        }
        
        public Component getHeaderComponent () {
            return new TextMessage(wizardInstructions, true).getComponent();
        }
        
        @Override
        public void activate() {
            wss4jEditor.display(editableWssInfo);
        }
        
        @Override
        public boolean save() {
            wss4jEditor.save(editableWssInfo);
            return true;
        }
    }

}
