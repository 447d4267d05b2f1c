/*
 * Gives a data protocol a configuration held in one ParameterList: the constructor builds the
 * defaults, initialize overlays saved values from an XML element onto them by key, and writeSubXML
 * writes them back out. The same list object is shared with the recording wizard's configuration
 * step and with a custom editor that is created lazily, and both edit it in place. display loads
 * the list into that editor and save pushes the edits back, so display must run before save for
 * the edits to match the current values.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ParameterPanel;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

/**
 * Base class that can help protocols build a model using a {@link ParameterList} to collect data.
 */

public abstract class ParameterListDataProtocol extends DataProtocol {

    /**
     * The single list that initialize, writeSubXML, the custom editor and every wizard panel read
     * and modify; it is never replaced after construction.
     */
    private ParameterList params;
    /**
     * Created on the first getCustomEditor call; until then display and save do nothing and
     * isEditorValid returns null.
     */
    private ParameterPanel editor;

    private String displayName;
    private String wizardInstructions;

    public ParameterListDataProtocol() {
        this(null);
    }

    public ParameterListDataProtocol(String wizardInstructions) {
        this.wizardInstructions = wizardInstructions;

        // create the default set of parameters
        ProtocolInfo pi = ProtocolInfo.getProtocolInfo(getClass().getName());
        // Requires a ProtocolInfo registered under the concrete class name, and uses its name,
        // which toString returns, as the wizard header text.
        displayName = pi.toString();
        // Runs inside this base constructor, so a subclass's own field initializers have not
        // executed yet when createDefaultParameters is called.
        params = createDefaultParameters();

    }

    protected abstract ParameterList createDefaultParameters();

    public ParameterList getParameterList() {
        return params;
    }

    @Override
    public void initialize(Element e) {
        // read the parameter list from the element
        ParameterList tmpParams = new ParameterList(e);

        // copy parameter values from tmp list into the default ones; unknown
        // keys are ignored
        for (Parameter tmpParam : tmpParams) {
            // Keys not in the defaults give null and are skipped, and defaults absent from the
            // element keep their values; e.g. defaults {host, port} with saved {port=8080,
            // extra=x} change only port.
            Parameter p = params.getParameter(tmpParam.getKey());
            if (p != null) {
                p.setValue(tmpParam.getValue());
            }
        }
    }

    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        switch (phase) {
        case CONFIGURATION:
            // Builds a new panel around the shared list on each call; only the CONFIGURATION phase
            // adds a step here.
            return new WizardStep[] { new ParameterListWizardPanel(displayName, params, wizardInstructions, wizard.isRequestSide(this)) };
        default:
            return super.getWizardSteps(wizard, phase);
        }
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        if (params != null) {
            // Writes only the parameters at indent 4, and initialize reads them back.
            params.writeSimpleUnsafeXML(pw, 4);
        }
    }

    @Override
    public JPanel getCustomEditor(Controller controller) {
        if (editor == null) {
            editor = new ParameterPanel();
        }
        return editor;
    }

    @Override
    public void display() {
        if (editor != null) {
            // Rebinds on each display so the editor shows values changed since the last display,
            // for example by initialize or a wizard panel.
            editor.setParameterList(params);
        }
    }

    @Override
    public void save() {
        if (editor != null) {
            editor.save();
        }
    }

    @Override
    public String isEditorValid() {
        if (editor != null) {
            // Passes the panel's validation result through unchanged.
            return editor.isEditorValid();
        }

        return null;
    }

    protected class ParameterListWizardPanel extends WizardStep {
        private ParameterPanel wizardEditor = new ParameterPanel();
        private ParameterList editableParams;
        private boolean requestSide;
        private String displayName;
        private String wizardInstructions;

        public ParameterListWizardPanel(String displayName, ParameterList parameterList, String wizardInstructions, boolean requestSide) {
            wizardEditor.setParameterList(parameterList);
            setLayout(new GridLayout(1, 1));
            add(wizardEditor);
            this.editableParams = parameterList;
            this.requestSide = requestSide;
            this.displayName = displayName;
            this.wizardInstructions = wizardInstructions;
        }

        public Component getHeaderComponent() {
            // Chooses the str.0 or str.1 text by requestSide and fills it into str.2 together with
            // displayName.
            JLabel label = new JLabel(ModuleVSE.resources.get("autogen.vse.stateful.protocol.ParameterListDataProtocol.ParameterListWizardPanel.str.2",
                new String[] { displayName, requestSide ? ModuleVSE.resources.get("autogen.vse.stateful.protocol.ParameterListDataProtocol.ParameterListWizardPanel.str.0", new String[] {}) : ModuleVSE.resources.get("autogen.vse.stateful.protocol.ParameterListDataProtocol.ParameterListWizardPanel.str.1", new String[] {}) }), SwingConstants.CENTER);
            if (StrUtil.isEmpty(wizardInstructions)) {
                return label;
            }
            // When instructions exist, the header stacks the label above the instruction text in
            // two rows.
            JPanel result = new JPanel(new GridLayout(2, 1));
            result.add(label);
            result.add(new TextMessage(wizardInstructions, true).getComponent());
            return result;
        }

        @Override
        public void activate() {
            // Rebinds the list each time the step is shown, so values edited elsewhere since
            // construction appear.
            wizardEditor.setParameterList(editableParams);
        }

        @Override
        public boolean save() {
            wizardEditor.save();
            // Always reports success, so saving never stops the wizard from moving on.
            return true;
        }

    }
}
