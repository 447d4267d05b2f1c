/*
 * A Swing panel with a single labelled endpoint combo, laid out by an ExpressionLayout. display
 * copies a configuration's unparsed endpoint into the combo. save first runs isEditorValid, which
 * rejects a blank value or an endpoint whose suffixed service name any lab already contains. Only
 * then does it store the raw text back into the configuration. On failure it shows an error dialog
 * and returns false.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc;

import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An editor panel to display/edit/save APPC protocol configuration settings.
 */
public class APPCProtocolConfigurationEditor extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory
            .getLogger(APPCProtocolConfigurationEditor.class);

    /**
     * Passed with the LisaPrefs object to the PrefillCombo; the same string is declared in
     * APPCConnectionWizardPanel.
     */
    public static final String ENDPOINT_KEY = "vse.appc.recorder.APPCConnectionWizardPanel.endpoint";

    private PrefillCombo endpoint;

    /**
     * Creates a new panel with a labelled endpoint field
     */
    public APPCProtocolConfigurationEditor() {
        // Any construction failure is logged and rethrown unchecked, so a half-built panel is
        // never returned.
        try {
            setLayout(new ExpressionLayout("APPCProtocolConfiguration"));

            endpoint = new PrefillCombo(ENDPOINT_KEY, null, null,
                    LisaPrefs.getLisaPrefsObj(), true, null);

            // The string names "endpointLabel" and "endpoint" are the keys the ExpressionLayout
            // uses to place these components.
            add("endpointLabel", new JLabel(
                    ModuleVSE.resources.get("APPCConnectionWizardPanel.Endpoint"),
                    SwingConstants.RIGHT));

            add("endpoint", endpoint.getComponent());

            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        } catch (Exception eIgnore) {
            log.error(eIgnore.getMessage(), eIgnore);
            throw new RuntimeException(eIgnore.getMessage(), eIgnore);
        }

    }

    /**
     * validates this panel's editor components
     *
     * @return error message if there is a problem, otherwise null
     */
    public String isEditorValid() {
        // Returns null when valid. For example, "" gives the missing-field message, and "EP" is
        // looked up in the labs as "EP_VSE_SERVICE", giving the in-use message if any lab contains
        // it.
        String message = null;
        String endpointValue = endpoint.getText();
        if (StringUtils.isBlank(endpointValue)) {
            message = ModuleVSE.resources.get("vse.appc.missing.config.field");
        } else {
            boolean endpointIsAvailableInLab = checkIfEndpointRegisteredInAnyLab(endpointValue
                    + APPCCommonUtil.VSE_SERVICE_NAME_SUFFIX);
            if (endpointIsAvailableInLab) {
                message = ModuleVSE.resources.get("vse.appc.endpoint.is.currently.in.use",
                        endpointValue);
            }
        }
        return message;
    }

    /**
     * Reports false when there is no test registry or the remote lab lookup fails, so an
     * unreachable registry never blocks saving.
     */
    private boolean checkIfEndpointRegisteredInAnyLab(String endpointValue) {
        if (Environment.getTestRegistry() == null) {
            return false;
        }
        try {
            List<Lab> labs = Environment.getTestRegistry().getLabs();
            for (Lab lab : labs) {
                if (lab.containsMember(endpointValue)) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            log.warn("exception during the attempt to retrieve labs and services");
            return false;
        }
        return false;
    }

    /**
     * sets the editor components to show the values from the given configuration
     */
    public void display(APPCProtocolConfiguration config) {
        // For a configuration fresh from its constructor this value is null, because that
        // constructor stores null under the endpoint key.
        String endpointUnparsed = config.getEndpointUnparsed();
        endpoint.setText(endpointUnparsed);
        endpoint.setSelectedItem(config.getEndpointUnparsed());
        endpoint.requestFocus();
    }

    /**
     * saves the editor values back into the given configuration
     *
     */
    public boolean save(APPCProtocolConfiguration config) {
        String validationMessage = isEditorValid();
        // isBlank treats both null and an empty message as valid.
        if (StringUtils.isBlank(validationMessage)) {
            try {
                String endpointUnparsed = endpoint.getText();
                // Stores the raw text; property expansion happens only later, through
                // getEndpointParsed with a TestExec.
                config.setEndpointUnparsed(endpointUnparsed);
            } catch (Exception eIgnore) {
                log.error(eIgnore.getMessage(), eIgnore);
                throw new RuntimeException(eIgnore.getMessage(), eIgnore);
            }
        } else {
            // The dialog is titled with the recorder action's title, and the configuration is not
            // touched on this path.
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, validationMessage);
            return false;
        }

        return true;
    }

    public PrefillCombo getEndpoint() {
        return endpoint;
    }

    /**
     * Changes only the field that display, save and isEditorValid read; the component added to the
     * layout in the constructor stays in place.
     */
    public void setEndpoint(PrefillCombo endpoint) {
        this.endpoint = endpoint;
    }
}
