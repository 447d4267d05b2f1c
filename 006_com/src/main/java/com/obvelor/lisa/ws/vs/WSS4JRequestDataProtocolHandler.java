/*
 * Rewrites recorded SOAP request bodies by passing them through the shared processWSS helper with
 * security stripping turned on. The constructor gives the inherited wssInfo a single security
 * header before any XML load or wizard editing touches it. Both updateRequest overloads end in the
 * TestExec variant; the one-argument form takes its TestExec from the current recording session.
 */
package com.obvelor.lisa.ws.vs;

import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.ws.ModuleWS;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a WSS4J protocol handler for requests.
 */
@DPH(
        moduleKey="com.obvelor.lisa.vse.ModuleVSE",
        nameKey="WSS4JRequestDataProtocolHandler.name",
        descriptionKey="WSS4JRequestDataProtocolHandler.description",
        id="",
        forRequests=true,
        forResponses=false,
        forTransientResponses=false,
        detectors={
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPSecurityContentDetector"),
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPSignatureContentDetector"),
                @DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPEncryptionContentDetector"),
        },
        detectedWeight=20,
        editors={
        }
        )
public class WSS4JRequestDataProtocolHandler extends WSS4JDataProtocolHandler {

    // Shadows the inherited logger so this class's messages go to its own category.
    private static final Log log = LogFactory.getLog ("com.obvelor.lisa.ws.vs.WSS4JRequestDataProtocolHandler");
    
    /**
     * Constructs a WSS4JRequestDataProtocolHandler.
     */
    public WSS4JRequestDataProtocolHandler() {
        super(ModuleWS.resources.get("autogen.ws.vs.WSS4JRequestDataProtocolHandler.str.0"));
        // One default header, marked not to be sent; any later initialize call may replace it with
        // the stored settings.
        WSS4JInfo.SecurityHeader[] headers = new WSS4JInfo.SecurityHeader[] {  new WSS4JInfo.SecurityHeader()};
        headers[0].setSend(false);
        wssInfo.setHeaders(headers);
    }

    /**
     * @see com.obvelor.lisa.vse.stateful.protocol.DataProtocol#updateRequest(com.obvelor.lisa.vse.stateful.model.Request)
     */
    @Override
    public void updateRequest(Request request) {
        // Needs an active recording session, since the TestExec comes from it.
        updateRequest(getRecordingSession().getTestExec(), request);
    }

    /**
     * @see com.obvelor.lisa.vse.stateful.protocol.DataProtocol#updateRequest(TestExec, com.obvelor.lisa.vse.stateful.model.Request)
     */
    @Override
    public void updateRequest(TestExec testExec, Request request) {
        try {
            // Passing true asks the helper to strip security tags from the body.
            String processed = processWSS(request.getBodyText(), nxWSStep, wssInfo, testExec, true);
            // The helper returns null when it catches an error or gets no call result, so the
            // original body is left unchanged.
            if (processed != null ) {
                request.setBodyText(processed);
            }
        } catch (Exception e) {
            // Only exceptions raised outside the helper reach here, such as from reading or
            // setting the body text.
            log.debug("An error occurred parsing an operation from a soap request.  Assuming it's not soap.", e);
        }
    }

}
