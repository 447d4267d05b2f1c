/*
 * Editor for the Sonic JNDI step that presets the JNDI factory class and a server URL template
 * before the inherited setup runs. It also warns when the Sonic client classes cannot be found.
 */
package com.obvelor.lisa.esb.sonic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.jms.sonic.SonicUtilities;

import javax.swing.JComponent;

public class SonicJndiStepEditor extends GeneralJndiJmsStepEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.sonic.SonicJndiStepEditor";

    public SonicJndiStepEditor() {
    }

    @Override
    protected void setup() {
        // Assigned before super.setup() so the values are already set when the inherited setup
        // runs. The URL keeps the {{SONICMQ_SERVER}} placeholder as written.
        autoSetJNDIFactory = "com.sonicsw.jndi.mfcontext.MFContextFactory";
        autoSetJNDIUrl = "tcp://{{SONICMQ_SERVER}}:2506";

        super.setup();
    }

    @Override
    protected JComponent makeConnectInfoPanel() {
        // The missing-classes notice is only informational; the inherited panel is still built and
        // returned.
        if (!SonicUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME,
                                 ModuleLegacy.resources.get("jms.editor.sonic.classes.missing"));
        }
        
        return super.makeConnectInfoPanel();
    }    
}
