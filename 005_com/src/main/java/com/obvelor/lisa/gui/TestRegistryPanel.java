package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel of the registry dialog: the name (URL) of the registry to connect to, starting with the
 * one last connected to.
 */
public class TestRegistryPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final JComboBox<String> registryName = new JComboBox<String>();

	/**
	 * @param title the title of the dialog, used for its messages
	 */
	public TestRegistryPanel(String title) {
		super(new GridBagLayout());
		this.title = title;
		registryName.setEditable(true);
		String saved = TestAdmin.getSavedTestRegistryName();
		if (saved != null && saved.length() > 0) {
			registryName.addItem(saved);
			registryName.setSelectedItem(saved);
		}
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(new JLabel(title), gbc);
		add(registryName, gbc);
	}

	/** the registry name entered */
	public String getRegistryName() {
		Object o = registryName.getEditor().getItem();
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * Connects to the registry entered (logging in to it) and makes it the workstation's registry.
	 *
	 * @return true when connected; false (after a message) otherwise
	 */
	public boolean saveNewTestRegistry() {
		String name = getRegistryName();
		if (name.length() == 0) {
			return false;
		}
		try {
			return TestAdmin.setTestRegistry(this, name, true) != null;
		} catch (Exception e) {
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("trdlg.nofind.error") + "  " + name, e);
			return false;
		}
	}
}
