/*
 * Swing editor for the router step. It has dropdowns for the live-invocation step and the on-error
 * step, radio buttons that choose between an embedded sub-process editor and a script editor, and
 * a test button that runs the script and reports the mode it returns. display builds the widgets
 * on first use and loads the step's values into them. showProperEditor shows the editor that
 * matches the selected radio button, and save writes the widget values back into the step.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.ScriptEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ExecSubProcessController;
import com.obvelor.lisa.utils.ExecSubProcessEditor;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cust Editor for the {@link VSRouterStep} Node
 *
 */
public final class VSRouterStepEditor extends CustomEditor implements ActionListener {
	// "Code Editor" (and "Configure Parameters") fields
	private NodeListDropdown liveInvocationStep;
	private NodeListDropdown onExceptionStep;
	private JRadioButton useSubProcess, useScript;
	private ExecSubProcessController rcontroller;
	private ExecSubProcessEditor rEditor;
	private ScriptEditor controlScript;
	private JButton test;


	@SuppressWarnings( { "UnusedDeclaration", "NonConstantFieldWithUpperCaseName" })
	@NonNls
	public static final String copyrightNotice =
			"Copyright 2014 CA, Inc.  All rights reserved";
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.VSRouterStepEditor";

	private static final Log LOG = LogFactory.getLog(VSRouterStepEditor.class.getName());

	//----------------------------------------
	// setup
	public VSRouterStepEditor() {
	}


