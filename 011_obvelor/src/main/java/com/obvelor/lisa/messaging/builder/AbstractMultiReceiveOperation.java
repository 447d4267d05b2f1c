package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecAssetMap;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecOperationMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.LisaMessagingOperationException;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.payload.MessagePayload;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageControlImpl;
import com.obvelor.lisa.messaging.async.AsyncMessageForwarderAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiver;
import com.obvelor.lisa.messaging.async.AsyncMessageReceiverStoreAsset;
import com.obvelor.lisa.messaging.async.AsyncMessageStore;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.KeyValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An abstract implementation of a receive operation that receives messages on multiple
 * destinations simultaneously. Subclasses are responsible for returning the correct
 * <code>MessagingReceiveOperation</code> implementation.
 *
 * @param <M> The message type this operation works on.
 * @param <D> The destination type this operation works on.
 * @param <O> The type of the embedded <code>MessagingReceiveOperation</code>.
 */
public abstract class AbstractMultiReceiveOperation
		<M, D, O extends MessagingReceiveOperation<M, D>> 
		extends AbstractRuntimeOperation<M> implements MessagingReceiveOperationContainer<M, D> {
	private static final Log logger = LogFactory.getLog(AbstractMultiReceiveOperation.class);

	/**
	 * The tag for the Receive Operations spec operation map.
	 */
	@NonNls public static final String TAG_RECEIVE_OPS = "ReceiveOps"; //$NON-NLS-N$
	
	/**
	 * The tag for the Destination Map spec map.
	 */
	@NonNls public static final String TAG_REPLYTO_DEST_MAP = "ReplyToMap"; //$NON-NLS-N$
	
	/**
	 * The tag for the receive operation's timeout.
	 */
	@NonNls public static final String TAG_TIMEOUT = "Timeout"; //$NON-NLS-N$
	
	/**
	 * The tag for the async vs. non-concurrency flag value.
	 */
	@NonNls public static final String TAG_USEASYNC = "UseAsync"; //$NON-NLS-N$
	
	/**
	 * The tag for the Receiver Data spec operation map value.
	 */
	@NonNls public static final String TAG_RECEIVER_DATA = "ReceiverData"; //$NON-NLS-N$
	
	/**
	 * The tag for the Receive Operation spec operation value.
	 */
	@NonNls public static final String TAG_RECEIVER_OPERATION = "ReceiveOperation"; //$NON-NLS-N$
	
	/**
	 * The tag for the Correlation Scheme spec operation value.
	 */
	@NonNls public static final String TAG_CORRELATION_SCHEME = "CorrelationScheme"; //$NON-NLS-N$
	
	/**
	 * The tag for the Reply To Destination spec asset map key.
	 */
	@NonNls public static final String TAG_REPLYTO_DEST = "ReplyToDest"; //$NON-NLS-N$
	
	/**
	 * Hidden state property to hold the async message control object.
	 */
	@NonNls public static final String STATE_PROP_ASYNCCONTROL = "lisa.hidden.async.control"; //$NON-NLS-N$
	
	/**
	 * The timeout length of the operation in seconds (default: 0).
	 */
	public static final SpecPayload<Long> FIELD_SPEC_TIMEOUT = new SpecSimplePayload.LongSpec(TAG_TIMEOUT,
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.3"),  //$NON-NLS-N$
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.4"),  //$NON-NLS-N$
			Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl(
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5"),   //$NON-NLS-N$
					ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.9"), 0L)); //$NON-NLS-N$
	
	/**
	 * If false and there is only one enabled receive operation, handle operation synchronously.
	 * Otherwise, handle operation asynchronously (default: true).
	 */
	public static final SpecPayload<Boolean> FIELD_SPEC_USEASYNC = new SpecSimplePayload.BooleanSpec(TAG_USEASYNC,
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.1"),  //$NON-NLS-N$
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.10"),  //$NON-NLS-N$
			Spec.CATEGORY_ADVANCED, new FieldValueSpecImpl("Default", "Default", Boolean.TRUE)); //$NON-NLS-N$ //$NON-NLS-N$
	
	/**
	 * The key specification for the Destination Map.
	 */
	public static final AbstractSpecImpl REPLYTO_DESTINATION_MAP_KEY_SPEC = new AbstractSpecImpl(
			ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"), //$NON-NLS-N$
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.7"), //$NON-NLS-N$
			Spec.CATEGORY_BASIC);
	
	/**
	 * The value specification for the Destination Map.
	 */
	public static final AbstractSpecImpl REPLYTO_DESTINATION_VALUE_SPEC = new AbstractSpecImpl(
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.8"), //$NON-NLS-N$
			ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.9"), //$NON-NLS-N$
			Spec.CATEGORY_BASIC);

	/**
	 * The destination spec template.
	 */
	private final SpecAsset<D> destinationSpec;
	
	/**
	 * The template receive operation.
	 */
	private final SpecOperation<M, O> operationSpec;
	
	/**
	 * The default correlation scheme <code>Operation</code>'s reference.
	 */
	private final SpecOperation<M, ClientCorrelationScheme<M>> correlationSchemeSpec;

	/**
	 * The optional async message receiver asset reference.
	 */
	private final SpecAsset<AsyncMessageReceiver<M, D>> asyncReceiverSpec;
	
	/**
	 * The timeout length of the operation in seconds (default: 0).
	 */
	private final SpecPayload<Long> timeout = FIELD_SPEC_TIMEOUT.cloneMetaData();
	
	/**
	 * If false and there is only one enabled receive operation, handle operation synchronously.
	 * Otherwise, handle operation asynchronously (default: true).
	 */
	private final SpecPayload<Boolean> useAsync = FIELD_SPEC_USEASYNC.cloneMetaData();
	
	/**
	 * The map of receive operations to use.
	 */
	private final SpecOperationMap<M, ReceiverData<M, D, O>> opMap;

	/**
	 * A map of expected response operation names to reply-to destination assets.
	 */
	private final SpecAssetMap<D> replyToMap;
	
	/**
	 * If true, this operation is for preparing only (transient).
	 */
	private transient boolean prepare;
	
	public AbstractMultiReceiveOperation(SpecAsset<D> destinationSpec,
			SpecOperation<M, O> operationSpec,
			SpecOperation<M, ClientCorrelationScheme<M>> correlationSchemeSpec,
			SpecAsset<AsyncMessageReceiver<M, D>> asyncReceiverSpec) {
		this.destinationSpec = destinationSpec.cloneMetaData();
		this.operationSpec = operationSpec.cloneMetaData();
		this.correlationSchemeSpec = correlationSchemeSpec.cloneMetaData();
		this.asyncReceiverSpec = asyncReceiverSpec.cloneMetaData();
		opMap = new SpecOperationMap<M, ReceiverData<M, D, O>>(TAG_RECEIVE_OPS,
		    		ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.0"), //$NON-NLS-N$
			    	ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.1"), //$NON-NLS-N$
					Spec.CATEGORY_BASIC) {
		    		public String generateKey(AssetContext ctx,
					SpecOperationMap.TemplateEntry<M, ReceiverData<M, D, O>> specParam,
					SpecOperation<M, ReceiverData<M, D, O>> parameter, int editorMapSize) {
				// Each new entry is offered the default key followed by the current map size.
				return "Receiver " + editorMapSize; //$NON-NLS-N$
			}};
		opMap.setAllowCustomKeys(true);
		opMap.addTemplate(new SpecOperation<M, ReceiverData<M, D, O>>(TAG_RECEIVER_DATA, getType(),
				ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.2"),  //$NON-NLS-N$
				ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.3"), //$NON-NLS-N$
				Spec.CATEGORY_BASIC, ReceiverData.class) {
			protected ReceiverData<M, D, O> createNewInstance() {
				return new ReceiverData<M, D, O>(operationSpec, correlationSchemeSpec);
			}});
		replyToMap = new SpecAssetMap<D>(TAG_REPLYTO_DEST_MAP, 
				ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.4"), //$NON-NLS-N$
				ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveOperation.str.5"),  //$NON-NLS-N$
				Spec.CATEGORY_ADVANCED) {
		    		public String generateKey(AssetContext ctx,
					SpecAssetMap.TemplateEntry<D> replyAsset, SpecAsset<D> parameter, int editorMapSize) {
				return "Response"; //$NON-NLS-N$
			}};
		replyToMap.setAllowCustomKeys(true);
		replyToMap.addTemplate(this.destinationSpec);
		replyToMap.setKeySpec(REPLYTO_DESTINATION_MAP_KEY_SPEC);
		replyToMap.setValueSpec(REPLYTO_DESTINATION_VALUE_SPEC);
		setRuntimeScope(RuntimeScope.MODEL);
	}
	
	/**
	 * Is the provided destination asset a temporary asset?
	 * 
	 * @param asset The asset in question.
	 * @return True if the asset is a temporary asset.
	 */
	protected abstract boolean isTemp(Asset<? extends D> asset);
	
	/**
	 * Waits for a message to arrive on the async message store.
	 * 
	 * @param ctx The execution context.
	 * @param exec The test execution structure.
	 * @param store The async message store to wait on.
	 * @param timeout The timeout in milliseconds.
	 * @param asyncControl The async message control, or null if there is no test execution.
	 * @param progFeedback The progress status callback.
	 * @return The received message.
	 * @throws LisaException Thrown if there is an issue receiving the message.
	 */
	protected abstract M waitForMessage(AssetContext ctx, TestExec exec, AsyncMessageStore<M, D> store, Long timeout,
			AsyncMessageControl<M, D> asyncControl, ProgressCallback progFeedback) throws LisaException;
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.operation.Operation#setIsResponse(boolean)
	 */
	public void setIsResponse(boolean isResponse) {
		for (String key: opMap.getKeys()) {
			ReceiverData<M, D, O> rd = opMap.getValue(key);
			rd.getReceiveOperation().setIsResponse(isResponse);
		}
	}

	/**
	 * Sets the spec to use as the key of the operation map.
	 * 
	 * @param keySpec The key spec to use.
	 */
	public void setOperationMapKeySpec(Spec keySpec) {
		opMap.setKeySpec(keySpec);
	}
	
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return Arrays.<SpecParameter<?, ?>>asList(new AbstractSpecParameterImpl[] {timeout, opMap, replyToMap, asyncReceiverSpec, useAsync, runtimeScope});
	}
	
	@Override
	public List<? extends SpecParameter<?, ?>> getSpecParameters() {
		return super.getSpecParameters();
	}

	/**
	 * Gets the timeout in seconds.
	 *
	 * @return The timeout value.
	 */
	public long getTimeout() {
		return timeout.getValueInstance().longValue();
	}

	/**
	 * Sets the timeout value in seconds.
	 *
	 * @param timeout The timeout value.
	 */
	public void setTimeout(long timeout) {
		this.timeout.setValueInstance(Long.valueOf(timeout));
	}
	
	/**
	 * Gets the spec object holding the timeout value.
	 * 
	 * @return The timeout spec.
	 */
	public SpecPayload<Long> getTimeoutSpec() {
		return timeout;
	}

	/**
	 * Sets whether to use the receive operation asynchronously, though this only applies
	 * if there is only one single receive operation set.
	 * 
	 * @param async If true, use the receive operation asynchronously.
	 */
	public void setAsync(boolean async) {
		useAsync.setValueInstance(Boolean.valueOf(async));
	}
	
	/**
	 * Retrieves a receive operation instance.
	 * 
	 * @param replyToName The specified replyToName.
	 * @return The receive operation for this map key, or null if there is none.
	 */
	public MessagingReceiveOperation<M, D> getReceiveOperation(String replyToName) {
		SpecOperation<M, ReceiverData<M, D, O>> sr = opMap.getSpecParameter(replyToName);
		return sr == null ? null : sr.getValue().getReceiveOperation();
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.operation.AbstractRuntimeOperation#getEditorPlugin(com.obvelor.lisa.asset.AssetContext, boolean)
	 */
	protected PayloadEditorPlugin getEditorPlugin(final AssetContext ctx, boolean ro) {
		SpecPayloadEditorPluginImpl ret = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(ctx, ro);
		ret.getRuleSet().appendDisplayRule(new GridDisplayRule() {
			public GridDisplayMode getDisplayMode(SpecParameter<?, ?> p, SpecParameterContainer con,
					@Nullable GridDisplayMode res) {
				// Timeout, PrepareOnly and the spec runtime scope are hidden only for parameters
				// owned by containers other than this class, such as the embedded receive
				// operations, because this class supplies those values itself.
				if (!(con instanceof AbstractMultiReceiveOperation)) {
					if (TAG_TIMEOUT.equals(p.getTag()) || "PrepareOnly".equals(p.getTag()) //$NON-NLS-N$
							|| RuntimeScope.SPEC.getTag().equals(p.getTag())) {
						return GridDisplayMode.NONE;
					}
				}
				if("AsyncQueue".equals(p.getTag())){ //$NON-NLS-N$
					return GridDisplayMode.NONE;
				}
				// preserve previous indication
				if (res == GridDisplayMode.NONE) {
					return res;
				}
				if (destinationSpec.getTag().equals(p.getTag())) {
					return GridDisplayMode.COMPACT;
				}
				if (opMap.getTag().equals(p.getTag()) || TAG_REPLYTO_DEST_MAP.equals(p.getTag()) || p instanceof SpecOperation) {
					return GridDisplayMode.EMBEDDED;
				}
				return res;
			}});
		return ret;
	}

	/**
	 * Adds a receive operation to the operation map.
	 * 
	 * @param replyToName The specified replyToName.
	 * @param receiveOp The receive operation.
	 * @param correlationScheme The correlation scheme to use (may be null).
	 */
	public void addReceiveOperation(String replyToName, O receiveOp, @Nullable ClientCorrelationScheme<M> correlationScheme) {
		ReceiverData<M, D, O> rd = new ReceiverData<M, D, O>(operationSpec, correlationSchemeSpec);
		rd.setReceiveOperation(receiveOp);
		rd.setCorrelationScheme(correlationScheme);
		opMap.setValue(replyToName, rd);
	}
	
	/**
	 * Gets the names for all receive operations.
	 * 
	 * @return All available names.
	 */
	public Set<String> getReceiveOperationNames() {
		return opMap.getKeys();
	}

	/**
	 * Gets the list of available receive operations.
	 * 
	 * @return All available operations.
	 */
	public List<O> getReceiveOperations() {
		List<O> ret = new ArrayList<O>(opMap.size());
		for (KeyValuePair<SpecOperationMap.TemplateEntry<M, ReceiverData<M, D, O>>, SpecOperation<M, ReceiverData<M, D, O>>> entry:
				opMap.getMapList()) {
			// Reads the receive operation directly from each entry's spec, disabled entries
			// included.
			ret.add(entry.getValue().getOperation().receiveOperation.getOperation());
		}
		return ret;
	}
	
	/**
	 * Adds a replyToOperation-to-replyToAsset mapping to the reply-to map.
	 * 
	 * @param replyToOperationName The replyToOperation name.
	 * @param replyToDestinationAsset The replyToAsset.
	 */
	public void addReplyToMapping(String replyToOperationName, Asset<? extends D> replyToDestinationAsset) {
		replyToMap.setValue(replyToOperationName, replyToDestinationAsset);
	}

	/**
	 * Gets the receiver data for a receive operation.
	 * 
	 * @param replyToName The specified replyToName.
	 * @return The receiverData to use.
	 */
	public ReceiverData<M, D, O> getReceiverData(String replyToName) {
		return opMap.getValue(replyToName);
	}
	
	/**
	 * Gets the async message receiver to use (could be null)
	 * 
	 * @return The async message receiver asset, or null if not setup or needed.
	 */
	public AsyncMessageReceiverStoreAsset<M, D> getAsyncAsset() {
		// Synchronous receiving is used only when async is switched off and exactly one operation
		// is enabled. Otherwise a store asset is created on first use and kept in
		// asyncReceiverSpec, so later calls return the same instance.
		if (!useAsync.getValueInstance() && hasOneEnabledReceiveOperation()) {
			return null;
		}
		if (asyncReceiverSpec.getValue() == null) {
			asyncReceiverSpec.setValue(new AsyncMessageReceiverStoreAsset<M, D>());
		}
		
		AsyncMessageReceiverStoreAsset<M, D> result = (AsyncMessageReceiverStoreAsset<M, D>)asyncReceiverSpec.getValue();
		return result;
	}
	
	/**
	 * @return True if there is only one enabled receive operation.
	 */
	@SuppressWarnings("unchecked")
	public boolean hasOneEnabledReceiveOperation() {
		// Counts enabled entries and stops as soon as a second one is found. An empty map, or one
		// where every entry is disabled, returns false.
		int count = 0;
		for (String key: opMap.getKeys()) {
			SpecOperation<M, ReceiverData<M, D, O>> rd = opMap.getSpecParameter(key);
			if (!rd.isDisabled()) {
				++count;
				if (count > 1) {
					return false;	// early out
				}
			}
		}
		return count == 1;
	}
	
	/**
	 * Gets the first enabled receive operation spec data parameter.
	 * 
	 * @return The receiver data of the first enabled receive operation, or null if there is none.
	 */
	public ReceiverData<M, D, O> getFirstEnabledReceiverData() {
		for (String key: opMap.getKeys()) {
			SpecOperation<M, ReceiverData<M, D, O>> rd = opMap.getSpecParameter(key);
			if (!rd.isDisabled()) {
				return rd.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Gets the first enabled receive operation.
	 * 
	 * @return The first enabled receive operation.
	 */
	protected O getFirstEnabledReceiveOperation() {
		ReceiverData<M, D, O> rd = getFirstEnabledReceiverData();
		return rd == null ? null : rd.getReceiveOperation();
	}
	
	/**
	 * In preparation for executing the main execution portion of this 
	 * operation, this method handles the setting of timeouts and setting up async receivers.
	 * 
	 * @param ctx The executing context.
	 * @param exec The overall test execution objects.
	 * @param progFeedback The progress status callback.
	 * @throws LisaException Thrown if there is an issue with execution or evaluation.
	 */
	protected void doPreEvaluate(AssetContext ctx, TestExec exec, ProgressCallback progFeedback) throws LisaException {
		AsyncMessageReceiverStoreAsset<M, D> asr = getAsyncAsset();
		RuntimeScope scope = getRuntimeScope();
		// The runtime scope is raised to at least MODEL and never lowered. The async receiver
		// below is given the same scope.
		if (scope.compareTo(RuntimeScope.MODEL) < 0) {
			scope = RuntimeScope.MODEL;
			setRuntimeScope(scope);
		}
		// A null async asset means getAsyncAsset found useAsync false and exactly one enabled
		// operation, so getFirstEnabledReceiveOperation cannot return null on this path.
		if (asr == null) {
	    		// synchronous message receiving (only allowed if there is only one enabled receive operation)
	    		MessagingReceiveOperation<M, D> ro = getFirstEnabledReceiveOperation();
	    		// Clears any receiver left over from an earlier async run, so the operation
	    		// receives synchronously with the timeout set next.
	    		ro.setAsyncReceiverAsset(null);		// make sure operation is not still in async mode
	    		ro.setTimeout(getTimeout());
		} else {
			AssetUtils.getAssetInfo(asr).setRuntimeScope(scope);	// also ensure async receiver has correct runtime scope
			// This checks the size of the whole map, disabled entries included. With exactly one
			// entry, that operation is attached straight to the shared receiver. With two or more,
			// each enabled one gets its own forwarder instead.
			if (opMap.size() == 1) {
				// if we have only one receive operation, go ahead and set it up to receive async without a forwarder
				MessagingReceiveOperation<M, D> ro = getFirstEnabledReceiveOperation();
				if (ro != null) {
					ro.setAsyncReceiverAsset(asr);
				}
			} else {
				// we must provide each individual operation its own async receiver asset so it can match using the
				// unique correlation scheme they all have
				for (SpecOperation<M, ReceiverData<M, D, O>> sr : opMap.getSpecParameters()) {
					if (sr.isDisabled()) {
						continue;
					}
					MessagingReceiveOperation<M, D> ro = sr.getValue().getReceiveOperation();
					// Each enabled operation gets its own forwarder so it can match messages with
					// its own correlation scheme. The forwarder is registered with the receiver so
					// the two are closed together.
					AsyncMessageForwarderAsset<M, D> fa = new AsyncMessageForwarderAsset<M, D>();
					ro.setAsyncReceiverAsset(fa);
					asr.addMessageSourceAsset(fa); // add forwarders to be closed together with the receiver later
				}
			}
		}
	}
	
	/**
	 * Executes the receive operation in a prepare-only mode, where only time-consuming
	 * initialization tasks are executed (such as connecting to destinations).
	 * 
	 * @param ctx The execution context.
	 * @param exec The test execution structure.
	 * @param progFeedback The execution progress callback.
	 * @throws LisaException Thrown if there is an issue of any kind.
	 */
	public void executePrepareOnly(AssetContext ctx, TestExec exec, ProgressCallback progFeedback) throws LisaException {
		// The flag is reset in the finally block, so a failed prepare run does not leave later
		// executions in prepare-only mode.
		prepare = true;
		try {
			execute(ctx, exec, progFeedback);	
		} finally {
			prepare = false;
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.operation.AbstractRuntimeOperation#doExecute(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.test.TestExec, com.obvelor.lisa.asset.ProgressCallback)
	 */
	protected M doExecute(AssetContext ctx, TestExec exec, ProgressCallback progFeedback) throws LisaException {

		AsyncMessageReceiverStoreAsset<M, D> asr = getAsyncAsset();
		AsyncMessageStore<M, D> sq = null;
		
		try {
			// Preparation
			// ===========
			boolean prepped = false;
			// pre-execution preparation for each operation (only things that take longer should be done here)
			ProgressCallback counterProgFeedback = ProgressUtils.wrapCounter(ProgressUtils.wrap(progFeedback, 0, 0.4), opMap.size());
			// Every enabled operation runs its prepare step before any waiting begins. A failure
			// is rethrown with the name of the operation that failed.
			for (SpecOperation<M, ReceiverData<M, D, O>> sr : opMap.getSpecParameters()) {
				if (sr.isDisabled()) {
					continue;
				}
				try {
					MessagingReceiveOperation<M, D> ro = sr.getValue().getReceiveOperation();
					ro.executePrepareOnly(ctx, exec, ProgressUtils.nextCounter(counterProgFeedback));
					prepped = true;
				} catch (LisaException le) {
					throw new LisaMessagingOperationException(le.getMessage(), le, sr.getOperation().getReceiveOperation().getName(), true);
				}
			}
			// Stops after the preparation loop when called through executePrepareOnly, or when
			// every receive operation is disabled so nothing was prepared; in both cases the
			// result is null, and the finally block still closes the store and runs clean-up.
			if (prepare || !prepped) {
				// only prepare was requested or we have no receivers enabled => end execution here
				return null;
			}
		
			// Execution
			// =========
			// If we have an async receiver, wait for a message on its store using the timeout
			M result = null;
			if (asr != null) {
				sq = ctx.getAssetRuntime().openAsset(ctx, asr, ProgressUtils.wrap(progFeedback, 0.4, 0.5));
				// The stored timeout is in seconds and waitForMessage takes milliseconds, so it is
				// scaled here: a value of 30 becomes 30000. The default of 0 passes 0 through
				// unchanged.
				Long longTimeout = timeout.getValueInstance(ctx) * 1000;
				AsyncMessageControl<M, D> asyncControl = exec == null ? null : getAsyncMessageControl(exec);
				result = waitForMessage(ctx, exec, sq, longTimeout, asyncControl, ProgressUtils.wrap(progFeedback, 0.5, 0.7));
			}
			else {
				// no async asset set, perform synchronous operation
				MessagingReceiveOperation<M, D> ro = getFirstEnabledReceiveOperation();
				result = ro.execute(ctx, exec, ProgressUtils.wrap(progFeedback, 0.4, 0.7));
			}
			
			// Determine the replyToOperation
			// ==============================
			// We are going to do our best to determine which receive operation matches the response
			// operation as originally expected.
			if (exec != null) {
				// Both hidden reply-to values are reset on every execution, so a value from an
				// earlier message cannot leak into this one when the new message has no reply-to
				// asset.
				exec.setStateValue("lisa.hidden.replyto.operation", null, false); //$NON-NLS-N$
				exec.setStateValue("lisa.hidden.replyto.operation.name", null, false); //$NON-NLS-N$
				Payload<?> pl = (Payload<?>)exec.getStateValue("LASTRESPONSEPAYLOAD"); //$NON-NLS-N$
				if (pl instanceof MessagePayload<?, ?>) {
					Asset<? extends D> asset = ((MessagePayload<?, D>)pl).getReplyToAsset();
					if (asset != null) {
						// 1. Create a MessagingOperation from the receiveOperation implementation.
						//    We use this operation to do the work of opening the replytoasset, composing
						//    a copy of the message, and placing the message in that asset.
						MessagingReceiveOperation<M, D> crop = null;
						if (asr == null) {
							crop = getFirstEnabledReceiveOperation();
						} else {
							String opName = (String)exec.getStateValue("LASTRESPONSEOPERATIONNAME"); //$NON-NLS-N$
							// With several receivers, the operation that actually answered is
							// looked up by the name recorded in LASTRESPONSEOPERATIONNAME.
							SpecOperation<M, O> so = opMap.getSpecParameter(opName).getValue().receiveOperation;
							crop = (so == null) ? null : so.getOperation();
						}
						if (crop != null) {
							MessagingOperation<M, D> op = crop.toSendOperation();
							// we must undo the runtime scope automatic setting to MODEL because we will be evaluating
							// this operation again here
							restoreOriginalRuntimeScopes(ctx, op);
							op.setDestinationAsset(asset);
							op.evaluate(ctx, exec, ProgressUtils.wrap(progFeedback, 0.7, 0.75));
							op.setIsResponse(true);
							exec.setStateValue("lisa.hidden.replyto.operation", op, false); //$NON-NLS-N$
						}
						
						// 2. Now that we have the effective destination asset, go locate the
						//    match in our internal destination map. If, however we cannot by any 
						//    means figure out what operation name to use, we set it to null.
						String oName = findReplyToOperationName(ctx, exec, ProgressUtils.wrap(progFeedback, 0.75, 0.8), asset);
						if (oName != null) { 
							exec.setStateValue("lisa.hidden.replyto.operation.name", oName, false); //$NON-NLS-N$
						} else {
							exec.setStateValue("lisa.hidden.replyto.operation.name", null, false); //$NON-NLS-N$
						}
					}
				}
			}
			
			return result;
		} finally {
			// Clean up
			// ========
			if (asr != null && sq != null) {
				// close message store if using it
				ctx.getAssetRuntime().closeAsset(ctx, asr, sq, ProgressUtils.wrap(progFeedback, 0.8, 0.9));
			}
			// perform clean up operation
			ProgressCallback counterProgFeedback = ProgressUtils.wrapCounter(ProgressUtils.wrap(progFeedback, 0.9, 1), opMap.size());
			for (SpecOperation<M, ReceiverData<M, D, O>> sr : opMap.getSpecParameters()) {
				if (sr.isDisabled()) {
					continue;
				}
				MessagingReceiveOperation<M, D> ro = sr.getValue().getReceiveOperation();
				ro.executeCleanUp(ctx, exec, ProgressUtils.nextCounter(counterProgFeedback));
			}
		}
	}
	
	/**
	 * Restores all original assets' runtime scope properties by checking the
	 * asset database. Recursively affects the entire structured of contained parameters.
	 * 
	 * @param ctx The execution context.
	 * @param operation The operation to update.
	 * @throws LisaException Thrown if there is an issue with the process.
	 */
	private static void restoreOriginalRuntimeScopes(AssetContext ctx, Operation<?> operation) throws LisaException {
		operation.visitParameters(ctx, new AssetVisitor() {
			public <C> Asset<C> visit(AssetContext ctx, Asset<C> asset) throws LisaException {
				AssetInfo ai = AssetUtils.getAssetInfo(asset);
				AssetInfo old;
				if (ai.getUrl() != null && (old = ctx.getAssetDatabase().getAssetInfo(ctx, ai.getUrl())) != null) {
					ai.setRuntimeScope(old.getRuntimeScope());
				} else {
					// if not found, fall back to the default runtime scope
					ai.setRuntimeScope(RuntimeAsset.DEFAULT_RUNTIME_SCOPE); 
				}
				asset.visitParameters(ctx, this);
				return asset;
			}});
	}

	/**
	 * Gets the AsyncMessageControl from the hidden variable.
	 * If it doesn't exist, then create a new one.
	 * 
	 * @param exec The test status information.
	 * @return The AsyncMessageControl, will never return null.
	 */
	public static <M, D> AsyncMessageControl<M, D> getAsyncMessageControl(TestExec exec) {
		return getAsyncMessageControl(exec, true);
	}
	
	/**
	 * Gets the AsyncMessageControl from the hidden variable.
	 * If it doesn't exist and create is true, then create a new one.
	 * 
	 * @param exec The test status information.
	 * @param create If true, create the object if non-existent.
	 * @return The AsyncMessageControl, or null if it doesn't exist and create is false.
	 */
	@SuppressWarnings("unchecked")
	public static <M, D> AsyncMessageControl<M, D> getAsyncMessageControl
			(TestExec exec, boolean create) {
		// The control is kept in test state, so every operation in one test execution shares the
		// same instance. It is created lazily when create is true.
		AsyncMessageControl<M, D> ret = (AsyncMessageControl<M, D>)exec.getStateValue(STATE_PROP_ASYNCCONTROL);
		if (ret == null && create) {
			ret = new AsyncMessageControlImpl<M, D>();
			exec.setStateValue(STATE_PROP_ASYNCCONTROL, ret);
		}
		return ret;
	}
	
	/**
	 * Gets the name of the reply-to operation matching the reply-to asset of the received message.
	 * This is determined by comparing the specified reply-to assets with the given reply-to asset,
	 * first by asset equality and then by comparing the opened destinations. If no match is found,
	 * the operation name of the first temp reply-to asset is used, if any.
	 * 
	 * @param ctx The execution context
	 * @param exec The test execution structure.
	 * @param prog The progress counter
	 * @param originalReplyToAsset The original replyToAsset associated with the received response message.
	 * @return The operation's key name, or null if none is found.
	 */
	private String findReplyToOperationName(AssetContext ctx, TestExec exec, ProgressCallback prog,
			Asset<? extends D> originalReplyToAsset) {
		// check to make sure 'replyToMap' is set
		Map<String, Asset<? extends D>> destMap = replyToMap.getValue();
		if (destMap == null || destMap.isEmpty()) {
			return null;
		}
		
		// analyze number of entries
		if (destMap.size() == 1) {
			// With a single mapping there is nothing to compare, so its key is returned without
			// opening or evaluating any asset.
			return destMap.keySet().iterator().next();
		}
		else if (destMap.size() > 1) {
			if (prog != null) {
				prog.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.1")); //$NON-NLS-N$
			}
			
			String lastTempOpName = null;
			// Only the first temporary entry in iteration order is remembered, despite the
			// variable name.
			for (Map.Entry<String, Asset<? extends D>> entry: destMap.entrySet()) {
				// remember the first temp operation for comparison later
				if (isTemp(entry.getValue())) {
					lastTempOpName = entry.getKey();
					break;
				}
			}
			
			// if last message was from a temp, use the temp operation if there is one
			if (isTemp(originalReplyToAsset) && lastTempOpName != null) {
				return lastTempOpName;
			}
			
			try {
				// first evaluate all specified reply-to assets
				prog = ProgressUtils.wrapCounter(prog, destMap.size());
				for (Map.Entry<String, Asset<? extends D>> entry: destMap.entrySet()) {
					Asset<? extends D> asset = entry.getValue(); 
					// Each asset is evaluated as a deep clone, and the clone replaces the entry's
					// value in destMap. The spec's stored templates are left unevaluated, but the
					// map returned by replyToMap.getValue is changed.
					asset = asset.deepClone();
					asset.evaluate(ctx, exec, ProgressUtils.nextCounter(prog));
					// update the destMap with the evaluated clone
					entry.setValue(asset);
				}
				
				// since more than one destination, try and locate the replyTo asset
				for (Map.Entry<String, Asset<? extends D>> entry: destMap.entrySet()) {
					Asset<? extends D> asset = entry.getValue();
					// Asset equality is tried first, because it is cheaper than opening
					// destinations.
					if (asset != null && asset.equals(originalReplyToAsset)) {
						return entry.getKey();
					}
				}
				
				Object originalReplyToDestination = null;
				try {
					// match against open destinations and use native equivalence
					for (Map.Entry<String, Asset<? extends D>> entry: destMap.entrySet()) {
						RuntimeAsset<? extends D> asset = (RuntimeAsset<? extends D>)entry.getValue();
						// Temporary assets are skipped because they are not opened here.
						if (isTemp(asset)) {
							// don't try and open temps
							continue;
						}
						
						Object destination = null;
						try {
							// open destinations only on demand
							// open test case's reply to asset first
							if (originalReplyToDestination == null) {
								originalReplyToDestination = ctx.getAssetRuntime().openAsset(ctx, originalReplyToAsset, null);
								if (originalReplyToDestination == null) {
									// if the uri does not evaluate to an existing destination, nothing below will work
									break;
								}
							}
							destination = ctx.getAssetRuntime().openAsset(ctx, asset, null);
							
							// do native equals if there is a remote possibility that they may equal
							if (destination != null && destination.equals(originalReplyToDestination)) {
								return entry.getKey();
							}
						} catch(LisaException le) {
							// ignore exceptions
						} finally {
							if (destination != null) {
								ctx.getAssetRuntime().closeAsset(ctx, asset, destination, null);
							}
						}
					}
				} finally {
					if (originalReplyToDestination != null) {
						ctx.getAssetRuntime().closeAsset(ctx, originalReplyToAsset, originalReplyToDestination, null);
					}
				}
			} catch(LisaException le) {
				if (logger.isDebugEnabled()) {
					logger.debug(le.getMessage(), le);
				}
			}
			if (lastTempOpName != null) {
				// try the temp operation
				return lastTempOpName;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Unable to find a matching response operation name for replyTo destination " //$NON-NLS-N$
						+ AssetUtils.getAssetName(originalReplyToAsset));
				for (Asset<? extends D> a: destMap.values()) {
					logger.debug("Known replyTo destination: " + AssetUtils.getAssetName(a)); //$NON-NLS-N$
				}
			}
			
			// no luck
			return null;
		}
		return null;
	}

	/**
	 * This class holds a receive operation and a correlation scheme.
	 *
	 * @param <M> The message type that this structure operates on.
	 * @param <D> The destination type for the operation.
	 * @param <O> The type of the embedded <code>MessagingReceiveOperation</code>.
	 */
	public static class ReceiverData<M, D, O extends MessagingReceiveOperation<M, D>> extends AbstractSpecOperation<M> {
		
		/**
		 * The template for the receive operation.
		 */
		private final SpecOperation<M, O> receiveOperation;
		
		/**
		 * The scheme to use for answering the request.
		 */
		private final SpecOperation<M, ClientCorrelationScheme<M>> scheme;

		/**
		 * Constructor.
		 * 
		 * @param receiveOperation The default receive operation template.
		 * @param scheme The default correlation scheme.
		 */
		public ReceiverData(SpecOperation<M, O> receiveOperation,
				SpecOperation<M, ClientCorrelationScheme<M>> scheme) {
			this.receiveOperation = receiveOperation.cloneMetaData();
			this.scheme = scheme.cloneMetaData();
		}

		protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
			return Arrays.<SpecParameter<?, ?>>asList(new SpecOperation[] {receiveOperation, scheme});
		}
		
		/**
		 * Sets the receive operation.
		 * 
		 * @param receiveOperation The receive operation to save.
		 */
		public void setReceiveOperation(O receiveOperation) {
			this.receiveOperation.setValue(receiveOperation);
		}
		
		/**
		 * Sets the correlation scheme.
		 * 
		 * @param scheme The scheme to save.
		 */
		public void setCorrelationScheme(ClientCorrelationScheme<M> scheme) {
			this.scheme.setValue(scheme);
		}
		
		/**
		 * Gets the receive operation.
		 * 
		 * @return The receive operation.
		 */
		public O getReceiveOperation() {
			return receiveOperation.getValue();
		}
		
		/**
		 * Gets the correlation scheme.
		 * 
		 * @return The correlation scheme.
		 */
		public ClientCorrelationScheme<M> getCorrelationScheme() {
			return scheme.getValue();
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.obvelor.lisa.asset.operation.Operation#deepClone()
		 */
		public Operation<M> deepClone() {
			// The clone starts from fresh metadata copies; copyTo then copies the values into it.
			ReceiverData<M, D, O> rd = new ReceiverData<M, D, O>(receiveOperation.cloneMetaData(),
					scheme.cloneMetaData());
			return copyTo(rd);
		}
		
		public String getType() {
			// The type is taken from the first type of the receive operation spec.
			return receiveOperation.getTypes().iterator().next();
		}
		
		/**
		 * Keeps the embedded receive operation's name in step with this entry's name.
		 * getReceiveOperation must not be null here.
		 */
		public void setName(String name) {
			super.setName(name);
			getReceiveOperation().setName(name);
		}
	}
}
