/*
 * Connects SeleniumScriptTestNode to the editor framework: it creates the node, supplies its
 * localized name and help, and keeps its onError target in line with the test case graph. The
 * onError target is shown as an ALTERNATE connection. Retargeting that connection or renaming the
 * target step updates the node's onError field.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

/**
 * Controller for {@link SeleniumScriptTestNode}.
 */
public class SeleniumScriptTestNodeController extends StepDelegateController<SeleniumScriptTestNode> {

    /**
     * Copyright notice
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * Class string
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.glass.SeleniumScriptTestNodeController";


    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return  GlassModule.resources.get("com.obvelor.lisa.glass.seleniumscript.description", new String[]{}); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SeleniumScriptTestNode createImpl() {
        SeleniumScriptTestNode node = new SeleniumScriptTestNode();
        return node;
    }

    /**
     * {@inheritDoc}
     */
    public String getEditorName() {
        return GlassModule.resources.get("com.obvelor.lisa.glass.seleniumscript.name", new String[]{}); 
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        // The node's onError target is registered as an alternate connection, labeled with the
        // localized on-step-fail text.
        StepConnection.alternate(getName(), getStep().getOnError(),GlassModule.resources.get("com.obvelor.lisa.glass.selenium.on.step.fail", new String[]{}),  this, stepConnections);        
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);
        // ON_ERROR changes need nothing beyond the superclass. ALTERNATE changes update both the
        // node and the open editor, so the two stay in agreement.
        if (connection.getType() == StepConnectionType.ON_ERROR) {
        }else if(connection.getType() == StepConnectionType.ALTERNATE) {
            getStep().onError = newTargetStep;
            ((SeleniumScriptTestNodeEditor) getEditor()).setOnError(newTargetStep);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void stepNameChanged(String oldName, String newName) {
      super.stepNameChanged(oldName, newName);
      // onError follows a rename only when the renamed step is the current target. oldName must be
      // non-null.
      if (oldName.equals(getStep().onError)) {
          getStep().onError = newName;
      }
    }    
}
