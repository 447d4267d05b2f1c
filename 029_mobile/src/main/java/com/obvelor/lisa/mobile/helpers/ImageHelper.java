package com.obvelor.lisa.mobile.helpers;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * used to convert image bytes and set height and width of image
 */
public class ImageHelper {

	public static ImageIcon resizeImage(byte[] imageBytes, int maxHeight, int maxWidth) {

		ImageIcon sizeImage = new ImageIcon(imageBytes);
		int currentHeight = sizeImage.getIconHeight();
		int currentWidth = sizeImage.getIconWidth();
		int newHeight = 0;
		int newWidth = 0;

		// Fits inside maxWidth x maxHeight while keeping the aspect ratio; the side that overflows
		// more is clamped.
		if (((float) currentHeight / (float) currentWidth) > ((float) maxHeight / (float) maxWidth)) {
			newHeight = maxHeight;
			// E.g. 1000x2000 (w x h) into 300x400 gives height 400 and width 200.
			newWidth = (int) (((float) currentWidth / (float) currentHeight) * newHeight);
		} else {
			newWidth = maxWidth;
			newHeight = (int) (((float) currentHeight / (float) currentWidth) * newWidth);
		}

		Image image = sizeImage.getImage(); // transform it
		Image scaledImage = image.getScaledInstance(newWidth, newHeight, java.awt.Image.SCALE_SMOOTH); // scale it the smooth way
		ImageIcon scaledIcon = new ImageIcon(scaledImage); // transform it back

		return scaledIcon;
	}

}
