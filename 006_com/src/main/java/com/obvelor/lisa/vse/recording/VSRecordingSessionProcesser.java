/*
 * Rebuilds a recording session from a finished recording's stored transactions so that it can be
 * finished and saved. A constructor fixes the efficient flag and the leaf and non-leaf tolerances,
 * and load writes them into the session configuration. load takes the recording id from the file
 * name, requires the transaction library file, reads the details, and loads the transport protocol
 * against that store. It then attaches the request and response data protocols and sets a new
 * service image. A delegate session, created in the constructor, is marked as coming from a VRS
 * before any of this.
 */
package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.IPortalRecordingEnabled;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.DefaultRecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSessionConfiguration;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recording session that loads an existing recording from its transaction store
 * so that it can be finished and saved.
 */
public class VSRecordingSessionProcesser extends RecordingSession implements IRecordingSession {

    private static final Logger log = LoggerFactory.getLogger( VSRecordingSessionProcesser.class.getName() );
    /**
     * Built from a DefaultRecordingSession in the constructor; load calls markAsFromVrs on it.
     */
    private final IRecordingSession sessionDelegate;
    private VSRecordingDetails recordingDetails;

    /**
     * These defaults are overwritten by the constructors; the no-argument constructor passes the
     * same values.
     */
    private Boolean efficient = Boolean.TRUE;
    private String leafTolerance = NavigationTolerance.LOOSE.name();
    private String nonLeafTolerance = NavigationTolerance.WIDE.name();
    


    public VSRecordingSessionProcesser () {
        this( Boolean.TRUE, NavigationTolerance.LOOSE.name(), NavigationTolerance.WIDE.name() );
    }
    
    /**
     * efficient must not be null, because load calls toString on it. An empty or null tolerance
     * leaves the configuration's own value in place.
     */
    public VSRecordingSessionProcesser ( final Boolean efficient, final String leafTolerance, final String nonLeafTolerance ) {
        this.sessionDelegate = RecordingSession.createRecordingSession( new DefaultRecordingSession() );
        
        this.efficient = efficient;
        this.leafTolerance = leafTolerance;
        this.nonLeafTolerance = nonLeafTolerance;
    }
    
    
    public VSRecordingDetails getRecordingDetails() {
        return recordingDetails;
    }
     
