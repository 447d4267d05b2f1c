package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.TestCaseEditor;

import java.awt.Frame;

/**
 * SeleniumHelper interface
 */
public interface SeleniumHelper extends ModuleHelper {

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

	/**
	 * The implementation is found by this fully qualified name, so it must stay in step with that
	 * class.
	 */
	public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.glass.SeleniumHelperImpl";
	
	public abstract AbstractSeleniumDlg createSeleniumDlg(Frame frame, TestCaseEditor testCaseEditor);
}
