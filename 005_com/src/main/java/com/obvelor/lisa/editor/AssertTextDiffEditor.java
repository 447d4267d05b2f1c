package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;

/**
 * Editor of the simple text comparison assertion: the expression, edited against the step's last
 * response (or the property the assertion checks).
 */
public class AssertTextDiffEditor extends BaseAssertionEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.AssertTextDiffEditor";

	private AssertControllerBase ctr;
	private TextExpressionEditor tee;

	private void setup() {
		ctr = (AssertControllerBase)getController();
		tee = new TextExpressionEditor(ctr.getTestNode().getTestCaseInfo(), AssertTextDiffController.NAME, true);
		setLayout(new BorderLayout());
		add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
		add(tee, BorderLayout.CENTER);
	}

	public void display() {
		if (tee == null)
			setup();
		TestNodeInfo ni = ctr.getTestNode();
		String propKey = ctr.getValueToAssertPropKey();
		Object text = StrUtil.isEmpty(propKey) ? ni.getTestCaseInfo().getTestExec().getLastResponse()
				: ni.getTestCaseInfo().getTestExec().getStateValue(propKey);
		if (StrUtil.isEmpty(StrUtil.safeString(text)))
			text = ni.getRet();
		tee.display(StrUtil.safeString(text), StrUtil.safeString(ctr.getCustomParameters().getParameterValue(AssertDiffEngine.PARAM)));
		getBaseInfoEditor(ctr).display();
	}

	public String isEditorValid() {
		String msg = getBaseInfoEditor(ctr).isEditorValid();
		return msg != null ? msg : tee.isEditorValid();
	}

	public void save() {
		getBaseInfoEditor(ctr).save();
		ctr.getCustomParameters().getParameter(AssertDiffEngine.PARAM).setValue(StrUtil.safeString(tee.getExpression()));
	}
}
