/*
 * Combines an optional send operation, an optional receive operation and an optional client
 * correlation scheme into one runtime operation. The send and receive wrappers call
 * linkAutomaticAssets on every set, so the send operation can link into the receive operation as
 * soon as both exist. doPostEvaluate stores runPrepareOnly, and doExecute reads it, so
 * post-evaluation must come before execution for the flag to take effect. doExecute prepares the
 * receive operation when flagged and runs the send. It copies the last response into the
 * LASTREQUEST state values and lets the scheme configure the receive side. It then runs the
 * receive and returns the received or the sent message.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Base class for all runtime operations which send a request and receive a reply over
 * the same connection.
 */
public abstract class AbstractSendReceiveOperation<M, D, Q extends MessagingOperation<M,D>, R extends MessagingReceiveOperation<M,D>> 
	extends AbstractRuntimeOperation<M> 
{
	/**
	 * These tags are what AbstractSendReceiveStepEditor matches to place the send operation on the
	 * left and the receive operation and scheme on the right.
	 */
	@NonNls public static final String TAG_SEND_OPERATION = "SendOperation"; //$NON-NLS-1$
	@NonNls public static final String TAG_RECEIVE_OPERATION = "ReceiveOperation"; //$NON-NLS-1$
	@NonNls public static final String TAG_CLIENT_CORRELATION_SCHEME = "ClientCorrelationScheme"; //$NON-NLS-1$


	private final SpecOperation<M,Q> sendOperation;
	private final SpecOperation<M,R> receiveOperation;
	private final SpecOperation<M,ClientCorrelationScheme<M>> scheme;
	/**
	 * Transient, so not kept on serialization; it starts false and only doPostEvaluate sets it.
	 */
	private transient boolean runPrepareOnly;
	
	
	
	/**
	 * The templates are copied into anonymous subclasses whose setValue also relinks assets; the
	 * scheme gets only a metadata clone and has no such hook.
	 */
	public AbstractSendReceiveOperation(final SpecOperation<M,Q> sendOperationTemplate, final SpecOperation<M,R> receiveOperationTemplate, final SpecOperation<M,ClientCorrelationScheme<M>> schemeTemplate) {
		this.sendOperation = new SpecOperation<M,Q>(sendOperationTemplate) {
			@Override
			public synchronized void setValue(Q operation) {
				super.setValue(operation);
				// Relinks after every assignment, including setting null; linking itself proceeds
				// only when both sides are non-null.
				AbstractSendReceiveOperation.this.linkAutomaticAssets();
			}
		};
		this.receiveOperation = new SpecOperation<M,R>(receiveOperationTemplate) {
			@Override
			public synchronized void setValue(R operation) {
				super.setValue(operation);
				AbstractSendReceiveOperation.this.linkAutomaticAssets();
			}
		};
		this.scheme = schemeTemplate.cloneMetaData();
	}
	

	public void setSendOperation(Q sendOp) {
		this.sendOperation.setValue(sendOp);
	}
	

	public Q getSendOperation() {
		return this.sendOperation.getOperation();
	}
	

	public void setReceiveOperation(R receiveOp) {
		this.receiveOperation.setValue(receiveOp);
	}
	

	public R getReceiveOperation() {
		return this.receiveOperation.getOperation();
	}
	

	/**
	 * Allow participating asset operations to link specific parameters in the 
	 * 	other operations (e.g. allow the product-specific send operation to 
	 * 	apply any transient properties to the receive operation prior to 
	 * 	execution, for use in specific asset editors)
	 */
	protected void linkAutomaticAssets() {
		// With either operation missing nothing is linked, so setting send then receive links
		// once, on the second set.
		if ((this.sendOperation.getValue() != null) && (this.receiveOperation.getValue() != null))
			this.sendOperation.getValue().linkAutomaticAssets(this.receiveOperation);
	}
	
	
	/**
	 * Unlike the operations, assigning a scheme triggers no relinking.
	 */
	public void setCorrelationScheme(ClientCorrelationScheme<M> scheme) {
		this.scheme.setValue(scheme);
	}
	
	
	protected List<? extends SpecParameter<?,?>> createSpecParameterList() {
		// Order here is send, receive, scheme; this is the order the parameters are listed to the
		// spec framework.
		return Arrays.<SpecParameter<?, ?>>asList(this.sendOperation, this.receiveOperation, this.scheme);
	}
	

	@Override
	protected M doExecute(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // Execution needs a live test exec for its state values, so a null one is rejected before
        // anything runs.
        if (testExec == null)
            throw new LisaException("This operation cannot be performed outside "+ //$NON-NLS-1$
                "of the model execution", null); //$NON-NLS-1$
		
		// Progress is split by phase: 0.1–0.3 prepare, 0.3–0.5 send, 0.5–0.6 scheme
		// post-configuration, 0.6–1.0 receive; post-evaluation uses 0.0–0.1.
		final Q sendOperation = this.sendOperation.getValue();
		final R receiveOperation = this.receiveOperation.getValue();
		final ClientCorrelationScheme<M> scheme = this.scheme.getValue();
		
		// if we have a receive op selected, make sure its prepared for execution
		//	and any postconfiguration is setup
		if ((receiveOperation != null) && runPrepareOnly) {
			// we're here because the correlation scheme has told us it's ok to
			//	run in prepare mode
			receiveOperation.executePrepareOnly(context, testExec, ProgressUtils.wrap(progress, 0.1, 0.3));
		}
		
		// execute the send op, if any
		M sentMessage;
		if (sendOperation != null) {
			sentMessage = sendOperation.execute(context, testExec, ProgressUtils.wrap(progress, 0.3, 0.5));
		} else {
			// With no send operation the sent message is null, and the state copying below still
			// happens.
			sentMessage = null;
		}
		// expose the lastresponse and lastresponsepayload as lastrequest and lastrequestpayload

        boolean logSetPropEvent = (testExec.getDesignTimeInfo() != null);

		// Events for these state changes are logged only when design-time info is present.
		testExec.setStateValue("LASTREQUEST", testExec.getLastResponse(), logSetPropEvent);
		@SuppressWarnings({ "unchecked" })
		Payload<? extends M> requestPayload = (Payload<? extends M>)testExec.getStateValue("LASTRESPONSEPAYLOAD");
		// The payload read back here is also what the scheme receives for post-configuring the
		// receive operation. When no receive operation is set, the sent message is returned right
		// after this.
		testExec.setStateValue("LASTREQUESTPAYLOAD", requestPayload, logSetPropEvent);
		
		// if we don't have a receive operation selected, then return immediately
		if (receiveOperation == null)
			return sentMessage;
		
		// perform any linking configuration
		if (scheme != null)
			scheme.postConfigureReceiveOperation(context, testExec, receiveOperation, requestPayload, ProgressUtils.wrap(progress, 0.5, 0.6));

		// execute the receive operation
		M receivedMessage = receiveOperation.execute(context, testExec, ProgressUtils.wrap(progress, 0.6, 1.0));
		
		// if we actually ran in prepare only mode, then return the sent message
		if (receiveOperation.isPrepareOnly())
			return sentMessage;
		
		// When the receive operation reports prepare-only mode, the sent message is returned
		// instead, so the caller sees the request rather than an empty reply.
		return receivedMessage;
	}


	/**
	 * The scheme is consulted first and may get null operations. After it, the send side is marked
	 * as not a response and the receive side as a response.
	 */
	protected void doPreEvaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		final Q sendOperation = this.sendOperation.getValue();
		final R receiveOperation = this.receiveOperation.getValue();
		final ClientCorrelationScheme<M> scheme = this.scheme.getValue();
		if (scheme != null)
			scheme.preEvaluateOperations(context, testExec, sendOperation, receiveOperation, progress);
		if (sendOperation != null)
			sendOperation.setIsResponse(false);
		if (receiveOperation != null)
			receiveOperation.setIsResponse(true);
	}


	@Override
	protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
		// Linking is delegated entirely to the scheme; without one this phase does nothing, and
		// the operations passed may be null.
		final ClientCorrelationScheme<M> scheme = this.scheme.getValue();
		if (scheme != null) {
			final Q sendOperation = this.sendOperation.getValue();
			final R receiveOperation = this.receiveOperation.getValue();
			scheme.linkEvaluateOperations(context, testExec, sendOperation, receiveOperation, progress);
		}
	}


	@Override
	protected void doPostEvaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		final Q sendOperation = this.sendOperation.getValue();
		final R receiveOperation = this.receiveOperation.getValue();
		final ClientCorrelationScheme<M> scheme = this.scheme.getValue();
		// True when scheme, send or receive is missing, otherwise whatever the scheme decides.
		// Example: receive set, no scheme, so the flag is true and doExecute prepares the receive
		// operation before sending.
		runPrepareOnly = ((scheme == null) || (sendOperation == null) || (receiveOperation == null) || scheme.postEvaluateOperations(
				context,
				testExec,
				sendOperation,
				receiveOperation,
				ProgressUtils.wrap(progress, 0.0, 0.1)
		));
	}


	/**
	 * @see com.obvelor.lisa.asset.operation.AbstractRuntimeOperation#getEditorPlugin(AssetContext, boolean)
	 */
	@Override
	protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
		// The cast assumes the base class returns a SpecPayloadEditorPluginImpl.
		final SpecPayloadEditorPluginImpl editorPlugin = (SpecPayloadEditorPluginImpl)super.getEditorPlugin(context, readOnly);
		editorPlugin.getRuleSet().appendDisplayRule(new GridDisplayRule() {
			public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, @Nullable GridDisplayMode previousResult) {
				// Parameters tagged like the send operation, receive operation or scheme are
				// embedded in the grid; any other parameter keeps the result of the earlier rules.
				if (AbstractSendReceiveOperation.this.sendOperation.getTag().equals(parameter.getTag()) || AbstractSendReceiveOperation.this.receiveOperation.getTag().equals(parameter.getTag()) || AbstractSendReceiveOperation.this.scheme.getTag().equals(parameter.getTag()))
					return GridDisplayMode.EMBEDDED;
				return previousResult;
			}
		});
		return editorPlugin;	
	}
}
