/*
 * Edits a BeanShell script assertion. display builds the layout on its first call, then shows the
 * shared base-info editor and loads the controller's "script" parameter. isEditorValid checks the
 * base info first, then requires a non-empty script that parses. save writes both back to the same
 * parameter. display must run first, because ctr and scriptEditor are only set in setup.
 */
package com.obvelor.lisa.editor;

import bsh.ParseException;
import bsh.Parser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.io.StringReader;

import javax.swing.BorderFactory;

/**
 * Editor view for BeanShell script assertions.
 */
public class AssertScriptEditor extends BaseAssertionEditor {

	/**
	 * Constant COM.ITKO.LISA.EDITOR.ASSERTSCRIPTEDITOR
	 */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.AssertScriptEditor";
	private DefaultAssertController ctr;
	private ScriptEditor scriptEditor;

	/**
	 * Display UI
	 */
	public void display() {
		// setup runs only once, so ctr stays the controller returned by getController at the first
		// display.
		if (scriptEditor == null) {
			setup();
		}
		getBaseInfoEditor(ctr).display();

		scriptEditor.setTestExec(ctr.getTestNode().getTestCaseInfo().getTestExec());
		scriptEditor.setScript(ctr.getCustomParameters().getParameter("script").getValue());
	}

	private void setup() {
		ctr = (DefaultAssertController)getController();
		scriptEditor = new ScriptEditor(ctr.getTestNode().getTestCaseInfo().getTestExec());
		scriptEditor.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.resultparamed.attribsT")));
		setLayout(new BorderLayout());
		add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
		add(scriptEditor, BorderLayout.CENTER);
		getBaseInfoEditor(ctr).setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
	}

	/**
	 * Check that vals are acceptable.
	 * 
	 * @return null if ok, else error msg
	 */
	public String isEditorValid() {
		String message = getBaseInfoEditor(ctr).isEditorValid();
		if (message == null) {
			String script = scriptEditor.getScript();
			// An empty script is rejected here rather than handed to the parser.
			if (StrUtil.isEmpty(script)) {
				return ModuleLegacy.resources.get("editor.script.needScriptMsg");
			}
			message = parseScript(script);
		}

		return message;
	}

	/**
	 * Save the edited values into the controller.
	 */
	public void save() {
		getBaseInfoEditor(ctr).save();
		ctr.getCustomParameters().getParameter("script").setValue(scriptEditor.getScript());
	}

	private String parseScript(String script) {
		String message = null;
		try {
			Parser p = new Parser(new StringReader(script));
			// Line() returns true at end of input; popping each parsed statement node keeps the
			// parser's node stack from growing.
			while (!p.Line()) {
				p.popNode();
			}
		} catch (ParseException pe) {
			// Uses the localized message, or toString when that message is empty.
			if (!StrUtil.isEmpty(pe.getLocalizedMessage())) {
				message = pe.getLocalizedMessage();
			} else {
				message = pe.toString();
			}
		}
		return message;
	}

}
