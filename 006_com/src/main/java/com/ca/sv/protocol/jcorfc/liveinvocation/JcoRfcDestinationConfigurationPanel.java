/*
 * Panel for a live invocation step's destination settings: a destination name in a prefill combo
 * tied to the preferences object, and a .properties project asset. Labels are added through a
 * helper that tracks the widest one, which the enclosing editor reads to line up its other labels.
 * Validation requires both values. initialize loads them, and the getters return the current
 * selection and the trimmed name.
 */
package com.ca.sv.protocol.jcorfc.liveinvocation;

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

public class JcoRfcDestinationConfigurationPanel extends JPanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcDestinationConfigurationPanel.class);

    /**
     * Message returned when the destination name is empty; read from module resources once, when
     * the class loads.
     */
    private static final String DEST_CANT_BE_BLANK
    = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.name.blank");

    private static final String PROP_FILE_CANT_BE_BLANK
    = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.file.blank");

    private JLabel propFileLabel
    = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.file.label"));

    /**
     * Offers only project assets with the .properties extension.
     */
    private ProjectAssetComboBox propertyFile = new ProjectAssetComboBox(".properties");

    private JLabel systemNameLabel
    = new LisaLabel(ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.dest.name.label"));

    /**
     * Uses a different key from the listen panel's combo, so the two combos are set up under
     * separate keys.
     */
    private PrefillCombo systemName = new PrefillCombo(
            "IDocProtocolConfigurationEditor.serverRFCDestinationNameKey",
            null, null, LisaPrefs.getLisaPrefsObj(), true, null);

    /**
     * Zero until the constructor's addLabel calls run; the editor reads it after construction.
     */
    private int maxLabelWidth;

    public JcoRfcDestinationConfigurationPanel() {
        setLayout(new ExpressionLayout("JcoRfcDestinationConfigurationPanel"));

        // Labels are added before the fields, and only they go through addLabel, so the width
        // counts labels alone.
        addLabel("propertyFileLabel", propFileLabel);
        addLabel("systemNameLabel", systemNameLabel);
        add(systemName.getComponent(), "systemName");
        add(propertyFile, "propertyFile");
    }

    private void addLabel(String name, JLabel label) {
        add(name, label);
        // Keeps the largest preferred width seen so far: labels 95 then 70 wide leave 95.
        maxLabelWidth = Math.max(maxLabelWidth, label.getPreferredSize().width);
    }

    public int getMaxLabelWidth() {
        return maxLabelWidth;
    }

    /**
     * Returns null when both fields have values, otherwise the message for the first empty one;
     * the destination name is checked before the property file.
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
        // Sets the selection by file name, while getPropertyFile reads it back through
        // getSelectedAsset.
        this.propertyFile.setSelectedFileName(propertyFile);
        this.systemName.setText(systemName);
    }

    public String getPropertyFile() {
        return propertyFile.getSelectedAsset();
    }

    public String getSystemName() {
        // Trims surrounding whitespace, so " DEST1 " is returned as "DEST1".
        return systemName.getText().trim();
    }

}
