/*
 * Paints the series of a DataModel on the background color, each as a translucent filled area
 * under an opaque outline. In full mode it maps samples through the shared TimeAxis and ValueAxis,
 * scales values to the model's rounded-up maximum, and adds a grid and axis lines. In mini mode it
 * skips grid and axes and draws into a 20-pixel square with a scale of 100. Series are painted in
 * list order, so later ones cover earlier ones.
 */
package com.obvelor.lisa.remote.devconsole.graph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

final class Graph extends JComponent {

    private DataModel model;
    private TimeAxis timeAxis;
    private ValueAxis valueAxis;
    private boolean mini;

    Graph(DataModel model, TimeAxis timeAxis, ValueAxis valueAxis, boolean mini) {
        this.model = model;
        this.timeAxis = timeAxis;
        this.valueAxis = valueAxis;
        this.mini = mini;
        setBackground(Color.black);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // One is subtracted so that lines drawn at w and h fall inside the component.
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(getBackground());
        g2.fillRect(0, 0, w, h);

        if (!mini) {
            drawGrid(g2, w, h);
        }
        for (DataLine line : model.getLines()) {
            drawDataLine(g2, line);
        }
        if (!mini) {
            drawAxisLines(g2, w, h);
        }
    }

    private void drawGrid(Graphics2D g2, int w, int h) {
        int[] xTicks = timeAxis.getTickLocations();
        int[] yTicks = valueAxis.getTickLocations();

        g2.setColor(Color.gray);

        g2.drawLine(w, 0, w, h);
        for (int x : xTicks) {
            g2.drawLine(x, 0, x, h);
        }
        for (int y : yTicks) {
            g2.drawLine(0, y, w, y);
        }
    }

    private void drawDataLine(Graphics2D g2, DataLine line) {
        Color fillColor = line.getColor();
        // The same color without alpha, so the outline is opaque while the fill keeps its
        // transparency.
        Color lineColor = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue());

        GeneralPath path = toPath(line);
        GeneralPath area = new GeneralPath(path);

        Point2D last = path.getCurrentPoint();

        // Closes the area by dropping from the path's end to the bottom edge, running to the
        // bottom-right corner and back to the first point, so the fill covers the region beneath
        // the curve.
        area.lineTo(last.getX(), getHeight());
        area.lineTo(getWidth(), getHeight());
        area.closePath();

        g2.setColor(fillColor);
        g2.fill(area);
        g2.setColor(lineColor);
        g2.draw(path);
    }

    private GeneralPath toPath(DataLine line) {
        List<Point> points = new ArrayList<Point>();
        GeneralPath path = new GeneralPath();
        // Mini mode uses a scale of 100 instead of the model maximum.
        long roundedMax = !mini ? model.getMaxRoundedUp() : 100;
        int seconds = 0;
        int len = 20;
        for (long value : line) {
            // Sample i is the i-th newest; in mini mode x = 20 - i and y = 20 - value*20/100, so
            // the newest sample sits at x 20 and a value of 50 lands at y 10.
            int x = !mini ? timeAxis.toX(seconds) : (len - (len * seconds) / 20);
            int y = !mini ? valueAxis.toY(value, roundedMax) : (roundedMax == 0) ? len : (len - (int) ((value * len) / roundedMax));
            points.add(new Point(x, y));
            ++seconds;
        }
        // With fewer samples than the axis has seconds, the path ends one step past the oldest
        // sample at value 0; otherwise it is extended flat to x 0 at the last y.
        if (seconds < timeAxis.getSeconds()) {
            points.add(new Point(!mini ? timeAxis.toX(seconds) : (len - (len * seconds) / 20), !mini ? valueAxis.toY(0, roundedMax) : len));
        }
        else {
            points.add(new Point(0, points.get(points.size() - 1).y));
        }
        // drop points in the middle of horizontal runs
        for (int loop = points.size() - 2; loop > 0; --loop) {
            // Walking backwards means a removal shifts only points already checked; for example, y
            // values 5,5,5,7 become 5,5,7.
            int py = points.get(loop - 1).y;
            int y = points.get(loop).y;
            int ny = points.get(loop + 1).y;
            if (py == y && ny == y) {
                points.remove(loop);
            }
        }
        for (Point point : points) {
            // The first point starts the path, and every later point is joined to it with straight
            // segments.
            if (null == path.getCurrentPoint()) {
                path.moveTo(point.getX(), point.getY());
            }
            else {
                path.lineTo(point.getX(), point.getY());
            }
        }
        return path;
    }

    private void drawAxisLines(Graphics2D g2, int w, int h) {
        g2.setColor(Color.black);
        g2.drawLine(0, 0, 0, h);
        g2.drawLine(0, h, w, h);
    }

}
