package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Base class for data protocols.
 * 
 */
public abstract class DataProtocol extends Protocol {

    private DataProtocolConfiguration config;

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.stateful.protocol.Protocol#getWizardSteps(com.obvelor.lisa.vse.stateful.recorder.RecordingWizard, com.obvelor.lisa.vse.stateful.recorder.WizardPhase)
     */
    public WizardStep[] getWizardSteps(RecordingWizard wrw, WizardPhase phase) {
        // Null means this protocol adds no recording wizard steps.
        return null;
    }

    /**
     * Subclasses implement this to map request data.
     * 
     * @param request to update
     */
    public void updateRequest(Request request) {
        // subclasses may override
    }

    /**
     * The TestExec variants delegate to the plain overloads, so a subclass that overrides only the
     * plain form is still called during execution; overriding the TestExec form skips that
     * delegation.
     */
    public void updateRequest(TestExec tw, Request request) {
        updateRequest(request);
    }
    
    public void updateResponse(Response response) {
        // subclasses may override
    }

    public void updateResponse(TestExec tw, Response response) {
        updateResponse(response);
    }

    public void updateResponse(TransientResponse response) {
        // subclasses may override
    }
    
    public void updateResponse(TestExec tw, TransientResponse response) {
        updateResponse(response);
    }

    /**
     * Called for the responses to unknown conversational and unknown stateless requests; the
     * default leaves them unchanged.
     */
    public void updateUnknownConversationalResponse(Response response) {
        // subclasses may override
    }

    public void updateUnknownStatelessResponse(Response response) {
        // subclasses may override
    }

    public void initialize(Element element) {
        // subclasses may override
    }

    /**
     * Dynamic parameters of the protocol; null when it takes none.
     */
    public ParameterList getParameters() {
        return null;
    }

    public void initialize(ParameterList parameters) {
        // subclasses may override
    }

    public boolean isDynamicParameterCapable() {
        return false;
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        // subclasses may override
    }

    /**
     * Null means there is no custom editor panel.
     */
    public JPanel getCustomEditor(Controller c) {
        return null;
    }

    public JPanel getCustomEditor(ParameterList parameters) {
        return null;
    }

    public void display() {
        // subclasses may override
    }

    public void save() {
        // subclasses may override
    }

    /**
     * Null signals the editor state is valid; a non-null string is taken as the error.
     */
    public String isEditorValid() {
        return null;
    }

    public DataProtocolConfiguration getConfig() {
        return config;
    }

    protected void setConfig(DataProtocolConfiguration config) {
        this.config = config;
    }
}
