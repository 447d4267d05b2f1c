package com.ca.sv.protocol.jcoidoc.server;

import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;
import com.sap.conn.idoc.IDocDocumentList;

/**
 * IdocHandler — base interface for IDoc handlers
 * 
 */
public interface IdocHandler extends TransactionProvider {

    /**
     * Method called when an IDoc document list has been received.
     * @param documentList
     * @param expectResponse
     */
    void onIdocReceived(IDocDocumentList documentList, boolean expectResponse);

    /**
     * Returns next Request for the responses, with this bodycarrier, will be constructed by VSE, for respective request.  
     *
     * @return Request
     */
    Request getNextRequest();

    /**
     * Method to set service mode to handler.  
     * @param serviceMode
     */
    void setServiceMode(ServiceMode serviceMode);

    /**
     * Method to resume playback of stopped handler.  
     */
    void resumePlayback();

    /**
     * Method to request to stop the handler.  
     */
    void requestStop();

    /**
     * Method responds with client rfc destination name.  
     * @return String
     */
    String getClientRfcDestinationName();

}
