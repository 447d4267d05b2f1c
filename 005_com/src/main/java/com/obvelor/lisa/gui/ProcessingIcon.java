package com.obvelor.lisa.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An icon for a "Processing..." message on any GUI.<br>
 * <br>
 */
public final class ProcessingIcon implements Icon, ActionListener {
	/**
	 * The default delay, in milliseconds, between color changes
	 */
	private static final int FRAME_RATE = 100;

	/**
	 * The default width and the height of the icon. Big enough to support
	 * animation and looking good by itself, not so big that it dominates the
	 * GUI it's on
	 * 
	 * @see #DEFAULT_DATA
	 */
	private static final int DEFAULT_EXTENT = 36;
	/**
	 * Eight ticks gives an ANGLE_DELTA of 45 degrees, so the segments are evenly spaced around the
	 * full circle.
	 */
	private static final int DEFAULT_TICK_COUNT = 8;

	/**
	 * Precomputed geometry and colors shared by every icon built from it, so painting does no
	 * trigonometry. The ticks value must be positive, or the division by it throws.
	 */
	static class Data {
		private int EXTENT, HALF_EXTENT, TICK_COUNT;
		private final int ANGLE_DELTA;
		private final int MAX_RADIUS, MIN_RADIUS, AVE_RADIUS;
		private final Color[] RAINBOW;
		private final Point[] INSIDES, OUTSIDES, LEFTS, RIGHTS;

		/**
		 * Creates an instance representing a client-programmer-specified set of
		 * values for the {@link ProcessingIcon} constructors.
		 * 
		 * @param extent
		 *            determine the width and the height of the icon by
		 *            setting the number of pixels on its nearest side. The icon
		 *            is square.
		 * @param ticks
		 *            determines, roughly, the number of color changes visible
		 *            at any one time
		 */
		public Data(int extent, int ticks) {
			EXTENT = extent;
			HALF_EXTENT = EXTENT / 2;
			TICK_COUNT = ticks;
			// Integer division, so a tick count that does not divide 360 leaves a small gap; for
			// example 7 ticks gives 51 degrees and covers only 357.
			ANGLE_DELTA = 360 / TICK_COUNT;
			// One pixel is subtracted so antialiased edges stay inside the extent. For 36 the
			// radii are 17, 4 and 12; for 16 they are 7, 1 and 4.
			MAX_RADIUS = HALF_EXTENT - 1;
			MIN_RADIUS = MAX_RADIUS / 4;
			AVE_RADIUS = (MAX_RADIUS + MIN_RADIUS) * 3 / 5;
			RAINBOW = new Color[TICK_COUNT];
			INSIDES = new Point[TICK_COUNT];
			OUTSIDES = new Point[TICK_COUNT];
			LEFTS = new Point[TICK_COUNT];
			RIGHTS = new Point[TICK_COUNT];

			// One pixel wider than TICK_COUNT so the gradient's fully transparent end color lands
			// on the unused last pixel, and every sampled tick keeps some opacity.
			BufferedImage rainbowImage = new BufferedImage(TICK_COUNT + 1, 1, BufferedImage.TYPE_INT_ARGB);

			int[] pixel = new int[4];

			GradientPaint gp = new GradientPaint(0, 0, ClientUtils.generalThemeStart, TICK_COUNT, 0,
					new Color(255, 255, 255, 0));
			Graphics2D g2 = (Graphics2D) rainbowImage.getGraphics();
			g2.setPaint(gp);
			g2.fillRect(0, 0, TICK_COUNT + 1, 1);
			g2.dispose();

			Raster raster = rainbowImage.getData();

			int angle = 0;
			for (int tick = 0; tick < TICK_COUNT; tick++) {
				raster.getPixel(tick, 0, pixel);
				RAINBOW[tick] = new Color(pixel[0], pixel[1], pixel[2], pixel[3]);

				double radians = StrictMath.toRadians(angle);
				// The side points sit two fifths of ANGLE_DELTA either side of the tick's angle,
				// 18 degrees for 45. The modulo can leave a negative angle, which cos and sin
				// accept.
				double radiansP = StrictMath.toRadians((angle + ANGLE_DELTA * 2 / 5) % 360);
				double radiansM = StrictMath.toRadians((angle - ANGLE_DELTA * 2 / 5) % 360);
				INSIDES[tick] = new Point((int) StrictMath.round(StrictMath.cos(radians) * MIN_RADIUS),
						(int) StrictMath.round(StrictMath.sin(radians) * MIN_RADIUS));
				OUTSIDES[tick] = new Point((int) StrictMath.round(StrictMath.cos(radians) * MAX_RADIUS),
						(int) StrictMath.round(StrictMath.sin(radians) * MAX_RADIUS));
				LEFTS[tick] = new Point((int) StrictMath.round(StrictMath.cos(radiansP) * AVE_RADIUS),
						(int) StrictMath.round(StrictMath.sin(radiansP) * AVE_RADIUS));
				RIGHTS[tick] = new Point((int) StrictMath.round(StrictMath.cos(radiansM) * AVE_RADIUS),
						(int) StrictMath.round(StrictMath.sin(radiansM) * AVE_RADIUS));
				// Angles start at 0 and advance clockwise in screen coordinates, because y grows
				// downward.
				angle = (angle + ANGLE_DELTA) % 360;
			}
		}
	}

