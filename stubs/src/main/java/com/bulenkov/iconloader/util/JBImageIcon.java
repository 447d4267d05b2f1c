/*
 * Stand-in for com.bulenkov.iconloader.util.JBImageIcon (Konstantin Bulenkov's IconLoader, not served by any
 * registry): an ImageIcon over an image from ImageLoader (a multi-resolution image is painted at its base size).
 */
package com.bulenkov.iconloader.util;

import java.awt.Image;

import javax.swing.ImageIcon;

public class JBImageIcon extends ImageIcon {
    private static final long serialVersionUID = 1L;

    public JBImageIcon(Image image) {
        super(image);
    }
}
