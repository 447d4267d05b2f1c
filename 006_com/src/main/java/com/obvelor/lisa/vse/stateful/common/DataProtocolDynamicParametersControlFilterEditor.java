/*
 * A Swing editor for a filter's settings. On its first call, display builds the UI through setup;
 * displayCustom then loads the data protocol choice, the two process checkboxes and a parameter
 * panel from the controller's ParameterList. Changing the protocol combo box or the property key
 * field rebuilds the parameter panel through displayCustom, carrying over values typed into the
 * generic dynamic editor. save writes the base info first, then clears and rewrites the
 * controller's parameters. blockSelectChange mutes the property key handlers while display runs,
 * and lastProtocolInfo holds the protocol last rendered so rebuilds happen only on a real change.
 */
package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterBaseInfoEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the legacy dynamic parameters data protocol filter.
 */
public class DataProtocolDynamicParametersControlFilterEditor
        extends CustomEditor
{
    /**
     * Written to only at debug level, when setup cannot build a sample filter.
     */
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.common.DataProtocolDynamicParametersControlFilterEditor");

    private FilterController                       controller;
    private FilterBaseInfoEditor                   baseEd;
    /**
     * True while display runs, so property key events fired while the base editor fills its field
     * neither push values to the controller nor trigger a rebuild.
     */
    private boolean                                blockSelectChange;

    private JPanel                                 customPanel;
    private JPanel                                 parameterPanel;

    private JComboBox<ProtocolInfo>			dataProtocolName;
    private JCheckBox                              processRequests;
    private JCheckBox                              processResponses;

    /**
     * Protocol built from the selected ProtocolInfo; it is reset to null before each rebuild, so a
     * protocol with no info falls back to the generic editor.
     */
    private DataProtocol                           dpInstance;
    /**
     * Set only at the end of displayCustom, after the new panel is in place, and compared with the
     * combo selection to decide whether a rebuild is needed.
     */
    private ProtocolInfo 						lastProtocolInfo;

    /**
     * Runs once, from display, while controller is still null; it creates every component and
     * wires the listeners.
     */
    private void setup() {
        controller = (FilterController) getController();

        FilterInterface fi = null;
        try {
            // A throwaway filter of the controller's type, made only to ask whether it supports a
            // dynamic response; on failure fi stays null.
            fi = FilterBaseImpl.makeFilter(controller.getType(), null);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("Failed to init a filter to setup editor view.");
        }

        // The base info editor is shown when no filter could be made or when the filter supports a
        // dynamic response; otherwise baseEd stays null.
        if (fi == null || fi.supportsDynamicResponseToFilter()) {
            baseEd = new FilterBaseInfoEditor(controller);
            // Focus loss and item selection on the property key both lead to the same handler.
            baseEd.getPropKeyTF().addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                }

                public void focusLost(FocusEvent e) {
                    handleSelectChangeFromPropKey();
                }
            });
            baseEd.getPropKeyTF().addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        handleSelectChangeFromPropKey();
                    }

                }
            });

        }

        dataProtocolName = new JComboBox<ProtocolInfo>(ProtocolInfo.getDataProtocolInfos(true, true));
        processRequests = new JCheckBox("Process Requests");
        processResponses = new JCheckBox("Process Responses");

        setLayout(new BorderLayout(0, 0));

        GridPanel gp = new GridPanel(3);
        gp.add(new JLabel("Data Protocol: ", SwingConstants.RIGHT), dataProtocolName);
        gp.add(new JLabel(" "), processRequests);
        gp.add(new JLabel(" "), processResponses);

        // Added after the combo box is filled, so building the list does not reach
        // handleDataProtocolNameChange.
        dataProtocolName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                handleDataProtocolNameChange();
            }
        });

        customPanel = new JPanel(new BorderLayout(0, 0));
        customPanel.add(gp.getPanel(), BorderLayout.NORTH);

        add(customPanel, BorderLayout.CENTER);
    }

    @Override
    public void display() {
        // Raised before setup and lowered only after displayCustom returns.
        blockSelectChange = true;
        if (controller == null) {
            setup();
        }

        if (baseEd != null) {
            add(baseEd, BorderLayout.NORTH);
            baseEd.display();
        }

        displayCustom();
        this.blockSelectChange = false;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_VACUOUS_INSTANCEOF", justification = "Avery claims that he knows what he's doing ;-)")
    public void displayCustom() {
        // On the first call the values come from the saved parameters: the dataProtocol class name
        // and the encoded DP_PARAMETERS string, parsed back into a list. On later calls they come
        // from the current UI.
        ParameterList parameters = controller.getParameters();

        ParameterList dynParams = null;
        ProtocolInfo info = null;
        if (parameterPanel == null) {
            String className = parameters.getParameterValue("dataProtocol");
            String tParams = parameters.getParameterValue(DataProtocolDynamicParametersControlFilter.DP_PARAMETERS);
            info = ProtocolInfo.getProtocolInfo(className);
            if (!StrUtil.isEmpty(tParams)) {
                dynParams = new ParameterList(tParams);
            }
        } else {
            // gathering currently set parameters
            info = (ProtocolInfo) dataProtocolName.getSelectedItem();
            dpInstance = null;
            // Only the generic editor's values are carried over; values held in a protocol's own
            // editor are dropped on rebuild.
            if (parameterPanel instanceof DataProtocolDynamicEditor) {
                dynParams = ((DataProtocolDynamicEditor) parameterPanel).getParameters();
            }
            // The old panel is detached here, so customPanel holds just the new one after the add
            // below.
            customPanel.remove(parameterPanel);
        }

        dataProtocolName.setSelectedItem(info);

        // Both checkboxes are always reloaded from the controller's parameters and default to
        // false when the value is missing.
        processRequests.setSelected(StrUtil.safeBooleanValue(parameters.getParameterValue("processRequests"), false));
        processResponses.setSelected(StrUtil.safeBooleanValue(parameters.getParameterValue("processResponses"), false));

        if (info != null) {
            dpInstance = info.createDataProtocol();
        }

        // Panel choice: the protocol's own editor when it handles dynamic parameters; otherwise a
        // generic editor seeded with the carried parameters, or an empty one when there are none.
        if (dpInstance != null && dpInstance.isDynamicParameterCapable()) {
            parameterPanel = dpInstance.getCustomEditor(dynParams);
        } else if (!(dynParams == null) && (dynParams.size() > 0)) {
            parameterPanel = new DataProtocolDynamicEditor(dynParams);
        } else {
            parameterPanel = new DataProtocolDynamicEditor();
        }

        customPanel.add(parameterPanel, BorderLayout.CENTER);

        // Needed after swapping a child component, or the layout would not show the new panel.
        customPanel.revalidate();
        customPanel.repaint();

        lastProtocolInfo = info;
    }

    @Override
    public String isEditorValid() {
        // A null return means the editor is valid; any other string is the message to show.
        ProtocolInfo info = (ProtocolInfo) dataProtocolName.getSelectedItem();
        if (info == null) {
            return "This Filter is invalid.  You must select a data protocol.";
        }

        // Only the generic dynamic editor is validated here.
        String message = (parameterPanel instanceof DataProtocolDynamicEditor) ? ((DataProtocolDynamicEditor) parameterPanel).isEditorValid() : null;
        if (message != null) {
            return message;
        }

        // empty parameters are valid
        return null;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "BC_IMPOSSIBLE_CAST", "BC_VACUOUS_INSTANCEOF", "BC_IMPOSSIBLE_INSTANCEOF" }, justification = "I know what I'm doing")
    public void save() {
        // The base info is saved before the parameter list is cleared; the clear drops every entry
        // not rewritten below.
        baseEd.save();
        ParameterList finalParams = controller.getParameters();
        ProtocolInfo info = (ProtocolInfo) dataProtocolName.getSelectedItem();

        finalParams.clear();
        finalParams.addParameter(new Parameter("Data Protocol: ", "dataProtocol", info.getClassName(), String.class));
        finalParams.addParameter(new Parameter("Process Requests", "processRequests", Boolean.toString(processRequests.isSelected()), Boolean.class));
        finalParams.addParameter(new Parameter("Process Responses", "processResponses", Boolean.toString(processResponses.isSelected()), Boolean.class));

        if (parameterPanel != null) {
            // A protocol's own panel saves itself, so no DP_PARAMETERS entry is written for it.
            if (parameterPanel instanceof ParameterPanel) {
                ((ParameterPanel) parameterPanel).save();
            } else if (parameterPanel instanceof DataProtocolDynamicEditor) {
                ParameterList pl = ((DataProtocolDynamicEditor) parameterPanel).getParameters();
                // Stored as an encoded argument string, which displayCustom parses back with new
                // ParameterList on the next first display.
                if (pl != null) finalParams.addParameter(new Parameter(DataProtocolDynamicParametersControlFilter.DP_PARAMETERS, DataProtocolDynamicParametersControlFilter.DP_PARAMETERS, pl.toEncodedArgumentString(), String.class));
            }
        }
    }

    private void handleSelectChangeFromPropKey() {
        // Ignored while display is filling the fields.
        if (this.blockSelectChange) return;
        controller.setValueToFilterPropKey(baseEd.getPropKeyTF().getText());
        // A rebuild happens only when the combo selection differs from the protocol last rendered.
        if (lastProtocolInfo != null && !lastProtocolInfo.equals(dataProtocolName.getSelectedItem())) {
            displayCustom();
        }
    }

    private void handleDataProtocolNameChange() {
        ProtocolInfo info = (ProtocolInfo) dataProtocolName.getSelectedItem();
        if (info != null) {
            // The stored dataProtocol entry is removed and re-added so the controller holds the
            // newly chosen class name before the panel is rebuilt.
            if (lastProtocolInfo != null && !lastProtocolInfo.equals(dataProtocolName.getSelectedItem())) {
                ParameterList parameters = controller.getParameters();
                if (parameters != null) {
                    parameters.removeParameter("dataProtocol");
                    parameters.addParameter(new Parameter("Data Protocol: ", "dataProtocol", info.getClassName(), String.class));
                }
                displayCustom();
            }
        }
    }

}
