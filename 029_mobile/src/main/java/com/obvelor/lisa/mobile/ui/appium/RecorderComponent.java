/*
 * Defines the recorder that ImagePanelImpl reports to, adding image panel, UI target and popup
 * menu access to IMobileRecorder and the RecorderConstants sizes.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.recorder.IMobileRecorder;

import java.awt.Component;
import java.awt.Point;

/**
 * Primary DND Mobile Recording interface
 *
 */
public interface RecorderComponent extends IMobileRecorder, RecorderConstants {

    UITarget getBrowser();

    public UITarget getCurrentUiTarget();

    ImagePanel getImagePanel();

    boolean isPopupMenuVisible();

    /**
     * ImagePanelImpl calls this when a new panel size keeps the previous portrait or landscape
     * orientation, unless the recorder is a RecorderDialog.
     */
    void refreshSize();

    void refreshVisuals();

    boolean setup();

    public void showPopupMenu( Component comp, Point p );

}
