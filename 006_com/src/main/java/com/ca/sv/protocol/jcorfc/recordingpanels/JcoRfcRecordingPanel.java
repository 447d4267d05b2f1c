/*
 * A step of the recording wizard that lets the user edit a JcoRfcProtocol's destinations and
 * function through the configuration editor. activate copies the protocol's current values into
 * the editor. save validates the editor and writes the values back to the same protocol object,
 * which is the state the two share. If validation fails, an error dialog is shown, save returns
 * false and the protocol is left unchanged.
 */
package com.ca.sv.protocol.jcorfc.recordingpanels;

import com.ca.sv.protocol.jcorfc.JcoRfcProtocol;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcRecordingPanel extends WizardStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    @NonNls
    public static final String CLIENT_KEY = "vse.protocol.jcorfc.recorder.panel.client.key";
    private static final Logger log = LoggerFactory.getLogger(JcoRfcRecordingPanel.class);
    @NonNls
    private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("vse.protocol.jcorfc.recorder.panel.header"), true);

    @NonNls
    private static final String DESTINATION_KEY = "vse.protocol.jcorfc.recorder.panel.destination.key";
    @NonNls
    private static final String FUNCTION_KEY = "vse.protocol.jcorfc.recorder.panel.function.key";
    private static final String TITLE = ModuleVSE.resources.get("vse.protocol.jcorfc.recorder.panel.title");
    private static final String FUNCTION_CANT_BE_BLANK = ModuleVSE.resources.get("vse.protocol.jcorfc.recorder.panel.function.blank");
    private final RecordingWizard wizard;
    private final JcoRfcProtocol protocol;
    private final JcoRfcProtocolConfigurationEditor repositoryConfigPanel;

    /**
     * The one-by-one grid makes the editor fill the whole step, with a four-pixel empty border on
     * the left and right.
     */
    public JcoRfcRecordingPanel(RecordingWizard wizard, JcoRfcProtocol protocol) {
        this.wizard = wizard;
        this.protocol = protocol;
        setLayout(new GridLayout(1, 1));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        repositoryConfigPanel = new JcoRfcProtocolConfigurationEditor();
        add("repositoryConfigPanel", repositoryConfigPanel);
    }


    public Component getHeaderComponent() {
        return header.getComponent();
    }

    /**
     * Only the first stored function is shown; with an empty list the editor receives an empty
     * string, which leaves its function combo untouched. The protocol's server RFC destination
     * values fill the editor's dest fields.
     */
    @Override
    public void activate() {
        String functionName = "";
        if (!protocol.getFunctionsUnparsed().isEmpty()) {
            functionName = protocol.getFunctionsUnparsed().get(0);
        }
        repositoryConfigPanel.initialize(protocol.getRepositoryDestinationName(), protocol.getRepositoryDestinationPropertyFileName(), protocol.getClientRfcDestinationName(), protocol.getClientRfcDestinationPropertyFileName(),
                protocol.getServerRfcDestinationName(), protocol.getServerRfcDestinationPropertyFileName(), functionName);
    }

    /**
     * Returning false keeps the wizard on this step. On success the function list becomes a
     * one-element list, so stored functions ["A", "B"], shown as "A", are saved as ["A"].
     */
    @Override
    public boolean save() {
        String message = repositoryConfigPanel.isEditorValid();
        if (!StrUtil.isEmpty(message)) {
            LisaGuiPanel.errorMsg(this, TITLE, message);
            return false;
        }
        // The writes run only after validation passes, so a failed save never leaves the protocol
        // partly updated.
        protocol.setClientRfcDestinationName(repositoryConfigPanel.getClientSystemName());
        protocol.setClientRfcDestinationPropertyFileName(repositoryConfigPanel.getClientPropertyFile());
        protocol.setRepositoryDestinationName(repositoryConfigPanel.getReposSystemName());
        protocol.setRepositoryDestinationPropertyFileName(repositoryConfigPanel.getReposPropertyFile());
        protocol.setServerRfcDestinationName(repositoryConfigPanel.getDestSystemName());
        protocol.setServerRfcDestinationPropertyFileName(repositoryConfigPanel.getDestPropertyFile());
        protocol.setFunctionsUnparsed(Arrays.asList(repositoryConfigPanel.getFunctionName()));
        return true;

    }
}
