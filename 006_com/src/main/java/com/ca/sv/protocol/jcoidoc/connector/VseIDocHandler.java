/*
 * Handles each IDoc list that a JCo IDoc server receives. It counts the documents, forwards the
 * list to the SAP system when recording, and then hands it to the sender's listeners under the
 * client destination name.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VseIDocHandler implements JCoIDocHandler {

    private static final Logger log = LoggerFactory.getLogger(VseIDocHandler.class);

    private final VseIDocSender iDocSender;
    private final VseIDocStatistics iDocStatistics;
    private final String clientRfcDestinationName;
    private final String rfcDestinationName;
    private final String sapSystemName;
    private final boolean forRequests;
    /**
     * Set only in the constructor, so the mode given at construction applies to every call.
     */
    private ServiceMode serviceMode;

    VseIDocHandler(VseIDocSender iDocSender, VseIDocStatistics iDocStatistics, ServiceMode serviceMode, String clientRfcDestName, String rfcDestinationName, String sapSystemName, boolean forRequests) {
        this.iDocSender = iDocSender;
        this.iDocStatistics = iDocStatistics;
        this.clientRfcDestinationName = clientRfcDestName;
        this.rfcDestinationName = rfcDestinationName;
        this.sapSystemName = sapSystemName;
        this.forRequests = forRequests;
        this.serviceMode = serviceMode;
    }


    public void handleRequest(JCoServerContext serverCtx, IDocDocumentList iDocList) {
        // Counted before the try, so the documents enter the statistics even when forwarding
        // fails.
        this.iDocStatistics.addIDocs(iDocList.getNumDocuments());

        try {
            log.debug("Received IDoc from rfcDestName : forRequests" + rfcDestinationName + " : " + forRequests );
            // Only RECORDING forwards to the real system. PLAYBACK and LIVE_INVOCATION go straight
            // to notifying listeners.
            if (serviceMode == ServiceMode.RECORDING) {
                log.debug("Sending to SAP system {}", sapSystemName);
                iDocSender.sendToSapSystem(sapSystemName, iDocList);
            }

            // Reached only after a successful forward, because a JCoException from sendToSapSystem
            // jumps to the catch.
            iDocSender.notifyListeners(clientRfcDestinationName, iDocList, forRequests);
        } catch (JCoException e) {
            log.error("Error in sending IDoc to remote system {}", sapSystemName);
            // handleRequest declares no checked exception, so the failure leaves it as an
            // unchecked exception that keeps the JCoException as its cause.
            throw new VseIDocConnectorException("Handle IDoc request failed", e);
        }
    }

}
