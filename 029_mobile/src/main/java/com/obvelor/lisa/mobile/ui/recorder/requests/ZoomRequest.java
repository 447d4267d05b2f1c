package com.obvelor.lisa.mobile.ui.recorder.requests;

import com.obvelor.lisa.mobile.ui.edit.Request;
import com.obvelor.lisa.mobile.ui.recorder.RecorderConstants;

/**
 * A change of the zoom of the contents. The type is one of RecorderConstants.REQ_ZOOM (set the
 * scale given here), REQ_ZOOM_IN, REQ_ZOOM_OUT and REQ_ZOOM_TO_FIT.
 */
public class ZoomRequest extends Request {

    private final double scale;

    /**
     * A request of the given type; the scale is only read for REQ_ZOOM.
     */
    public ZoomRequest(String type) {
        this(type, 0);
    }

    /**
     * A request to set the given scale.
     */
    public ZoomRequest(double scale) {
        this(RecorderConstants.REQ_ZOOM, scale);
    }

    private ZoomRequest(String type, double scale) {
        setType(type);
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }
}
