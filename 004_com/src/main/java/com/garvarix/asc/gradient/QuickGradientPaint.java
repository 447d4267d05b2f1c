package com.garvarix.asc.gradient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A two-colour gradient over the bounds of whatever shape it fills: from the left to the right
 * edge, or from the top to the bottom edge when vertical.
 */
public class QuickGradientPaint implements Paint
{
    private final Color startColor;
    private final Color endColor;
    private final boolean vertical;

    public QuickGradientPaint(Color startColor, Color endColor, boolean vertical)
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.vertical = vertical;
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
    {
        GradientPaint paint = vertical
            ? new GradientPaint(0f, (float) userBounds.getMinY(), startColor, 0f, (float) userBounds.getMaxY(), endColor)
            : new GradientPaint((float) userBounds.getMinX(), 0f, startColor, (float) userBounds.getMaxX(), 0f, endColor);
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency()
    {
        return startColor.getAlpha() == 255 && endColor.getAlpha() == 255 ? OPAQUE : TRANSLUCENT;
    }
}
