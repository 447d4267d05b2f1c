/*
 * Controller for the send-email step: it creates the SendEmailStep, supplies its help text and
 * editor name from the module resources, and passes retargeted on-error connections on to the step
 * editor.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

public class SendEmailStepController extends StepDelegateController<SendEmailStep> {

  @NonNls
  public static final String copyrightNotice = "Copyright " +
          "2014 Sample Software Co.  All rights reserved";

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.glass.SendEmailStepController";

  public String getHelpString() {
    return GlassModule.resources.get("email.step.description");
  }

  protected SendEmailStep createImpl() {
    return new SendEmailStep();
  }

  public String getEditorName() {
    return GlassModule.resources.get("email.step.name");
  }

  public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
    super.gatherOtherConnections(stepConnections);
  }

  public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
    super.secondaryStepReferenceChanged(connection, newTargetStep);
    // Only an ON_ERROR connection is passed to the editor, which this code expects to be a
    // SendEmailStepEditor.
    if (connection.getType() == StepConnectionType.ON_ERROR) {
      ((SendEmailStepEditor) getEditor()).setOnError(newTargetStep);
    }
  }
}
