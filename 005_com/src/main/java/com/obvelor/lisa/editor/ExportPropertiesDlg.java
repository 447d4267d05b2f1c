package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;

/**
 * Saves the properties shown by an interactive run (their values after the selected step) to a
 * properties file chosen by the user.
 */
public final class ExportPropertiesDlg {

	private ExportPropertiesDlg() {
	}

	/**
	 * @param data the rows: each a property's name and value (and its value before the step)
	 * @param tc the test case run (the file chooser starts in its folder)
	 * @param owner the owner window
	 */
	public static void showExportPropertyDlg(List<String[]> data, TestCaseInfo tc, Component owner) {
		JFileChooser fc = new JFileChooser();
		if (tc != null && tc.getTestCaseFileName() != null) {
			fc.setCurrentDirectory(new File(tc.getTestCaseFileName()).getAbsoluteFile().getParentFile());
		}
		if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Properties props = new Properties();
		for (String[] row : data) {
			if (row.length > 1 && row[0] != null && row[0].length() > 0) {
				props.setProperty(row[0], row[1] == null ? "" : row[1]);
			}
		}
		try (OutputStream out = new FileOutputStream(fc.getSelectedFile())) {
			props.store(out, null);
		} catch (Exception e) {
			LisaGuiPanel.errorMsg(owner, ModuleLegacy.resources.get("itr.prop-export.tt"), e.getMessage(), e);
		}
	}
}
