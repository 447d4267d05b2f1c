package com.obvelor.lisa.mobile.ui.mouse;

import java.awt.Point;

/**
 * Mouse constants.
 */
public interface MouseConstants {

	/**
	 * The mouse right click position offset.
	 */
	public final static Point RIGHT_CLICK_OFFSET = new Point(0, 0);

}
