package com.obvelor.lisa.coordinator;

import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.remote.VSBundleCreatorImpl;
import com.ca.sv.transbundle.AddBundleTransactionsToTransportProtocol;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.DataProtocolConfigFactory;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingImportResult;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.recording.VSERecordingCatalog;
import com.obvelor.lisa.vse.recording.VSRecordingCatalogEntry;
import com.obvelor.lisa.vse.recording.VSRecordingManager;
import com.obvelor.lisa.vse.recording.VSRecordingManagerResult;
import com.obvelor.lisa.vse.recording.VSRecordingSession;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandlerLookup;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.DefaultCounter;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the specified bundle transactions into the specified recording session.
 */
public class BundleTransactionsImporterDelegate {
  // logging
  private final static Logger log = LoggerFactory.getLogger(BundleTransactionsImporterDelegate.class.getName());
  /**
   * Step-by-step progress for imports goes to the "VSE_RECORDER" category, which is separate from
   * this class's own logger.
   */
  static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");
  
  // server component dependencies
  private VSERecordingCatalog recordingCatalog;
  private ExecutorService recordingExecutor;
  private VSBundleCreatorImpl virtualServiceCreator;
  private TransactionCounter sessionCounter;
  private TransactionCounter transactionCounter;
  private VirtualServiceEnvironment virtualServiceEnvironment;
  
  /**
   * Class constructor.
   * @param recordingCatalog - track the status of recordings
   * @param recordingExecutor - enqueue and process recording managers
   * @param virtualServiceCreator - provides the bundle transactions
   * @param virtualServiceEnvironment - access to various VSE elements and services
   */
  public BundleTransactionsImporterDelegate(VSERecordingCatalog recordingCatalog,
                                            ExecutorService recordingExecutor, 
                                            VSBundleCreatorImpl virtualServiceCreator,
                                            VirtualServiceEnvironment virtualServiceEnvironment) {
    this.recordingCatalog = recordingCatalog;
    this.recordingExecutor = recordingExecutor;
    this.virtualServiceCreator = virtualServiceCreator;
    // The counters belong to this delegate and are shared by every import it runs, so concurrent
    // imports would share them too.
    this.sessionCounter = new DefaultCounter();
    this.transactionCounter = new DefaultCounter();
    this.virtualServiceEnvironment = virtualServiceEnvironment;
  }
  
  /**
   * Add the transactions for the bundle identfied by the bundleID to the recording 
   * session identified by recordingID.
   * 
   * @param recordingId the unique recording session ID
   * @param bundleId the unique bundle identifier
   * @return the import results
   * @throws IllegalArgumentException - if an argument is null or if there are no bundle transactions
   */
  public VSRecordingImportResult addBundleTransactionsToRecordingSession(String recordingId, String bundleId) 
  throws IllegalArgumentException, RemoteException, FileNotFoundException {
    VSRecordingManager recordingMgr = null;
    
    if (log.isTraceEnabled()) {
      log.trace("startRecordingSession entered for " + recordingId);
    }

    if (recordingId == null) {
      throw new IllegalArgumentException("recording session id can not be null");
    }

    if (bundleId == null) {
      throw new IllegalArgumentException("bundle id can not be null");
    }
    
    List<BundleTransaction> bundleTransactions = this.virtualServiceCreator.getTransactions(bundleId);
    // A null and an empty transaction list are rejected the same way, before any recording state
    // is touched.
    if (bundleTransactions == null || bundleTransactions.isEmpty()) {
      throw new IllegalArgumentException("There aren't any bundle transaction to import");
    }
    
    // Reuse the recording manager of an active session; otherwise, create a new recording manager.
    if (this.recordingCatalog.isRecordingActive(recordingId)) {
      recordingMgr = this.recordingCatalog.getRecordingManager(recordingId);
    } else {
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): setting VSRecordingManager");
      }

