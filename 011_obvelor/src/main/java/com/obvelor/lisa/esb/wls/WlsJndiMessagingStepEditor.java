package com.obvelor.lisa.esb.wls;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;

import javax.swing.JComponent;

/**
 * This class makes sure that the user has the proper classes to support the WebLogic
 * step.  Otherwise, it is the same as the <code>GeneralJndiJmsStepEditor</code>.
 * 
 *
 */
public class WlsJndiMessagingStepEditor extends GeneralJndiJmsStepEditor {
    	@NonNls public static final String CLASS = "com.obvelor.lisa.esb.wls.WlsJndiMessagingStepEditor";

    @Override
    protected void setup() {
        // Both defaults must be assigned before super.setup(), which is where the parent editor
        // reads them; setting them afterwards would have no effect.
        autoSetJNDIFactory = "weblogic.jndi.WLInitialContextFactory";
        // The host is left as the {{WLS_SERVER}} property and filled in at run time, so one test
        // can target different servers; 7001 is fixed in the URL.
        autoSetJNDIUrl = "t3://{{WLS_SERVER}}:7001";
        super.setup();
    }

    @Override
    protected JComponent makeConnectInfoPanel() {
        // A missing client library only produces an info message; the connection panel is still
        // built, so the step can be edited without the classes.
        if (!WlsUtilities.verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.wls.classes.missing"));
        }
        return super.makeConnectInfoPanel();
    }
}
