package com.obvelor.lisa.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts stored images between formats.
 */
public class ImageConverter {
	private static Log log = LogFactory.getLog(ImageConverter.class);

	private ImageConverter() {
	}

	/**
	 * Converts a PNG image to JPEG. Transparent parts become white, as JPEG has no alpha. Data that
	 * cannot be read as an image is returned as it was.
	 */
	public static byte[] pngToJpg(byte[] png) {
		if (png == null) {
			return null;
		}
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
			if (src == null) {
				return png;
			}
			BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			try {
				g.drawImage(src, 0, 0, Color.WHITE, null);
			} finally {
				g.dispose();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(rgb, "jpg", out)) {
				return png;
			}
			return out.toByteArray();
		} catch (IOException e) {
			log.warn("Cannot convert image to jpg", e);
			return png;
		}
	}
}
