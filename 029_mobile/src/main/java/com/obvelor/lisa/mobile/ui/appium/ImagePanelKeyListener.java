package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Listens for key events for the image panel.
 * 
 * 
 */
public class ImagePanelKeyListener extends KeyAdapter {

    /**
     * The copyright notice for this source code file.
     */
    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$;

    /** The image panel for which the event will be applied. */
    ImagePanel ip_;


    /**
     * Constructor - set the panel.
     * 
     * @param ip The image panel.
     */
    public ImagePanelKeyListener( ImagePanel ip ) {
        ip_ = ip;
    }


    /**
     * Handle key pressed.
     */
    @Override
    public void keyPressed( KeyEvent e ) {
        // Pressing any key while control is held enables gesture mode, not only the control key.
        if (isGestureModifierKeyDown(e)) {
            ip_.setControlKeyDown(true);
        }
    }


    /**
     * Handle key released.
     */
    @Override
    public void keyReleased( KeyEvent e ) {
        // Control release clears gesture mode once the released event no longer reports control as
        // down.
        if (!isGestureModifierKeyDown(e)) {
            ip_.setControlKeyDown(false);
        }
    }


    /**
     * Returns TRUE if the key event should enable gestures.
     * 
     * @param e The key event.
     * @return TRUE if the event indicates that a gesture modification key is down.
     */
    private final boolean isGestureModifierKeyDown( KeyEvent e ) {
        // Only the control modifier counts as the gesture key.
        return e.isControlDown();
    }

}
