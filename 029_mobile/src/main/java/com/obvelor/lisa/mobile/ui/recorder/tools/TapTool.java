package com.obvelor.lisa.mobile.ui.recorder.tools;

import com.obvelor.lisa.mobile.ui.edit.EditPart;
import com.obvelor.lisa.mobile.ui.edit.EditPartViewer;
import com.obvelor.lisa.mobile.ui.edit.Request;
import com.obvelor.lisa.mobile.ui.edit.tools.AbstractTool;
import com.obvelor.lisa.mobile.ui.recorder.requests.PopupMenuRequest;
import com.obvelor.lisa.mobile.ui.recorder.requests.TapRequest;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * The default tool of the recorder: a click on the contents becomes a tap request, a popup
 * trigger (on press or on release, depending on the platform) a popup menu request. A press that
 * is dragged past the drag threshold is no tap.
 */
public class TapTool extends AbstractTool {

    private boolean dragged = false;
    private boolean popupOnRelease = false;

    @Override
    protected void handleButtonDown() {
        dragged = false;
        Input input = getInput();
        if (input.popupTrigger) {
            send(new PopupMenuRequest(input.mouseLocation), false);
        }
    }

    @Override
    protected void handleDragStarted() {
        dragged = true;
    }

    @Override
    public void mouseUp(MouseEvent e, EditPartViewer viewer) {
        popupOnRelease = (e != null) && e.isPopupTrigger();
        super.mouseUp(e, viewer);
    }

    @Override
    protected void handleButtonUp() {
        Input input = getInput();
        Point location = getStartLocation();
        if (input.popupTrigger || location == null) {
            return;
        }
        if (popupOnRelease) {
            send(new PopupMenuRequest(location), false);
        } else if (!dragged) {
            send(new TapRequest(location, Math.max(1, input.clickCount)), true);
        }
    }

    /**
     * Hands the request to the viewer's contents when they understand it, showing its feedback
     * first when asked to.
     */
    private void send(Request request, boolean withFeedback) {
        EditPartViewer viewer = getViewer();
        EditPart contents = (viewer == null) ? null : viewer.getContents();
        if (contents == null || !contents.understandsRequest(request)) {
            return;
        }
        if (withFeedback) {
            contents.showFeedback(request);
        }
        contents.performRequest(request);
    }
}
