package com.obvelor.lisa.mobile.helpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Compares two screenshots. The difference is the share of pixels that differ, in parts per ten
 * thousand (0 = same pixels, 10000 = every pixel differs); two screens whose difference is at most
 * {@link #DIFFERENCE_THRESHOLD} count as the same screen.
 */
public class ImageDifference {

	/**
	 * Highest difference at which two screens count as the same (5% of the pixels).
	 */
	public static final int DIFFERENCE_THRESHOLD = 500;

	/**
	 * A pixel differs when one of its colour channels differs by more than this, so small
	 * compression noise is not counted.
	 */
	private static final int CHANNEL_TOLERANCE = 16;

	private static final int SCALE = 10000;

	/**
	 * Returns the difference of the two encoded images (PNG or any format ImageIO reads). A missing
	 * or unreadable image, or images of different sizes, give DIFFERENCE_THRESHOLD + 1.
	 */
	public static int difference(byte[] image1, byte[] image2) {
		BufferedImage first = read(image1);
		BufferedImage second = read(image2);
		if (first == null || second == null) {
			return DIFFERENCE_THRESHOLD + 1;
		}
		int width = first.getWidth();
		int height = first.getHeight();
		if (width != second.getWidth() || height != second.getHeight()) {
			return DIFFERENCE_THRESHOLD + 1;
		}
		long total = (long) width * height;
		if (total == 0) {
			return 0;
		}
		long differing = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (differ(first.getRGB(x, y), second.getRGB(x, y))) {
					differing++;
				}
			}
		}
		return (int) ((differing * SCALE + total - 1) / total);
	}

	private static boolean differ(int rgb1, int rgb2) {
		for (int shift = 0; shift <= 16; shift += 8) {
			int c1 = (rgb1 >> shift) & 0xff;
			int c2 = (rgb2 >> shift) & 0xff;
			if (Math.abs(c1 - c2) > CHANNEL_TOLERANCE) {
				return true;
			}
		}
		return false;
	}

	private static BufferedImage read(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		try {
			return ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			return null;
		}
	}
}
