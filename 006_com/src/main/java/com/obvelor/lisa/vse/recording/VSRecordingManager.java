package com.obvelor.lisa.vse.recording;

import com.google.common.annotations.VisibleForTesting;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.DataProtocolConfigFactory;
import com.obvelor.lisa.vse.SaveVsConfig;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingImportResult;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionFacade;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class VSRecordingManager
		implements TransportProtocol.ErrorHandler, RecordingController,
		Callable<VSRecordingManagerResult>, TransportProtocol.TransactionListener {
	private static final Logger log = LoggerFactory.getLogger(VSRecordingManager.class.getName());

	static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");

	private final IRecordingSession session;

	private boolean isRecording;

	private Semaphore recordingWait = null;

	private VSERecordingCatalog recordingCatalog;
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Handles handshaking between this class and a caller. This is used when the caller needs to be notified as to when
	 * the recording session has begun. The semaphore will be released at
	 * the earliest time directly after the recording session begins. If an error occurred, it will still be released at
	 * the earliest time after the error occurred. Client side code should not assume that the semaphore has been set to
	 * null.
	 */
	private Semaphore recordingStartWait;

	private VSRecordingCatalogEntry entry;
	private String recordingId;
	private ContentDetectionFacade detectionFacade;

	private final LinkedList<Marker> txnQueue;
	private final Lock txnQLock;

	public static final String CLASSNAME = "className";

	private TransactionProvider transactionProvider;

	@Inject
	public VSRecordingManager(IRecordingSession session) {
		if (VSE_RECORDER.isDebugEnabled()) {
			VSE_RECORDER.debug("VSRecordingManager(): Creating new VSRecordingManager");
		}
		this.session = session;
		txnQLock = new ReentrantLock();
		txnQueue = new LinkedList<Marker>();
	}

	public String getRecordingId() {
		return recordingId;
	}

	public void initialize(final String recordingId, VSERecordingCatalog recordingCatalog,
			TestExec testExec, boolean doNotClearTransactions) {
		log.info("(initialize) recordingId: {}", recordingId);

		if (VSE_RECORDER.isDebugEnabled()) {
			VSE_RECORDER.debug("VSRecordingManager.initialize(): recordingId: " + recordingId);
		}

		this.recordingId = recordingId;
		this.recordingCatalog = recordingCatalog;
		entry = recordingCatalog.getEntry(recordingId);
		String recordingFileName = VSERecordingCatalog.cleanseFileName(recordingId);
		String artifactFileName = VSERecordingCatalog
				.cleanseFileName(entry.getName());

		String vr2FileName = recordingFileName + ".vr2";

        // A missing .vr2 file throws IllegalArgumentException before the session is loaded or any
        // files are deleted.
        File vr2File = createVr2File(recordingCatalog, vr2FileName);

        if ( VSE_RECORDER.isDebugEnabled() ) {
            VSE_RECORDER.debug("VSRecordingManager.initialize(): vr2 file loaded");
        }

		String rawTrafficFileName = artifactFileName + ".xml";

		File rawFile = createRawFile(recordingId, recordingCatalog, rawTrafficFileName);

        if ( VSE_RECORDER.isDebugEnabled() ) {
            VSE_RECORDER.debug("VSRecordingManager.initialize(): raw traffic file ready");
        }

		// Existing transactions are kept only when the caller asks for it.
		if ( ! doNotClearTransactions ) {
			recordingCatalog.clearTransactionLibraryFileIfNeeded(recordingId, false);
		}

		session.setTestExec(testExec);

		session.load(vr2File);

		// The canonical path is handed to the transport protocol, while the absolute path is
		// stored in the artifact parameters.
		try {
				session.getTransportProtocol().setExportFileName(rawFile.getCanonicalPath());

				recordingCatalog.getEntry(recordingId).getDetails().getArtifactGenerationParams().setExportFile(rawFile.getAbsolutePath());
		}
		catch (IOException e) {
			String eMsg = "Unable to determine the location of the raw traffic file '" + rawTrafficFileName
						  + "' for recording id=" + recordingId;
			log.error(eMsg);
			throw new RecordingParameterException(eMsg, e);
		}

        // Stale .vsi and .vsm artifacts from an earlier run are removed; a failed delete is only
        // logged and does not stop initialization.
        File siFile = new File(recordingCatalog.getSIDirectory(recordingId), artifactFileName + ".vsi");

		if (siFile.exists() && (!siFile.delete())) {
			log.info("Unable to delete vsiFile: {}", siFile.getAbsolutePath());
        }

		File vsmFile = new File(recordingCatalog.getModelDirectory(recordingId), artifactFileName + ".vsm");
		if (vsmFile.exists() && (!vsmFile.delete())) {
			log.warn("Unable to delete vsmFile: {}", vsmFile.getAbsolutePath());
		}

		entry.setState(VSRecordingCatalogEntry.State.STATE_START);

		// The listener is registered only after the files are prepared, so recorded markers reach
		// txnQueue from this point on.
		session.getTransportProtocol().addTransactionListener(this);
		buildNewDetectionFacade();

		if ( VSE_RECORDER.isDebugEnabled() ) {
            VSE_RECORDER.debug("VSRecordingManager.initialize(): finished initialize");
        }
	}

	/**
	 * Any existing raw traffic file is deleted; if the delete fails the same path is still
	 * returned.
	 */
	protected File createRawFile(final String recordingId, VSERecordingCatalog recordingCatalog,
			String rawTrafficFileName) {
		File rawFile = new File(recordingCatalog.getDataDirectory(recordingId), rawTrafficFileName);

		if (rawFile.exists() && (!rawFile.delete())) {
			log.warn("raw traffic File {} could not be deleted", rawFile.getAbsolutePath());
		}
		return rawFile;
	}

	protected File createVr2File(VSERecordingCatalog recordingCatalog, String vr2FileName) {
		File vr2File = new File(recordingCatalog.getRecordingDirectory(), vr2FileName);

		if (!vr2File.exists()) {
			if ( VSE_RECORDER.isDebugEnabled() ) {
                VSE_RECORDER.debug("VSRecordingManager.initialize(): recording file not found: " + vr2FileName);
            }
			throw new IllegalArgumentException("recording file not found: " + vr2FileName);
		}
		return vr2File;
	}

	private void buildNewDetectionFacade() {
		// A previous facade is abandoned before it is replaced, so only one detection runs per
		// manager.
		if(detectionFacade != null) {
			detectionFacade.abandonDetection();
		}
		detectionFacade = new ContentDetectionFacade(session);
		enableOrDisableContentDetectionAsAppropriate();
	}

	void finalizeContentDetection() {
		if(detectionFacade != null) {
			detectionFacade.finalizeDetection();
		}
	}

	private void enableOrDisableContentDetectionAsAppropriate() {
		if(shouldDisableDetection()) {
			detectionFacade.disableDetection();
		}
		else {
			detectionFacade.enableDetection();
		}
	}

	/**
	 * Content detection is turned off as soon as at least one data protocol has been applied.
	 */
	private boolean shouldDisableDetection() {
		return entry.getDetails().getAppliedDPH().size() > 0;
	}

	public ContentDetectionFacade getContentDetectionFacade() {
		return detectionFacade;
	}

	public IRecordingSession getRecordingSession() {
		return session;
	}

	@Override
	public VSRecordingManagerResult call() {
		boolean ok = false;
		VSRecordingManagerResult result = new VSRecordingManagerResult();
		String rmsg = "";
		try {
			session.getTransportProtocol().setErrorHandler(this);
			entry.setState(VSRecordingCatalogEntry.State.STATE_RECORDING);

			if(detectionFacade != null) {
				detectionFacade.startDetection();
			}

			// A transaction provider replaces live recording: its transactions are fed into the
			// transport protocol and this method does not wait for a stop.
			if (transactionProvider != null) {
				beginTransactionProviderProcessing(result);
			}
			else {
				beginControlledRecording();

				// The caller's start semaphore is released only after the session has been started
				// and before this thread blocks until recording ends.
				if (recordingStartWait != null) {
					recordingStartWait.release();
				}

				Thread recordingThread = ( (VSRecordingSession) session ).getRecordingThread();

				if(recordingThread != null) {
					synchronized(recordingThread) {
						// This polls once a second rather than relying on a notify, and an
						// interrupt only leads to the flag being checked again.
						while (isControllerRecording()) {
							try {
								recordingThread.wait(1000);
							} catch (InterruptedException e) {
								// Don't care
							}
						}
					}
				}
				else {
					// With no recording thread, this blocks until stopControlledRecording releases
					// recordingWait, unless recording has already been stopped.
					recordingWait = new Semaphore(0);
					if (isControllerRecording()) {
						recordingWait.acquire();
					}
				}
			}

			entry.setState(VSRecordingCatalogEntry.State.STATE_STOP);

			handleAnyWarnings();

			ok = true;
		}
		catch (Throwable th) {
			entry.getDetails().addMessage(
					new VSRecordingValidationMessage("ERROR", "recordingSessionError", th.getMessage()));
			result.setException(th);
			entry.setState(VSRecordingCatalogEntry.State.STATE_ERROR);
			entry.setErrorMessage("An exception occurred during the recording. ex=" + th.getMessage());

			// On failure the entry is marked STATE_ERROR and removed from the active recordings
			// before the session is stopped, so callers see the error state.
			recordingCatalog.removeActiveRecording(entry.getRecordingId());

			// if recording thread abends we need to make sure recording is stopped
			if (isControllerRecording()) {
				session.stopRecording();
			}

			// Don't leave a caller waiting for the recording to start.
			if (recordingStartWait != null) {
				recordingStartWait.release();
			}

			result.setMessage("An error occurred performing the recording. ex=" + th.getLocalizedMessage());

			log.error(rmsg, th);

			return result;
		} finally {
			// The finally block runs for both the normal and the error return: the session is
			// cancelled only on failure, while the wait semaphore, content detection and error
			// handler are always cleared.
			if (!ok) {
				session.cancel();
			}
			recordingWait = null;
			finalizeContentDetection();
			// The error handler is detached last so errors raised while detection is being
			// finalized still reach handleException.
			session.getTransportProtocol().setErrorHandler(null);
		}

		return result;
	}

	@Override
	public boolean beginControlledRecording() throws Exception {
		// ReentrantReadWriteLock lets the holder of the write lock take the read lock inside
		// isControllerRecording, so this nested call does not deadlock.
		rwLock.writeLock().lock();
		try {
			// A second begin while already recording returns true without starting the session
			// again.
			if(isControllerRecording()) {
				return true;
			}
			isRecording = true;
		} finally {
			rwLock.writeLock().unlock();
		}
		// The session is started after the lock is released, so isRecording is already true while
		// startRecording runs.
		session.startRecording();

		return true;
	}

	@Override
	public boolean stopControlledRecording() {
		// The write lock makes the check of isRecording and the switch to false one step, so two
		// concurrent stops cannot both stop the session and release recordingWait.
		rwLock.writeLock().lock();
		try {
			if (isControllerRecording()) {
				entry.setState(VSRecordingCatalogEntry.State.STATE_STOP);
				// The session is stopped while txnQLock is held, so transactionAdded,
				// clearTransactionList and the list readers wait until stopRecording has returned.
				txnQLock.lock();
				try {
					session.stopRecording();
				} finally {
					txnQLock.unlock();
				}

				if (session instanceof VSRecordingSession) {
					entry.setDetails(((VSRecordingSession) session).getRecordingDetails());
				}

				isRecording = false;
				// This release wakes call() when it is blocked on recordingWait because the
				// session has no recording thread.
				if (recordingWait != null) {
					recordingWait.release();
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
		return true;
	}

	@Override
	public boolean isControllerRecording() {
		rwLock.readLock().lock();
		try {
			return isRecording;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	private void handleAnyWarnings() {
		List<Long> convertedTxns = session.getUpdatedForBodyTypeIds();
		// A null list and an empty list both produce no warning.
		if (convertedTxns == null) {
			return;
		}

		if (convertedTxns.size() > 0) {
			StringBuilder buffer = new StringBuilder();
			for (Long id : convertedTxns) {
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(id);
			}

			// The inserts go in front, so the final order is the resource header, two line
			// separators, then the ids; for ids 4 and 7 the message ends with "4, 7".
			buffer.insert(0, System.getProperty("line.separator"));
			buffer.insert(0, System.getProperty("line.separator"));
			buffer.insert(0, ModuleLegacy.resources.get("vsi.manager.converted.txns"));

			String message = buffer.toString();
			log.warn(message);
			System.out.print(ModuleLegacy.resources.get("vsi.manager.converted.txns.warn"));
			System.out.print(' ');
			System.out.println(message);
		}
	}

	@Override
	public void handleException(String message, Throwable th) {
		// InformativeException messages are also printed to standard error; every error is logged.
		if ((th != null) && (th instanceof InformativeException)) {
			InformativeException ie = (InformativeException) th;
			System.err.println(ie.getMessage());
		}
		log.error(message, th);
	}

	/**
	 * Retrieves the recorded transaction list.
	 *
	 * @see #getTransactionList(int, int)
	 * @return the recorded transaction list.
	 */
	public List<Transaction> getTransactionList() {
		return getTransactionList(0, Integer.MAX_VALUE);
	}

	/**
	 * Retrieves the recorded transaction list that were recorded from the specified starting transaction index.
	 * @param startTxnIndex The index from where to fetch recorded transactions
	 *                      NOTE: This argument is expected to be 0-based.
	 * @param maxTxnCount   The maximum number of transactions you would like
	 *                      NOTE: This argument is expected to be 1-based.
	 * @return the transaction list that were recorded from the specified start index.
	 */
	public List<Transaction> getTransactionList(int startTxnIndex, int maxTxnCount) {
		// The queue is read under txnQLock so transactionAdded and clearTransactionList cannot
		// change it while the indices are being walked.
		txnQLock.lock();
		try {
			return getTransactionList(txnQueue, startTxnIndex, maxTxnCount);
		} finally {
			txnQLock.unlock();
		}
	}

	/**
	 * Extracts transaction list from a transaction queue.
	 * @param txnQueue Transaction queue from which transactions are extracted.
	 * @param startTxnIndex The index from where to fetch recorded transactions (0-based indexing).
	 * @param maxTxnCount The maximum number of transactions to return (1-based indexing). Must not be negative.
	 * @return The transaction list from the given {@code txnQueue} from starting index {@code startTxnIndex} of maximum
	 * size {@code maxTxnCount}.
	 */
	public static List<Transaction> getTransactionList(List<Marker> txnQueue, int startTxnIndex, int maxTxnCount) {
		// A zero count is allowed and yields an empty list; only a negative count is rejected.
		if (maxTxnCount < 0) {
			throw new IllegalArgumentException("Max transaction count cannot be negative");
		}

		ArrayList<Transaction> txnList = new ArrayList<>();

		if (startTxnIndex >= txnQueue.size()) {
			// There are no queued txns at the minute. Exit early.
			return txnList;
		}

		// Computed in long so a large maxTxnCount cannot overflow
		int endTxnIndex = (int) Math.min(txnQueue.size() - 1L, (long) startTxnIndex + maxTxnCount - 1);

		// A failure part way through is logged and the transactions gathered so far are still
		// returned, so callers may get a shorter list than asked for.
		try {
			for (int txnIndex = startTxnIndex; txnIndex <= endTxnIndex; txnIndex++) {
				Marker marker = txnQueue.get(txnIndex);

				txnList.add(marker.getTransaction());
			}
		} catch (Exception e) {
			log.error("Exception fetching the transaction list", e);
		}
		return txnList;
	}

	/**
	 * Clears the recorded transaction list and the associated queuing system.
	 */
	public void clearTransactionList() {
		txnQLock.lock();
		try {
			txnQueue.clear();
			session.getTransportProtocol().resetRecordedTransactionsList();
		} catch (Exception ex) {
			log.error("Unable to clear transaction queue list", ex);
		} finally {
			txnQLock.unlock();
		}
	}

	@Override
	public void transactionAdded(Marker marker) {
		txnQLock.lock();
		try {
			txnQueue.add(marker);
		} finally {
			txnQLock.unlock();
		}
	}

	public static VSRecordingDetails CreateFromJsonString(final String jsonData) throws JSONException {
		return MergeFromJsonString(new VSRecordingDetails(), jsonData);
	}

	public static VSRecordingDetails MergeFromJsonString(VSRecordingDetails details, final String jsonData)
			throws JSONException {
		final JSONObject json = new JSONObject(jsonData);

		// Apart from the applied DPH, only keys present in the JSON overwrite fields of details,
		// so a partial JSON merges into the existing values.
		try {
			if (json.has("id")) {
				details.setId(json.optString("id"));
			}

			if (json.has("name")) {
				details.setName(json.optString("name"));
			}

			if (json.has("description")) {
				details.setDescription(json.optString("description"));
			}

			if (json.has("status")) {
				details.setStatus(json.optInt("status"));
			}

			if (json.has("statusDescription")) {
				details.setStatusDescription(json.optString("statusDescription"));
			}

			if (json.has("createDate")) {
				details.setCreateDate(json.optString("createDate"));
			}

			if (json.has("modifyDate")) {
				details.setModifyDate(json.optString("modifyDate"));
			}

			if (json.has("bundleIds")) {
				final JSONArray jaBundleIds = json.getJSONArray("bundleIds");
				final List<String> bundleIds = new ArrayList<>();
				for (int i = 0; i < jaBundleIds.length(); i++) {
					bundleIds.add(jaBundleIds.optString(i));
				}
				details.setBundleIds(bundleIds);
			}

			if (json.has("validationMsgs")) {
				final JSONArray msgs = json.getJSONArray("validationMsgs");
				for (int i = 0; i < msgs.length(); i++) {
					final VSRecordingValidationMessage m = new VSRecordingValidationMessage();
					m.initialize(msgs.getJSONObject(i));

					details.addMessage(m);
				}
			}

			if (json.has("transportProtocol")) {
				final JSONObject updatedProto = json.optJSONObject("transportProtocol");
				String protoId = null;
				// When the JSON gives no protocolVersion, "0.0" is passed to the registry.
				String protoVersion = "0.0";

				if (updatedProto != null) {
					if (updatedProto.has("protocolId")) {
						protoId = updatedProto.optString("protocolId");
					}
					if (updatedProto.has("protocolVersion")) {
						protoVersion = updatedProto.optString("protocolVersion");
					}

					TransportProtocolConfig currentProto = details.getTransportProtocol();
					// The protocol object is replaced only when the current one is missing, has a
					// blank id or has a different id; otherwise the existing object is updated in
					// place by initialize.
					if ((currentProto == null) || (currentProto.getProtocolId() == null)
							|| (currentProto.getProtocolId().trim().length() == 0)
							|| !currentProto.getProtocolId().equals(protoId)) {
						/*
						 * The current protocol is missing or has a different id, so create a new one
						 * from the protocol id and version passed in.
						 */
						currentProto = TransportProtocolRegistry.createProtocol(protoId, protoVersion);
						details.setTransportProtocol(currentProto);
					}

					if (currentProto != null) {
						currentProto.initialize(updatedProto, details);
					}
				}
			}

			if (json.has("artifactGeneration")) {
				final JSONObject jsonArtifacts = json.optJSONObject("artifactGeneration");
				if (jsonArtifacts != null) {
					final ArtifactGeneration params = new ArtifactGeneration();
					params.initialize(jsonArtifacts);
					details.setArtifactGenerationParams(params);
				}
			}

			if (json.has("detectedDPH")) {
				final JSONArray jsonDetectedDPH = json.getJSONArray("detectedDPH");

				// Detected DPH entries are appended to any list the details already hold rather
				// than replacing it.
				List<DataProtocolConfig> dataProtocolConfigList = (details.getDetectedDPH() == null)
						? new ArrayList<DataProtocolConfig>(jsonDetectedDPH.length()) : details.getDetectedDPH();

				for (int i = 0; i < jsonDetectedDPH.length(); i++) {
					dataProtocolConfigList.add(new DataProtocolConfig(jsonDetectedDPH.getJSONObject(i)));
				}

				details.setDetectedDPH(dataProtocolConfigList);
			}

			// Applied DPH entries are always reset, even when the JSON has no appliedDPH key, so a
			// merge without that key leaves none applied.
			details.resetAppliedDPH();
			if (json.has("appliedDPH")) {
				final JSONArray appliedDPH = json.getJSONArray("appliedDPH");
				// Will have to loop through and instantiate and initialize appropriately.
				for (int i = 0; i < appliedDPH.length(); i++) {
					JSONObject jsonObj = appliedDPH.getJSONObject(i);
					// A missing or JSON-null className is passed to the factory as the empty
					// string.
					String className = "";
					if (jsonObj.has(CLASSNAME) && (!jsonObj.isNull(CLASSNAME))) {
						className = jsonObj.getString(CLASSNAME);
					}
					DataProtocolConfig dph = DataProtocolConfigFactory.getConfig(className);
					dph.initialize(jsonObj);
					details.addAppliedDPH(dph);
				}
			}

			if (json.has("saveVsConfig")) {
				final SaveVsConfig saveVsConfig = new SaveVsConfig();
				saveVsConfig.initialize(json.optJSONObject("saveVsConfig"));
				details.setSaveVsConfig(saveVsConfig);
			}

			if (json.has("isForEditSession")) {
				details.setForEditSession(json.optBoolean("isForEditSession"));
			}

			return details;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			throw t;
		}
	}

	public static VSRecordingDetails fromFile(File file) throws JSONException {
		try (FileReader fr = new FileReader(file))
		{
			return CreateFromJsonString(IOUtils.toString(fr));
		} catch (IOException e) {
			// IO failures are wrapped in an unchecked exception that names the file; JSON errors
			// still propagate as JSONException.
			throw new RuntimeException("Error creating VSRecordingDetails from file=" + file, e);
		}
	}

	/**
	 * Sets the recording start semaphore that will be released once the recording has "made the jump to hyperspace" - assuming
	 * that it makes it that far. If the session has a recording session configured, it'll release shortly thereafter.
	 * That is, it won't be released until after the recording server has been kicked off, but *before* this code
	 * waits for the recording to complete.
	 * @param recordingStartWait The Semaphore that will be release after the recording session has begun. Passing null will
	 *                           cause the Semaphore to *not* be used.
	 */
	public void setRecordingStartSemaphore(Semaphore recordingStartWait) {
		this.recordingStartWait = recordingStartWait;
	}

	/**
	 * Retrieves the transaction provider that was configured for this recording session.
	 * @return The associated TransactionProvider injected into this recording session. Returns null if one has not been injected.
	 */
	public TransactionProvider getTransactionProvider() {
		return transactionProvider;
	}

	/**
	 * Sets the transaction provider that will be used to get transactions from another recording session.
	 * This must be specified in advance of the recording session starting.
	 * @param transactionProvider The TransactionProvider to supply transactions. Passing in null will use the
	 *                            default recording session functionality.
	 */
	public void setTransactionProvider(TransactionProvider transactionProvider) {
		this.transactionProvider = transactionProvider;
	}

	@VisibleForTesting
	void beginTransactionProviderProcessing(VSRecordingManagerResult result) throws InterruptedException {
		VSRecordingImportResult importResult = new VSRecordingImportResult();
		importResult.setStatus("success");
		result.setImportResult(importResult);

		Transaction transaction = transactionProvider.getNextTransaction();
		// The loop ends when the provider returns null.
		while (transaction != null) {
			try {
				updateTransactionFromDelegateTPH(transaction, session.getTransportProtocol());
				session.getTransportProtocol().addTransaction(transaction);
			} catch (IllegalArgumentException ex) {
				String message = "transactionId=" + (transaction != null ? transaction.getId() : "N/A") +
						" message=" + ex.getMessage();
				VSRecordingValidationMessage validationMessage = new VSRecordingValidationMessage("WARNING",
																								  "BundleTransactionImport",
																								  message);
				importResult.getMessages().add(validationMessage);
				importResult.setStatus("failure");
			}

			transaction = transactionProvider.getNextTransaction();
		}
	}

	private RequestResponseUpdater getRequestResponseUpdaterForTransportProtocol(TransportProtocol delegateTph) {
		// Only transport protocols that are Adaptable can supply a RequestResponseUpdater; for any
		// other protocol the transaction is added unchanged.
		if(delegateTph instanceof Adaptable) {
			return ((Adaptable)delegateTph).adaptTo(RequestResponseUpdater.class);
		}
		return null;
	}

	private void updateTransactionFromDelegateTPH(Transaction txn, TransportProtocol delegateTph) {
		RequestResponseUpdater updater = getRequestResponseUpdaterForTransportProtocol(delegateTph);
		if(updater != null) {
			updater.updateTransactionFromRequestResponsePair(txn);
		}
	}
}
