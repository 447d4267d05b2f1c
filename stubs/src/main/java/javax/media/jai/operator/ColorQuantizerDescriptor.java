/*
 * Stand-in for javax.media.jai.operator.ColorQuantizerDescriptor (Java Advanced Imaging core, not served by
 * any registry here). create() reduces an image to an indexed image of at most maxColorNum colours with an
 * octree quantizer (the only algorithm offered here); the palette is built from every xPeriod-th pixel of
 * every yPeriod-th row, and every pixel is then mapped to its nearest palette entry.
 */
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.RenderedOp;

public class ColorQuantizerDescriptor {
    public static final ColorQuantizerType OCTTREE = new ColorQuantizerType("OCTTREE");

    private ColorQuantizerDescriptor() {
    }

    /**
     * @param roi region of interest; not supported here, must be null (the whole image is used)
     */
    public static RenderedOp create(RenderedImage source, ColorQuantizerType algorithm, Integer maxColorNum,
            Integer upperBound, Object roi, Integer xPeriod, Integer yPeriod, RenderingHints hints) {
        if (algorithm != null && algorithm != OCTTREE) {
            throw new IllegalArgumentException("Only the OCTTREE quantizer is available: " + algorithm);
        }
        BufferedImage src = toBufferedImage(source);
        int max = maxColorNum == null ? 255 : Math.max(2, Math.min(256, maxColorNum.intValue()));
        int xp = xPeriod == null ? 1 : Math.max(1, xPeriod.intValue());
        int yp = yPeriod == null ? 1 : Math.max(1, yPeriod.intValue());

        Octree tree = new Octree();
        int w = src.getWidth();
        int h = src.getHeight();
        for (int y = 0; y < h; y += yp) {
            for (int x = 0; x < w; x += xp) {
                tree.add(src.getRGB(x, y));
                while (tree.leafCount > max) {
                    tree.reduce();
                }
            }
        }
        int[] palette = tree.palette();
        if (palette.length == 0) {
            palette = new int[] { 0 };
        }
        byte[] r = new byte[palette.length];
        byte[] g = new byte[palette.length];
        byte[] b = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        IndexColorModel cm = new IndexColorModel(8, palette.length, r, g, b);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        java.awt.image.WritableRaster raster = out.getRaster();
        java.util.Map<Integer, Integer> cache = new java.util.HashMap<Integer, Integer>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y) & 0xFFFFFF;
                Integer idx = cache.get(rgb);
                if (idx == null) {
                    idx = nearest(palette, rgb);
                    cache.put(rgb, idx);
                }
                raster.setSample(x, y, 0, idx.intValue());
            }
        }
        return new RenderedOp(out);
    }

    private static int nearest(int[] palette, int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int best = 0;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = r - ((palette[i] >> 16) & 0xFF);
            int dg = g - ((palette[i] >> 8) & 0xFF);
            int db = b - (palette[i] & 0xFF);
            long d = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    private static BufferedImage toBufferedImage(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        java.awt.image.ColorModel cm = image.getColorModel();
        java.awt.image.WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        image.copyData(raster);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    /** Octree over the RGB cube, 8 levels; a leaf holds the sum of the colours that fell into it. */
    private static final class Octree {
        private static final int DEPTH = 8;
        private final Node root = new Node();
        private final List<List<Node>> reducible = new ArrayList<List<Node>>();
        int leafCount;

        Octree() {
            for (int i = 0; i < DEPTH; i++) {
                reducible.add(new ArrayList<Node>());
            }
        }

        private static final class Node {
            final Node[] children = new Node[8];
            boolean leaf;
            long r, g, b, count;
        }

        void add(int rgb) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            Node node = root;
            for (int level = 0; level < DEPTH && !node.leaf; level++) {
                int shift = 7 - level;
                int i = (((r >> shift) & 1) << 2) | (((g >> shift) & 1) << 1) | ((b >> shift) & 1);
                Node child = node.children[i];
                if (child == null) {
                    child = new Node();
                    node.children[i] = child;
                    if (level == DEPTH - 1) {
                        child.leaf = true;
                        leafCount++;
                    } else {
                        reducible.get(level).add(child);
                    }
                }
                node = child;
            }
            node.r += r;
            node.g += g;
            node.b += b;
            node.count++;
        }

        /** Merges the children of the deepest reducible node into it. */
        void reduce() {
            for (int level = DEPTH - 2; level >= 0; level--) {
                List<Node> list = reducible.get(level);
                if (!list.isEmpty()) {
                    Node node = list.remove(list.size() - 1);
                    int removed = 0;
                    for (int i = 0; i < 8; i++) {
                        Node c = node.children[i];
                        if (c != null) {
                            node.r += c.r;
                            node.g += c.g;
                            node.b += c.b;
                            node.count += c.count;
                            node.children[i] = null;
                            removed++;
                        }
                    }
                    node.leaf = true;
                    leafCount += 1 - removed;
                    return;
                }
            }
            // only the root is left to merge
            leafCount = Math.min(leafCount, 1);
        }

        int[] palette() {
            List<Integer> colours = new ArrayList<Integer>();
            collect(root, colours);
            int[] out = new int[colours.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = colours.get(i);
            }
            return out;
        }

        private void collect(Node node, List<Integer> colours) {
            if (node.leaf) {
                if (node.count > 0) {
                    int r = (int) (node.r / node.count), g = (int) (node.g / node.count), b = (int) (node.b / node.count);
                    colours.add((r << 16) | (g << 8) | b);
                }
                return;
            }
            for (Node c : node.children) {
                if (c != null) {
                    collect(c, colours);
                }
            }
        }
    }
}