	/**
	 * A <code>Data</code> ready to be passed into the <code>ProcessingIcon</code>
	 * constructor
	 */
	static Data DEFAULT_DATA = new Data(DEFAULT_EXTENT, DEFAULT_TICK_COUNT);

	/**
	 * An <code>Data</code> that produces a 16x16 pixel icon ready to be passed
	 * into the <code>ProcessingIcon</code> constructor
	 */
	public static Data DEFAULT_16_DATA = new Data(16, DEFAULT_TICK_COUNT);

	private Data data;
	private int colorIndex;
	private Timer timer;
	private Component lastComponent;

	/**
	 * Creates a <code>ProcessingIcon</code> with all default values
	 */
	public ProcessingIcon() {
		this(FRAME_RATE);
	}

	/**
	 * Creates a <code>ProcessingIcon</code> using a
	 * client-programmer-specified set of values
	 * 
	 * @param data
	 *            the <code>Data</code> defining the set of values for this
	 *            icon
	 * @see Data
	 */
	public ProcessingIcon(Data data) {
		this(FRAME_RATE, data);
	}

	/**
	 * Creates a <code>ProcessingIcon</code> using a
	 * client-programmer-specified frame rate
	 * 
	 * @param frameRate
	 *            the delay, in milliseconds, between color changes
	 */
	public ProcessingIcon(int frameRate) {
		this(frameRate, DEFAULT_DATA);
	}

	/**
	 * Creates a <code>ProcessingIcon</code> using a
	 * client-programmer-specified set of values
	 * 
	 * @param frameRate
	 *            the delay, in milliseconds, between color changes
	 * @param data
	 *            the <code>Data</code> defining the set of values for this
	 *            icon
	 * 
	 * @see Data
	 */
	public ProcessingIcon(int frameRate, Data data) {
		// The Data is shared, not copied; the static defaults are reused by every icon that takes
		// them.
		this.data = data;
		this.colorIndex = 0;
		this.timer = new Timer(frameRate, this);
	}

	/** Returns the icon's width. */
	public int getIconWidth() {
		return data.EXTENT;
	}

	/** Returns the icon's height. */
	public int getIconHeight() {
		return data.EXTENT;
	}

	/**
	 * Draw the icon's segments, and start the timer, using
	 * <code>x</code> and <code>y</code> as the point at which to begin
	 * drawing the icon.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The precomputed points are offsets from the centre, so the drawing origin moves from the
		// top-left corner to the centre.
		x += data.HALF_EXTENT;
		y += data.HALF_EXTENT;

		int angle = 0;
		int ci = colorIndex;
		// Each segment's color steps backwards through RAINBOW from colorIndex and wraps, so as
		// colorIndex grows the bright head appears to rotate forward.
		for (int i = 0; i < data.TICK_COUNT; i++) {
			g2.setColor(data.RAINBOW[ci]);
			g2.fillPolygon(new int[] { data.INSIDES[i].x + x, data.RIGHTS[i].x + x, data.OUTSIDES[i].x + x,
					data.LEFTS[i].x + x }, new int[] { data.INSIDES[i].y + y, data.RIGHTS[i].y + y,
					data.OUTSIDES[i].y + y, data.LEFTS[i].y + y }, 4);
			angle = (angle + data.ANGLE_DELTA) % 360;
			if (--ci < 0) {
				ci = data.RAINBOW.length - 1;
			}
		}

		// The timer is started and the listener attached only when the timer is idle. Any
		// hierarchy change stops the timer and removes that listener, and the next paint
		// attaches a new one.
		if (!timer.isRunning()) {
			/*
			 * Stop the animation whenever the hierarchy of the component the
			 * icon was painted on changes.
			 */
			lastComponent = c;
			lastComponent.addHierarchyListener(new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent event) {
					timer.stop();
					c.removeHierarchyListener(this);
				}
			});
			timer.start();
		}
	}

	/**
	 * Rotate ahead by one colorIndex and force a repaint at the component
	 * iterating the animation in a self-pulsing manner
	 */
	public void actionPerformed(ActionEvent event) {
		// Runs on the Swing timer's event thread. lastComponent is always set before the timer
		// starts, so it is not null here.
		colorIndex = (colorIndex + 1) % data.RAINBOW.length;
		lastComponent.repaint();
	}
}
