/*
 * Builds the IDoc status retriever step and keeps its timeout link in step with the test graph.
 * Creating a step first attaches a regex assert to this step's test node that compares the
 * property lisa.SAP_IDOC_CURRENT_STATUS with "53", then builds the step through
 * JCoStepBase.createSapStep. The step's timeout node is shown in the graph as an alternate
 * connection. Moving that connection or renaming its target writes the change back into the step
 * and into the JCoIDocStatusRetrieverStepEditor.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.CheckResultPropRegEx;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.Collection;

/**
 * Controller for JCoIDocStatusRetrieverStep.
 */
public class JCoIDocStatusRetrieverStepController extends StepDelegateController<JCoIDocStatusRetrieverStep> {

    @NonNls
    static final public String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.sap.JCoIDocStatusRetrieverStepController";

    public String getEditorName() {
        return ModuleESB.resources.get("sap.jco.idoc.status.retriever");
    }

    public String getHelpString() {
        return ModuleESB.resources.get("sap.jco.idoc.status.retriever.descr");
    }

    /**
     * @see com.obvelor.lisa.StepDelegateController#createImpl()
     */
    protected JCoIDocStatusRetrieverStep createImpl() {
        // 
        // Add the assert checking the property lisa.SAP_IDOC_CURRENT_STATUS against "53".
        //
        addCheckResultContainsCurrentStatus();
        
        // Create step instance
        return (JCoIDocStatusRetrieverStep)JCoStepBase.createSapStep(JCoIDocStatusRetrieverStep.class.getName());
    }

	/**
	 * 
	 * Add the assert checking the property lisa.SAP_IDOC_CURRENT_STATUS against "53".
	 * 
	 */
	private void addCheckResultContainsCurrentStatus() {
        // The assert is built through a DefaultAssertController aimed at this step's node and its
        // test case.
        final TestNodeInfo testNode = getTestNode();
        AssertControllerBase assertCtrl = new DefaultAssertController();
        assertCtrl.setEditorTarget(testNode.getTestCaseInfo(), testNode);
        assertCtrl.setType(CheckResultPropRegEx.class.getName());
        assertCtrl.setName(ModuleESB.resources.get("sap.jco.idoc.status.retriever.contains.str.assert.name"));
        assertCtrl.setAssertTrue(false);
        assertCtrl.setThen("fail");
        // The resource text gets the double-brace reference to the status property as its
        // argument, so the logged message can carry the status that was read.
        assertCtrl.setLog(ModuleESB.resources.get("sap.jco.idoc.status.retriever.contains.str.assert.log", "{{lisa.SAP_IDOC_CURRENT_STATUS}}"));
        ParameterList customParams = new ParameterList();
        // "prop" names the property to read and "param" holds the pattern it is matched against,
        // so changing the expected status means changing the "53" value below.
        Parameter propParam = new Parameter(CheckResultPropRegEx.PROP_DESC, "prop", "lisa.SAP_IDOC_CURRENT_STATUS");
        customParams.addParameter(propParam);
        Parameter paramParam = new Parameter(CheckResultPropRegEx.PARAM_DESC, "param", "53");
        customParams.addParameter(paramParam);
        assertCtrl.setCustomParameters(customParams);
        // Adding the assert to the node's results stores it with the step, and the pushed event
        // tells listeners a new assert exists.
        testNode.results.add(assertCtrl);
        testNode.evMgr.pushEvent(assertCtrl);
        // An editor may not be open; the refresh only runs when one is.
        if (TestCaseEditor.getShowingInstance() != null) {
        	TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
	}

    /**
     * On top of the inherited connections, adds an alternate connection from this step to its
     * timeout node, labelled with the timeout resource text.
     */
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        super.gatherOtherConnections(stepConnections);
        String onTimeout = getStep().getTimeoutNode();
        StepConnection.alternate(getName(), onTimeout, ModuleESB.resources.get("sap.jco.idoc.status.retriever.if.timeout"), this, stepConnections);
    }

    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);
        // An on-error move only updates the editor field here; an alternate connection is the
        // timeout link from gatherOtherConnections, so both the step and the editor are updated.
        // Both casts need the editor to be a JCoIDocStatusRetrieverStepEditor.
        if (connection.getType() == StepConnectionType.ON_ERROR) {
            ((JCoIDocStatusRetrieverStepEditor)getEditor()).setOnError(newTargetStep);
        } else if (connection.getType() == StepConnectionType.ALTERNATE) {
            getStep().setTimeoutNode(newTargetStep);
            ((JCoIDocStatusRetrieverStepEditor)getEditor()).setOnTimeout(newTargetStep);
        }
    }

    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);
        // When the renamed step is the timeout target, the stored name follows the rename so the
        // link is kept; oldName must not be null.
        if (oldName.equals(getStep().getTimeoutNode())) {
            getStep().setTimeoutNode(newName);
        }
    }

}
