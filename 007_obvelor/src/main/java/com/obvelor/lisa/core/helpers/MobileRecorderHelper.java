/*
 * Interface that builds a mobile recorder for a test case editor inside a parent frame, and names
 * its implementation class as a string constant.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;

import java.awt.Frame;

public interface MobileRecorderHelper extends ModuleHelper {

	public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.mobile.helpers.MobileRecorderHelperImpl";

	public AbstractMobileRecorder createMobileRecorder(Frame frame, TestCaseEditor editor);
}
