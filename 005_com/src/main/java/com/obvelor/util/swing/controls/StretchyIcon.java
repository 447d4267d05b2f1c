package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An image that takes the width of a component: the columns between stretchFrom and stretchTo
 * are stretched, the parts before and after them keep their size.
 */
public class StretchyIcon implements Icon {

    private final Component owner;
    private final Image image;
    private final int stretchFrom;
    private final int stretchTo;
    private final int reserve;

    public StretchyIcon(Component owner, Image image, int stretchFrom, int stretchTo) {
        this(owner, image, stretchFrom, stretchTo, 0);
    }

    /**
     * @param reserve width of the component left free of the image
     */
    public StretchyIcon(Component owner, Image image, int stretchFrom, int stretchTo, int reserve) {
        this.owner = owner;
        this.image = new ImageIcon(image).getImage();
        this.stretchFrom = stretchFrom;
        this.stretchTo = stretchTo;
        this.reserve = reserve;
    }

    public int getIconWidth() {
        int w = image.getWidth(null);
        return Math.max(w, owner.getWidth() - reserve);
    }

    public int getIconHeight() {
        return image.getHeight(null);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        int width = getIconWidth();
        int tail = w - stretchTo;
        g.drawImage(image, x, y, x + stretchFrom, y + h, 0, 0, stretchFrom, h, null);
        g.drawImage(image, x + stretchFrom, y, x + width - tail, y + h, stretchFrom, 0, stretchTo, h, null);
        g.drawImage(image, x + width - tail, y, x + width, y + h, stretchTo, 0, w, h, null);
    }
}
