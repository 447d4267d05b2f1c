/*
 * Builds a single bundle transaction from one request and one response spec content. The named
 * operation, request body and metadata go into the transaction's own request, along with a
 * computed Content-Length. A new response gets the response body and metadata and a fixed think
 * time. Both are marked non-binary. Any failure is logged and rethrown as SpecStrategyException.
 */
package com.ca.sv.transbundle.strategy;

import com.ca.sv.transbundle.VseBundleTransaction;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of the SpecTransactionProcessor which is the processor which take the request and response and create a VseBundleTransaction.
 */
public abstract class DefaultSpecTransactionProcessor implements SpecTransactionProcessor {
    Logger log = LoggerFactory.getLogger(DefaultSpecTransactionProcessor.class);

    @NonNls
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";

    /**
     * Think time given to every response this processor creates.
     */
    public static final String THINK_TIME = "0";			// default


    @Override
    public VseBundleTransaction createTransaction(String name, SpecTransContent request, SpecTransContent response) {

        VseBundleTransaction vseTxn = null;
        try {
            // Create a new transaction
            Transaction txn = new Transaction();

            Request req = txn.getRequest();

            // A null request body fails at the Content-Length computation and surfaces as
            // SpecStrategyException. The length counts bytes in the platform default charset, so
            // "héllo" counts as 6 under UTF-8, not 5.
            String inMessage = request.getBody();

            //add Operation
            req.setOperation(name);
            // Add the Content-Length of the InMessage to the VSE Transaction Request
            req.getMetaData().put(CONTENT_LENGTH_HEADER, String.valueOf(inMessage.getBytes().length));

            // add the additional request MetaData ..
            if(request.getMetaData() != null) {
                // Request metadata is copied after Content-Length has been set.
                for (Object key: request.getMetaData().keySet()) {
                    String value = request.getMetaData().get(key);
                    req.getMetaData().put((String) key, value);
                }
            }

            // Bodies are always stored as text, never as binary.
            req.setBinary(false);
            req.setBody(inMessage);

            // Unlike the request, which the Transaction supplies, the response is created here and
            // attached afterwards through addResponse.
            Response rsp = new Response();
            String outMessage = response.getBody();

            // No Content-Length is computed for the response; only the metadata it supplies is
            // copied.
            if(response.getMetaData() != null) {
                for (Object key: response.getMetaData().keySet()) {
                    String value = response.getMetaData().get(key);
                    rsp.getMetaData().put((String) key, value);
                }
            }


            rsp.setBinary(false);
            rsp.setBody(outMessage);
            rsp.setThinkTimeSpec(THINK_TIME);

            txn.addResponse(rsp);

            vseTxn =new VseBundleTransaction(txn);

            return vseTxn;
        } catch (Exception ex) {

            // The cause's message is kept in both the log entry and the thrown exception.
            String msg = "Catch exception while creating VseBundleTransaction: "  +  ex.getMessage() ;
            log.error(msg, ex);
            throw new SpecStrategyException(msg, ex);
        }

    }
}
