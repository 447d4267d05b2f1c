package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*****************************************************************************
 * This callback object handles the basic requirements of java recording.
 ****************************************************************************/
public class DefaultJavaRecordingCallback implements IVSECallback {

    /**
     * Debug frame dumps are guarded by isDebugEnabled so that toString is only built when it will
     * be logged.
     */
    private static final Log log = LogFactory.getLog(DefaultJavaRecordingCallback.class.getName());
    private JavaProtocolHandler protocolHandler;
    private LisaAgentRecordingFacade recordingFacade;

    /**
     * Constructor.  This gets called by the JavaProtocolHandler class.  It
     * will pass a reference to itself.  This will allow access to the protocol
     * handler that was responsible for constructing this object instance.
     * <p/>
     * @param protocolHandler The JavaProtocolHandler class.
     */
    public DefaultJavaRecordingCallback(JavaProtocolHandler protocolHandler) {
        // The recording facade is not taken here, because the handler's constructor builds this
        // callback before it builds its facade.
        this.protocolHandler = protocolHandler;
    }

    /**
     * Not expected to be called for java recording; logs an error and
     * returns the frame unchanged.
     * <p/>
     * @param frame The Frame which we have recorded
     * @return The same frame
     */
    public VSEFrame onFramePlayback(VSEFrame frame) {

        // Playback frames are not transformed here; the frame is returned as it came in.
        log.error("onFramePlayback was called");

        return frame;
    }

    /**
     * This method is called when the VSE is in recording mode. It provides
     * a way for plugin developers to perform processing on each frame of communication
     * that is recorded.
     * <p/>
     * @param recFrame The VSEFrame that was recorded and sent to the VSE
     */
    public void onFrameRecord(VSEFrame recFrame) {

        if (log.isDebugEnabled()) {
            log.debug("onFrameRecord - Frame is " + recFrame.toString());
        }

        // Get a recordingFacade object if we need to.
        if (recordingFacade == null) {
            // The facade is fetched lazily on the first recorded frame, once the handler has
            // finished constructing it.
            recordingFacade = protocolHandler.getRecordingFacade();
        }

        // Make sure the virtualized resource is among the virtualized classes.
        recordingFacade.virtualizeClass(recFrame.getVirtualizedResourceURI());

        // Send the recorded frame to the protocol handler so that it can
        // process it
        protocolHandler.record(recFrame);
    }
}
