package com.obvelor.lisa.testing;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks what suite to run: the suite document, the configuration and whether the registry runs it.
 */
public class SetupPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField suiteFile = new JTextField(40);
    private final JTextField configFile = new JTextField(40);
    private final JCheckBox useRegistry = new JCheckBox(ModuleLegacy.resources.get("testing.setup.useregistry"), true);

    public SetupPanel() {
        super(new GridBagLayout());
        addRow(0, ModuleLegacy.resources.get("testing.setup.suitedoc"), suiteFile, new SimpleFileFilter(new String[] { "ste" }, ModuleLegacy.resources.get("testing.setup.filter.suite")));
        addRow(1, ModuleLegacy.resources.get("testing.setup.config"), configFile, new SimpleFileFilter(new String[] { "config" }, ModuleLegacy.resources.get("testing.setup.filter.config")));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        add(useRegistry, c);
    }

    private void addRow(int row, final String label, final JTextField field, final SimpleFileFilter filter) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        c.gridy = row;
        c.anchor = GridBagConstraints.EAST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String f = LisaBrowseForStreamButton.browseFilesystem(true, label, field.getText(), filter, SetupPanel.this);
                if (f != null) {
                    field.setText(f);
                }
            }
        });
        add(browse, c);
    }

    public String getSuiteFile() {
        return suiteFile.getText().trim();
    }

    public void setSuiteFile(String file) {
        suiteFile.setText(file);
    }

    public String getConfigFile() {
        String s = configFile.getText().trim();
        return s.length() == 0 ? null : s;
    }

    public boolean isUseRegistry() {
        return useRegistry.isSelected();
    }
}
