package com.obvelor.lisa.mobile.helpers;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Smooths a path of mouse points for drawing.
 */
public class LineSmoother {

	/**
	 * Number of neighbours taken on each side of a point.
	 */
	private static final int RADIUS = 2;

	/**
	 * Returns a new list of the same size: the first and last points are kept, every other point is
	 * replaced by the average of itself and up to RADIUS neighbours on each side (fewer near the
	 * ends, so the window stays centred).
	 */
	public static List<Point> smoothPoints(List<Point> points) {
		List<Point> result = new ArrayList<Point>(points.size());
		int last = points.size() - 1;
		for (int i = 0; i <= last; i++) {
			if (i == 0 || i == last) {
				result.add(new Point(points.get(i)));
				continue;
			}
			int r = Math.min(RADIUS, Math.min(i, last - i));
			long sumX = 0;
			long sumY = 0;
			for (int j = i - r; j <= i + r; j++) {
				sumX += points.get(j).x;
				sumY += points.get(j).y;
			}
			int n = 2 * r + 1;
			result.add(new Point((int) Math.round((double) sumX / n), (int) Math.round((double) sumY / n)));
		}
		return result;
	}
}
