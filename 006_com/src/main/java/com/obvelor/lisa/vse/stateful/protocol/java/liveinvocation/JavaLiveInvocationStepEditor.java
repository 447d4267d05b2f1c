/*
 * Swing editor for JavaLiveInvocationStep, with one checkbox for XML output and one dropdown for
 * the on-error node. display builds the components once and then loads them from the step. save
 * writes them back, and isEditorValid checks only the dropdown. The checkbox shows the inverse of
 * the step's outputAsObject flag in both directions.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaLiveInvocationStepEditor extends CustomEditor {
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStepEditor";
   private static final Log log = LogFactory.getLog(JavaLiveInvocationStepEditor.class.getName());
   private JCheckBox outputAsXML;
   private NodeListDropdown onExceptionStep;
   /**
    * Guards setup, so repeated display calls reuse the same components instead of adding them to
    * the panel again.
    */
   private boolean isSetup = false;

   public void display() {
      JavaLiveInvocationStepController controller = (JavaLiveInvocationStepController)this.getController();
      JavaLiveInvocationStep step = controller.getStep();
      this.display(controller, step);
   }

   protected void display(JavaLiveInvocationStepController controller, JavaLiveInvocationStep step) {
      this.setup();
      // A ticked box means XML output, so an outputAsObject value of false shows as ticked.
      this.outputAsXML.setSelected(!step.isOutputAsObject());
      // The dropdown is refilled from the test case's current nodes on each display, and only then
      // is the on-error name selected. A null name is passed through StrUtil.safeString first.
      this.onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
      this.onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
   }

   private void setup() {
      if (!this.isSetup) {
         this.isSetup = true;
         this.setLayout(new ExpressionLayout("JavaLiveInvocationStepEditor"));
         this.outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.java.live.invocation.editor.asXML", new String[0]));
         this.onExceptionStep = new NodeListDropdown(false, true);
         this.add("asXML", this.outputAsXML);
         // Alignment 4 is SwingConstants.RIGHT. The string names given to add are the constraints
         // that ExpressionLayout places the components by.
         this.add("oeLabel", new JLabel(ModuleLegacy.resources.get("vse.java.live.invocation.editor.on.exception", new String[0]), 4));
         this.add("oe", this.onExceptionStep);
         SwingMisc.repaintContainer(this);
      }
   }

   /**
    * Returns null when the chosen node is valid, and a localized message otherwise.
    */
   public String isEditorValid() {
      return !this.onExceptionStep.isNodeValid() ? ModuleLegacy.resources.get("vse.java.live.invocation.editor.bad.on.exception", new String[0]) : null;
   }

   public void save() {
      this.save(((JavaLiveInvocationStepController)this.getController()).getStep());
   }

   /**
    * Relies on display having created the components first.
    */
   protected void save(JavaLiveInvocationStep step) {
      step.setOutputAsObject(!this.outputAsXML.isSelected());
      step.setOnError(this.onExceptionStep.getCurrentNodeName());
   }
}
