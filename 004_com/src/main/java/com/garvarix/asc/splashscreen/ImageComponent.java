package com.garvarix.asc.splashscreen;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 *   Image with component for drawing image.
 */
class ImageComponent
        extends JComponent {
    ImageIcon icon = null;
    int imageWidth;
    int imageHeight;

    /**
     * Draw image on given icon.
     *
     * @param g
     *            graphics to draw.
     */
    @Override
    public void paint(Graphics g) {

        if (icon != null) {
            Dimension size = this.getSize();
            g.drawImage(icon.getImage(), 0, 0, size.width, size.height,
                    0, 0, imageWidth, imageHeight, this);
        }
    }

    /**
     * Build with image icon to draw.
     *
     * @param imageIcon
     *            to draw.
     */
    public ImageComponent(ImageIcon imageIcon) {

        if (imageIcon != null) {
            this.icon = imageIcon;
            imageWidth = imageIcon.getIconWidth();
            imageHeight = imageIcon.getIconHeight();
        }
    }

    /**
     * Get preferred size of this image component.
     * @return preferred size.
     */
    public Dimension getPreferredSize() {
        return new Dimension(imageWidth, imageHeight);
    }
}
