/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec (the JPEG codec of old Sun JDKs, gone since JDK 7;
 * no registry serves it). The encoder it makes writes through the JDK's ImageIO JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {
    private static final float DEFAULT_QUALITY = 0.75f;

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new Encoder(out);
    }

    private static final class Param implements JPEGEncodeParam {
        private float quality = DEFAULT_QUALITY;

        public void setQuality(float quality, boolean forceBaseline) {
            this.quality = Math.max(0f, Math.min(1f, quality));
        }

        public float getQuality() {
            return quality;
        }
    }

    private static final class Encoder implements JPEGImageEncoder {
        private final OutputStream out;
        private JPEGEncodeParam param = new Param();

        Encoder(OutputStream out) {
            this.out = out;
        }

        public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
            return new Param();
        }

        public void setJPEGEncodeParam(JPEGEncodeParam param) {
            this.param = param;
        }

        public void encode(BufferedImage image) throws IOException {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) {
                throw new IOException("No JPEG writer available");
            }
            ImageWriter writer = writers.next();
            ImageWriteParam wp = writer.getDefaultWriteParam();
            wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setCompressionQuality(param.getQuality());
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), wp);
                ios.flush();
            } finally {
                writer.dispose();
                ios.close();
            }
        }
    }
}
