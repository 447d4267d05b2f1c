package com.obvelor.lisa.swing.client;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Helpers of the agent running in the tested program.
 */
public class ClientUtils {

	private ClientUtils() {
	}

	/**
	 * The component painted into a PNG image.
	 */
	public static byte[] getComponentImage(Component component) throws IOException {
		int width = Math.max(1, component.getWidth());
		int height = Math.max(1, component.getHeight());
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			component.paint(g);
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
