/*
 * Builds the quick-start page that turns a WSDL description into a virtual service image (.vsi) in
 * the project's image directory. A WSDLPanel is the whole editor and supplies the validation, and
 * whenever its service name changes, the target file name follows it. createProjectDocument sets
 * up a FromWSDLProtocolHandler and a RecordingSession, then, inside a processing dialog,
 * configures the handler from the panel and runs a start-and-stop recording. Its transactions are
 * stored into the session's service image, which is returned as the document.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.protocol.http.FromWSDLProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.ws.nx.ui.WSDLPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides UI elements that allow users to create Virtual Service Images
 * from Web Service Description Language (WSDL) files.
 */
final class VSIFromWSDLPanel extends NewProjectFilePanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";

    private static Log log = LogFactory.getLog(VSIFromWSDLPanel.class.getName());

    private WSDLPanel wsdlPanel;

    VSIFromWSDLPanel() {
        super(ProjectManager.getInstance().getVSImageDir(), ".vsi");
    }

    @Override
    protected final JPanel createContentPanel() {
        // The anonymous subclass copies each new service name into this page's file name, so a
        // later service name change overwrites that name.
        wsdlPanel = new WSDLPanel(false) {

            @Override
            protected void serviceNameChanged(String serviceName) {
                VSIFromWSDLPanel.this.setSpecifiedFileName(serviceName);
            }
        };
        return wsdlPanel;
    }

    @Override
    boolean shouldBeIncluded() {
        return FeatureMatrix.hasVseBundle() && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
    }
    
    @Override
    void activate() {
        setDirectory(ProjectManager.getInstance().getVSImageDir());
    }

    @Override
    protected String isEditorValid() {
        return wsdlPanel.isEditorValid();
    }

    @Override
    protected IWriteXML createProjectDocument(Project project, String name) {
        try {
            final FromWSDLProtocolHandler handler = new FromWSDLProtocolHandler();

            // The default data protocol is added to the handler before the session is created from
            // it.
            handler.addDefaultDataProtocol();

            final RecordingSession session = RecordingSession.createRecordingSession(
                    name, handler, null);
            LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("qsp.tab.title",
                    new String[0]), LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.wsdl.vsi.creating",
                                    new String[0]), new ProcessingCallback() {

                        @Override
                        public void doCallback(Object explicitData) throws Exception {
                            // Order matters here: the session gets a test execution first, then
                            // the handler reads its settings from wsdlPanel with 8001 as its
                            // second argument.
                            session.setTestExec(ProjectUtils.createTestExec());

                            handler.configure(wsdlPanel, 8001);

                            // now import WSDL data
                            session.startRecording();
                            // Starting and stopping the recording is what drives the import, with
                            // nothing run between the two calls.
                            session.stopRecording();

                            // store it into VSI
                            session.storeRecordedTransactions();
                        }
                    }, false);
            // The image filled by storeRecordedTransactions in the callback becomes the project
            // document.
            return session.getServiceImage();
        } catch (Throwable th) {
            // On any failure an error dialog is shown and null is returned as the document.
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.tab.title",
                    new String[0]), ModuleLegacy.resources.get("qsp.wsdl.vsi.create.error",
                            new String[0]), th);
        }
        return null;
    }

}
