/*
 * Describes the live-invocation step to the editor framework: it supplies icons, editor name and
 * help text from the module resources, builds a fresh CTGLiveInvocationStep, and lists the
 * property names the step reads and writes so the framework can track them.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStepController;

import java.util.Collection;

import javax.swing.Icon;

public final class CTGLiveInvocationStepController extends BaseLiveInvocationStepController<CTGLiveInvocationStep>
{
  /** Contains the copyright notice. */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";

  /** Contains the name of this class. */
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGLiveInvocationStepController";

  /** The string for the name. */
  @NonNls
  private static final String EDITOR_NAME = ModuleVSE.resources.get("CTGLiveInvocationStepController.Editor.Name");
  
  public Icon getSmallIcon()
  {
    return ModuleVSE.resources.getIcon("CTGLiveInvocationStepController.Icon.Small");
  }

  public Icon getLargeIcon()
  {
    return ModuleVSE.resources.getIcon("CTGLiveInvocationStepController.Icon.Large");
  }

  public String getEditorName()
  {
    return EDITOR_NAME;
  }

  public String getHelpString()
  {
    return ModuleVSE.resources.get("CTGLiveInvocationStepController.Help");
  }

  @Override
  protected CTGLiveInvocationStep createImpl()
  {
    // The think time and next node are set on this controller, not on the new step: think time is
    // zeroed and the next node points back at this controller before the step is returned.
    CTGLiveInvocationStep result = new CTGLiveInvocationStep();
    setThinkTime(0L, 0L);
    setNextNode(this);
    return result;
  }

  @Override
  public void subFillPropsReferenced(Collection<String> sTrgList)
  {
    super.subFillPropsReferenced(sTrgList);

    sTrgList.add("lisa.vse.ctg.current.interaction");
    sTrgList.add("lisa.vse.ctg.message.reader");
    // After this step's own entries, adds whatever property names the shared socket manager
    // reports.
    CTGLiveInvocationStep.SOCKET_MANAGER.getPropertiesReferenced(sTrgList);
  }

  @Override
  public void subFillPropsSet(Collection<String> sTrgList)
  {
    super.subFillPropsSet(sTrgList);

    sTrgList.add("lisa.vse.live.response");
    sTrgList.add("lisa.vse.response");
    sTrgList.add("lisa.vse.ctg.message.reader");
    CTGLiveInvocationStep.SOCKET_MANAGER.getPropertiesReferenced(sTrgList);
  }
}
