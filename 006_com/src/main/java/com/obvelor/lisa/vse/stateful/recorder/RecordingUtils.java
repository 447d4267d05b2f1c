/*
 * Copies the transport protocol's responses for unknown conversational and stateless requests onto
 * the recording session's service image, so the session must already hold a service image.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

public class RecordingUtils {
    /**
     * Update a newly created service image's responses for unknown or unrecognized requests.
     */
    public static void updateServiceImageResponses(RecordingSession recordingSession, TransportProtocol transportProtocol) {
        ServiceImage si = recordingSession.getServiceImage();
        si.setUnknownConversationalRequestResponse(transportProtocol.getUnknownConversationalResponse());
        si.setUnknownStatelessRequestResponse(transportProtocol.getUnknownStatelessResponse());
    }
}
