/*
 * Rewrites REST requests using matching rules held in this handler's configuration. The
 * configuration's analyser matches a request's operation against those rules. A match replaces the
 * operation with the rule's URL, appends the rule's parameters as arguments and records the
 * matched URL in the request metadata. XML load and save, the JSON serializer, the portal update
 * and the editor all work on that same configuration object. The editor is created on first
 * request, and display, save and validation do nothing until it exists.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.annotations.vse.DPHEditor;
import com.obvelor.lisa.annotations.vse.DPHEditorType;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.IsDPHServerEnabled;
import com.obvelor.lisa.vse.stateful.protocol.rest.editor.RestDataProtocolEditor;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The REST data protocol handler
 *
 */
@DPH(
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        nameKey = "RestDataProtocol.name",
        descriptionKey = "RestDataProtocol.description",
        id = RestDataProtocol.PROTOCOL_ID,
        forRequests = true,
        forResponses = false,
        forTransientResponses = false,
        detectors = @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.rest.RestContentDetector"),
        detectedWeight = 9,
        editors = @DPHEditor(type = DPHEditorType.REQUEST_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.rest.editor.RestDataProtocolEditor")
)
public final class RestDataProtocol extends DataProtocol implements VSBuilderDataProtocol, IsDPHServerEnabled {

    public static final String PROTOCOL_ID = "RESTDPH";
    private static final Logger log = LoggerFactory.getLogger(RestDataProtocol.class);

    private RestDataProtocolEditor editor;
    /**
     * When false, setOperation leaves requests unchanged and the recording wizard offers no rule
     * panel; it starts true.
     */
    private boolean enableRuleEdit = true;

    public RestDataProtocol() {
        // The configuration set here is the object that getConfig later casts, so both
        // constructors must supply a RestDataProtocolConfiguration.
        setConfig(new RestDataProtocolConfiguration());
    }

    public RestDataProtocol(RestDataProtocolConfiguration config) {
        setConfig(config);
    }

    public boolean getEnableRuleEdit() {
        return this.enableRuleEdit;
    }

    public void setEnableRuleEdit(boolean enable_or_disable) {
        this.enableRuleEdit = enable_or_disable;
    }

    /**
     * Sets Operation using the matching rule for the supplied operation.
     * 1. Finds matching rule for operation.
     * 2. sets Url to matched rule's Url.
     * 3. sets paramters of request to parameters of matched rule.
     * @param request - request being updated
     * @param operation - operation being analysed
     */
    public void setOperation(Request request, String operation) {
        if (!this.enableRuleEdit) {
            return;
        }
        if ((request == null) || (operation == null)) {
            return;
        }

        // When no rule matches, the request keeps its operation and arguments as they were.
        RestUrl matchedRule = this.getConfig().getRestAnalyser().getMatchingRule(operation);

        if (matchedRule != null) {
            request.setOperation(matchedRule.getUrl());

            HashMap<String, String> params = matchedRule.getParameterList();
            ParameterList pl = request.getArguments();

            // If the rule has no parameter map or the request has no argument list, only the
            // operation is replaced; otherwise each rule entry is added through addParameter as a
            // new Parameter.
            if ((params != null) && (pl != null)) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    Parameter p = new Parameter(entry.getKey(), entry.getValue());
                    pl.addParameter(p);
                }
            }
        }
    }

    @Override
    public void updateRequest(TestExec testExec, Request request) {
        // The original operation is captured before setOperation may replace it on the request.
        String operation = request.getOperation();
        if (operation != null) {
            setOperation(request, operation);
        }

        // Matching runs again on the captured original operation, even when rule editing is off.
        // The metadata therefore always gets a matchedRule entry: the rule's URL, or "not found"
        // when nothing matches.
        RestUrl matchUrl = this.getConfig().getRestAnalyser().getMatchingRule(operation);
        request.getMetaData().
                addParameter(new Parameter("matchedRule", matchUrl != null ? matchUrl.getUrl() : "not found"));
    }

    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        WizardStep[] steps = null;
        switch (phase) {
            case SESSION_ID:
                // The panel is offered when this instance is the request-side one, or when the
                // session's transport protocol has no request-side REST handler at all; it also
                // requires rule editing to be on.
                if (this.getConfig().isRequestSide() || this.getRequestSideInstance(wizard.getRecordingSession()) == null) {
                    if (this.getEnableRuleEdit()) {
                        steps = new WizardStep[]{new RestDataProtocolConfigurationWizardPanel(wizard, this)};
                    }
                }
                break;
        }
        return steps;
    }

    @Override
    public void initialize(Element element) {
        super.initialize(element);
        // The configuration reads its own settings from the same element after the base class has
        // read its part.
        this.getConfig().initialize(element);
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        this.getConfig().writeSubXML(out);
    }

    @Override
    public synchronized RestDataProtocolEditor getCustomEditor(Controller controller) {
        if (this.getEditor() == null) {
            this.setEditor(new RestDataProtocolEditor(null, this.getConfig()));
        }
        return this.getEditor();
    }

    @Override
    public void display() {
        if (this.getEditor() != null) {
            this.getEditor().display(this.getConfig());
        }
    }

    @Override
    public void save() {
        if (this.getEditor() != null) {
            this.getEditor().save(this.getConfig());
        }
    }

    @Override
    public String isEditorValid() {
        if (this.getEditor() != null) {
            return this.getEditor().isEditorValid(this.getConfig());
        }
        return null;
    }

    /**
     * Scans the session transport protocol's request-side data protocols and returns the last
     * RestDataProtocol found, or null when there is none.
     */
    private RestDataProtocol getRequestSideInstance(RecordingSession session) {
        List<DataProtocol> dps = session.getTransportProtocol().getDataProtocols(true);
        RestDataProtocol requestDP = null;
        for (DataProtocol dp : dps) {
            if (dp instanceof RestDataProtocol) {
                requestDP = (RestDataProtocol) dp;
            }
        }

        return requestDP;
    }

    @Override
    public RestDataProtocolConfiguration getConfig() {
        return (RestDataProtocolConfiguration) super.getConfig();
    }

    RestDataProtocolEditor getEditor() {
        return this.editor;
    }

    void setEditor(RestDataProtocolEditor editor) {
        this.editor = editor;
    }

    /**
     * return serializer
     * @return serializer
     */
    @Override
    public JSONSerializer getJSONSerializer() {
        // A new serializer is built on each call around the current configuration, so initFromJSON
        // and the schema and config getters all act on that shared configuration object.
        return new RestDataProtocolJsonSerializer(this.getConfig());
    }

    /**
     * Initiate model from json
     *
     * @param jo - json to read from
     * @throws java.io.IOException ex
     */
    @Override
    public void initFromJSON(LisaJSON jo) throws IOException {
        this.getJSONSerializer().initFromJSON(jo);
    }

    @Override
    public LisaJSON getJSONConfig() {
        return this.getJSONSerializer().getJSONConfig();
    }

    @Override
    public LisaJSON getJSONSchema() throws IOException {
        return this.getJSONSerializer().getJSONSchema();
    }

    @Override
    public void updatePortalConfiguration(DataProtocolConfig dpConfig) {
        // Portal settings go straight into the configuration that the analyser and XML output also
        // use.
        this.getConfig().updatePortalConfiguration(dpConfig);
    }
}
