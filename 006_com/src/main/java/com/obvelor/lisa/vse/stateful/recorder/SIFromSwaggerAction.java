/*
 * Menu action that runs the recording wizard to derive a service image from a Swagger definition
 * instead of captured traffic. The action creates a new wizard with its own session, gives it a
 * Swagger transport handler constructed with true, and sets the service image file. It then adds
 * the initial InitializePanel with six fields hidden, marks RECORDING_STEP skipped and shows the
 * wizard. setFile and getFile let the file menu read and set the target path.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.menu.action.FileActionable;
import com.obvelor.lisa.vse.stateful.protocol.http.FromSwaggerProtocolHandler;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public final class SIFromSwaggerAction extends AbstractAction implements FileActionable {

    private static final long serialVersionUID = 7478653894050110001L;
    public static final String TITLE = ModuleLegacy.resources.get("vse.recorder.from.swagger.title"); //$NON-NLS-1$
	private String siFileName;

	public SIFromSwaggerAction(String siFileName) {
		super(ModuleLegacy.resources.get("vse.trafficeditor.selector.from.swagger")); //$NON-NLS-1$
		this.siFileName = siFileName;
	}

    @Override
	public void actionPerformed(ActionEvent ev) {
		RecordingWizard rw = new RecordingWizard();
        rw.getRecordingSession().setTransportProtocol(new FromSwaggerProtocolHandler(true));
        // Falls back to the default service image file name when no name was given or set.
        rw.getRecordingSession().setServiceImageFileName(siFileName == null ? LisaFrameSwing.getDefaultSIFileName() : siFileName);
		// Goes through createFirstPanels, which adds the InitializePanel with addPanel(panel,
		// false).
		rw.createFirstPanels(ModuleLegacy.resources.get("vse.from.swagger.init.header"), //$NON-NLS-1$
				InitializePanel.Fields.IMPORT, InitializePanel.Fields.PROTOCOL, InitializePanel.Fields.DESENSITIZE,
				InitializePanel.Fields.STATELESS, InitializePanel.Fields.NAVIGATION, InitializePanel.Fields.EXPORT);
		rw.skipStep(RecordingWizard.RECORDING_STEP);
		// With a startStep of 0, no next calls are made.
		rw.showRecordingWizard(TITLE, 0);
	}

    @Override
	public void setFile(File f) {
        // Any earlier name is replaced by newimage.vsi in directory f.
        siFileName = new File(f, "newimage.vsi").getAbsolutePath(); //$NON-NLS-1$
	}

    @Override
	public File getFile() {
		return new File(siFileName);
	}

}
