package com.obvelor.util.swing.panels;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JPanel, designed for other components that needs image backgrounds
*/
public class ImagePanel extends JPanel {

    /**
     * logger
     */
    protected Log log = LogFactory.getLog("com.obvelor.util.swing.panels.ImagePanel");

    private ImageIcon image;

    /**
     * Creates a panel whose background is tiled with the given image.
     * @param image the background image
     */
    public ImagePanel(ImageIcon image) {
        this.image = image;
        // The preferred size is exactly one tile; a null image fails here.
        setPreferredSize(new Dimension(image.getIconWidth(), image.getIconHeight()));
    }

    /**
     *@see JComponent#paintComponent(Graphics)
     *Paints the background image. If
      a subclass needs to do custom painting on top of the
      background image, this method should be overridden and the subclass
      should invoke super.paintComponent(g) followed by the custom
      painting code.
     */
    @Override
    public void paintComponent(Graphics g) {
        Dimension dim = getSize();
        // The background is filled only when opaque; otherwise the tiles draw over whatever lies
        // beneath.
        if (isOpaque()) {
            super.paintComponent(g);
        }
        // an image without a positive size cannot be tiled
        if (image.getIconWidth() <= 0 || image.getIconHeight() <= 0) {
            return;
        }
        // Tiles start at the origin and the last row and column are clipped by the panel's bounds;
        // for example a 100 by 30 panel with a 40 by 20 image paints tiles at x 0, 40, 80 and y 0,
        // 20.
        for (int y = 0; y < dim.height; y += image.getIconHeight()) {
            for (int x = 0; x < dim.width; x += image.getIconWidth()) {
                image.paintIcon(this, g, x, y);
            }
        }
    }
}
