/*
 * An animated drawable: Animation advances its frame index once per tick and drops it on the first
 * tick where done returns true, and subclasses paint according to that index. The vanishing circle
 * grows by 4 pixels of radius per frame and is removed once the index passes 8. The wait spinner
 * never finishes; it stays centred in the component and steps its phase each frame, with an
 * optional background spinner drawn slightly wider and longer behind it.
 */
package com.obvelor.lisa.mobile.ui.animation;

import com.obvelor.lisa.mobile.ui.stencils.CircleStencil;
import com.obvelor.lisa.mobile.ui.stencils.SpinnerStencil;
import com.obvelor.lisa.mobile.ui.utils.SwingUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

public abstract class Sprite {
	public static Sprite createVanishingCircle(Point location, Color color) {
		return new Sprite() {
			final CircleStencil stencil = new CircleStencil(SwingUtils.ORIGIN, 0, color, null, 3);

			public boolean done() {
				// Frames 0 to 8 are live, so the largest radius set is 4 * 8 = 32.
				return getFrameIndex() > 8;
			}

			public void paint(JComponent c, Graphics g) {
				stencil.setCenter(location);
				stencil.setRadius(4 * getFrameIndex());
				stencil.paint(g);
			}
		};
	}

	public static Sprite createWaitSpinner(double radius, double length, Color startColor, Color endColor, Color backgroundColor) {
		return new Sprite() {
			private Point center = new Point();
			// Left null when no background colour is given; paint checks the colour before using
			// it.
			final SpinnerStencil backgroundStencil = backgroundColor == null ? null :
				new SpinnerStencil(SwingUtils.ORIGIN, 12, radius - 1, length + 2, 0, backgroundColor, backgroundColor, 5);
			final SpinnerStencil animatedStencil = new SpinnerStencil(SwingUtils.ORIGIN, 12, radius, length, 0, startColor, endColor, 3);

			public boolean done() {
				return false;
			}

			public void paint(JComponent c, Graphics g) {
				// Recomputed on each paint so the spinner stays centred after the component is
				// resized.
				center.x = c.getWidth() / 2;
				center.y = c.getHeight() / 2;
				if (backgroundColor != null) {
					backgroundStencil.setCenter(center);
					backgroundStencil.paint(g);
				}
				animatedStencil.setCenter(center);
				// The phase wraps modulo the stencil's count, so the highlight cycles endlessly.
				animatedStencil.setPhase(getFrameIndex() % animatedStencil.getCount());
				animatedStencil.paint(g);
			}
		};
	}

	private Animation animation;
	private int frameIndex;
	private Point location;

	public abstract boolean done();

	public Animation getAnimation() {
		return animation;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public Point getLocation() {
		return location;
	}

	public abstract void paint(JComponent c, Graphics g);

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public void setLocation(Point location) {
		this.location = location;
	}
}
