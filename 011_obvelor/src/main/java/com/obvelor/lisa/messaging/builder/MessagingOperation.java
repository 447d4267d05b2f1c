package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.PortableOperation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.test.LisaException;

import java.io.PrintWriter;

import javax.annotation.Nullable;

/**
 * MessagingOperation describes an operation in a Messaging allowed with respect to a destination.
 *
 * @param <M> Message type.
 * @param <D> Destination asset type.
 */
public interface MessagingOperation<M, D> extends PortableOperation<M>, RuntimeOperation<M> {
    @NonNls
	final public String TAG_MESSAGE      = "Message";

    /**
     * Specification of the destination, as opposed to the destination asset resolved at run time.
     */
    public SpecAsset<D> getDestinationSpec();

    /** DestinationAsset loaded at run time.*/
	public Asset<? extends D> getDestinationAsset();
	public void setDestinationAsset(Asset<? extends D> destinationAsset);

   /** Destination asset or asset from which destination asset is generated OR for JmsProducer use MessageProducer asset as main asset. */
	public Asset<?> getMainAsset();

	/**
	 * Set message payload object from the desktop asset composer. Generally a String for
	 * plain text messages and a byte[] for binary messages.
	 *
	 * @param context the asset context
	 * @param payload the new payload Object to convert to a more specific protocol dependent object.
	 */
	public void setMessagePayload(AssetContext context, Object payload);
	/** Object as currently cached by desktop AssetComposer in memory.*/
	public Object getMessagePayload();

	/** Is this asset to be used as a prototype for a (temporary queue/topic for transient use within a test case)? */
	public boolean isTemp();

    /**
     * Name shown for this operation.
     */
    public void setName(String name);

    /** Does this operation send a message? */
    public boolean isSend();
    /** Does this operation receive a message? */
    public boolean isReceive();

    /** Sets whether or not the out-going message for this operation will be a response. */
    public void setIsResponse(boolean isResponse);
    /** Returns true if this operation represents (will represent out-going message) a response. */
    public boolean isResponse();
	/** Has setIsResponse() been called? */
	public boolean isResponseIsSet();

    /**
     * Name used when this operation is written to Pathfinder XML.
     */
    public String getPathfinderName();
    /**
     * Write this operation to the Pathfinder XML.
     * @param context AssetContext.
     * @param writer PrintWriter.
     * @param request M as returned by
     *        RequestResponseInfo.getRequests() or getResponses().
     *        appropriately.
     * @param payload message payload.
     */
    public void writeToPathfinderXml(AssetContext context, PrintWriter writer, @Nullable M request, Payload<? extends M> payload) throws LisaException;




    /**
     * Message payload sent or expected by this operation.
     */
    public Payload<? extends M> getMessage();
    public void setMessage(Payload<? extends M> message);

    /**
     * Link any Assets the tools would automatically add to the configuration
     * to the message.
     *
     * @param so SpecOperation with assets resolved.
	 */
    public void linkAutomaticAssets(SpecOperation<M, ? extends MessagingOperation<M, D>> so);
	
	/**
	 * @return a clone of ourselves, set as a send operation.
	 */
    public MessagingOperation<M, D> toSendOperation();
	/**
	 * @return a clone of ourselves, set as a receive operation.
	 */
    public MessagingOperation<M, D> toReceiveOperation();

    /** Asset for JMSReplyTo locator. Has use only as reference to Asset when writing out, never used with JMS API directly. */
    public Asset<? extends D> getReplyToAsset();
    /** Asset for JMSReplyTo locator. Has use only as reference to Asset when writing out, never used with JMS API directly. */
    public void setReplyToAsset(Asset<? extends D> jmsReplyToAsset);

    /**
     * Marks whether the reply-to asset was filled in automatically rather than chosen explicitly,
     * as buildJmsRequestResponseInfo does when there is one response.
     */
    public void setReplyToAssetAutomatic(boolean replyToAssetAutomatic);

    /**
     * When used on a send operation, work will commence but not necessarily complete before
     * the next node starts.
     * <br/>State variables always have the last value written prior to completion of the thread. 
     * 
     * @param isDelayed whether or not to allow asynchronous return
     */
    public void setDelayed (boolean isDelayed);
    
    
	/**
	 * Compare object identity rather than payload with another MessagingOperation.
	 * @param object MessagingOperation to compare with.
	 */
	public boolean equalsInstance(Object object);
	
	/**
	 * Compare only message payload with another object.
	 * @param object MessagingOperation to compare with.
	 * @return whether the payloads are equal.
	 */
	public boolean equalsPayload(Object object);
}
