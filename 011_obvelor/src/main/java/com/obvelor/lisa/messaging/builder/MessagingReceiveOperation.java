package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiver;
import com.obvelor.lisa.messaging.async.AsyncMessageSource;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * A messaging receive operation gets a message from a queue or subscription.
 *
 * @param <M> Message type.
 * @param <D> Destination type.
 */
public interface MessagingReceiveOperation<M, D> extends MessagingOperation<M, D> {
	/**
	 * XML tag names for the asynchronous receive settings.
	 */
	@NonNls
	public static final String TAG_ASYNC = "Async";
	@NonNls
	public static final String TAG_ASYNCQUEUE = "AsyncQueue";
	@NonNls
	public static final String TAG_TIMEOUT = "Timeout";
	@NonNls
	public static final String TAG_PREPAREONLY = "PrepareOnly";
	
	/**
	 * The latency property key is built as prefix + name + suffix, for example
	 * "lisa.Response.last.msg.latency" for a node named Response.
	 */
	@NonNls
	public static final String PROP_LATENCY_PREFIX = "lisa.";
	@NonNls
	public static final String PROP_LATENCY_SUFFIX = ".last.msg.latency";


	/**
	 * Sets up the receive, for example the consumer, without waiting for a message.
	 */
	public void executePrepareOnly(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException;
	public boolean isPrepareOnly();
	
    /**
     * Limits how long a listener may stay alive, using the given runtime scope.
     */
    public void setListenerMaxRuntimeScope(AssetContext context, RuntimeScope runScope);
    
    /**
     * Releases receive resources. testExec may be null.
     */
    public void   executeCleanUp         (AssetContext context, @Nullable TestExec testExec, ProgressCallback progress);

    /**
     * Get the configured AsyncQueue asset.
     *
     * @return Asset.
     */
    public Asset<? extends AsyncMessageReceiver<M, D>> getAsyncReceiverAsset();

    /**
     * Set the AsyncQueue asset.
     *
     * @param asyncReceiver Asset for AsyncQueue.
     */

    public void setAsyncReceiverAsset(Asset<? extends AsyncMessageReceiver<M, D>> asyncReceiver);
    
    /** 
     * Configured subscription asset AsyncSubscription reads from. This ref the <code>DestinationAsset</code>
     * of the <code>MessageConsumer</code> referred to by the asynchronous receive node.
     */
	public Asset<? extends AsyncMessageSource<M, D>> getAsyncListenerAsset();

	
    /**
     * Receive timeout, in milliseconds.
     */
    public void setTimeout(long millis);
}
