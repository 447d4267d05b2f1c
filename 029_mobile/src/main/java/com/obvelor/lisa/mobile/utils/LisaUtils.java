/*
 * Helpers for the mobile module that reach into the wider application: a "mobile" folder under the
 * environment temp dir, lookup and refresh of the properties editor open for an external
 * configuration, and saving the current project through the main frame.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.mobile.properties.PropertyUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;

import java.io.File;

@SuppressWarnings("deprecation")
public class LisaUtils extends PropertyUtils {

	public static File getMobileTempDir() {
		// Only builds the path; the directory is not created here.
		File tempDir = new File(Environment.getTempDir().getAbsolutePath(), "mobile");
		return tempDir;
	}

	public static PropertiesEditor getPropertiesEditor(Configuration configuration) {
		AssertUtils.assertArgument(configuration != null, "The configuration must not be null");

		// Only external configurations have a file location the editor can be looked up by.
		if (!configuration.isExternal()) {
			throw new NotSupportedException("The configuration must be external");
		}

		return PropertiesEditor.findExistingEditor(new File(configuration.getLocation()));
	}

	public static void reloadPropertiesEditor(Configuration configuration) {
		AssertUtils.assertArgument(configuration != null, "The configuration must not be null");

		PropertiesEditor editor = getPropertiesEditor(configuration);

		// Nothing is refreshed when no open editor is found for the configuration's file.
		if (editor != null) {
			editor.clearAndRefreshParams();
		}
	}

	public static void saveProject() {
		LisaFrame.getLisaMainPanel().getCurrentProject().saveProject();

	}

}
