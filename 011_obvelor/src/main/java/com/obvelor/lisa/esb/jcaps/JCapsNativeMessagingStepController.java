/*
 * Controller for the native JCAPS messaging step. It returns the shared JMS icons for the tree and
 * builds the steps for the generic JMS node controller.
 */
package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.AbstractJMSNodeController;

import javax.swing.Icon;

public class JCapsNativeMessagingStepController
		extends AbstractJMSNodeController<JCapsNativeMessagingStep>
{
  /** This class */
  @NonNls
  public static final String	CLASS	= "com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStepController";

  public Icon getSmallIcon()
  {
    return ModuleLegacy.resources.getIcon("icon.tctree.jms");
  }

  public Icon getLargeIcon()
  {
    return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
  }

  protected JCapsNativeMessagingStep createImpl()
  {
    // Each call returns a new step; its preInitSetup sets the default connection type to
    // JCAPSNATIVE.
    return new JCapsNativeMessagingStep();
  }
}
