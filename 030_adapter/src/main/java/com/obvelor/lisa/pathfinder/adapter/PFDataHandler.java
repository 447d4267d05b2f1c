/*
 * Pushes recorded traffic read from a stream to PathFinder, choosing a path by the
 * case-insensitive input type. For http or https, HTTPPFDataConverter parses the stream into
 * transactions. Each transaction becomes a TransactionFrame through VSToPFConverter and is sent
 * through JMSConsoleClient. For mq, MQPFFrameBuilder builds the frames, and for jms the work goes
 * to JMSPFDataHandler. Errors are logged, not thrown, and the caller gets the IDs of the frames
 * that were sent, which may be an empty list.
 */
package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.VSToPFConverter;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PFDataHandler {
    
    private static final Log log = LogFactory.getLog(PFDataHandler.class);
    
    private InputStream m_inputStream;
    
    private String m_inputDataType;
    
    /**
     * dataType must not be null, because pushToPF calls equalsIgnoreCase on it before anything
     * else.
     */
    public PFDataHandler(InputStream inputStream, String dataType) {
        m_inputStream = inputStream;
        m_inputDataType = dataType;        
    }

    /**
     * Push to pf.
     * 
     * @return transactions pushed to PF
     */
    public List<String> pushToPF() {
        List<String> transactionIds = new ArrayList<String>();
        // "HTTPS" and "https" both take this branch, and the type string is passed on unchanged to
        // the converter.
        if (m_inputDataType.equalsIgnoreCase("http") ||
                m_inputDataType.equalsIgnoreCase("https")) {
            InputStreamReader reader = new InputStreamReader(m_inputStream);
            AbstractPFDataConverter converter = new HTTPPFDataConverter(reader, m_inputDataType);
            try {
                // A non-zero result from convert counts as failed input, so the method returns an
                // empty list before anything is sent.
                if (converter.convert() != 0) {
                    log.error(ModulePathfinder.resources.get("pathfinder.adapter.bad.input.data"));
                    return transactionIds;
                }
            } catch (ParseException e) {
                log.error(ModulePathfinder.resources.get("pathfinder.adapter.bad.input.data"), e);
                return transactionIds;
            }
            
            // Transactions are walked from getFirstTransaction through getNextTransaction until
            // null is returned.
            AbstractPFDataConverter.PFTransaction pfTransaction = converter.getFirstTransaction();
            while (pfTransaction != null) {
                TransactionFrame frame =
                    VSToPFConverter.toTransactionFrame(
                            pfTransaction.getSource(),
                            pfTransaction.getModelData(),
                            pfTransaction.getRequest(),
                            pfTransaction.getResponses(),
                            pfTransaction.getTimeDelta());
                // A transaction that yields no frame is logged and skipped, and the loop goes on
                // with the next one.
                if (frame != null) {
                    try {
                        JMSConsoleClient.sendClientTransaction(frame);
                        // The ID is added only after a successful send, so a failed send leaves
                        // its frame out of the result while later transactions are still tried.
                        transactionIds.add(frame.getTransactionId());
                    } catch (JMSInvocationException e) {
                        log.error(ModulePathfinder.resources.get("pathfinder.from.vs.companion.error"), e);
                    }
                }
                else {
                    log.info(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.frame.prep.error"));
                }
                pfTransaction = converter.getNextTransaction();
            }
        }
        else if (m_inputDataType.equalsIgnoreCase("mq")) {
            // The MQ result replaces the empty list, so this branch returns exactly what
            // pushToPF_MQ collected.
            transactionIds = pushToPF_MQ();
        } else if (m_inputDataType.equalsIgnoreCase("jms")) {
            JMSPFDataHandler handler = new JMSPFDataHandler(m_inputStream, m_inputDataType);
            try {
                transactionIds.addAll(handler.invoke());
            } catch (ParseException e) {
                // On a parse failure nothing from this handler is added, and the still-empty list
                // is returned.
                log.error(ModulePathfinder.resources.get("pathfinder.adapter.bad.input.data"), e);
            }
        }
        else {
            // An unrecognised type is logged with its value as the message argument, and an empty
            // list is returned.
            log.error(ModulePathfinder.resources.get("pathfinder.adapter.invalid.type", 
                    new String[] {m_inputDataType}));
        }
        
        return transactionIds; 
    }
    
    /**
     * Push to pf_mq.
     *
     * @return transactions pushed to PF
     */
    public List<String> pushToPF_MQ() {
        List<String> transactionIds = new ArrayList<String>();
        MQPFFrameBuilder frameBuilder = new MQPFFrameBuilder(m_inputStream);
        // buildMQFrames has to run before getFransactionList so that the builder's transaction
        // list is filled.
        frameBuilder.buildMQFrames();
        List<PFMQTransaction> transList = frameBuilder.getFransactionList();
        for (int i = 0; i < transList.size(); i++) {
            PFMQTransaction pfTrans = transList.get(i);
            // A null transaction or one without a frame list is logged and skipped, and the
            // remaining transactions are still processed.
            if (pfTrans != null && pfTrans.m_pfFrameList != null) {
                for (int j = 0; j < pfTrans.m_pfFrameList.size(); j++) {
                    try {
                        // Each frame is sent on its own, so one failed send does not stop the
                        // frames after it.
                        JMSConsoleClient.sendClientTransaction(pfTrans.m_pfFrameList.get(j));
                        transactionIds.add(pfTrans.m_pfFrameList.get(j).getTransactionId());
                    } catch (JMSInvocationException e) {
                        log.error(ModulePathfinder.resources.get("pathfinder.from.vs.companion.error"), e);
                    }
                }
            }
            else {
                log.info(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.frame.prep.error"));
            }
        }
        return transactionIds;
    }

}
