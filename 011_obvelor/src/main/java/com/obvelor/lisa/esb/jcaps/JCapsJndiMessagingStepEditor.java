/*
 * Editor for the JCAPS JNDI step. It fills in a default JNDI factory class and server URL before
 * the general JNDI JMS setup runs. It also warns the user when the JCAPS client classes cannot be
 * found.
 */
package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;

import javax.swing.JComponent;

public class JCapsJndiMessagingStepEditor
		extends GeneralJndiJmsStepEditor
{
  /** This class */
  @NonNls
  public static final String	CLASS	= "com.obvelor.lisa.esb.jcaps.JCapsJndiMessagingStepEditor";

  protected void setup()
  {
    autoSetJNDIFactory = "com.stc.jms.jndispi.InitialContextFactory";
    // The {{JCAPS_SERVER}} placeholder is kept as literal text in the URL string.
    autoSetJNDIUrl = "stcms://{{JCAPS_SERVER}}:18007";

    super.setup();
  }

  protected JComponent makeConnectInfoPanel()
  {
    // The check only shows an information message; the connection panel is still built and
    // returned either way.
    if(!JCapsUtilities.verifyClassesAvailable())
    {
      LisaGuiPanel.infoMsg(this, NAME, ModuleLegacy.resources.get("jms.editor.jcaps.classes.missing"));
    }

    return super.makeConnectInfoPanel();
  }
}
