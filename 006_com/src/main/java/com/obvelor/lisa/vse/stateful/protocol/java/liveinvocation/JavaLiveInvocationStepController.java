/*
 * Creates and describes JavaLiveInvocationStep for the editor UI, supplying its help text, its
 * icons and its editor name, and it switches failover off.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStepController;

import javax.swing.Icon;

public class JavaLiveInvocationStepController extends BaseLiveInvocationStepController<JavaLiveInvocationStep> {
   @NonNls
   public static final String copyrightNotice = "Copyright 2014 Acme Software.  All rights reserved";
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStepController";
   @NonNls
   private static final String EDITOR_NAME = "JavaLiveInvocationStepEditor";

   public String getHelpString() {
      return ModuleLegacy.resources.get("gui.help.editor.nodes.javaliveinvocationstep", new String[0]);
   }

   public Icon getSmallIcon() {
      return ModuleLegacy.resources.getIcon("icon.tctree.vse", new Object[0]);
   }

   public Icon getLargeIcon() {
      return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg", new Object[0]);
   }

   /**
    * Returning false declares that this step type offers no failover option.
    */
   protected boolean supportsFailover() {
      return false;
   }

   /**
    * A new step starts with zero think time and with this controller set as its own next node. The
    * step object is returned without further setup.
    */
   protected JavaLiveInvocationStep createImpl() {
      JavaLiveInvocationStep step = new JavaLiveInvocationStep();
      this.setThinkTime(0L, 0L);
      this.setNextNode(this);
      return step;
   }

   /**
    * Returns the same text as the EDITOR_NAME constant.
    */
   public String getEditorName() {
      return "JavaLiveInvocationStepEditor";
   }
}
