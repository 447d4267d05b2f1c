/*
 * Panel for the two connection settings of a listen step: a system name in a prefill combo tied to
 * the preferences object, and a .properties project asset. It records the widest label as labels
 * are added, so another panel can align with it. It checks that both values are present, takes
 * values in through initialize and hands them out through the two getters.
 */
package com.ca.sv.protocol.jcorfc.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcServerConfigurationPanel extends JPanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcServerConfigurationPanel.class);

    private static final String CLIENT_CANT_BE_BLANK
    = ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.name.blank");

    private static final String PROP_FILE_CANT_BE_BLANK
    = ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.file.blank");

    private JLabel propFileLabel
    = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.file.label"));

    /**
     * Offers only project assets with the .properties extension.
     */
    private ProjectAssetComboBox propertyFile = new ProjectAssetComboBox(".properties");

    private JLabel systemNameLabel
    = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.listen.client.name.label"));

    /**
     * Uses a different key from the destination panel's combo, so the two combos are set up under
     * separate keys.
     */
    private PrefillCombo systemName = new PrefillCombo(
            "IDocProtocolConfigurationEditor.clientRFCDestinationNameKey",
            null, null, LisaPrefs.getLisaPrefsObj(), true, null);

    /**
     * Zero until the constructor's addLabel calls run; only getMaxLabelWidth reads it.
     */
    private int maxLabelWidth;

    public JcoRfcServerConfigurationPanel() {
        setLayout(new ExpressionLayout("JcoRfcServerConfigurationPanel"));

        // Only the two labels go through addLabel, so the recorded width ignores the combo and the
        // asset box.
        addLabel("propertyFileLabel", propFileLabel);
        addLabel("systemNameLabel", systemNameLabel);
        add(systemName.getComponent(), "systemName");
        add(propertyFile, "propertyFile");
    }

    private void addLabel(String name, JLabel label) {
        add(name, label);
        // Keeps the largest preferred width seen so far: labels 80 then 110 wide leave 110.
        maxLabelWidth = Math.max(maxLabelWidth, label.getPreferredSize().width);
    }

    public int getMaxLabelWidth() {
        return maxLabelWidth;
    }

    /**
     * Returns null when both fields have values, otherwise the message for the first empty one;
     * the system name is checked before the property file.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(systemName.getText())) {
            return CLIENT_CANT_BE_BLANK;
        }
        if (StrUtil.isEmpty(propertyFile.getSelectedFileName())) {
            return PROP_FILE_CANT_BE_BLANK;
        }
        return null;
    }

    public void initialize(String systemName, String propertyFile) {
        // Sets the selection by file name, while getPropertyFile reads it back through
        // getSelectedAsset.
        this.propertyFile.setSelectedFileName(propertyFile);
        this.systemName.setText(systemName);
    }

    public String getPropertyFile() {
        return propertyFile.getSelectedAsset();
    }

    public String getSystemName() {
        // Trims surrounding whitespace, so " SYS1 " is returned as "SYS1".
        return systemName.getText().trim();
    }

}
