/*
 * Processes response bodies with two WSS4J configurations: the inherited wssInfo, whose single
 * header is marked to send, and wssInverseInfo, built from it by inverse(). Recorded responses go
 * through the inverse configuration with stripping on. Transient responses at playback go through
 * wssInfo with stripping off. Both configurations are saved as separate XML children, the
 * superclass's wssInfo1 and this class's wssInfo2. The configuration wizard adds a second panel
 * for the inverse settings, which copies headers from wssInfo.inverse() while the inverse has no
 * items.
 */
package com.obvelor.lisa.ws.vs;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Implementation of a WSS4J protocol handler for responses.
 */
@DPH(
        moduleKey="com.obvelor.lisa.vse.ModuleVSE",
        nameKey="WSS4JResponseDataProtocolHandler.name",
        descriptionKey="WSS4JResponseDataProtocolHandler.description",
        id="",
        forRequests=false,
        forResponses=true,
        forTransientResponses=true,
        detectors={
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPSecurityContentDetector"),
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPSignatureContentDetector"),
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPEncryptionContentDetector"),
        },
        detectedWeight=20,
        editors={
                }
        )
public class WSS4JResponseDataProtocolHandler extends WSS4JDataProtocolHandler {
    
    // Separate logger category for response messages.
    private static final Log log = LogFactory.getLog ("com.obvelor.lisa.ws.vs.WSS4JResponseDataProtocolHandler");

    /**
     * The tag name in the XML conf file for the WSS4J config portion for the response.
     */
    @NonNls
    private static final String WSS_INFO2 = "wssInfo2";
    
    /** securityInfo for the response message */
    WSS4JInfo wssInverseInfo;

    /**
     * Constructs a WSS4JResponseDataProtocolHandler.
     */
    public WSS4JResponseDataProtocolHandler() {
        super (ModuleWS.resources.get("autogen.ws.vs.WSS4JResponseDataProtocolHandler.str.1"));
        WSS4JInfo.SecurityHeader[] headers = new WSS4JInfo.SecurityHeader[] {  new WSS4JInfo.SecurityHeader()};
        headers[0].setSend(true);
        wssInfo.setHeaders(headers);
        // The inverse is derived once, here, from the header just set; later edits to wssInfo do
        // not reach it except through the wizard refill below.
        wssInverseInfo = wssInfo.inverse();
    }

    /**
     * called to initialize us from XML
     * @param e the element to parse setup info from
     */
    @Override
    public void initialize(Element e) {
        // The superclass loads wssInfo1 first; when wssInfo2 is absent, the inverse built in the
        // constructor is kept.
        super.initialize(e);
        Element node = XMLUtils.findChildElement (e, WSS_INFO2);
        if (node != null) wssInverseInfo.set(node);
    }

    /** {@inheritDoc} */
    @Override
    public void writeSubXML(PrintWriter pw) {
        // The output holds the wssInfo1 block first, followed by the wssInfo2 block that
        // initialize reads back.
        super.writeSubXML(pw);
        XMLUtils.streamOpenTag(pw, WSS_INFO2);
        wssInverseInfo.writeXML(pw);
        XMLUtils.streamCloseTag(pw, WSS_INFO2);
    }
    
    /** {@inheritDoc} */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        switch (phase) {
        case CONFIGURATION:
            // The superclass panel for wssInfo comes first, so its settings are saved before the
            // inverse panel opens.
            WizardStep[] wizardSteps = super.getWizardSteps(wizard, phase);
            List<WizardStep> steps = new ArrayList<WizardStep>(Arrays.asList(wizardSteps));
            steps.add(new WSSDataPanel(wizard, wssInverseInfo, ModuleWS.resources.get("autogen.ws.vs.WSS4JResponseDataProtocolHandler.str.2")) {
                @Override
                public void activate() {
                    WSS4JInfo.SecurityHeader[] headers = wssInverseInfo.getHeaders();
                    int sub = 0;
                    // Counts items across all inverse headers; for example, two headers with 0 and
                    // 0 items give 0, while 0 and 2 give 2.
                    for (WSS4JInfo.SecurityHeader head : headers) sub += head.getItems().length;
                    // Zero items means the inverse was never filled, so its headers are rebuilt
                    // from the current wssInfo, including edits saved on the first panel. Only the
                    // headers are copied from the temporary inverse.
                    if (sub == 0) {
                            WSS4JInfo tmp = wssInfo.inverse();
                            wssInverseInfo.setHeaders(tmp.getHeaders());
                        }
                    // Displays only after any refill, so the editor shows the rebuilt headers.
                    super.activate();
                }
            });
            // The list is copied into an array sized exactly to the number of steps.
            return steps.toArray(new WizardStep[steps.size()]);
        default:
            return super.getWizardSteps(wizard, phase);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateResponse(Response response) {

        try {
            // Recorded responses use the inverse configuration with stripping on, taking the
            // TestExec from the recording session.
            String processed = processWSS(response.getBodyText(), nxWSStep, wssInverseInfo, getRecordingSession().getTestExec(), true);
            if (processed != null ) {
                response.setBodyText(processed);
            }
        } catch (Exception e) {
            // The helper already returns null on its own errors, leaving the body unchanged.
            log.debug("An error occurred parsing an operation from a soap response.  Assuming it's not soap.", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateResponse(TestExec testExec, TransientResponse response) {
        // Responses flagged as unknown are returned untouched, with no WSS processing.
        if (response.isUnknown()) {
            return;
        }
        
        try {
            // Playback uses the forward configuration with stripping off, so security tags are not
            // removed.
            String processed = processWSS(response.getBodyText(), nxWSStep, wssInfo, testExec, false);
            if (processed != null ) {
                response.setBodyText(processed);
            }
        } catch (Exception e) {
            log.debug("An error occurred parsing an operation from a soap response.  Assuming it's not soap.", e);
        }
    }


}
