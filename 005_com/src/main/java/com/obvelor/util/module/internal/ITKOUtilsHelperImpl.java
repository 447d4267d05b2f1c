package com.obvelor.util.module.internal;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.module.internal.helpers.ITKOUtilsHelper;

import java.awt.Color;

/**
 * The util library's view of the running application, registered in ModuleUtils.
 */
public class ITKOUtilsHelperImpl implements ITKOUtilsHelper {

	public String getAppName() {
		return Environment.getAppName();
	}

	/** The even background shaded by about 6%, so the rows stay readable in light and dark themes. */
	public Color getStripedListRendererOddColor(Color background) {
		if (background == null) {
			return null;
		}
		float f = 0.94f;
		boolean dark = (background.getRed() + background.getGreen() + background.getBlue()) < 3 * 128;
		if (dark) {
			return new Color(Math.min(255, background.getRed() + 15), Math.min(255, background.getGreen() + 15),
					Math.min(255, background.getBlue() + 15), background.getAlpha());
		}
		return new Color((int) (background.getRed() * f), (int) (background.getGreen() * f), (int) (background.getBlue() * f),
				background.getAlpha());
	}
}
