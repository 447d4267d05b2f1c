/*
 * Stand-in for com.bulenkov.iconloader.util.ImageLoader (Konstantin Bulenkov's IconLoader, not served by any
 * registry). loadFromUrl() reads the image at the URL; on a retina screen it also looks for the "@2x"
 * variant beside it (name@2x.ext) and, when found, returns both as one multi-resolution image so that Swing
 * paints the sharp one. An optional filter is applied to the result.
 */
package com.bulenkov.iconloader.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageLoader {
    private ImageLoader() {
    }

    public static Image loadFromUrl(URL url, boolean allowFloatScaling, ImageFilter filter) {
        Image base = read(url);
        if (base == null) {
            return null;
        }
        Image result = base;
        if (UIUtil.isRetina()) {
            Image hi = read(retinaUrl(url));
            if (hi != null) {
                result = new BaseMultiResolutionImage(base, hi);
            }
        }
        if (filter != null) {
            result = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(result.getSource(), filter));
        }
        return result;
    }

    private static URL retinaUrl(URL url) {
        String s = url.toExternalForm();
        int slash = s.lastIndexOf('/');
        int dot = s.lastIndexOf('.');
        try {
            if (dot > slash) {
                return new URL(s.substring(0, dot) + "@2x" + s.substring(dot));
            }
            return new URL(s + "@2x");
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    private static Image read(URL url) {
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
