package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;

import javax.swing.Icon;

/**
 * Controller for the ExecTFStep.
 */
public final class ExecTFStepController extends StepDelegateController<ExecTFStep> {
   /** Controller class name. */
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.agent.steps.ExecTFStepController";
   /** Editor class. */
   @NonNls
   private static final String EDITOR_NAME = "ExecTFStepEditor";

   /** {@inheritDoc} */
   @Override
   public String generateName() {
      // Delegates so the palette name follows the same agent-name rule as the step itself.
      return getStep().generateName();
   }

   /** {@inheritDoc} */
   @Override
   public String getEditorName() {
      // Returns a short name that differs from the fully qualified editor class named in the
      // step's annotation.
      return EDITOR_NAME;
   }

   /** {@inheritDoc} */
   @Override
   public String getHelpString() {
      return ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepController.help");
   }

   /** {@inheritDoc} */
   @Override
   public Icon getSmallIcon() {
      return ModulePFCoreBridge.resources.getIcon("agent.steps.ExecTFStepController.icon");
   }

   /** {@inheritDoc} */
   @Override
   public Icon getLargeIcon() {
      return ModulePFCoreBridge.resources.getIcon("agent.steps.ExecTFStepController.large.icon");
   }

   /** {@inheritDoc} */
   @Override
   protected ExecTFStep createImpl() {
      // Each call returns a fresh step with the defaults: no agent, no frame, and "abort" on
      // error.
      return new ExecTFStep();
   }
}
