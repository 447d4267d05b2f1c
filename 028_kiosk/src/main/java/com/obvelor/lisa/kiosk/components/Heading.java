package com.obvelor.lisa.kiosk.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A colorful heading label which appears across the top of certain sections of the GUI.
 * <p/>
 * @suppress Class is package protected
 */
final class Heading extends JLabel
	{
	/**
	 * The upper color to paint.
	 */
	private static final Color first = new Color(113, 148, 183);

	/**
	 * The lower color to paint.
	 */
	private static final Color last = new Color(87, 118, 146);

	/**
	 * The image which is dynamically used to paint the label.
	 */
	private transient BufferedImage backingImage;

	/**
	 * Creates a new <code>Heading</code>.
	 */
	Heading()
		{
		// A single space, rather than empty text, keeps a non-zero preferred height for the label.
		this(" ");
		}

	/**
	 * Creates a new <code>Heading</code>.
	 * <p/>
	 * @param text The initial text to display.
	 */
	Heading(String text)
		{
		super(text);
		this.setForeground(Color.white);
		this.setFont(Application.BOLD_TITLE_FONT.deriveFont(14.0F));
		this.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
		}

	// Overrides
	protected void paintComponent(Graphics g)
		{
		this.ensureImage(this.getHeight());
		// Paint the background image
		g.drawImage(this.backingImage, 0, 0, this.getWidth(), this.getHeight(), this);
		// Paint the text
		super.paintComponent(g);
		}

	/**
	 * Ensures that the gradient image is an appropriate size.
	 * <p/>
	 * @param h The height of the image to paint.
	 */
	private void ensureImage(int h)
		{
		// The image is only rebuilt when the height changes. It is one pixel wide and is stretched
		// to the full width when drawn.
		if (this.backingImage == null || this.backingImage.getHeight() != h)
			{
			this.backingImage = new BufferedImage(1, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) this.backingImage.getGraphics();
			g2.setPaint(new GradientPaint(0, 0, first, 0, h, last, true));
			g2.fillRect(0, 0, 1, h);
			g2.dispose();
			}
		}
	}
