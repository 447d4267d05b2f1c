package com.ca.sv.protocol.jcoidoc.connector;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.JCoException;

/**
 * Called by VseIDocHandler; sendToSapSystem is used only in recording mode.
 */
public interface VseIDocSender {

    void sendToSapSystem(String sapSystemName, IDocDocumentList iDocList) throws JCoException;
    void notifyListeners(String clientRfcDestName, IDocDocumentList iDocList, boolean forRequests);

}
