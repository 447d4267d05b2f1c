/*
 * Swing panel for entering the repository destination name and its .properties file. The name
 * combo is tied to a preferences key, and the file combo offers .properties assets. Callers fill
 * the panel with initialize, check it with isEditorValid, and read the values back through the
 * getters.
 */
package com.ca.sv.protocol.jcorfc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcRepositoryConfigurationPanel extends JPanel {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(JcoRfcRepositoryConfigurationPanel.class);

	private static final String DEST_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.name.blank");
	private static final String PROP_FILE_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.file.blank");

	/**
	 * Preferences key under which the name combo keeps its entries.
	 */
	private static final String SERVER_RFC_REPOSITORY_NAME_KEY = "rfc.repositoryDestinationKey";

	private JLabel propFileLabel = new JLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.file.label"), SwingConstants.RIGHT);
	private ProjectAssetComboBox propertyFile = new ProjectAssetComboBox(".properties");
	private JLabel systemNameLabel = new JLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.repository.dest.name.label"), SwingConstants.RIGHT);
	private PrefillCombo systemName = new PrefillCombo(SERVER_RFC_REPOSITORY_NAME_KEY, null, null, LisaPrefs.getLisaPrefsObj(), true, null);

	public JcoRfcRepositoryConfigurationPanel() {
		// ExpressionLayout places the components by the names they are added under below.
		setLayout(new ExpressionLayout("JcoRfcDestinationConfigurationPanel"));
		add(propFileLabel, "propertyFileLabel");
		add(systemNameLabel, "systemNameLabel");
		add(systemName.getComponent(), "systemName");
		add(propertyFile, "propertyFile");
	}

	/**
	 * Returns the first error message, checking the name before the file, or null when both are
	 * filled in.
	 */
	public String isEditorValid() {
		if (StrUtil.isEmpty(systemName.getText())) {
			return DEST_CANT_BE_BLANK;
		}

		if (StrUtil.isEmpty(propertyFile.getSelectedFileName())) {
			return PROP_FILE_CANT_BE_BLANK;
		}

		return null;
	}

	public void initialize(String systemName, String propertyFile) {
		this.propertyFile.setSelectedFileName(propertyFile);
		this.systemName.setText(systemName);
	}

	public String getPropertyFile() {
		// Returns the selected asset, while validation and initialize work with the selected file
		// name.
		return propertyFile.getSelectedAsset();
	}

	public String getSystemName() {
		// Surrounding whitespace is trimmed off the typed name.
		return systemName.getText().trim();
	}
}
