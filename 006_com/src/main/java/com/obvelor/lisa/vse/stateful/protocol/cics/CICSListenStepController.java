/*
 * Supplies the editor-facing metadata for a CICS listen step: its name and icons from the
 * ModuleVSE resources, its help text from the ModuleLegacy resources, a factory for new step
 * objects, and the list of properties the step writes. The framework queries these methods when
 * the step is shown or added to a test case.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import javax.swing.Icon;

public final class CICSListenStepController
  extends StepDelegateController<CICSListenStep>
{
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStepController";
  /**
   * Resolved once, when the class loads, so every call to getEditorName returns the same string.
   */
  private static final String EDITOR_NAME = ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.CICSListenStepController.str.0", new String[0]);

  public Icon getSmallIcon()
  {
    return ModuleVSE.resources.getIcon("autogen.vse.stateful.protocol.cics.CICSListenStepController.str.1", new Object[0]);
  }

  public Icon getLargeIcon()
  {
    return ModuleVSE.resources.getIcon("autogen.vse.stateful.protocol.cics.CICSListenStepController.str.2", new Object[0]);
  }

  public String getEditorName()
  {
    return EDITOR_NAME;
  }

  public String getHelpString()
  {
    return ModuleLegacy.resources.get("gui.help.editor.nodes.cicslistenstep", new String[0]);
  }

  protected CICSListenStep createImpl()
  {
    CICSListenStep step = new CICSListenStep();

    // These two calls configure this controller, not the new step object: think time is zeroed and
    // the next node is set to this controller itself.
    setThinkTime(0L, 0L);
    setNextNode(this);

    return step;
  }

  public void subFillPropsReferenced(Collection<String> references)
  {
    super.subFillPropsReferenced(references);
  }

  /**
   * Declares the property names the step sets, after those of the superclass, so other steps can
   * reference them.
   */
  public void subFillPropsSet(Collection<String> sets)
  {
    super.subFillPropsSet(sets);

    sets.add("lisa.vse.cics.request.metadata");
    sets.add("lisa.vse.cics.command.type");
    sets.add("lisa.vse.cics.playback.token");
    sets.add("lisa.vse.cics.agent.token");
    sets.add("lisa.vse.cics.client.token");
  }
}
