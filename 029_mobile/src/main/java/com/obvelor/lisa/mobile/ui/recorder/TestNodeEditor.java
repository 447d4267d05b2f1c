package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.mobile.ui.editors.WebElementEditor;

/**
 * The editor named by the mobile step ({@code appium.WebElementNode}): the step is edited with
 * {@link WebElementEditor}.
 */
public class TestNodeEditor extends WebElementEditor {

	private static final long serialVersionUID = 1L;

}
