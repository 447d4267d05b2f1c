/*
 * Describes the web service simulator step to the editor. createImpl makes a fresh
 * WebServiceSimulatorNode with its constructor defaults, and the icons, editor name and help text
 * come from ModuleLegacy resources.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

public class WebServiceSimulatorController extends StepDelegateController<WebServiceSimulatorNode>
{

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.ws.WebServiceSimulatorController";
  /**
   * This is resolved once when the class loads, and getEditorName returns that stored text.
   */
  public final static String NAME = ModuleLegacy.resources.get("ws.simulator.node.title");

  @Override
  protected WebServiceSimulatorNode createImpl()
  {
    return new WebServiceSimulatorNode();
  }

  @Override
  public Icon getLargeIcon()
  {
    return ModuleLegacy.resources.getIcon("icon.tctree.wssimulator.lg");
  }

  @Override
  public Icon getSmallIcon()
  {
    return ModuleLegacy.resources.getIcon("icon.tctree.wssimulator");
  }

  @Override
  public String getEditorName()
  {
    return NAME;
  }

  @Override
  public String getHelpString()
  {
    return ModuleLegacy.resources.get("gui.help.editor.nodes.ws.simulator");
  }

}
