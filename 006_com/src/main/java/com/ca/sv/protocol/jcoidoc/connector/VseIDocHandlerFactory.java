/*
 * Gives JCo IDoc servers VseIDocHandler instances built from the sender, statistics, mode, names
 * and direction flag captured at construction. Each thread gets its own handler, created on its
 * first request. The statistics object is shared by all of these handlers.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServerContext;

class VseIDocHandlerFactory implements JCoIDocHandlerFactory {

    private final VseIDocSender iDocSender;
    private final VseIDocStatistics iDocStatistics;
    private final ServiceMode serviceMode;
    private final String clientRfcDestinationName;
    private final String rfcDestinationName;
    private final String sapSystemName;
    private final boolean forRequests;

    private final ThreadLocal<JCoIDocHandler> handler = new ThreadLocal<JCoIDocHandler>() {
        @Override
        protected JCoIDocHandler initialValue() {
            // Runs on a thread's first get, after construction has finished, so every captured
            // field is already set.
            return new VseIDocHandler(iDocSender, iDocStatistics, serviceMode, clientRfcDestinationName, rfcDestinationName, sapSystemName, forRequests);
        }
    };

    VseIDocHandlerFactory(VseIDocSender iDocSender, VseIDocStatistics iDocStatistics, ServiceMode serviceMode, String clientRfcDestName, String rfcDestinationName, String sapSystemName, boolean forRequests) {
        this.iDocSender = iDocSender;
        this.iDocStatistics = iDocStatistics;
        this.serviceMode = serviceMode;
        this.clientRfcDestinationName = clientRfcDestName;
        this.rfcDestinationName = rfcDestinationName;
        this.sapSystemName = sapSystemName;
        this.forRequests = forRequests;
    }

    // One handler per thread instead of synchronizing access to a shared one
    @Override
    public JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx) {
        // The server context is ignored, so which handler is returned depends only on the calling
        // thread.
        return handler.get();
    }

}
