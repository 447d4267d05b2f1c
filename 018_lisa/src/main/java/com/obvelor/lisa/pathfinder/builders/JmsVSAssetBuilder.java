/*
 * Converts each recorded JMS frame into a virtual-service transaction. It reuses the shared
 * request/response pairing from JmsSupport and the generic messaging conversion in
 * MessagingSupport.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import javax.jms.Destination;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class JmsVSAssetBuilder extends AbstractVSAssetBuilder {

    private static final Log log = LogFactory.getLog(JmsVSAssetBuilder.class);
    private AssetContext assetContext = MessagingModelUtils.newPathfinderProAssetContext();

    public JmsVSAssetBuilder() {
        super(false, false, true);
    }

    @Override
    protected Transaction toTransaction(TransactionFrame frame) {
        // Built outside the try, so a runtime failure while pairing propagates instead of being
        // logged.
        RequestResponseFrameInfo<Message, Destination> rri = JmsSupport.getRequestResponseFrameInfo(assetContext, frame);
        try {
            return MessagingSupport.toTransaction(assetContext, rri, null);
        } catch (LisaException e) {
            log.error("Unable to create VSE transaction from transaction frame: " + e.getMessage(), e);
            // A conversion failure is logged and the frame yields null instead of aborting the
            // build.
            return null;
        }
    }
}
