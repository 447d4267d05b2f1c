package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Project;

import java.io.IOException;

public class PanelUtils {


	/**
	 * Returns the root directory of the project currently open in the main
	 * panel.
	 *
	 * @return the project root, or null if it is not possible to determine.
	 *         No exception will be thrown trying to get the project root.
	 */
	public static String computeProjectRoot (){
		String projectRoot = null;
		// A missing main panel or project yields a null root rather than an exception.
		Project project = LisaFrame.getLisaMainPanel () != null?LisaFrame.getLisaMainPanel ().getCurrentProject ():null;
		if (project != null) {
			try {
				// The canonical path is preferred. Only an IOException while resolving it switches
				// to the absolute path.
				projectRoot = project.getProjectDir ().getCanonicalPath ();
			}
			catch (IOException x) {
				// fall back to the absolute project path
				projectRoot = project.getAbsoluteProjectPath ();
			}

		}
		return projectRoot;
	}
}
