package com.obvelor.util.module.internal.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;

import java.awt.Color;

/**
 * What the util library asks of the running application: its name, and the look of striped
 * lists and tables.
 */
public interface ITKOUtilsHelper extends ModuleHelper {

	/** @return the name of the running application */
	String getAppName();

	/**
	 * @param background the background of the even rows
	 * @return the background of the odd rows of a striped list or table
	 */
	Color getStripedListRendererOddColor(Color background);
}
