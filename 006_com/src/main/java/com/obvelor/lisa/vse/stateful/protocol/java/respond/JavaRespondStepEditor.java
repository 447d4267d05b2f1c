/*
 * Editor for JavaRespondStep that adds no fields of its own. display and save fetch the step from
 * the controller and hand it to BaseRespondStepEditor, and the title comes from a resource key.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaRespondStepEditor extends BaseRespondStepEditor {
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStepEditor";
   private static final Log log = LogFactory.getLog(JavaRespondStepEditor.class.getName());

   protected String getTitleResourceName() {
      return "vse.java.respond.editor.title";
   }

   /**
    * The cast requires the controller to be a JavaRespondStepController. The typed overloads below
    * only call the base versions.
    */
   public void display() {
      JavaRespondStepController controller = (JavaRespondStepController)this.getController();
      JavaRespondStep step = controller.getStep();
      this.display(step);
   }

   protected void display(JavaRespondStep step) {
      super.display(step);
   }

   public void save() {
      JavaRespondStepController controller = (JavaRespondStepController)this.getController();
      JavaRespondStep step = controller.getStep();
      this.save(step);
   }

   protected void save(JavaRespondStep step) {
      super.save(step);
   }
}
