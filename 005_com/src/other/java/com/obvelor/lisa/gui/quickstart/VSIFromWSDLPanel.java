/*
 * Builds a virtual service image file from a WSDL description. The embedded WSDLPanel supplies
 * both the input and the validation, and its service name becomes the suggested file name.
 * createProjectDocument puts a FromWSDLProtocolHandler into a new recording session. Inside a
 * processing dialog it then configures the handler from the WSDL panel, attaches a test exec, runs
 * one start and stop recording cycle and stores the recorded transactions. The session's service
 * image is returned as the document to write, and any failure shows an error dialog and yields
 * null.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.protocol.http.FromWSDLProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.ws.nx.ui.WSDLPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VSI from WSDL stuff
 */
final class VSIFromWSDLPanel extends NewProjectFilePanel {
    private static Log log = LogFactory.getLog(VSIFromWSDLPanel.class.getName());
    private WSDLPanel wsdlPanel;


    VSIFromWSDLPanel() {
        super("VServices/Images",".vsi");
    }

    /**
     * Create the content panel
     *
     * @return the nicely built pane
     */
    protected final JPanel createContentPanel() {
        // Each service name change becomes the specified file name, so the file field follows the
        // chosen WSDL service.
        this.wsdlPanel = new WSDLPanel(false) {
            protected void serviceNameChanged(String value) {
                VSIFromWSDLPanel.this.setSpecifiedFileName(value);
            }
        };

        return this.wsdlPanel;
    }

    boolean shouldBeIncluded() {
        return FeatureMatrix.hasVseBundle() &&
               LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI,false);
    }
    
    /**
     * Nothing to prepare on activation, because all input lives in the WSDL panel.
     */
    void activate() {
        
    }

    /**
     * Check to see if the project editor is valid
     *
     * @return error message or null if valid
     */
    protected String isEditorValid() {
        return this.wsdlPanel.isEditorValid();
    }

    /**
     * Create the project document
     *
     * @param project the current project
     * @param fileName the filename from editor
     *
     * @return the model to write or null
     */
    protected IWriteXML createProjectDocument(Project project,String fileName) {
        try {
            // Declared final so the anonymous callback can use the handler and session.
            final FromWSDLProtocolHandler handler = new FromWSDLProtocolHandler();
            final RecordingSession session = RecordingSession.createRecordingSession(fileName,handler,null);

            LisaGuiPanel.doProcessingDialog(Strings.get("qsp.tab.title"),LisaFrame.getInstance(),Strings.get("qsp.wsdl.vsi.creating"),
                                            new ProcessingCallback() {
                public void doCallback(Object token) throws Exception {
                    // The handler is configured before recording starts, and the transactions are
                    // stored only after recording stops, so the service image returned below holds
                    // them.
                    handler.configure(VSIFromWSDLPanel.this.wsdlPanel,8001);
                    session.setTestExec(RecordingWizard.createTestExec());
                    session.startRecording();
                    session.stopRecording();
                    session.storeRecordedTransactions();
                }
            },false);
        
            // This is the image built by the session, handed back for the base class to write.
            return session.getServiceImage();
        } catch (Throwable t) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(),Strings.get("qsp.tab.title"),Strings.get("qsp.wsdl.vsi.create.error"),t);
            
            return null;
        }
    }
}
