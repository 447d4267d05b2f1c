/*
 * Creates JavaRespondStep instances for the editor UI and supplies their icons, help text and
 * editor name.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.respond;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

public class JavaRespondStepController extends StepDelegateController<JavaRespondStep> {
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStepController";
   @NonNls
   private static final String EDITOR_NAME = "JavaRespondStepEditor";

   /**
    * The new step starts with zero think time and with this controller set as its own next node.
    */
   protected JavaRespondStep createImpl() {
      JavaRespondStep step = new JavaRespondStep();
      this.setThinkTime(0L, 0L);
      this.setNextNode(this);
      return step;
   }

   public Icon getLargeIcon() {
      return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg", new Object[0]);
   }

   public Icon getSmallIcon() {
      return ModuleLegacy.resources.getIcon("icon.tctree.vse", new Object[0]);
   }

   /**
    * Returns the same text as the EDITOR_NAME constant, which names JavaRespondStepEditor.
    */
   public String getEditorName() {
      return "JavaRespondStepEditor";
   }

   public String getHelpString() {
      return ModuleLegacy.resources.get("gui.help.editor.nodes.javarespondstep", new String[0]);
   }
}
