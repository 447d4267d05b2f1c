/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (the JPEG codec of old Sun JDKs, gone since JDK 7;
 * no registry serves it). Writes a BufferedImage as JPEG to the stream it was made for.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

    void setJPEGEncodeParam(JPEGEncodeParam param);

    void encode(BufferedImage image) throws IOException;
}
