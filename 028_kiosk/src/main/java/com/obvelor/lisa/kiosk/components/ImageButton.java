package com.obvelor.lisa.kiosk.components;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A toolbar button that shows only an image, with a tool tip.
 */
public class ImageButton extends JButton {

    public ImageButton(ImageIcon image, String toolTip) {
        super(image);
        setToolTipText(toolTip);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
