/*
 * Preconfigures the generic JNDI JMS editor with Oracle JNDI defaults and warns when the Oracle
 * context factory class cannot be loaded.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;

import javax.swing.JComponent;

public class OracleJndiMessagingStepEditor extends GeneralJndiJmsStepEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.oracle.OracleJndiMessagingStepEditor";

    protected void setup() {
        // The defaults are assigned before super.setup() so that the base editor setup runs with
        // them already in place.
        autoSetJNDIFactory = "com.evermind.server.rmi.RMIInitialContextFactory";
        autoSetJNDIUrl = "ormi://{{OC4J_SERVER}}:12401";
        super.setup();
    }

    protected JComponent makeConnectInfoPanel() {
        // This is only a warning, and the connect panel is built even when the classes are
        // missing.
        if (!OracleUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.oracle.classes.missing"));
        }
        return super.makeConnectInfoPanel();
    }
}
