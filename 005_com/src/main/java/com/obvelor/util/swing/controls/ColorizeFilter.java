package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Paints every pixel of an image in one colour, keeping its transparency.
 */
public class ColorizeFilter extends RGBImageFilter {

    private final int rgb;

    public ColorizeFilter(Color color) {
        rgb = color.getRGB() & 0x00ffffff;
        canFilterIndexColorModel = true;
    }

    @Override
    public int filterRGB(int x, int y, int argb) {
        return (argb & 0xff000000) | rgb;
    }

    /**
     * @return the image in the colour
     */
    public static Image colorize(Image image, Color color) {
        return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new ColorizeFilter(color)));
    }
}
