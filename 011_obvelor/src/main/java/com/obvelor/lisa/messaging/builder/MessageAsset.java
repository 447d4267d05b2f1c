package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

/**
 * An asset that represents a message that can be written as a producer or consumer.
 * 
 * @param <C>	the asset producer or consumer class.
 */
public interface MessageAsset<C> extends Asset<C> {

    /**
     * Write part of a test by producing a message to this asset.
     * @param context
     * @param producerNode
     * @param dsParams
     * @param parameters
     */
    void writeToTestNodeAsProducer(
            AssetContext context, 
            TestNode producerNode,
            ParameterList dsParams,
            ParameterList parameters) throws LisaException ;

    
    /**
     * Write part of a test by consuming a message from this asset.
     * @param context
     * @param consumerNode
     * @param dsParams
     * @param parameters
     */
    void writeToTestNodeAsConsumer(
            AssetContext context,
            TestNode consumerNode,
            ParameterList dsParams,
            ParameterList parameters) throws LisaException;
    
    
    /**
     * Returns the asset that this message is sent to.
     */
    Asset<?> getDestinationAsset();
    
    
    /**
     * Returns the asset that replies to this message are sent to.
     */
    Asset<?> getReplyToAsset();
    

    /**
     * Sets the payload for this message.
     * @param payload
     */
    void setPayload(Object payload);
    

    /**
     * Returns the payload of this message.
     */
    Object getPayload();


    /**
     * 
     * @return the TestNode as consumer for the specified dest asset in Async
     */
    TestNode createAsyncConsumerTestNode();


	/**
	 * Whether the message's asset is temporary, as with a temporary reply destination.
	 */
	boolean isTemp();

	boolean isConsumer();

	boolean isProducer();
	
	/**
	 * Marks the message as a request, or otherwise a response; a Boolean so null can be passed.
	 */
	void setRequest(Boolean request);
	
	void setIndex(Integer idx);

	/**
	 * Compares this asset with a message object, which may be of another type, instead of relying
	 * on equals.
	 */
	boolean equalsMessage(Object message);

	default Asset<?> getSessionAsset() {
		return null;
	}

	default void writeAssert(AssetContext context, TestNode assertStep, String targetStep) {
	}
}