    @Override   
    public void load( final File file ) {
        log.debug( "(load) file: {}", file.getAbsolutePath() );

        sessionDelegate.markAsFromVrs();
        
        final RecordingSessionConfiguration config = this.getConfig();
        if ( !StrUtil.isEmpty( this.nonLeafTolerance ) ) {
            config.setDefaultNonLeafToleranceUnparsed( nonLeafTolerance );
        }
        if ( !StrUtil.isEmpty( leafTolerance ) ) {
            config.setDefaultLeafToleranceUnparsed( leafTolerance );
        }
        // Boolean.TRUE is stored as the text "true".
        config.setAsObjectUnparsed( efficient.toString() );
        
        String recordingId = file.getName();
        // The id is the text before the first dot: "rec42.vrs" gives "rec42", and "a.b.vrs" gives
        // "a". A name with no dot makes substring throw StringIndexOutOfBoundsException.
        recordingId = recordingId.substring( 0, recordingId.indexOf( "." ) );
        log.debug( "(load) recordingId: {}", recordingId );
        
        final File tStore = VSERecordingCatalog.getTransactionLibraryFile( file.getParentFile(), recordingId );
        // A null result means no store exists; this fails with IllegalStateException before the
        // recording file is read.
        if ( tStore == null ) {
            log.error( "Could not find the existing transaction store, so we won't be able to save anything.  Bailing." );
            throw new IllegalStateException( "No valid transaction store found." );
        }
        
        try {
            // The store must be a regular file. getCanonicalPath can throw IOException, which the
            // outer catch wraps.
            if (!tStore.isFile() ) {
                throw new IllegalArgumentException("Unable to access the recording file. " + tStore.getCanonicalPath() + " is not a file.");
            }
            
            // All later steps read from these details; a JSONException here becomes
            // IllegalArgumentException.
            recordingDetails = VSRecordingManager.fromFile( file );
            
            final TransportProtocolConfig tpConfig = recordingDetails.getTransportProtocol();
            if (tpConfig != null) {
                // Get the transport protocol based on the details from the recording.
                final TransportProtocol tp = Protocol.loadTransportProtocol( TransportProtocolRegistry.getTPTypeFromTPName( tpConfig.getProtocolId() ), tStore );
                ( (IPortalRecordingEnabled)tp ).configureFromPortalForFinish( recordingDetails);

                // Request handlers are added with true, in list order; each one copies its saved
                // settings only when it exposes a configuration.
                if (recordingDetails.getRequestDPH() != null) {
                    for (DataProtocolConfig dpConfig : recordingDetails.getRequestDPH()) {
                        // The handler is looked up by protocol name first and by class name if
                        // that fails. If both fail, loading stops with an IllegalArgumentException.
                        ProtocolInfo pi = ProtocolInfo.getProtocolInfoByProtocolName(dpConfig.getName());
                        if (pi == null)
                            pi = ProtocolInfo.getProtocolInfo(dpConfig.getClassName());
                        if (pi == null)
                            throw new IllegalArgumentException("Unable to find the data protocol " + dpConfig.getName() + " used by the recording file " + file);
                        final DataProtocol dp = pi.createDataProtocol();
                        if (dp != null && dp.getConfig() != null) {
                            dp.getConfig().populateConfiguration(dpConfig);
                        }
                        tp.addDataProtocol(dp, true);
                    }
                }

                // Same lookup and failure rules as the request loop, but these handlers are added
                // with false, marking them as response handlers.
                if (recordingDetails.getResponseDPH() != null) {
                    for (DataProtocolConfig dpConfig : recordingDetails.getResponseDPH()) {
                        ProtocolInfo pi = ProtocolInfo.getProtocolInfoByProtocolName(dpConfig.getName());
                        if (pi == null)
                            pi = ProtocolInfo.getProtocolInfo(dpConfig.getClassName());
                        if (pi == null)
                            throw new IllegalArgumentException("Unable to find the data protocol " + dpConfig.getName() + " used by the recording file " + file);
                        final DataProtocol dp = pi.createDataProtocol();
                        if (dp != null && dp.getConfig() != null) {
                            dp.getConfig().populateConfiguration(dpConfig);
                        }
                        tp.addDataProtocol(dp, false);
                    }
                }

                // The protocol is set only after all its data protocols are attached; an unknown
                // handler throws before this, so no protocol is set.
                this.setTransportProtocol( tp );

                // Service image with the recording's name and the protocol's unknown responses.
                final ServiceImage serviceImage = new ServiceImage();
                // The service image takes the recording's name, empty notes, and the transport
                // protocol's unknown-request responses.
                serviceImage.setName( recordingDetails.getName() );
                serviceImage.setNotes( "" );
                serviceImage.setUnknownConversationalRequestResponse( tp.getUnknownConversationalResponse() );
                serviceImage.setUnknownStatelessRequestResponse( tp.getUnknownStatelessResponse() );
                this.setServiceImage( serviceImage );
            }

            // Applied whether or not a transport protocol config was present.
            this.setArtifactGenParams( recordingDetails.getArtifactGenerationParams() );
        } catch ( final IOException | JSONException | GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to load the recording file " + file, e);
        }
    }
    
    /**
     * Returns null unless the transport protocol provides a recorder thread.
     */
    public Thread getRecordingThread() {
        final TransportProtocol tp = getTransportProtocol();
        if ( tp instanceof IPortalRecordingEnabled ) {
            return ((IPortalRecordingEnabled) tp).getRecorderThread();
        }
        return null;
    }
}
