/*
 * A Swing panel for editing the copybook data-protocol settings: the file-definition folder, the
 * mapping XML path, encoding, cache TTL, two column bounds and two check boxes. The constructor
 * builds the widgets and places each one by name. display copies a configuration into the widgets.
 * save reads them back and validates them through isEditorValid. If that passes, save writes the
 * values into the configuration and returns true; otherwise it shows an error dialog and returns
 * false. Check-box states travel as the strings "true"/"false", so display and save must stay
 * symmetric.
 */
package com.obvelor.lisa.vse.stateful.protocol.copybook;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The widgets are the only state; nothing from a configuration is held between display and save.
 */
public class CopybookDataProtocolEditor extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(CopybookDataProtocolEditor.class);
    private static final Resources.Wrapper resources = ModuleVSE.resources;

    private ProjectAssetComboBox fileDefinitionFolder;
    private ProjectAssetComboBox payloadToFileDefinitionMapPath;
    private PrefillCombo encoding;
    private PrefillCombo copybookCacheTTL;
    private PrefillCombo cb2xmlColumnStart;
    private PrefillCombo cb2xmlColumnEnd;
    private JCheckBox validateFieldLenghts;
    private JCheckBox xmlElementsToRequestArgs;

    @NonNls
    public CopybookDataProtocolEditor() {
        try {
            // Each add call below passes a string name as its constraint, which this layout uses
            // to position the component, so those names must stay as they are.
            setLayout(new ExpressionLayout("CopybookDataProtocol"));
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

            fileDefinitionFolder = new ProjectAssetComboBox((String)null);
            payloadToFileDefinitionMapPath = new ProjectAssetComboBox(".xml");

            // The four combos share the LisaPrefs object, each under its own key; save later calls
            // saveCurrentEntry on exactly these four.
            encoding = new PrefillCombo("vse.copybook.encoding.key", null, null, LisaPrefs.getLisaPrefsObj(), false, null);
            copybookCacheTTL = new PrefillCombo("vse.copybook.cache.ttl", null, null, LisaPrefs.getLisaPrefsObj(), false, null);
            cb2xmlColumnStart = new PrefillCombo("vse.copybook.cb2xml.copybook.file.definition.column.start", null, null, LisaPrefs.getLisaPrefsObj(), false, null);
            cb2xmlColumnEnd = new PrefillCombo("vse.copybook.cb2xml.copybook.file.definition.column.end", null, null, LisaPrefs.getLisaPrefsObj(), false, null);

            validateFieldLenghts = new JCheckBox(resources.get("CopybookDataProtocolEditor.LABEL_validate_field_lengths"));
            
            xmlElementsToRequestArgs = new JCheckBox(resources.get("vse.DataProtocol.Editor.LABEL_xmlElementsToRequestArgs"));
            // Starts checked only until display runs, which replaces the state with the
            // configuration's value.
            xmlElementsToRequestArgs.setSelected(true);

            add("fileDefinitionFolderLabel", new JLabel(resources.get("CopybookDataProtocolEditor.LABEL_filedef_folder"), SwingConstants.RIGHT));
            add("fileDefinitionFolder", fileDefinitionFolder);

            add("payloadToFileDefinitionMapPathLabel", new JLabel(resources.get("CopybookDataProtocolEditor.LABEL_mapping_file_path"), SwingConstants.RIGHT));
            add("payloadToFileDefinitionMapPath", payloadToFileDefinitionMapPath);

            add("encodingLabel", new JLabel(resources.get("CopybookDataProtocolEditor.LABEL_encoding"), SwingConstants.RIGHT));
            // PrefillCombo is not added directly; its getComponent supplies the Swing widget
            // placed on the panel, while text access goes through the combo object.
            add("encoding", encoding.getComponent());

            add("copybookCacheTTLLabel", new JLabel(resources.get("CopybookDataProtocolEditor.LABEL_cache_ttl"), SwingConstants.RIGHT));
            add("copybookCacheTTL", copybookCacheTTL.getComponent());

            add("cb2xmlColumnStartLabel", new JLabel(resources.get("CopybookDataProtocolEditor.LABEL_cb2xml_column_start"), SwingConstants.RIGHT));
            add("cb2xmlColumnStart", cb2xmlColumnStart.getComponent());

            add("cb2xmlColumnEndLabel", new JLabel(resources.get("CopybookDataProtocolEditor.LABEL_cb2xml_column_end"), SwingConstants.RIGHT));
            add("cb2xmlColumnEnd", cb2xmlColumnEnd.getComponent());
            
            add("validateFieldLenghts", validateFieldLenghts);
            add("xmlElementsToRequestArgs", xmlElementsToRequestArgs);

        } catch (Exception e) {
            // Any construction failure is logged and rethrown unchecked, so callers never get a
            // half-built panel without an exception.
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns null when valid, otherwise a localized message, reading only the two asset combos.
     * The folder is checked first, so with both empty only the folder-required message is
     * returned; with the folder set and the mapping path empty the mapping message is returned.
     */
    public String isEditorValid(CopybookDataProtocolConfiguration dataProtocolConfig) {
        String fileDefinitionFolderUnparsed = fileDefinitionFolder.getSelectedAsset();
        String payloadToFileDefinitionMapPathUnparsed = payloadToFileDefinitionMapPath.getSelectedAsset();

        if (StrUtil.isEmpty(fileDefinitionFolderUnparsed)) {
            return resources.get("CopybookDataProtocolEditor.MSG_filedef_folder_required");
        } else if (StrUtil.isEmpty(payloadToFileDefinitionMapPathUnparsed)) {
            return resources.get("CopybookDataProtocolEditor.MSG_mapping_file_required");
        }

        return null;
    }

    /**
     * Labels and tooltips are reapplied on every call along with the values.
     */
    public void display(CopybookDataProtocolConfiguration dataProtocolConfig) {
        fileDefinitionFolder.setSelectedItem(dataProtocolConfig.getCopybookFileDefinitionFolderUnparsed());
        fileDefinitionFolder.setToolTipText(resources.get("CopybookDataProtocolEditor.TIP_filedef_folder"));
        payloadToFileDefinitionMapPath.setSelectedItem(dataProtocolConfig.getFileDefinitionMapPathUnparsed());
        payloadToFileDefinitionMapPath.setToolTipText(resources.get("CopybookDataProtocolEditor.TIP_mapping_file_path"));
        encoding.setText(dataProtocolConfig.getEncodingUnparsed());
        encoding.setTooltipText(resources.get("CopybookDataProtocolEditor.TIP_encoding"));
        copybookCacheTTL.setText(String.valueOf(dataProtocolConfig.getCopybookCacheTTLUnparsed()));
        copybookCacheTTL.setTooltipText(resources.get("CopybookDataProtocolEditor.TIP_cache_ttl"));
        cb2xmlColumnStart.setText(dataProtocolConfig.getCb2XmlColumnStartUnparsed());
        cb2xmlColumnStart.setTooltipText(resources.get("CopybookDataProtocolEditor.TIP_cb2xml_column_start"));
        cb2xmlColumnEnd.setText(dataProtocolConfig.getCb2XmlColumnEndUnparsed());
        cb2xmlColumnEnd.setTooltipText(resources.get("CopybookDataProtocolEditor.TIP_cb2xml_column_end"));
        
        validateFieldLenghts.setText(resources.get("CopybookDataProtocolEditor.LABEL_validate_field_lengths"));
        // Boolean.valueOf yields true only for "true" in any letter case; null or any other text
        // leaves the box unchecked.
        validateFieldLenghts.setSelected(Boolean.valueOf(dataProtocolConfig.getValidateFieldLengthsUnparsed()));
        validateFieldLenghts.setToolTipText(resources.get("CopybookDataProtocolEditor.TIP_validate_field_lengths"));
        xmlElementsToRequestArgs.setText(resources.get("vse.DataProtocol.Editor.LABEL_xmlElementsToRequestArgs"));
        xmlElementsToRequestArgs.setSelected(Boolean.valueOf(dataProtocolConfig.getXmlElementsToRequestArgsUnparsed()));
        xmlElementsToRequestArgs.setToolTipText(resources.get("vse.DataProtocol.Editor.TIP_xmlElementsToRequestArgs"));
        
        // The request-arguments box is hidden on the response side, but save still reads it and
        // writes its state either way.
        xmlElementsToRequestArgs.setVisible(dataProtocolConfig.isRequestSide());
    }

    /**
     * All widget values are captured before validation. On failure the dialog is titled with
     * VSERecorderAction.TITLE and the configuration is left untouched.
     */
    public boolean save(CopybookDataProtocolConfiguration dataProtocolConfig) {
        String copybookFileDefinitionFolderUnparsed = fileDefinitionFolder.getSelectedAsset();
        String fileDefinitionMapPathUnparsed = payloadToFileDefinitionMapPath.getSelectedAsset();
        String encodingUnparsed = encoding.getText();
        String copybookCacheTTLUnparsed = copybookCacheTTL.getText();
        String cb2XmlColumnStartUnparsed = cb2xmlColumnStart.getText();
        String cb2XmlColumnEndUnparsed = cb2xmlColumnEnd.getText();
        boolean validateFieldLengthsUnparsed = validateFieldLenghts.isSelected();
        boolean xmlElementsToRequestArgsUnparsed = xmlElementsToRequestArgs.isSelected();
        
        String message = isEditorValid(dataProtocolConfig);
        if (message == null) {
            if (null != dataProtocolConfig) {
                dataProtocolConfig.setCopybookFileDefinitionFolderUnparsed(copybookFileDefinitionFolderUnparsed);
                dataProtocolConfig.setFileDefinitionMapPathUnparsed(fileDefinitionMapPathUnparsed);
                dataProtocolConfig.setEncodingUnparsed(encodingUnparsed);
                dataProtocolConfig.setCopybookCacheTTLUnparsed(copybookCacheTTLUnparsed);
                dataProtocolConfig.setCb2XmlColumnStartUnparsed(cb2XmlColumnStartUnparsed);
                dataProtocolConfig.setCb2XmlColumnEndUnparsed(cb2XmlColumnEndUnparsed);
                // String.valueOf(boolean) gives "true" or "false", the same strings display reads
                // back with Boolean.valueOf.
                dataProtocolConfig.setValidateFieldLengthsUnparsed(String.valueOf(validateFieldLengthsUnparsed));
                dataProtocolConfig.setXmlElementsToRequestArgsUnparsed(String.valueOf(xmlElementsToRequestArgsUnparsed));
            }
            // These preference saves run whenever validation passes, even when dataProtocolConfig
            // is null and nothing was written to it.
            encoding.saveCurrentEntry();
            copybookCacheTTL.saveCurrentEntry();
            cb2xmlColumnStart.saveCurrentEntry();
            cb2xmlColumnEnd.saveCurrentEntry();
            return true;
        } else {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
            return false;
        }
    }
}
