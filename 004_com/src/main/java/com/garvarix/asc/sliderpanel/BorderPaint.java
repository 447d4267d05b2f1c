package com.garvarix.asc.sliderpanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Paint of a slider panel's border: the background colour, with a grip of raised dots (a primary
 * dot and its shadow, every 4 pixels, shifted by offset) on the border that can be dragged.
 */
public class BorderPaint implements Paint
{
    private final Paint paint;

    public BorderPaint(Color bgColor, Color primaryColor, Color shadowColor, boolean dragBorder, int offset)
    {
        if (!dragBorder)
        {
            paint = bgColor;
            return;
        }
        BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(bgColor);
        g.fillRect(0, 0, 4, 4);
        g.setColor(primaryColor);
        g.fillRect(1, 1, 1, 1);
        g.setColor(shadowColor);
        g.fillRect(2, 2, 1, 1);
        g.dispose();
        paint = new TexturePaint(tile, new Rectangle(offset, offset, 4, 4));
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
    {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency()
    {
        return paint.getTransparency();
    }
}
