/*
 * Loads a recording's configuration into a recording session and manages that session's transport
 * protocol. load reads the recording details from the file and requires a work directory, named by
 * the recording id, beside that file. It copies the navigation tolerances into the session
 * configuration, makes sure the transaction library directory exists, then builds and configures
 * the transport protocol and the artifact generation parameters from the details. stopRecording
 * and getRecordingThread use the transport protocol that load set.
 */
package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.protocol.IPortalRecordingEnabled;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSessionConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSRecordingSession extends RecordingSession implements IRecordingSession {
    private static final Logger log = LoggerFactory.getLogger( VSRecordingSession.class.getName() );
    /**
     * A logger named VSE_RECORDER; load uses it only for debug tracing, and each message is
     * guarded by isDebugEnabled.
     */
    static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");
  
    /**
     * Assigned by load; stopRecording reads its transport protocol config, so load must have run
     * first.
     */
    private VSRecordingDetails recordingDetails;
    
    public VSRecordingDetails getRecordingDetails() {
        return recordingDetails;
    }
     
    /**
     * Loads the configuration of a recording from its recording file.
     * 
     * @param file The recording file.
     */
    @Override
    public void load( final File file ) {
        // Order matters: the details are read first because the work directory name, the
        // tolerances, the protocol and the artifact parameters all come from them.
        log.debug( "(load) file: {}", file.getName() );
        
        if ( VSRecordingSession.VSE_RECORDER.isDebugEnabled() ) {
            VSRecordingSession.VSE_RECORDER.debug( "VSRecordingSession.load(): file: " + file );
        }
        
        final File recordingDir = file.getParentFile();
        if ( ! recordingDir.isDirectory() ) {
            if ( VSRecordingSession.VSE_RECORDER.isDebugEnabled() )
                VSRecordingSession.VSE_RECORDER.debug( "VSRecordingSession.load(): Unable to access the recording file directory. " + file);
            throw new IllegalArgumentException( "Unable to access the recording file directory. " + file);
        }
        
        try {
            // A malformed recording file shows up as a JSONException, which the outer catch
            // rethrows as IllegalArgumentException.
            recordingDetails = VSRecordingManager.fromFile( file );
            
            // The work directory of the recording is named by the recording id and
            // lives in the same directory as the recording file.
            final File recordingWorkDir = new File( recordingDir, recordingDetails.getId() );
            // The work directory must already exist; it is the base for the keystore directory
            // below.
            if ( ! recordingWorkDir.isDirectory() ) {
                throw new IllegalArgumentException( "Unable to access the recording work file directory. " + recordingWorkDir );
            }
            
            if ( VSRecordingSession.VSE_RECORDER.isDebugEnabled() )
                VSRecordingSession.VSE_RECORDER.debug( "VSRecordingSession.load(): RecordingDetails: " + recordingDetails );
            
            final RecordingSessionConfiguration recordingConfig = this.getConfig();
            // Tolerances come from the recording's artifact generation parameters, not from the
            // file name or the defaults.
            updateRecordingSessionConfig( recordingConfig, recordingDetails );
            
            
            // Transaction library directory.
            log.info( "(load) calling getTransactionLibraryDirectory, recordingWorkingDir: {}", recordingWorkDir.getName() );
            log.info( "(load) calling getTransactionLibraryDirectory, recordingWorkingDir.parent: {}", recordingWorkDir.getParentFile().getName() );
            // Passing the work directory's parent locates the library by recording id inside the
            // directory that holds the recording file.
            final File tstoreDir = VSERecordingCatalog.getTransactionLibraryDirectory( recordingWorkDir.getParentFile(), recordingDetails.getId() );
            log.info( "(load) tstoreDir: " + tstoreDir.getAbsolutePath() );
            try {
                // The IOException is swallowed: a directory that now exists counts as success, and
                // a missing one only gets a warning. Either way, load goes on.
                FileUtils.forceMkdir( tstoreDir );
            } catch ( final IOException ioe ) {
                // Only warn when the directory still does not exist.
                if ( ! tstoreDir.exists() ) {
                    log.warn("We attempted to create this directory, without success: " + tstoreDir.getAbsolutePath());
                }
            }
            
            final TransportProtocolConfig tpConfig = recordingDetails.getTransportProtocol();
            // Without a transport protocol config, no protocol is set and only the artifact
            // generation parameters are applied.
            if (tpConfig != null) {
                // The protocol type is resolved from the config's protocol id through the
                // registry, and the protocol is loaded against the transaction library directory.
                final TransportProtocol tp = Protocol.loadTransportProtocol(TransportProtocolRegistry.getTPTypeFromTPName(tpConfig.getProtocolId()), tstoreDir);
                
                if ( VSRecordingSession.VSE_RECORDER.isDebugEnabled() ) {
                    VSRecordingSession.VSE_RECORDER.debug( "VSRecordingSession.load(): TransportProtocolConfig: " + tpConfig.getClass().getName() );
                    VSRecordingSession.VSE_RECORDER.debug( "VSRecordingSession.load(): TransportProtocol: " + tp.getClass().getName() );
                }
                
                // Keystore material for the portal configuration goes to Project/Data/keystores
                // under the work directory.
                final File keystoreDir = new File( recordingWorkDir, "Project/Data/keystores" );
                // Key and certificate errors are logged; the protocol is still attached to the
                // session.
                try {
                    ((IPortalRecordingEnabled)tp).configureFromPortal( recordingDetails, keystoreDir );
                } catch (UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                    log.error("error writing keystore file", e);
                }

                this.setTransportProtocol( tp );
            }
            
            // Applied whether or not a transport protocol was configured.
            this.setArtifactGenParams( recordingDetails.getArtifactGenerationParams() );
        } catch ( final JSONException jsone ) {
            throw new IllegalArgumentException( "Unable to load the recording file " + file, jsone );
        }
    }
    
    /**
     * Makes the RecordingSessionConfiguration object match the navigation tolerances
     * of the input RecordingDetails.
     */
    private void updateRecordingSessionConfig( final RecordingSessionConfiguration recSessConfig, final VSRecordingDetails recDetails ) {
        // Both navigation values are turned into strings with String.valueOf and passed to the
        // config's unparsed-tolerance setters.
        final ArtifactGeneration params = recDetails.getArtifactGenerationParams();
        recSessConfig.setDefaultNonLeafToleranceUnparsed( String.valueOf( params.getDefaultNonLeafNavigation() ) );
        recSessConfig.setDefaultLeafToleranceUnparsed( String.valueOf( params.getDefaultLeafNavigation() ) );
    }
    
    /**
     * Returns null when there is no protocol or when it does not provide a recorder thread.
     */
    public Thread getRecordingThread() {
        final TransportProtocol tp = getTransportProtocol();
        if ( tp instanceof IPortalRecordingEnabled ) {
            return ((IPortalRecordingEnabled) tp).getRecorderThread();
        }
        return null;
    }
    
    @Override
    public void stopRecording() {
        // The base class stops first; then a portal-enabled protocol is told with the recording's
        // protocol config, and finally the line judge is destroyed.
        super.stopRecording();
        
        if ( getTransportProtocol() instanceof IPortalRecordingEnabled ) {
            IPortalRecordingEnabled tp = (IPortalRecordingEnabled) getTransportProtocol();
            tp.recordingStopped( recordingDetails.getTransportProtocol() );
        }
        
        getTransportProtocol().getLineJudge().destroy();
    }

}
