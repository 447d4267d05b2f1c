/*
 * Base for message-based virtual-service transport protocols: it keeps one recorder spec and turns
 * what that recorder sees into transactions, test steps and saved settings. In the configuration
 * phase of the recording wizard it swaps the spec between a proxy recorder and an import recorder,
 * copying parameters across, and shows an editor panel over a cached design-time asset context.
 * During recording, a RecordingCallback evaluates the recorder's listen and respond operations
 * once and then converts each request and its responses into a Transaction. Progress goes to an
 * optional feedback component on the Swing event thread. The same recorder later builds the
 * listen, respond and live-invocation steps and is written to and read from XML.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.EditorContextAdapter;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.vse.recorder.AbstractImportMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.ImportMessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.MessagingRecorder;
import com.obvelor.lisa.messaging.vse.recorder.PassthroughMessagingRecorder;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.lisa.vse.stateful.recorder.RecorderSelector;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A message based transport protocol used by the LISA Virtual Service
 * Environment (VSE).
 */
public abstract class AbstractMessagingTransportProtocol<
M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>,
MS extends AbstractMultiSendOperation<M, D, S>, MR extends AbstractMultiReceiveOperation<M, D, R>,
P extends AbstractPassthroughOperation<M, D, S, R>>
extends TransportProtocol implements Adaptable, RequestResponseUpdater {

	private static final Log logger = LogFactory.getLog(AbstractMessagingTransportProtocol.class);

	/** Name of the listen step. */
	public static final String STEP_NAME_LISTEN = ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.0", new String[] { });

	/** Name of the live invocation step. */
	public static final String STEP_NAME_LIVE_INVOCATION = ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.1", new String[] { });

	/** Name of the respond step. */
	public static final String STEP_NAME_RESPOND = ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.2", new String[] { });

	/**
	 * Handed to every parameter copy below; both methods answer false, so shouldCancel never asks
	 * a copy to be cancelled.
	 */
	private static final Convertible.ConvertibleCallback CONVERTIBLE_CALLBACK = new Convertible.ConvertibleCallback() {
		public boolean shouldCancel(AssetContext context, Object original, String title) {
			return false;
		}
		public boolean runEditorPlugin(AssetContext context, PayloadEditorPlugin plugin) {
			return false;
		}
	};

	/**
	 * Spec holding the current recorder. The wizard changes its value and operation class when
	 * switching between proxy and import recording, and the step builders and the XML methods all
	 * read through this one spec.
	 */
	private final SpecOperation<M, MessagingRecorder<M, D, S, R, MS, MR>> recorder;
	/**
	 * Created lazily by getRecordingFeedbackComponent and transient, so it is not serialized;
	 * every use checks it for null because recording can run without it.
	 */
	private transient MessagingRecorderFeedback<M, D, S, R> feedback;
	/**
	 * Cache for getDesignTimeAssetContext; null means the next call rebuilds it.
	 */
	private AssetContext designTimeAssetContext;

	/**
	 * Constructor.
	 * @param recorder the recorder spec; its meta-data is cloned
	 */
	public AbstractMessagingTransportProtocol(SpecOperation<M, MessagingRecorder<M, D, S, R, MS, MR>> recorder) {
		// The stored spec is the result of cloneMetaData, not the argument itself.
		this.recorder = recorder.cloneMetaData();
	}

	/**
	 * The two recorder factories are called when the wizard swaps the kind of recorder; the step
	 * factories are called by the create*Step methods further down.
	 */
	protected abstract ImportMessagingRecorder<M, D, S, R, MS, MR> createImportMessagingRecorder();

	protected abstract MessagingRecorder<M, D, S, R, MS, MR> createProxyMessagingRecorder();

	protected abstract AbstractVseListenStep<MR> createListenStep();

	protected abstract AbstractVseRespondStep<M, MS> createRespondStep();

	protected abstract AbstractVseLiveInvocationStep<M, P> createPassthroughStep();

	/**
	 * Called by updateTransactionFromRequestResponsePair to turn each response into a payload
	 * whose defaults can be written back into that response.
	 */
	protected abstract Payload<?> rrPairResponseToPayload(AssetContext context, Response response) throws LisaException;

	protected abstract String getWizardPanelTitle();

	protected abstract String getWizardPanelDescription();

	/**
	 * Set the Recorder.
	 * @param recorder the Recorder.
	 */
	public void setRecorder(MessagingRecorder<M, D, S, R, MS, MR> recorder) {
		this.recorder.setValue(recorder);
	}

	/**
	 * Get the Recorder.
	 * @return the Recorder
	 */
	public MessagingRecorder<M, D, S, R, MS, MR> getRecorder() {
		return recorder.getValue();
	}

	/** {@inheritDoc} */
	public WizardStep[] getWizardSteps(RecordingWizard wiz, WizardPhase phase) {
		// Wraps the single smart step in an array, or gives null for any phase other than
		// CONFIGURATION.
		RecorderSelector.SmartWizardStep step = getSmartWizardStep(wiz, phase);
		return step == null ? null : new WizardStep[]{ step };
	}

	/** {@inheritDoc} */
	public RecorderSelector.SmartWizardStep getSmartWizardStep(final RecordingWizard wiz, WizardPhase phase) {
		// Only the configuration phase gets a panel; every other phase falls through to the null
		// at the end.
		if (phase == WizardPhase.CONFIGURATION) {
			// During the configuration phase of the recording wizard, the
			// recorder is switched to a proxy recorder when recording live,
			// or to an ImportMessagingRecorder when importing a set of
			// interactions from a saved traffic file.

			MessagingRecorder<M, D, S, R, MS, MR> recorder = this.recorder.getValue();
			// A non-null file name means the user picked a traffic file to import.
			final String outFileNm = wiz.getRecordingSession().getImportFileName();
			// Proxy branch only when there is no file and the recording step will run; every other
			// case, including no file with the recording step skipped, takes the import branch.
			if (outFileNm == null && wiz.willDoRecordingStep()) {
				// If the user hits 'next' without choosing a file, that means
				// they don't want to import. Restore the ability to perform
				// the recording step by resetting to a proxy recorder.
				this.recorder.setOperationClass(MessagingRecorder.class);

				// Only an import recorder is replaced; any other recorder already in the spec is
				// kept as is.
				if (recorder instanceof ImportMessagingRecorder) {
					AssetContext acxt = getDesignTimeAssetContext();
					MessagingRecorder<M, D, S, R, MS, MR> proxy = createProxyMessagingRecorder();
					try {
						// Parameters are copied so the settings made on the import recorder carry
						// over to the new proxy.
						AssetUtils.copyParameters(acxt, recorder, proxy, CONVERTIBLE_CALLBACK);
					} catch (ConversionCanceledException ccex) {
						// Nothing to do here; it would be triggered by CONVERTIBLE_CALLBACK, which never returns true.
					}
					this.recorder.setValue(proxy);
				}
			} else {
				AssetContext acxt = getDesignTimeAssetContext();
				// The user may have toggled back and forth, so a non-import recorder is replaced
				// and the local variable is repointed, letting the cast and the operation class
				// below see the new recorder.
				if (!(recorder instanceof ImportMessagingRecorder)) {
					// in case they toggled back and forth, be sure we use an import recorder
					ImportMessagingRecorder<M, D, S, R, MS, MR> importRecorder = createImportMessagingRecorder();
					try {
						AssetUtils.copyParameters(acxt, recorder, importRecorder, CONVERTIBLE_CALLBACK);
					} catch (ConversionCanceledException ccex) {
						// Nothing to do here; it would be triggered by CONVERTIBLE_CALLBACK, which never returns true.
					}
					this.recorder.setValue(importRecorder);
					recorder = importRecorder;
				}
				// With no file (recording step skipped), the import recorder is installed but
				// nothing is loaded.
				if (outFileNm != null) {
					try {
						final ImportMessagingRecorder<M, D, S, R, MS, MR> importRecorder = (ImportMessagingRecorder<M, D, S, R, MS, MR>)recorder;
						final AssetContext context = acxt;
						// The load runs inside a processing dialog. Any Throwable from it is
						// caught, logged and shown, and the wizard still gets its panel.
						LisaGuiPanel.doProcessingDialog(
							ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.5", new String[] { }),
							wiz,
							ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.6", new String[] { }),
							new ProcessingCallback() {
								public void doCallback(Object obj) throws Throwable {
									// This calls the protocol's own getTestExec, not one from the
									// wizard.
									TestExec texec = getTestExec();
									importRecorder.loadOperationInfoFromTrafficFile(context, texec, outFileNm);
								}
							}
						);
					}
					catch (Throwable t) {
						logger.error(ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.3", new String[] {outFileNm, t.getMessage()}), t);
						LisaGuiPanel.errorMsg(
							wiz,
							ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.5", new String[] { }),
							ModuleMessaging.resources.get("autogen.messaging.vse.JmsTransportProtocol.str.3", new String[] {outFileNm, t.getMessage()}), t
						);
					}
				}
				// At this point recorder is always an ImportMessagingRecorder, either the existing
				// one or the one just created, so the operation class follows it.
				this.recorder.setOperationClass(recorder.getClass());
			}

			// A new panel is built on each call, so its editor binds to the spec as it now stands.
			return new WizardPanel();
		}

		return null;
	}

	/**
	 * The design-time context is built on first use and cached. Later calls return the same
	 * instance until configChanged on the wizard panel discards it so that it is rebuilt.
	 */
	private AssetContext getDesignTimeAssetContext() {
		// Reading the field once into a local keeps the null check and the return on the same
		// value.
		AssetContext context = this.designTimeAssetContext;
		if (context != null) {
			return context;
		}

		// A fresh TestExec is wrapped in a TestCaseInfo with no test case, so editors that ask the
		// editor context for test-case info get this execution.
		TestExec testExec = ProjectUtils.createTestExec();
		final TestCaseInfo tci = new TestCaseInfo(null);
		tci.setTestExec(testExec);

		// The base is the configuration asset context of the project open in the main frame, and
		// the editor context is layered on top of it.
		context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
		context = DefaultAssetContextFactory.getInstance().addEditorContext(context, new EditorContextAdapter() {
			public TestCaseInfo getTestCaseInfo() {
				return tci;
			}
		});

		this.designTimeAssetContext = context;
		return context;
	}

	/** Wizard panel. */
	private class WizardPanel extends RecorderSelector.SmartWizardStep implements ConfigListener {

		/**
		 * The header text comes from the subclass description and is built once per panel.
		 */
		private final TextMessage header = new TextMessage(getWizardPanelDescription(), true);
		AssetContext context;
		OperationEditor operationEditor;

		private WizardPanel() {
			// The context must exist before the editor is constructed, because the editor is built
			// over it.
			initContext();

			setLayout(new BorderLayout());
			// The editor is given the outer recorder spec itself, not the recorder value inside
			// it.
			operationEditor = new OperationEditor(context, recorder, true);
			add(operationEditor, BorderLayout.CENTER);
		}

		private void initContext() {
			context = getDesignTimeAssetContext();
		}

		public void configChanged(Configuration config) {
			// Clearing the cache first makes initContext rebuild the context for the changed
			// configuration; the editor is then told about the new one.
			designTimeAssetContext = null;
			initContext();
			operationEditor.assetContextChanged(context);
		}

		public String getTitle() {
			return getWizardPanelTitle();
		}

		public java.awt.Component getHeaderComponent() {
			return header.getComponent();
		}

		public void activate() {
		}

		public boolean save() {
			// A non-null string names a validation problem; it is shown and false is returned, so
			// nothing is saved. Only a valid editor reaches save.
			String problem = operationEditor.isEditorValid();
			if (problem != null) {
				LisaGuiPanel.errorMsg(this, getWizardPanelTitle(), problem);
				return false;
			}
			operationEditor.save();
			return true;
		}

	} // end class WizardPanel

	// - FEEDBACK COMPONENT
	
	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Component getRecordingFeedbackComponent() {
		// Made once and reused; beginRecordProcess initialises it only if this method was called
		// before recording began.
		if (feedback == null)
			feedback = new MessagingRecorderFeedback<M, D, S, R>();
		return feedback.getComponent();
	}
	
	// - CALLED DURING RECORDING
	
	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	protected void beginRecordProcess(TestExec texec) throws Exception {
		// The callback evaluates the listen and respond operations in its constructor, so the
		// feedback can be initialised with them before recording starts.
		RecordingCallback callback = createRecordingCallback(texec);
		if (feedback != null) {
			feedback.init(callback.getContext(), texec, callback.evaluatedListenOp, callback.evaluatedRespondOp);
		}
		// Recording starts on the recorder the callback captured, which is the spec value at the
		// moment the callback was built.
		callback.getRecorder().startRecording(texec, callback);
	}

	/**
	 * Overridable hook so subclasses can supply their own callback.
	 */
	protected RecordingCallback createRecordingCallback(TestExec texec) throws LisaException {
		return new RecordingCallback(texec);
	}

	/** Recording Callback. */
	protected class RecordingCallback implements MessagingRecorder.MessagingRecordingCallback<M, D> {

		private final AssetContext context;
		private final TestExec testExec;
		private final MessagingRecorder<M, D, S, R, MS, MR> recorder;

		/**
		 * Evaluated once in the constructor; the per-message lookups below use these instead of
		 * rebuilding operations from the recorder.
		 */
		private final AbstractMultiReceiveOperation<M, D, R> evaluatedListenOp;
		private final AbstractMultiSendOperation<M, D, S> evaluatedRespondOp;

		public RecordingCallback(TestExec texec) throws LisaException {
			this.testExec = texec;
			// The staged context of this execution's runtime manager; operation evaluation and
			// payload extraction all use it.
			context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(
				texec).getStagedContext();

			recorder = AbstractMessagingTransportProtocol.this.recorder.getValue();

			// The evaluated result is cast back to the multi-receive type so receiver data can be
			// looked up by operation name.
			evaluatedListenOp = (AbstractMultiReceiveOperation<M, D, R>)
					AssetUtils.cloneAndEvaluateOperation(context, null, recorder.buildListenOperation(), null);

			evaluatedRespondOp = (AbstractMultiSendOperation<M, D, S>)
					AssetUtils.cloneAndEvaluateOperation(context, null, recorder.buildRespondOperation(), null);
		}

		/** @return the AssetContext */
		public AssetContext getContext() {
			return context;
		}

		/** @return a TestExec */
		 public TestExec getTestExec() {
			 return testExec;
		 }

		/** @return the Recorder */
		 public MessagingRecorder<M, D, S, R, MS, MR> getRecorder() {
			 return recorder;
		 }

		/** {@inheritDoc} */
		public void requestReceived(final String operationName) {
			if (feedback != null) {
				// Feedback is a Swing component, so its update is posted to the event thread with
				// invokeLater instead of running on the caller's thread; with no feedback nothing
				// happens.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						feedback.requestReceived(operationName);
					}
				});
			}
		}

		/** {@inheritDoc} */
		public void responseReceived(final String operationName) {
			if (feedback != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						feedback.responseReceived(operationName);
					}
				});
			}
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		public void notifyError(final String errorMessage, final LisaException e,
								@Nullable final String operationName, final boolean isResponse) {
			// operationName may be null, as in the error that addTransaction reports.
			if (feedback != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						feedback.notifyError(errorMessage, e, operationName, isResponse);
					}
				});
			}
		}

		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		public void addTransaction(
				final AsyncMessage<? extends M, D> requestMessage,
				final List<AsyncMessage<? extends M, D>> responseMessages) {

			// A LisaException while building the transaction is passed to notifyError with a null
			// operation name and is not thrown to the caller.
			try {
				if (feedback != null) {
					// Feedback is posted the raw messages before conversion, so it is updated even
					// if the conversion below fails.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							feedback.addTransaction(requestMessage, responseMessages);
						}
					});
				}

				Transaction t = new Transaction();

				Payload<? extends M> requestPayload = requestMessage.getMessagePayload(context);
				// The request is filled from the payload together with the receive operation
				// registered under the same name. That lookup gives null when the listen operation
				// has no receiver by that name.
				MessagingVseUtils.toRequest(t.getRequest(), context, testExec, requestMessage.getOperationName(), 
						requestPayload, getRequestReceiveOperation(context, requestMessage.getOperationName()));
				// The recorder may add extra request meta-data; null means none.
				Map<String, Object> extra = AbstractMessagingTransportProtocol.this.recorder.getValue().getExtraRequestMetaData(
						context, requestMessage.getOperationName(), requestPayload);
				if (extra != null) {
					t.getRequest().getMetaData().addAll(extra);
				}

				long requestTime = requestMessage.getReceivedTime();
				String replyToOp = requestMessage.getReplyToOperationName();
				for (AsyncMessage<? extends M, D> responseMessage : responseMessages) {

					Payload<? extends M> responsePayload = responseMessage.getMessagePayload(context);
					Response response = new Response();
					MessagingVseUtils.toResponse(response, context, testExec, responseMessage.getOperationName(), 
							responsePayload, getResponseSendOperation(context, responseMessage.getOperationName()));
					extra = AbstractMessagingTransportProtocol.this.recorder.getValue().getExtraResponseMetaData(context, responseMessage.getOperationName(), responsePayload);
					if (extra != null) {
						response.getMetaData().addAll(extra);
					}

					String respOp = responseMessage.getOperationName();
					// For example, with replyToOp "A" and a response sent on "B", that response is
					// marked to ignore reply-to; a null replyToOp marks none.
					if (replyToOp != null && !replyToOp.equals(respOp)) {
						MessagingVseUtils.setIgnoreReplyTo(response, true);
					}

					long responseTime = responseMessage.getReceivedTime();
					// Think time is the gap between receipt times. For example, a request at 1000
					// and a response at 1250 give "250". A request time of zero or less, or a
					// response timed before its request, leaves the think time unset.
					if (requestTime > 0 && responseTime >= requestTime) {
						response.setThinkTimeSpec(Long.toString(responseTime - requestTime));
					}

					t.addResponse(response);
				}

				// Runs once on the complete transaction, after every response has been added and
				// before the transaction is stored.
				MessagingVseUtils.desentitize(AbstractMessagingTransportProtocol.this, t);
				// Qualified with the outer class so the call reaches the protocol's addTransaction
				// and not this callback's method of the same name.
				AbstractMessagingTransportProtocol.this.addTransaction(t);

			}
			catch (LisaException e) {
				notifyError("Error processing transaction", e, null, false);
			}
		}

		private R getRequestReceiveOperation(AssetContext context, String opName) throws LisaException {
			// Looks up the receive operation for the name in the evaluated listen operation.
			AbstractMultiReceiveOperation.ReceiverData<M, D, R> receiverData = evaluatedListenOp.getReceiverData(opName);
			// Missing receiver data yields a null operation, which is then passed on to toRequest.
			return receiverData == null ? null : receiverData.getReceiveOperation();
		}

		private S getResponseSendOperation(AssetContext context, String opName) throws LisaException {
			return evaluatedRespondOp.getSendOperation(opName);
		}

	} // end class RecordingCallback

	@Override
	public void adjustImportedTransaction(Transaction t) {
		// Only import recorders reshape imported transactions, using this execution's model
		// context. With any other recorder, t goes to the base adjustment unchanged.
		if (recorder.getOperation() instanceof AbstractImportMessagingRecorder) {
			TestExec texec = getTestExec();
			AssetContext context =
					DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(
					texec).getModelContext();
			// The recorder may return a different Transaction, and the base class adjusts
			// whichever one comes back.
			t = ((ImportMessagingRecorder<M, D, S, R, MS, MR>)recorder.getOperation()).
					processTransaction(context, texec, t);
		}

		super.adjustImportedTransaction(t);
	}

	protected void endRecordProcess() {
		MessagingRecorder<M, D, S, R, MS, MR> mr = recorder.getValue();
		// Stops the current spec value, which is the recorder beginRecordProcess started unless
		// the value was replaced in between.
		mr.stopRecording();
	}

	@Override
	protected Response createUnknownConversationalResponse() {
		Response t = super.createUnknownConversationalResponse();
		// Unknown and empty responses go to the default response operation; see
		// getDefaultResponseOperationName for the fallback order.
		t.getMetaData().setParameterValue("channel.name", getDefaultResponseOperationName());
		return t;
	}

	@Override
	protected Response createUnknownStatelessResponse() {
		Response t = super.createUnknownStatelessResponse();
		t.getMetaData().setParameterValue("channel.name", getDefaultResponseOperationName());
		return t;
	}

	@Override
	public Response createEmptyResponse() {
		Response t = super.createEmptyResponse();
		t.getMetaData().setParameterValue("channel.name", getDefaultResponseOperationName());
		return t;
	}

	@Override
	public Request createEmptyRequest() {
		Request t = super.createEmptyRequest();
		// Empty requests default to the first listen operation name, or to null when there is
		// none.
		t.setOperation(getDefaultRequestOperationName());
		return t;
	}

	/** {@inheritDoc} */
	public <T> T adaptTo(Class<T> adapterType) {
		// Only RequestResponseUpdater is supported; any other type gives null.
		if (adapterType == RequestResponseUpdater.class) {
			return (T) this;
		}
		return null;
	}

	/** {@inheritDoc} */
	public void updateTransactionFromRequestResponsePair(Transaction t) {
		// Each response is converted using the root asset context.
		AssetContext context = DefaultAssetContextFactory.getInstance().
				getRootAssetContext();
		for (Response response : t.getResponses()) {
			try {
				Payload<?> p = rrPairResponseToPayload(context, response);
				// Only portable payloads write their defaults into the response's meta-data; other
				// payloads are converted and then dropped.
				if (p instanceof PortablePayload) {
					// write default properties from payload into msg properties
					((PortablePayload)p).writeToVseCarrier(context, response, null);
				}
			} catch (LisaException e) {
				// A failure is logged for that response and the loop goes on with the next one.
				logger.error("Error setting default message properties into VSE meta-data", e);
			}
		}
	}

	private String getDefaultRequestOperationName() {
		// Set iteration order decides which name counts as first, so with several operations the
		// choice depends on the set's implementation.
		Set<String> names = recorder.getOperation().buildListenOperation().getReceiveOperationNames();
		if (!names.isEmpty())
			return names.iterator().next();
		return null;
	}

	private String getDefaultResponseOperationName() {
		// Order: the configured unknown-response name, else the first send operation name, else
		// null.
		String configName = recorder.getOperation().getUnknownResponseOperationName();
		if (configName != null)
			return configName;

		Set<String> names = recorder.getOperation().buildRespondOperation().getSendOperationNames();
		if (!names.isEmpty())
			return names.iterator().next();
		return null;
	}

	/** {@inheritDoc} */
	public TestNode createListenStep(TestCase tc) {
		// No listen operation means no listen step, and the caller gets null.
		MR listen = recorder.getOperation().buildListenOperation();
		if (listen == null) {
			return null;
		}

		AbstractVseListenStep<MR> ls = createListenStep();
		ls.getOperation().setValue(listen);
		// Object output follows the recording session setting.
		ls.setOutputAsObject(getRecordingSession().isOutputAsObject());
		configureAndAdd(ls, tc, STEP_NAME_LISTEN);
		return ls;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public TestNode createRespondStep(TestCase tc) {
		MessagingRecorder<M, D, S, R, MS, MR> rec = recorder.getOperation();
		MS respond = rec.buildRespondOperation();
		if (respond == null) {
			return null;
		}

		AbstractVseRespondStep<M, MS> rs = createRespondStep();
		rs.getOperation().setValue(respond);
		configureAndAdd(rs, tc, STEP_NAME_RESPOND);
		// When the recorder can build a passthrough, the respond step is pointed by name at the
		// live invocation step.
		if (rec instanceof PassthroughMessagingRecorder
				&& ((PassthroughMessagingRecorder) rec).canBuildPassthroughOperation()) {
			rs.setOnLiveInvoking(STEP_NAME_LIVE_INVOCATION);
		}
		return rs;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public TestNode createLiveInvocationStep(TestCase tc) {
		MessagingRecorder<M, D, S, R, MS, MR> rec = recorder.getOperation();
		// This is the same condition the respond step uses for its link, so the name it points to
		// belongs to a step made here.
		if (rec instanceof PassthroughMessagingRecorder && 
				((PassthroughMessagingRecorder)rec).canBuildPassthroughOperation()) {
			P op = (P) ((PassthroughMessagingRecorder)rec).buildPassthroughOperation();
			
			AbstractVseLiveInvocationStep<M, P> li = createPassthroughStep();
			li.getOperation().setValue(op);
			
			li.setOutputAsObject(getRecordingSession().isOutputAsObject());
			configureAndAdd(li, tc, STEP_NAME_LIVE_INVOCATION);
			// Without object output, the live step hands on to the default model's
			// prepare-response step; with object output it goes straight to the respond step.
			if (!getRecordingSession().isOutputAsObject()) {
				li.setOnLiveInvoking(DefaultVSMFactory.PREP_RESP_STEP_NAME);
			} else {
				li.setOnLiveInvoking(STEP_NAME_RESPOND);
			}
			return li; 
		}
		return null;
	}

	/** Names the step, sets no think time and quiet mode, and appends it to the test case. */
	public static void configureAndAdd(TestNode step, TestCase tc, String name) {
		try {
			step.setName(name);
			step.setThink("0");
			step.setQuiet(true);
			tc.addNode(-1, step);
		}
		catch (TestDefException dex) {
			// Definition errors are rethrown unchecked, so the step builders above need no throws
			// clause.
			throw new RuntimeException(dex.getMessage(), dex);
		}
	}

	/** {@inheritDoc} */
	public void initialize(Element e) {
		// Base settings are read first, then the recorder's.
		super.initialize(e);
		AssetContext context = DefaultAssetContextFactory.getInstance().
				getRootAssetContext();
		try {
			// Recorder settings are read with the root asset context. A LisaException here is
			// logged, which leaves the recorder as it was.
			recorder.readFromXml(context, e);
		} catch (LisaException e1) {
			logger.error("Error reading recorder settings from XML", e1);
		}
	}

	/** {@inheritDoc} */
	public void writeSubXML(PrintWriter pw) {
		// Written in the same order initialize reads them: base settings first, then the recorder.
		super.writeSubXML(pw);
		AssetContext context = DefaultAssetContextFactory.getInstance().
				getRootAssetContext();
		recorder.writeToXml(context, pw);
	}

}
