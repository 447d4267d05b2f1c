package com.obvelor.lisa.mobile.ui.recorder.requests;

import com.obvelor.lisa.mobile.ui.edit.requests.LocationRequest;
import com.obvelor.lisa.mobile.ui.recorder.RecorderConstants;

import java.awt.Point;

/**
 * A tap (one or more clicks) at a location of the contents.
 */
public class TapRequest extends LocationRequest {

    private final int tapCount;

    public TapRequest(Point location, int tapCount) {
        super(location);
        setType(RecorderConstants.REQ_TAP);
        this.tapCount = tapCount;
    }

    public int getTapCount() {
        return tapCount;
    }
}
