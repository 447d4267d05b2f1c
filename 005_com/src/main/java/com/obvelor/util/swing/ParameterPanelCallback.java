package com.obvelor.util.swing;

/**
 * Callbacks for a parameter panel.
 * 
 */
public interface ParameterPanelCallback {
	public void showErrorMsg(String msg);

	/**
	 * Returns the editor for the given parameter, or the implementation's choice of default.
	 */
	public ParameterCustomEditor getParameterCustomEditor(Object p);
}
