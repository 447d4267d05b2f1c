/*
 * Stand-in for javax.media.jai.RenderedOp (Java Advanced Imaging core; javax.media:jai_core is not served
 * by any registry here). Here: the result of an operation, already computed, handed out as a BufferedImage.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {
    private final BufferedImage result;

    public RenderedOp(BufferedImage result) {
        this.result = result;
    }

    public BufferedImage getAsBufferedImage() {
        return result;
    }
}
