package com.obvelor.lisa.mobile.ui.recorder.requests;

import com.obvelor.lisa.mobile.ui.edit.requests.LocationRequest;
import com.obvelor.lisa.mobile.ui.recorder.RecorderConstants;

import java.awt.Point;

/**
 * Asks for the popup menu at a location of the contents.
 */
public class PopupMenuRequest extends LocationRequest {

    public PopupMenuRequest(Point location) {
        super(location);
        setType(RecorderConstants.REQ_POPUP_MENU);
    }
}
