package com.obvelor.lisa.mobile.helpers;

import com.obvelor.lisa.core.helpers.MobileRecorderHelper;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.mobile.utils.MobileSettings;

import java.awt.Frame;

/**
 * Creates the mobile recorder for a test case editor: the new recorder when the setting
 * lisa.mobile.new.recorder is true, else the Appium recorder.
 */
public class MobileRecorderHelperImpl implements MobileRecorderHelper {

	@Override
	public AbstractMobileRecorder createMobileRecorder(Frame frame, TestCaseEditor editor)
	{
		if (MobileSettings.isNewRecorder())
			return new com.obvelor.lisa.mobile.ui.recorder.RecorderDialog(editor);

		return new com.obvelor.lisa.mobile.ui.appium.RecorderDialog(editor);
	}
}
