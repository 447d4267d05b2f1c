/*
 * Controller for the JCAPS JNDI messaging step. It returns the same small and large JMS icons that
 * the step's @Step annotation names, and it builds new step instances for the generic JNDI JMS
 * controller base.
 */
package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.AbstractGeneralJndiJmsStepController;

import javax.swing.Icon;

public class JCapsJndiMessagingStepController
		extends AbstractGeneralJndiJmsStepController<JCapsJndiMessagingStep>
{
  /** This class */
  @NonNls
  public static final String	CLASS	= "com.obvelor.lisa.esb.jcaps.JCapsJndiMessagingStepController";

  public Icon getSmallIcon()
  {
    return ModuleLegacy.resources.getIcon("icon.tctree.jms");
  }

  public Icon getLargeIcon()
  {
    return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
  }

  protected JCapsJndiMessagingStep createImpl()
  {
    // Each call builds a new step that starts with its default settings.
    return new JCapsJndiMessagingStep();
  }
}
