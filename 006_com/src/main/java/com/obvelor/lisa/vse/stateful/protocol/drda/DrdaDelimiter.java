/*
 * Delimits DRDA requests on a TCP stream and is registered for requests only. locateRequest copies
 * the buffered bytes into an array and reads the declared transaction length from the DDM data. It
 * reports a complete request only once the buffer holds at least that many bytes. The request end
 * is then the whole buffer length. The start of the next request stays 0, configure ignores its
 * input, and validate returns a message this class never assigns.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaTransaction;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@TCPDelim(
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        descriptionKey = "DrdaDelimiter.description",
        id = "DRDADelim",
        forRequests = true,
        forResponses = false)
public class DrdaDelimiter implements TCPDelimiter {

    private static final Log log = LogFactory.getLog(DrdaDelimiter.class);

    /**
     * Results of the last locateRequest call, read back through the getters.
     */
    private transient int startOfNextRequest = 0;
    private transient int endOfRequest = -1;

    private transient String message;

    @Override
    public boolean locateRequest(List<Byte> bytes) {
        // An empty buffer returns false without touching endOfRequest.
        if (bytes.size() == 0) {
            return false;
        }

        byte[] payload = new byte[bytes.size()];

        for (int i = 0; i < bytes.size(); i++) {
            payload[i] = bytes.get(i).byteValue();
        }

        int payloadLength = payload.length;

        if (log.isDebugEnabled()) {
            String payloadHex = DrdaHelper.hexBytes2String(payload);
            
            log.debug("payloadHex: '" + payloadHex + "'");
        }

        DrdaTransaction transaction = DrdaHelper.parseTransactionDdmOnly(payload);
        int transactionLength = transaction.getLength();

        // For example, a declared length of 200 with 120 bytes buffered returns false and sets the
        // end to -1. With 250 bytes buffered it returns true and the end becomes 250, so any extra
        // bytes stay in the same request.
        if (payloadLength < transactionLength) {
            endOfRequest = -1;
            return(false);
        }

        endOfRequest = payload.length;        
        
        return(true);
    }

    @Override
    public int getEndOfRequest() {
        return(endOfRequest);
    }

    @Override
    public int getStartOfNextRequest() {
        // Never changed from 0 in this class.
        return(startOfNextRequest);
    }

    @Override
    public String validate() {
        return(message);
    }

    @Override
    public void configure(String config) {
        // no-op
    }
}
