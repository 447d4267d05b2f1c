/*
 * Opens service image and virtual service model files in editor tabs of the main window. After a
 * successful open, it marks the quick start panel, when the control panel has one, as needing a
 * reset. For service images, an editor already open for the same file is reused before a new one
 * is built. Failures are logged and returned to callers as null.
 */
package com.obvelor.lisa.utils.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UIUtils {
	protected static Log cat = LogFactory.getLog(UIUtils.class);

	/**
	 * Returns null after logging when no editor could be obtained, and resets the quick start
	 * panel only when an editor was returned.
	 */
	public static ServiceImageEditor loadVSImageIntoEditor(String sivFileName) {
		LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        ServiceImageEditor sie = setServiceImageEditorPanel(sivFileName);
        if (sie == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.vsiednotstarted"));
            return null;
        }
        QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
        if (qsp != null) {
            qsp.resetNeeded();
        }
    
        return sie;
	}

	/**
     * Loads the selected files into the service image editor panel.
     * 
     * @param sivFileName
     *            the file to open
     * @return the Service Image Editor to use for editing this model
     */
    public static ServiceImageEditor setServiceImageEditorPanel(String sivFileName) {
        ServiceImageEditor sie = null;
        try {
            // Selecting the existing editor's tab instead of building another one keeps a single
            // editor per file name.
            sie = ServiceImageEditor.findExistingEditor(sivFileName);
            if (sie != null) {
                LisaFrame.getLisaMainPanel().setSelectedAppTab(sie);
                return sie;
            }
            sie = new ServiceImageEditor(sivFileName);
            // A new editor that reports itself closed gets no tab but is still returned to the
            // caller.
            if (!sie.isClosed()) {
                LisaFrame
                        .getLisaMainPanel()
                        .addAppPanelTab(
                                sie.getServiceImageName(),
                                ModuleLegacy.resources
                                        .getIcon("icon.vs-image-editor"),
                                sie, sivFileName);
            }
        } catch (Exception e) {
            // Any exception from the lookup, the construction or the tab creation is logged and
            // turned into a null result.
            cat.error(ModuleLegacy.resources.get("gui.trafficeditor.loadprob"), e);
            sie = null;
        }

        return sie;
    }

	/**
	 * 
	 * @param vse_f is the vse file to load
	 * @return null if editor creation was not successful
	 */
	public static TestCaseEditor loadVSEModelIntoEditor(String vse_f) {
		LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
		// The main panel does the model loading here; a null result means the editor could not be
		// started, which is logged before returning null.
		TestCaseEditor tce = lmp.setVSEModelEditorTTPanel(vse_f);
		if (tce == null) {
            cat.error(ModuleLegacy.resources
                    .get("gui.menubar.vseednotstarted"));
            return null;
        }

        QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
        if (qsp != null) {
            qsp.resetNeeded();
        }
        return tce;
	}
	

}