	@SuppressWarnings({"unchecked"})
	@Override
	public void display() {

		// A null dropdown marks the first display, so the widgets are built only once per editor.
		if(liveInvocationStep == null) {
			setup();
		}

		VSRouterStepController con = (VSRouterStepController) getController();
		VSRouterStep step = con.getStep();

		// Configure Parameters Tab
		liveInvocationStep.setList(con.getTestCaseInfo().getNodes());
		liveInvocationStep.setCurrElement(StrUtil.safeString(step.getLiveInvocationStep()));

		onExceptionStep.setList(con.getTestCaseInfo().getNodes());
		onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));

		// Code editor
		if(step.getSubProcessCall() == null) {
			controlScript.setTestExec(getController().getTestNode().getTestCaseInfo().getTestExec());
			controlScript.setScript(step.getScript());
			((NetBeansEditorPanel) controlScript.getEditorComponent()).setCaretPosition(0);
			useScript.setSelected(true);
		}
		else {
			useSubProcess.setSelected(true);
		}

		// Called last, after the radio selection is set, because the editor it shows depends on
		// that selection.
		showProperEditor();
	}

	private void setup() {
		// setup the layout
		final String def = "VSRouterStepEditor";
		ButtonGroup bg = new ButtonGroup();
		setLayout(new ExpressionLayout(def));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));

		// Which step to live invoke?
		liveInvocationStep = new NodeListDropdown(true, true, false);

		// on exception failover
		onExceptionStep = new NodeListDropdown(false, true, true);

		// 	sub process (a.k.a --> ExecSubProcessController and ExecSubProcessNode )
		useSubProcess = new JRadioButton(ModuleLegacy.resources.get("vse.router.editor.use.sp"));
		rcontroller = new ExecSubProcessController();
		rEditor = new ExecSubProcessEditor();

		// 	Script
		useScript = new JRadioButton(ModuleLegacy.resources.get("vse.router.editor.use.script"), true);
		// Built with the current test exec; display sets it again before loading a script.
		controlScript = new ScriptEditor(
				getController().getTestNode().getTestCaseInfo().getTestExec());

		// 	Test button
		test = new JButton(ModuleLegacy.resources.get("vse.router.edtior.test"));

		// link the pieces together and add it
		rEditor.setController(rcontroller);

		// The button group keeps the two radio buttons exclusive, so exactly one editor is shown.
		bg.add(useSubProcess);
		bg.add(useScript);

		// Each component is added under a constraint name that the ExpressionLayout definition
		// "VSRouterStepEditor" positions.
		add("lisLabel", new LisaLabel(ModuleLegacy.resources.get("vse.router.editor.pt.step.label")));
		add("lis", liveInvocationStep);

		add("oeLabel", new LisaLabel(ModuleLegacy.resources.get("vse.router.editor.on.exception")));
		add("oe", onExceptionStep);

		add("dynInst", new LisaLabel(ModuleLegacy.resources.get("vse.router.editor.dyn.inst")));
		add("useSubProcess", useSubProcess);
		add("useScript", useScript);
		add("test", test);

		add("spEditor", rEditor);
		add("scriptEditor", controlScript); // Script


		// add listeners
		useSubProcess.addActionListener(this);
		useScript.addActionListener(this);
		test.addActionListener(this);
	}


	//----------------------------------------
	// behavior

	/**
	 * Listen to test and toggle buttons
	 */
	public void actionPerformed(ActionEvent e) {


		Object source = e.getSource();
		// Either radio button only switches the visible editor; step values change only in save.
		if(source == useSubProcess || source == useScript) {
			showProperEditor();
		}
		else if(source == test) {
			testScript();
		}
	}

	/**
	 * make sure the cards are setup correctly
	 */
	private void showProperEditor() {
		if(useSubProcess.isSelected()) {
			// rcontroller has no step until the sub-process option is first shown. It is then set
			// up under the router step's name, and is loaded from the existing call only if one
			// exists.
			if(rcontroller.getStep() == null) {
				// this should indicate that we set up the editor for the first time
				VSRouterStepController con = (VSRouterStepController) getController();
				VSRouterStep step = con.getStep();
				rcontroller.migrate(con.getTestCaseInfo(), step.getName());
				if(step.getSubProcessCall() != null) {
					rcontroller.migrate(step.getSubProcessCall());
				}
			}
			rEditor.display();
		}

		// The test button is shown only with the script editor, because testScript runs only the
		// script.
		rEditor.setVisible(useSubProcess.isSelected());
		controlScript.setVisible(useScript.isSelected());
		test.setVisible(useScript.isSelected());
	}

	@SuppressWarnings({"unchecked"})
	private void testScript() {
		VSRouterStepController tc = (VSRouterStepController) getController();

		// Runs the full validation first, so a test also needs an on-error step.
		String err = isEditorValid();
		if(err != null) {
			LisaGuiPanel.errorMsg(this, VSRouterStep.TYPE_NAME, err);
			return;
		}

		TestExec te = tc.getTestCaseInfo().getTestExec();

		// prepare the script for execution, then execute it
		String script = controlScript.getScript();
		Object result = null;
		try {
			// Converts the result like determineModeDynamically, except that null is not mapped to
			// EFFICIENT here. For example, "FAILOVER" shows an info message with the mode, "foo"
			// shows the non-mode error, and null also ends in that error.
			result = ScriptExecHandler.executeScript(te,
					te.parseInState(script));
			if(result instanceof String) {
				try {
					result = ExecutionMode.valueOf((String) result);
				}
				catch(IllegalArgumentException iae) {
					LisaGuiPanel.errorMsg(this, VSRouterStep.TYPE_NAME,
							ModuleLegacy.resources.get("vse.router.editor.non.em.result"));
					return;
				}
			}

			if(result instanceof ExecutionMode) {
				LisaGuiPanel.infoMsg(this, VSRouterStep.TYPE_NAME,
						ModuleLegacy.resources.get("vse.router.editor.script.result",
								result, ((ExecutionMode) result).name()));
			}
			else {
				LisaGuiPanel.errorMsg(this, VSRouterStep.TYPE_NAME,
						ModuleLegacy.resources.get("vse.router.editor.non.em.result"));
			}
		}
		catch(Throwable th) {
			LisaGuiPanel.errorMsg(this, VSRouterStep.TYPE_NAME,
					LisaException.exceptionToString(
							ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStepEditor.str.7"),
							tc.getName(), th.getMessage(), th));
		}

		// Any non-null result that reaches this point is stored on the controller, including one
		// that is not an ExecutionMode. A result left null because the script threw is not stored.
		if(result != null) {
			tc.setRet(result);
		}
	}


	/**
	 * Validates the editor's input.
	 * @return an error message, or null if the input is valid
	 */
	public String isEditorValid() {
		// An on-error step is required whichever mode source is selected.
		if(StrUtil.isEmpty(onExceptionStep.getCurrentNodeName())) {
			return ModuleLegacy.resources.get("vse.router.editor.need.oe.step");
		}

		// Sub-process validation is delegated to the embedded editor; the script option only
		// requires non-empty text.
		if(useSubProcess.isSelected()) {
			String s = rEditor.isEditorValid();
			if(s != null) {
				return s;
			}
		}
		else if(useScript.isSelected() && StrUtil.isEmpty(controlScript.getScript())) {
			return ModuleLegacy.resources.get("vse.router.editor.need.script");
		}

		return null;
	}

	public void save() {
		VSRouterStepController con = (VSRouterStepController) (getController());
		VSRouterStep step = con.getStep();


		String lis = liveInvocationStep.getCurrentNodeName();
		// An empty selection is stored as null, so writeSubXML leaves out the live invocation tag.
		step.setLiveInvocationStep(StrUtil.isEmpty(lis) ? null : lis);

		step.setOnError(onExceptionStep.getCurrentNodeName());

		if(useSubProcess.isSelected()) {
			// The embedded editor must save before its controller's step is read.
			// setSubProcessCall then clears the step's script.
			rEditor.save();
			step.setSubProcessCall(rcontroller.getStep());
		}
		else if(useScript.isSelected()) {
			String old = step.getScript();
			String newOne = controlScript.getScript();

			// The changed flag is set only when the new text differs from the stored script.
			// setScript then clears any sub-process call.
			ScriptExecHandler.setHasChanged(!newOne.equals(old));
			step.setScript(newOne);
		}
	}
}
