package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;

/**
 * Controller of the simple text comparison assertion ({@link AssertDiffEngine}): its expression is
 * the custom parameter "param".
 */
public class AssertTextDiffController extends DefaultAssertController {

	public static final String CLASS = "com.obvelor.lisa.editor.AssertTextDiffController";

	public static final String NAME = ModuleLegacy.resources.get("editor.asse.title");

	public String getHelpString() {
		return ModuleLegacy.resources.get("editor.asse.help");
	}

	public void writeSubXML(PrintWriter pw) {
		AssertDiffEngine.writeSubXML(pw, StrUtil.safeString(getCustomParameters().getParameterValue(AssertDiffEngine.PARAM)));
	}
}
