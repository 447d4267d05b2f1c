/*
 * Menu action that opens the recording wizard to build a service image from a Layer7 WSDL instead
 * of recorded traffic. On each action it creates a fresh wizard and session, installs a WSDL-based
 * transport handler and sets the output file. It then adds a Layer7Panel followed by an
 * InitializePanel with most fields hidden, marks the recording step skipped and shows the wizard.
 * setFile and getFile let the file menu choose the output location.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.vse.stateful.protocol.http.FromWSDLProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.layer7.Layer7Panel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public final class SIFromLayer7WSDLAction extends AbstractAction implements FileActionable {

    private static final long serialVersionUID = 8261403989883349466L;
    public static final String TITLE = ModuleLegacy.resources.get("vse.recorder.from.layer7.title");//$NON-NLS-1$
    private String siFileName;

    public SIFromLayer7WSDLAction(String siFileName) {
        super(ModuleLegacy.resources.get("vse.trafficeditor.selector.from.layer7")); //$NON-NLS-1$
        this.siFileName = siFileName;
    }

    public void actionPerformed(ActionEvent e) {

        // Each action gets its own wizard, session and TestExec, and closing the wizard cancels or
        // completes that session.
        RecordingWizard rw = new RecordingWizard();
        rw.getRecordingSession().setTransportProtocol(new FromWSDLProtocolHandler());
        rw.getRecordingSession().setServiceImageFileName(siFileName == null ? LisaFrameSwing.getDefaultSIFileName() : siFileName);

        // Panels are added directly rather than through createFirstPanels, so the Layer7Panel
        // comes before the InitializePanel.
        rw.addPanel(new Layer7Panel(rw));

        rw.addPanel(new InitializePanel(rw, ModuleLegacy.resources.get("vse.from.wsdl.init.header"), //$NON-NLS-1$
                        InitializePanel.Fields.IMPORT, InitializePanel.Fields.PROTOCOL, InitializePanel.Fields.DESENSITIZE,
                        InitializePanel.Fields.STATELESS, InitializePanel.Fields.NAVIGATION, InitializePanel.Fields.EXPORT),
                        false);
        // With RECORDING_STEP skipped, willDoRecordingStep returns false for this wizard.
        rw.skipStep(RecordingWizard.RECORDING_STEP);
        // A startStep of 0 makes no next calls, so the wizard opens on its first panel.
        rw.showRecordingWizard(TITLE, 0);
	}

	public void setFile(File f) {
        // f is taken as a directory, and the image is always named newimage.vsi inside it.
        siFileName = new File(f, "newimage.vsi").getAbsolutePath(); //$NON-NLS-1$
	}

	public File getFile() {
		return new File(siFileName);
	}

}
