/*
 * Prepares a recorded session for saving, saves its model and service image while tracking catalog
 * state, and collects the transactions the transport protocol reports. initialize must run before
 * call: it sets the catalog entry and the model file that call uses, loads the recording into the
 * session, and registers this object as the protocol's transaction listener. From then on
 * transactionAdded appends markers to a queue, and getTransactionList reads windows of that queue;
 * both hold the same lock. call installs this object as the protocol's error handler only for the
 * save, then moves the entry to STATE_SAVED or STATE_SAVEERROR.
 */
package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core recording processing: loads a recording into a session, saves the
 * generated artifacts and collects the recorded transactions.
 */
public final class VSRecordingProcessor  implements TransportProtocol.ErrorHandler, TransportProtocol.TransactionListener {
    private static final Logger log = LoggerFactory.getLogger(VSRecordingProcessor.class.getName());

    /**
     * Supplied by the caller; initialize configures and loads it, and call stops and saves it or
     * cancels it.
     */
    private final IRecordingSession session;
    /**
     * entry, recordingId and vsmFile stay null until initialize assigns them.
     */
    private VSRecordingCatalogEntry entry;
    private String recordingId;
    private File vsmFile;
    
    /**
     * Markers arrive in the order transactionAdded receives them; every read and write of this
     * queue holds txnQLock.
     */
    private final LinkedList<Marker> txnQueue;
    private final Lock txnQLock;

    public VSRecordingProcessor( final IRecordingSession session ) {
        this.session = session;
        
        this.txnQLock = new ReentrantLock();
        this.txnQueue = new LinkedList<Marker>();
    }
    
    public String getRecordingId() {
        return recordingId;
    }
    
    /**
     * Throws IllegalArgumentException if the .vr2 file is missing; that check runs before the
     * session is touched, so a failed call leaves the session unchanged.
     */
    public void initialize( final String recordingId, final VSERecordingCatalog recordingCatalog, final TestExec testExec )  {
        log.debug( "(initialize) recordingId: {}", recordingId );
        
        this.recordingId = recordingId;
        this.entry = recordingCatalog.getEntry( recordingId );
        final File recordingDirectory = recordingCatalog.getRecordingDirectory();
        log.debug( "(initialize) recordingDirectory: {}", recordingDirectory.getAbsolutePath() );
        
        // The .vr2 file is named from the recording id, but the .vsi and .vsm artifacts are named
        // from the catalog entry's name; both names pass through cleanseFileName first.
        final String recordingFileName = VSERecordingCatalog.cleanseFileName( recordingId );
        log.debug( "(initialize) recordingFileName: {}", recordingFileName );
        final String artifactFileName = VSERecordingCatalog.cleanseFileName( this.entry.getName() );
        log.debug( "(initialize) artifactFileName: {}", artifactFileName );
        
        // This is the file that represents the configuration used at recording time.
        final File vr2File = new File( recordingDirectory, recordingFileName + ".vr2" );
        log.debug( "(initialize) vr2file: {}", vr2File.getAbsolutePath() );
        if ( ! vr2File.exists() ) {
            throw new IllegalArgumentException( "recording file not found: " + recordingFileName + ".vr2" );
        }
        
        log.debug( "(initialize) setTestExec..." );
        this.session.setTestExec( testExec );
        
        log.debug( "(initialize) load vr2file, where session is instance of {}", this.session.getClass().getName() );
        this.session.load( vr2File );
        log.debug( "(initialize) vr2file loaded successfully" );
        
        // Configure the VSI File.
        final File siFile = new File( recordingCatalog.getSIDirectory( recordingId ), artifactFileName + ".vsi" );
        log.debug( "(initialize) setServiceImageFileName to: {}", siFile.getAbsolutePath() );
        // A stale service image is removed before the session gets the path; a failed delete is
        // only logged and the path is still set.
        if ( siFile.exists() ) {
            if ( ! siFile.delete() ) {
                log.info( "Unable to delete vsiFile: {}", siFile.getAbsolutePath() );
            }
        }
        this.session.setServiceImageFileName( siFile.getAbsolutePath() );
        
        // Set up for the VSM File to be generated.
        final File vsmFile = new File( recordingCatalog.getModelDirectory( recordingId ), artifactFileName + ".vsm" );
        this.vsmFile = vsmFile;
        log.debug( "(initialize) vsmFile: {}", vsmFile.getAbsolutePath() );
        // The old model file is removed so that stopAndSaveAll in call writes a new one; as above,
        // a failed delete is only logged.
        if ( vsmFile.exists() ) {
            if ( ! vsmFile.delete() ) {
                log.info( "Unable to delete vsmFile: {}", vsmFile.getAbsolutePath() );
            }
        }
    
        log.debug( "(initialize) addTransactionListener..." );
        // Registered last, after a successful load; from here on transactionAdded fills txnQueue.
        this.session.getTransportProtocol().addTransactionListener( this );
        log.debug( "(initialize) initialization finished" );
    }
    
