/*
 * Ties the mobile worker step to its editor by supplying a fresh MobileWorkerNode as the step
 * implementation, plus fixed help text and editor name.
 */
package com.obvelor.lisa.mobile.worker;

import com.obvelor.lisa.StepDelegateController;

public class MobileWorkerController extends StepDelegateController<MobileWorkerNode> {

    public String getHelpString() {
        return "Mobile Worker help";
    }

    @Override
    protected MobileWorkerNode createImpl() {
        return new MobileWorkerNode();
    }

    public String getEditorName() {
        return "Mobile Worker Editor";
    }

}
