/*
 * Static helpers for AWT geometry and images: summing, subtracting and component-wise extremes of
 * Dimensions, null-tolerant Point and Rectangle equality, and conversion of an Image to a
 * BufferedImage of a chosen type. Each Dimension helper returns a new object and leaves its inputs
 * unchanged.
 */
package com.obvelor.lisa.mobile.ui.utils;

import com.obvelor.lisa.mobile.utils.ObjectUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class SwingUtils {

    public static final Point ORIGIN = new Point(0, 0);

    /**
     * Null entries are skipped, and a null or empty array gives 0x0. Example: (3,4) plus (1,2)
     * gives (4,6).
     */
    public static Dimension add(Dimension... dimensions) {
        Dimension result = new Dimension();
        if (dimensions != null) {
            for (Dimension dim : dimensions) {
                if (dim != null) {
                    result.width += dim.width;
                    result.height += dim.height;
                }
            }
        }
        return result;
    }

    public static boolean equal(Point p1, Point p2) {
        return ObjectUtils.equal(p1, p2);
    }

    public static boolean equal(Rectangle p1, Rectangle p2) {
        return ObjectUtils.equal(p1, p2);
    }

    /**
     * Width and height are maximised independently, so (5,1) and (2,9) give (5,9), which neither
     * input has. A null array gives 0x0, while an empty one leaves both fields at
     * Integer.MIN_VALUE.
     */
    public static Dimension max(Dimension... dimensions) {
        Dimension result = new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE);
        if (dimensions != null) {
            for (Dimension dim : dimensions) {
                result.width = Math.max(result.width, dim.width);
                result.height = Math.max(result.height, dim.height);
            }
        } else {
            result.width = result.height = 0;
        }
        return result;
    }

    /**
     * Mirrors max: (5,1) and (2,9) give (2,1). A null array gives 0x0, and an empty one leaves
     * Integer.MAX_VALUE in both fields.
     */
    public static Dimension min(Dimension... dimensions) {
        Dimension result = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        if (dimensions != null) {
            for (Dimension dim : dimensions) {
                result.width = Math.min(result.width, dim.width);
                result.height = Math.min(result.height, dim.height);
            }
        } else {
            result.width = result.height = 0;
        }
        return result;
    }

    /**
     * Copies the first Dimension and subtracts each non-null one after it, so results can go
     * negative: (3,3) minus (5,1) gives (-2,2). A null first argument returns null.
     */
    public static Dimension subtract(Dimension dimension, Dimension... dimensions) {
        if (dimension == null) {
            return null;
        }
        Dimension result = new Dimension(dimension);
        if (dimensions != null) {
            for (Dimension dim : dimensions) {
                if (dim != null) {
                    result.width -= dim.width;
                    result.height -= dim.height;
                }
            }
        }
        return result;
    }

    public static BufferedImage toBufferedImage(Image img, int bufferedImageType) {
        // When the type already matches, the same instance is returned rather than a copy, so
        // drawing on the result changes the caller's image.
        if (img instanceof BufferedImage && ((BufferedImage) img).getType() == bufferedImageType) {
            return (BufferedImage) img;
        }
        // Create a buffered image of the requested type
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), bufferedImageType);

        // Draw the image on to the buffered image
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        // Return the buffered image
        return bimage;
    }
}
