/*
 * Records one on-screen mark of a two-finger gesture: the touched point, its mirror through the
 * container centre, a timestamp and the target path. draw paints both marks. computeGesture
 * compares a start mark with a finish mark to classify the movement as a Rotate, PinchOpen or
 * PinchClose, using the elapsed time as the duration. The pinch image is loaded once for the class
 * and also sets the offset of each stored mark.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class GestureMark {

	// Marker points to first point of a 2-point gesture
	// 2nd point is implied by it's opposite position relative to
	// 1st point around a center of the canvas.
	private Point pt_;
	/**
	 * Index 0 holds the touched point and index 1 its mirror; both store the top-left corner used
	 * for drawing, not the point itself.
	 */
	ArrayList<Circle> circles;
	long timestampMs_;
	String targetPath_;

	private class Circle {

		public Circle(Point center, int radius) {
			this.x = center.x;
			this.y = center.y;
			this.radius = radius;
		}

		public int x;

		public int y;

		public int radius;

	}

	/**
	 * Passed as the oval's width and height when the fallback circle is drawn.
	 */
	static final int DEFAULT_CIRCLE_WIDTH = 40;
	/**
	 * Minimum relative change in mark separation that counts as a pinch; 0.1 means 10%.
	 */
	static final double DEFAULT_GESTURE_TOLERANCE = 0.1;
	private Point midway_;
	
	/**
	 * Loaded once by the static block; it stays null on IOException, and draw then falls back to
	 * grey ovals.
	 */
	private static BufferedImage pinchImage = null;
	
	static {
		try (InputStream is = GestureMark.class.getClassLoader().getResourceAsStream("com/obvelor/lisa/mobile/resources/PinchMarkOnScreen.png")) {
			pinchImage = ImageIO.read(is);
		} catch (IOException e) {
			pinchImage = null;
		}
	}
	
	
	/**
	 * A null point leaves circles null, which makes draw do nothing.
	 */
	public GestureMark(Rectangle container, Point point, String targetPath) {
		if (point == null)
			return;
		targetPath_ = targetPath;
		pt_ = point;
		timestampMs_ = System.currentTimeMillis();
		// Integer half of the container size; the mirrored mark is reflected through this point.
		midway_ = new Point(container.width / 2, container.height / 2);
		circles = new ArrayList<GestureMark.Circle>();
		Point rectangleCentredOnPoint = new Point();
		// Both circles are shifted by half the image size so the image centres on each point;
		// this needs the pinch image to have loaded.
		rectangleCentredOnPoint.x = point.x - pinchImage.getWidth() / 2;
		rectangleCentredOnPoint.y = point.y - pinchImage.getHeight() / 2;
		
		circles.add(new Circle(new Point(rectangleCentredOnPoint), DEFAULT_CIRCLE_WIDTH));
		Point opposite = getOppositePoint(point);
		opposite.translate(-pinchImage.getWidth() / 2, -pinchImage.getHeight() / 2);
		circles.add(new Circle(opposite, DEFAULT_CIRCLE_WIDTH));
	}

	/**
	 * Milliseconds from other to this mark; computeGesture divides by 1000 to get seconds.
	 */
	public double msFrom(GestureMark other) {
		return timestampMs_ - other.timestampMs_;
	}

	/**
	 * Returns the stored top-left of the first mark, offset from the touched point by half the
	 * image size.
	 */
	public Point getInitialPoint() {
		return new Point(circles.get(0).x, circles.get(0).y);

	}

	/**
	 * Angle in radians of the touched point about the centre; atan2 receives the x offset first,
	 * so the angle is measured from the y axis.
	 */
	public double getInitialAngle() {
		return Math.atan2(pt_.x - midway_.getX(), pt_.y - midway_.getY());
	}

	/**
	 * Both marks carry the same image offset, so this equals about twice the distance from the
	 * touched point to the centre.
	 */
	private double getInitialRadius() {
		Point p1, p2;
		p1 = getInitialPoint();
		p2 = new Point(circles.get(1).x, circles.get(1).y);

		double r = distance(p1, p2);
		return r;
	}

	public String getTargetPath() {
		return targetPath_;
	}

	private double distance(Point p1, Point p2) {
		double distx = p1.getX() - p2.getX();
		double disty = p1.getY() - p2.getY();
		return Math.sqrt(distx * distx + disty * disty);
	}

	/**
	 * Reflects pt through midway_ on each axis, giving 2*mid - pt; for example, with centre
	 * (200,400), point (150,300) maps to (250,500).
	 */
	private Point getOppositePoint(Point pt) {
		int ox = (int) (pt.getX() > midway_.getX() ? pt.getX() - 2 * (pt.getX() - midway_.getX())
				: pt.getX() + 2 * (midway_.getX() - pt.getX()));
		int oy = (int) (pt.getY() > midway_.getY() ? pt.getY() - 2 * (pt.getY() - midway_.getY())
				: pt.getY() + 2 * (midway_.getY() - pt.getY()));
		return new Point(ox, oy);
	}

	public void draw(Graphics2D g) {
		if (circles == null || circles.isEmpty())
			return;
		// Only the colour is saved and restored, so the caller's colour is unchanged after
		// drawing.
		Color oldColor = g.getColor();
		
	
		Color transparentGrey = new Color(192, 192, 192, 127);
		for (Circle c : circles) {
			
			if (pinchImage == null) {
				//use a generic circle with transparent background
				g.setColor(transparentGrey);
				g.fillOval(c.x, c.y, c.radius, c.radius);
				g.setColor(Color.darkGray);
				g.drawOval(c.x, c.y, c.radius, c.radius);
			} else {
				//use a stylish pinch mark
				g.drawImage(pinchImage, c.x, c.y, null);
			}
		}
		g.setColor(oldColor);
		
	}

	/**
	 * Rotation takes precedence: a turn of more than 0.3 rad gives Rotate regardless of zoom.
	 * Otherwise zoomPct compares mark separations; for example, a start of 100 and a finish of 150
	 * give 0.5, above the tolerance, so the result is PinchOpen. Changes within 10% return null.
	 */
	static public Gesture computeGesture(GestureMark start, GestureMark finish) {
		double duration = finish.msFrom(start) / 1000.0;
		Point startPt = start.getInitialPoint();
		double startRadius = start.getInitialRadius();
		Point finishPt = finish.getInitialPoint();
		double finishRadius = finish.getInitialRadius();
		double zoomPct = (finishRadius - startRadius) / startRadius;
		double angle1 = start.getInitialAngle();
		double angle2 = finish.getInitialAngle();
		double rotation = angle2 - angle1;

		if (Math.abs(rotation) > 0.3) {
			// Both centre arguments are the start mark's midway point; the finish mark's centre is
			// not used.
			return new Rotate(startPt, rotation, start.midway_, start.midway_, duration);
		} else if (Math.abs(zoomPct) > GestureMark.DEFAULT_GESTURE_TOLERANCE) {
			if (zoomPct > 0.01) {
				return new PinchOpen(startPt, finishPt, start.midway_, start.midway_, duration, start.getTargetPath());
			} else if (zoomPct < -0.01) {
				return new PinchClose(startPt, finishPt, start.midway_, start.midway_, duration, start.getTargetPath());
			}
		}
		return null;
	}

}