      recordingMgr = new VSRecordingManager(new VSRecordingSession());

      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): setting VSRecordingManager completed");
      }
      
      // initialize the recording manager
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): initialize the recording managaer");
      }

      // The recording's existing transactions are kept rather than cleared when the manager is
      // initialized.
      boolean doNotClearTransactions = true;
      recordingMgr.initialize(recordingId, this.recordingCatalog, ProjectUtils.createTestExec(), doNotClearTransactions);

      // set the Line Judge counters
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): set the Line Judge counters");
      }

      // The line judge updates the counters that are later read as the imported count, so this
      // hook must be in place before the manager is submitted.
      recordingMgr.getRecordingSession().getTransportProtocol().getLineJudge().setCounters(this.sessionCounter, this.transactionCounter);
    }    

    // reset the counters
    this.sessionCounter.reset();
    // Counters are reset both when an active session is reused and when a new manager is
    // created, so the imported count set below covers only this import.
    this.transactionCounter.reset();
    
    // enqueue a new task for a transaction provider
    if (VSE_RECORDER.isDebugEnabled()) {
      VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): creating the transaction provider.");
    }
    
    TransactionProvider transactionProvider = new AddBundleTransactionsToTransportProtocol(bundleTransactions);

    if (VSE_RECORDER.isDebugEnabled()) {
      VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): set the transaction provider");
    }
    
    recordingMgr.setTransactionProvider(transactionProvider);

    // add recording manager to the executor
    if (VSE_RECORDER.isDebugEnabled()) {
      VSE_RECORDER.debug("addBundleTransactionsToRecordingSession(): add recording manager to executor");
    }

    // The manager runs on the executor; the catalog holds its future so that
    // checkForConversionErrors can wait on it.
    this.recordingCatalog.addActiveRecording(recordingMgr, this.recordingExecutor.submit(recordingMgr));
    
    VSRecordingImportResult importResult = checkForConversionErrors(recordingId, this.recordingCatalog);
    // Detected and applied DPHs are saved only on "success"; a failure to save downgrades the
    // status to "unknown" with a warning rather than throwing.
    if (importResult != null && 
        importResult.getStatus().equals("success")) {
      try {
        TransportProtocol transportProtocol = recordingMgr.getRecordingSession().getTransportProtocol();
        addDetectedAndAppliedDPH(recordingId, transportProtocol);
      } catch (IOException ioe) {
        String message = "Save recordingdetails with detected and applied dph's failed ";
        log.error(message, ioe);
        importResult.setStatus("unknown");
        String msg = message + ": " + ioe.getMessage();
        VSRecordingValidationMessage validationMessage = new VSRecordingValidationMessage("WARNING", 
            "BundleTransactionImport", msg);
        importResult.getMessages().add(validationMessage);
      }
    }
 
    // The recording is removed from the active set on every path once results have been gathered,
    // even when the wait timed out and the task was cancelled.
    this.recordingCatalog.removeActiveRecording(recordingId);

    // compute the full number of imported and processed transactions
    if (importResult != null) {
      importResult.setTotalProcessed(bundleTransactions.size());
      // Total processed is the bundle size, while imported is what the line judge counted, so the
      // two can differ.
      importResult.setImportedCount(this.transactionCounter.getValue());
    }
    
    return importResult;
  }
  
  // a helper to check for conversion errors
  public static VSRecordingImportResult checkForConversionErrors(String recordingId, 
                                                                 VSERecordingCatalog recordingCatalog) {
    Future<VSRecordingManagerResult> recordingFuture = recordingCatalog.getFuture(recordingId);
    VSRecordingManagerResult recordingResult = null;
    // At most three attempts of 60 seconds each, so the caller may block for about three minutes.
    int retries = 3;
    String resultMessage = "";
    VSRecordingImportResult importResult = new VSRecordingImportResult();
    // The status starts as "unknown" and stays that way unless the manager supplies its own import
    // result or reports an exception.
    importResult.setStatus("unknown");

    // Block, waiting up to a minute per attempt; only timeouts are retried.
    while (retries-- > 0) {
      try {
        recordingResult = recordingFuture.get(60, TimeUnit.SECONDS);
        
        resultMessage = recordingResult.getMessage();
        
        if (recordingResult.getImportResult() != null) {
          importResult = recordingResult.getImportResult();
        }
        
        if (recordingResult.getException() != null) {
          VSRecordingValidationMessage validationMessage = new VSRecordingValidationMessage("ERROR", "BundleTransactionImport", resultMessage);
          importResult.getMessages().add(validationMessage);

          // there was an error, the status is failure
          importResult.setStatus("failure");
        }
        
        // A result was received, so the loop stops whether it succeeded or failed.
        break;
      } catch (InterruptedException | TimeoutException e) {
        resultMessage = "Attempt to retrieve the recording session result was interrupted, id='" + 
          recordingId + "', Exception message: " + e.getMessage();
        log.warn(resultMessage, e);
        
        if (importResult == null) {
          importResult = new VSRecordingImportResult();
        };

        String message = "InterruptedException/Timeout getting import results: " + e.getMessage(); 
        VSRecordingValidationMessage validationMessage = new VSRecordingValidationMessage("ERROR", "BundleTransactionImport", message);
        importResult.getMessages().add(validationMessage);
        importResult.setStatus("unknown");
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
          break;
        }
      } catch (Exception e) {
        resultMessage = "Exception attempting to retrieve the recording session result, id='" + 
          recordingId + "', Exception message: " + e.getMessage();
        log.error(resultMessage, e);
        if (importResult == null) {
          importResult = new VSRecordingImportResult();
        };
        String message = "General exception getting import results: " + e.getMessage(); 
        VSRecordingValidationMessage validationMessage = new VSRecordingValidationMessage("ERROR", "BundleTransactionImport", message);
        importResult.getMessages().add(validationMessage);
        importResult.setStatus("unknown");
        // Any other exception, such as an ExecutionException from the task, is not retried.
        break;
      }
    }
    
    // A task that is still running after all attempts is cancelled with interruption, so a
    // timed-out import does not continue in the background.
    if (!recordingFuture.isDone()) {
      recordingFuture.cancel(true);
    }
    
    return importResult;
  }
  
  /**
   * Add the detected and applied dph's to the recordingdetails
   * 
   * @param recordingId - the recording id to update
   * @param transportProtocol - transport protocol
   * @throws IOException if the recorded transactions cannot be read
   */
  private void addDetectedAndAppliedDPH(String recordingId, 
                                        TransportProtocol transportProtocol)
  throws IOException {
    // set detected DPH from the request data protocols
    List<DataProtocol> reqDpList = transportProtocol.getDataProtocols(true);
    
    // Nothing is detected, so the catalog entry is left unchanged.
    if (reqDpList == null || reqDpList.isEmpty()) {
      return;
    }
    
    VSRecordingCatalogEntry entry = this.recordingCatalog.getEntry(recordingId);
    VSRecordingDetails details = entry.getDetails();
    details.setDetectedDPH(DataProtocolConfigHandler.getDPHConfigList(reqDpList));
    
    // merge applied DPH if they don't exist
    if (details.getAppliedDPH() != null && details.getAppliedDPH().isEmpty()) {
      List<VSRecordedTransaction> allTransactions = getAllTransactions(recordingId);  
      for (DataProtocolConfig detectedConfig : details.getDetectedDPH()) {
        DataProtocolConfig appliedConfig;
        // clone the detected one and add to applied list  
        appliedConfig = DataProtocolConfigFactory.getConfig(detectedConfig.getClassName());
        // The copy is built from the detected config's JSON, then given its own id so it does not
        // share the detected entry's identity.
        appliedConfig.initialize(detectedConfig.toJsonObject(true));
        appliedConfig.generateId();
        DataProtocolConfigHandler handler = DataProtocolConfigHandlerLookup.lookupDataProtocolHandler(appliedConfig);
        
        if (handler != null && allTransactions != null && !allTransactions.isEmpty()) {
          handler.init(allTransactions, appliedConfig);
        }
      
        details.addAppliedDPH(appliedConfig);
      }
    }
    
    this.recordingCatalog.updateEntry(recordingId, details);
  }
  
  private List<VSRecordedTransaction> getAllTransactions(String recordingId) 
  throws IOException {
    // The range 0 to Integer.MAX_VALUE reads every transaction of the recording in one call.
    List<VSRecordedTransaction> allTransactions = this.virtualServiceEnvironment.getTransactionList(recordingId, 
                                                                                                   0, 
                                                                                                   Integer.MAX_VALUE, 
                                                                                                   false);
    return allTransactions;
  }
}
