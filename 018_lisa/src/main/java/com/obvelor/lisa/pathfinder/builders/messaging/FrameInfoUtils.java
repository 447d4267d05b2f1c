package com.obvelor.lisa.pathfinder.builders.messaging;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import javax.jms.Destination;
import javax.jms.Message;

public class FrameInfoUtils {
	/**
	 * Shared builders; each call to getFrameInfo builds a fresh tree.
	 */
	private static final JmsFrameInfoBuilder jmsFrameInfoBuilder = new JmsFrameInfoBuilder();
	private static final IbmMqFrameInfoBuilder ibmMqFrameInfoBuilder = new IbmMqFrameInfoBuilder();
	
    public static FrameInfo<Message, Destination> getJmsFrameInfo(AssetContext context, TransactionFrame frame) {
        return jmsFrameInfoBuilder.getFrameInfo(context, frame);
    }
    
    public static FrameInfo<MQMessage, MQQueue> getIbmMqFrameInfo(AssetContext context, TransactionFrame frame) {
        return ibmMqFrameInfoBuilder.getFrameInfo(context, frame);
    }
    
    /*
     * Follows the duplicate producer chain and returns its last node, or the given node if it has none.
     * A duplicate producer is an enclosing send node carrying the same message instance.
     */
    public static <M, D> FrameInfo<M, D> getRootDuplicateProducer(FrameInfo<M, D> fi) {
        // Null in, null out, so callers can pass an unset producer.
        if(fi == null) return null;
        final FrameInfo<M, D> dp = fi.getDuplicateProducer();
        return dp == null ? fi : getRootDuplicateProducer(dp);
    }

    /*
     * Follows the duplicate consumer chain and returns its last node, or the given node if it has none.
     * A duplicate consumer is a nested receive node carrying the same message instance.
     */
    public static <M, D> FrameInfo<M, D> getRootDuplicateConsumer(FrameInfo<M, D> fi) {
        if(fi == null) return null;
        final FrameInfo<M, D> dp = fi.getDuplicateConsumer();
        return dp == null ? fi : getRootDuplicateConsumer(dp);
    }
    
}
