package com.obvelor.lisa.mobile.ui.recorder.actions;

import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.ui.dialogs.AssetSelectionDialog;
import com.obvelor.lisa.mobile.ui.dialogs.SelectionDialog;
import com.obvelor.lisa.mobile.ui.recorder.Recorder;
import com.obvelor.lisa.mobile.ui.recorder.RecorderConstants;
import com.obvelor.lisa.mobile.ui.recorder.RecorderDialog;
import com.obvelor.lisa.mobile.ui.recorder.RecorderEditPartViewer;
import com.obvelor.lisa.mobile.ui.recorder.RecorderException;
import com.obvelor.lisa.mobile.ui.recorder.RecorderUtils;
import com.obvelor.lisa.mobile.ui.recorder.requests.ZoomRequest;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes the actions of the recorder dialog. Each call returns a new action, enabled, bound to the
 * dialog: the state actions move the dialog to another state, the zoom actions send a zoom request
 * to its contents.
 */
public class RecorderActionFactory implements RecorderConstants {

    private static final Log LOGGER = LogFactory.getLog(RecorderActionFactory.class);

    private final RecorderDialog dialog;

    public RecorderActionFactory(RecorderDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Outside the ASSET state it moves the dialog to ASSET, whose entry performs this action
     * again; in the ASSET state it lets the user pick a mobile session asset for the recorder and
     * then returns the dialog to INITIAL.
     */
    public Action getActionForAsset() {
        Action action = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (dialog.getState() != RecorderEditPartViewer.State.ASSET) {
                    dialog.setState(RecorderEditPartViewer.State.ASSET);
                    return;
                }
                try {
                    selectAsset();
                } catch (RecorderException ex) {
                    LOGGER.error("An error occurred while selecting the asset", ex);
                } finally {
                    dialog.setState(RecorderEditPartViewer.State.INITIAL);
                }
            }
        };
        return init(action, MSG_BTN_ASSET, MSG_DESC_ASSET, CMD_ASSET, ICON_ASSET_16x16, ICON_ASSET_24x24, null);
    }

    /**
     * Starts recording: connects first unless a connected session is open.
     */
    public Action getActionForStart() {
        Action action = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                MobileSession session = null;
                try {
                    session = dialog.getRecorder().getSession();
                } catch (RecorderException ex) {
                    LOGGER.debug("getActionForStart: no session", ex);
                }
                if (session != null && session.isConnected()) {
                    dialog.setState(RecorderEditPartViewer.State.RECORD);
                } else {
                    dialog.setState(RecorderEditPartViewer.State.CONNECT);
                }
            }
        };
        return init(action, MSG_BTN_RECORD_START, MSG_DESC_RECORD_START, CMD_RECORD_START, ICON_RECORD_START_16x16,
                ICON_RECORD_START_24x24, null);
    }

    /**
     * Stops recording (back to INITIAL).
     */
    public Action getActionForStop() {
        Action action = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setState(RecorderEditPartViewer.State.INITIAL);
            }
        };
        return init(action, MSG_BTN_RECORD_STOP, MSG_DESC_RECORD_STOP, CMD_RECORD_STOP, ICON_RECORD_STOP_16x16,
                ICON_RECORD_STOP_24x24, null);
    }

    /**
     * Closes the session and the dialog (DONE).
     */
    public Action getActionForDone() {
        Action action = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setState(RecorderEditPartViewer.State.DONE);
            }
        };
        return init(action, MSG_BTN_DONE, MSG_DESC_DONE, CMD_DONE, ICON_DONE_16x16, ICON_DONE_24x24, null);
    }

    public Action getActionForZoomIn() {
        return init(zoomAction(new ZoomRequest(REQ_ZOOM_IN)), MSG_ZOOM_IN, MSG_DESC_ZOOM_IN, CMD_ZOOM_IN, ICON_ZOOM_IN_16x16,
                ICON_ZOOM_IN_24x24, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, RecorderUtils.getKeyStrokeCommandModifier()));
    }

    public Action getActionForZoomOut() {
        return init(zoomAction(new ZoomRequest(REQ_ZOOM_OUT)), MSG_ZOOM_OUT, MSG_DESC_ZOOM_OUT, CMD_ZOOM_OUT, ICON_ZOOM_OUT_16x16,
                ICON_ZOOM_OUT_24x24, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, RecorderUtils.getKeyStrokeCommandModifier()));
    }

    public Action getActionForZoomToFit() {
        return init(zoomAction(new ZoomRequest(REQ_ZOOM_TO_FIT)), MSG_ZOOM_TO_FIT, MSG_DESC_ZOOM_TO_FIT, CMD_ZOOM_TO_FIT, null, null,
                KeyStroke.getKeyStroke(KeyEvent.VK_0, RecorderUtils.getKeyStrokeCommandModifier()));
    }

    /**
     * Sets the given scale (1.0 = 100%).
     */
    public Action getActionForZoom(double scale) {
        String command;
        if (scale == 0.5) {
            command = CMD_ZOOM_050;
        } else if (scale == 1.0) {
            command = CMD_ZOOM_100;
        } else if (scale == 2.0) {
            command = CMD_ZOOM_200;
        } else {
            command = CMD_ZOOM + Math.round(scale * 100);
        }
        String name = MessageFormat.format(MSG_ZOOM_FACTOR, Math.round(scale * 100));
        return init(zoomAction(new ZoomRequest(scale)), name, MSG_DESC_ZOOM_FACTOR, command, null, null, null);
    }

    private Action zoomAction(final ZoomRequest request) {
        return new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (dialog.getContents() == null) {
                    return;
                }
                dialog.getContents().performRequest(request);
                dialog.refreshSize(false);
                dialog.refreshVisuals();
            }
        };
    }

    private void selectAsset() throws RecorderException {
        Recorder recorder = dialog.getRecorder();
        if (recorder == null) {
            throw new RecorderException("The recorder cannot be null");
        }
        List<AssetInfo> assets = recorder.getAssetInfos();
        AssetSelectionDialog selectionDialog = new AssetSelectionDialog(dialog, assets, null);
        selectionDialog.setTitle(MSG_ASSET_SELECTION_TITLE);
        selectionDialog.create();
        selectionDialog.pack();
        selectionDialog.setLocationRelativeTo(dialog);
        selectionDialog.setVisible(true);
        if (selectionDialog.getResult() != SelectionDialog.Result.OK || selectionDialog.getSelection() == null) {
            return;
        }
        recorder.setAsset(new RefAsset<MobileSession>(selectionDialog.getSelection()));
    }

    private static Action init(Action action, String name, String description, String command, ImageIcon smallIcon,
            ImageIcon largeIcon, KeyStroke accelerator) {
        action.putValue(Action.NAME, name);
        action.putValue(Action.SHORT_DESCRIPTION, description);
        action.putValue(Action.ACTION_COMMAND_KEY, command);
        if (smallIcon != null) {
            action.putValue(Action.SMALL_ICON, smallIcon);
        }
        if (largeIcon != null) {
            action.putValue(Action.LARGE_ICON_KEY, largeIcon);
        }
        if (accelerator != null) {
            action.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
        return action;
    }
}
