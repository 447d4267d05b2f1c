/*
 * Swing panel that edits a WSIntegration model. display copies the model into four controls plus
 * the header check box, and save writes them back. The "send integration header" check box drives
 * setUIEnabledState through an item listener, enabling or disabling the other four controls
 * together. The "allow continue" box is the inverse of the model's failTestOnLoggedException flag
 * in both directions.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * GUI for WSIntegration. @see {@link WSIntegration}
 */
public class WSIntegrationEditor extends JPanel {

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.dynexec.axis.WSIntegrationEditor");

    /**
     * Prefix for the resource keys of the check box labels and tooltips and for the PrefillCombo
     * preference key, which becomes "wsint.to".
     */
    public static final String KEY_BASE = "wsint"; //NON-NLS
    private JCheckBox useIntegrationHeader;
    private JCheckBox forceGC;
    private JCheckBox allowTestContinueOnServerException;
    private PrefillCombo parentLogger;
    private JComboBox parentLogLevel;

    public WSIntegrationEditor() {
        setup();
    }

    private void setup() {
        GridPanel gp = new GridPanel();

        gp.add(useIntegrationHeader = new JCheckBox(ModuleLegacy.resources.get(KEY_BASE + ".sendIntegrationHeader")));
        useIntegrationHeader.setToolTipText(ModuleLegacy.resources.get(KEY_BASE + ".sendIntegrationHeader.tooltip"));
        // Checked by default, so a fresh editor starts with the dependent controls enabled until
        // display overwrites it.
        useIntegrationHeader.setSelected(true);


        gp.add(forceGC = new JCheckBox(ModuleLegacy.resources.get(KEY_BASE + ".forcegc")));
        forceGC.setToolTipText(ModuleLegacy.resources.get(KEY_BASE + ".forcegc.tooltip"));

        gp.add(allowTestContinueOnServerException = new JCheckBox(ModuleLegacy.resources.get(KEY_BASE + ".allowContinue")));
        allowTestContinueOnServerException.setToolTipText(ModuleLegacy.resources.get(KEY_BASE + ".allowContinue.tooltip"));

        parentLogger = new PrefillCombo(KEY_BASE + ".to", null, LisaPrefs.getLisaPrefsObj(), false, this);
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSIntegrationEditor.str.0"), parentLogger.getCombo());

        // Only these six levels can be chosen here; the default selection matches the model's
        // default of INFO.
        Level[] levels = new Level[]{Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG};
        parentLogLevel = new JComboBox(levels);
        parentLogLevel.setSelectedItem(Level.INFO);
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSIntegrationEditor.str.1"), parentLogLevel);

        // Re-runs the enabled-state logic every time the header box toggles.
        useIntegrationHeader.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setUIEnabledState();
            }
        });

        JPanel p = gp.getPanel();
        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);

        // Run once after building so the initial enabled state matches the default checked header
        // box.
        setUIEnabledState();
    }

    private void setUIEnabledState() {
        // Disabling only greys out the controls; their values stay and save still writes them to
        // the model.
        boolean enabled = useIntegrationHeader.isSelected();
        forceGC.setEnabled(enabled);
        allowTestContinueOnServerException.setEnabled(enabled);
        parentLogger.setEnabled(enabled);
        parentLogLevel.setEnabled(enabled);
    }

    //for initial display
    public void display(final WSIntegration wsi) {
        useIntegrationHeader.setSelected(wsi.isUseIntegrationHeader());
        forceGC.setSelected(wsi.isForceGC());
        // Inverted mapping: a model with failTestOnLoggedException true shows this box unchecked.
        allowTestContinueOnServerException.setSelected(!wsi.isFailTestOnLoggedException());
        parentLogger.setText(wsi.getParentLoggerName());
        parentLogLevel.setSelectedItem(wsi.getParentLogLevel());
        // setSelected fires an item event only when the state changes, so this explicit call keeps
        // the controls consistent when the loaded value equals the current one.
        setUIEnabledState();
    }

    //for verification
    public String isEditorValid() {
        // Always reports no error; any null means the editor is valid.
        return null;
    }

    //save data
    public void save(final WSIntegration wsi) {
        // Inverted back: checking "allow continue" stores failTestOnLoggedException false.
        wsi.setFailTestOnLoggedException(!allowTestContinueOnServerException.isSelected());
        wsi.setForceGC(forceGC.isSelected());
        wsi.setUseIntegrationHeader(useIntegrationHeader.isSelected());
        wsi.setParentLoggerName(parentLogger.getText());
        wsi.setParentLogLevel((Level) parentLogLevel.getSelectedItem());
    }
}