    public IRecordingSession getRecordingSession() {
        return this.session;
    }
    
    /**
     * Returns an empty string on success, or the error text on failure; anything thrown inside the
     * try is caught and recorded on the entry rather than passed on.
     */
    public String call() {
        boolean ok = false;
        String rmsg = "";
        
        try {
            // The error handler is active only while saving; the finally block removes it again.
            session.getTransportProtocol().setErrorHandler( this );
            
            this.entry.setState( VSRecordingCatalogEntry.State.STATE_SAVE );
            this.session.stopAndSaveAll( this.vsmFile, entry.getDetails() );
            
            handleAnyWarnings();
            
            entry.setState(VSRecordingCatalogEntry.State.STATE_SAVED);
            
            ok = true;
        } catch (final Throwable th) {
            entry.setState( VSRecordingCatalogEntry.State.STATE_SAVEERROR );
            entry.setErrorMessage( "An exception occurred during the recording. ex=" + th.getMessage() );
            rmsg = "An error occurred performing the recording. ex=" + th.getLocalizedMessage();
            log.error( rmsg, th );
        } finally {
            // ok becomes true only after the last step of the try, so the session is cancelled
            // whenever any step failed.
            if ( !ok ) {
                session.cancel();
            }
            session.getTransportProtocol().setErrorHandler( (TransportProtocol.ErrorHandler) null );
        }
        
        return rmsg;
    }
    
    /**
     * Does nothing if the session reports null or no ids. Otherwise, for ids 3 and 7, the message
     * is the converted-transactions resource text, two line separators, then "3, 7". It is logged
     * as a warning and printed to standard output after a second resource text and a space.
     */
    private void handleAnyWarnings() {
        final List<Long> convertedTxns = session.getUpdatedForBodyTypeIds();
        if ( convertedTxns == null ) {
            return;
        }
        
        if ( convertedTxns.size() > 0 ) {
            final StringBuilder buffer = new StringBuilder();
            for ( final Long id : convertedTxns ) {
                if ( buffer.length() > 0 ) {
                    buffer.append( ", " );
                }
                buffer.append( id );
            }

            // Each insert goes to position 0, so the last insert ends up first: the heading text
            // comes first, followed by the two separators.
            buffer.insert( 0, System.getProperty( "line.separator" ) );
            buffer.insert( 0, System.getProperty( "line.separator" ) );
            buffer.insert( 0, ModuleLegacy.resources.get( "vsi.manager.converted.txns" ) );
            
            final String message = buffer.toString(); 

            log.warn( message );
            System.out.print( ModuleLegacy.resources.get( "vsi.manager.converted.txns.warn" ) );
            System.out.print( ' ' );
            System.out.println( message );
            
        }        
    }
    
    
    
    @Override
    public void handleException(final String message, final Throwable th) {
        if ( th != null && th instanceof InformativeException ) {
            System.err.println(th.getMessage());
        }

        log.error(message, th);
    }

    public List<Transaction> getTransactionList() {
        return getTransactionList( 0, Integer.MAX_VALUE );
    }
    
    /**
     * Copies the requested window while holding the lock, so the returned list does not change
     * when later markers arrive.
     */
    public List<Transaction> getTransactionList( final int startTxnIndex, final int maxTxnCount ) {
        txnQLock.lock();
        try {
            return getTransactionList( txnQueue, startTxnIndex, maxTxnCount );
        } finally {
            txnQLock.unlock();
        }
    }
    
    /**
     * For a queue of 10 with start 4 and max 3, end is min(9, 6) = 6, and transactions 4 to 6 are
     * returned. A max of 0 gives end = start - 1, so the result is empty. A start at or past the
     * size also returns an empty list. A negative max throws IllegalArgumentException.
     */
    public static List<Transaction> getTransactionList( final List<Marker> txnQueue,
                                                        final int startTxnIndex, final int maxTxnCount ) {
        if ( maxTxnCount < 0 ) {
            throw new IllegalArgumentException( "Max transaction count cannot be negative" );
        }
        
        final ArrayList<Transaction> txnList = new ArrayList<Transaction>();

        if ( startTxnIndex >= txnQueue.size() ) {
            return txnList;
        }
        
        // Computed as long so that a large maxTxnCount cannot overflow.
        final int endTxnIndex = (int) Math.min( 
                txnQueue.size() - 1L,
                (long) startTxnIndex + maxTxnCount - 1  );

        // If any get fails, for example with a negative start, the error is logged and the
        // transactions copied so far are returned.
        try {
            for ( int txnIndex = startTxnIndex; txnIndex <= endTxnIndex; txnIndex ++ ) {
                txnList.add( txnQueue.get(txnIndex).getTransaction() );
            }
        } catch (final Exception e) {
            log.error( "Exception fetching the transaction list", e );
        }
        
        return txnList;
    }

    @Override
    public void transactionAdded(final Marker marker) {
        txnQLock.lock();
        try {
            txnQueue.add( marker );            
        } finally {
            txnQLock.unlock();
        }
    }
}
