package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.gestures.GestureMark;
import com.obvelor.lisa.mobile.helpers.LineSmoother;
import com.obvelor.lisa.mobile.utils.AssertUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Puts up and deals with a screenshot
 *
 */
public class ImagePanelImpl extends JPanel implements ImagePanel {

    /**
     * The copyright notice for this source code file.
     */
    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$;

    /** A dark green color. */
    public static final Color DARK_GREEN = new Color(0, 180, 0);

    private static final Log LOGGER = LogFactory.getLog(ImagePanel.class);

    private static final long serialVersionUID = -792883049007831024L;

    /** A very dark red color. */
    public static final Color VERY_DARK_RED = new Color(145, 31, 33);

    /** The animation cycle. */
    private volatile int animationCycle;

    /** The point of the animation. */
    private Point animationPoint;

    /** The phase of the dash pattern. */
    private float dashPhase = 0;

    /** The gesture mark. */
    // Gesture marks
    private GestureMark gMark_ = null;

    /** The current start gesture mark. */
    private GestureMark startGM_ = null;

    /** The current end gesture mark. */
    private GestureMark endGM_ = null;

    /** The scaling factor for high-resolution screens. */
    private double highResCompFactor = 1.0d;

    /** The image panel image icon. */
    private ImageIcon imageIcon;


    /** Flag indicating whether the control key is pressed. */
    private boolean isControlKeyDown = false;


    private final List<Point> mouseDrags = new ArrayList<Point>();

    /** TRUE - mouse button was pressed and not released. */
    public boolean mousePressed = false;

    /** The recording panel. */
    private RecorderComponent recorder = null;

    /** The display scale. */
    private double scale = 1.0;

    /** The stroke width. */
    final int strokeWidth = 4;

    /** The timer used to show animations. */
    private Timer timer;

    /** The ui target. */
    private UITarget uiTarget;

    /**
     * Constructor.
     * 
     * @param recorder The recording panel.
     */
    public ImagePanelImpl( RecorderComponent recorder ) {
        this.recorder = recorder;
    }


    @Override
    public void addMouseDrag( MouseEvent e ) {
        mouseDrags.add(e.getPoint());
    }


    @Override
    public void clearMouseDrags() {
        mouseDrags.clear();
    }


    /**
     * Converts a point on the actual image to a point matching the JSON coordinate system.
     * 
     * @param p The point on the screen image.
     * @return The point in JSON coordinates.
     */
    private Point convertImageToJson( Point p ) {
        AssertUtils.assertArgument(p != null, "The point cannot be null");
        double s = getHighResolutionCompensationFactor();
        AssertUtils.assertArgument(s > 0d, "The factor must be greater than zero");
        // Image pixels are divided by the compensation factor; with factor 2, image point (300,
        // 500) becomes JSON point (150, 250).
        return new Point((int) (p.getX() / s), (int) (p.getY() / s));
    }


    /**
     * Converts a point from the JSON coordinate system to the actual image.
     * 
     * @param p The point in JSON coordinates.
     * @return The point on the screen image.
     */
    private Point convertJsonToImage( Point p ) {
        AssertUtils.assertArgument(p != null, "The point cannot be null");
        double s = getHighResolutionCompensationFactor();
        AssertUtils.assertArgument(s > 0d, "The factor must be greater than zero");
        // Inverse of convertImageToJson; round trips can lose up to one pixel because each
        // direction truncates.
        return new Point((int) (p.getX() * s), (int) (p.getY() * s));
    }


    /**
     * Converts a rectangle from the JSON coordinate system to the actual image.
     * 
     * @param r The rectangle in JSON coordinates.
     * @return The rectangle on the screen image.
     */
    private Rectangle convertJsonToImage( Rectangle r ) {
        AssertUtils.assertArgument(r != null, "The rectangle cannot be null");
        double s = getHighResolutionCompensationFactor();
        AssertUtils.assertArgument(s > 0d, "The factor must be greater than zero");
        return new Rectangle(
            (int) (r.getX() * s), (int) (r.getY() * s),
            (int) (r.getWidth() * s), (int) (r.getHeight() * s)
        );
    }


    /**
     * Converts a mouse position from the display to a position on the actual image.
     * 
     * @param p The position of the mouse on the displayed screen.
     * @return The point on the actual image.
     */
    private Point convertMouseToImage( Point p ) {
        AssertUtils.assertArgument(p != null, "The point cannot be null");
        double s = getScale();
        AssertUtils.assertArgument(s > 0d, "The scale must be greater than zero");
        // Dividing by the display scale undoes zoom; at scale 0.5 a click at (100, 60) lands on
        // image pixel (200, 120). Casting to int truncates toward zero.
        return new Point((int) (p.x / s), (int) (p.y / s));
    }


    /**
     * Converts the mouse position to JSON points, accounting for scaling.
     * 
     * @param e The mouse event.
     * @return The converted point.
     */
    public Point convertMouseToJson( MouseEvent e ) {
        AssertUtils.assertArgument(e != null, "The mouse event cannot be null");
        Point p = convertMouseToImage(e.getPoint());
        return convertImageToJson(p);
    }


    @Override
    public Point convertMouseToJson( Point p ) {
        return convertImageToJson(convertMouseToImage(p));
    }


    @Override
    public ImagePanelImpl getComponent() { return this; }


    @Override
    public GestureMark getEndMark() {
        return endGM_;
    }


    @Override
    public double getHighResolutionCompensationFactor() {
        return highResCompFactor;
    }


    @Override
    public Image getImage() {
        return imageIcon == null ? null : imageIcon.getImage();
    }


    @Override
    public ImageIcon getImageIcon() {
        return imageIcon;
    }


    @Override
    public Dimension getPreferredSize() {
        if (imageIcon == null || imageIcon.getIconWidth() == 0 || imageIcon.getIconHeight() == 0) {
            return RecorderConstants.IPHONE_3GS_SIZE;
        }

        return new Dimension((int) (imageIcon.getIconWidth() * scale),
            (int) (imageIcon.getIconHeight() * scale));
    }


    @Override
    public double getScale() {
        return scale;
    }


    @Override
    public Point getScreenMidpoint() {
        return new Point((int) (imageIcon.getIconWidth() / 2d), (int) (imageIcon.getIconHeight() / 2d));
    }


    @Override
    public GestureMark getStartMark() {
        return startGM_;
    }


    @Override
    public UITarget getUiTarget() {
        return uiTarget;
    }


    @Override
    public boolean isControlKeyDown() {
        return isControlKeyDown;
    }


    @Override
    public boolean isMousePressed() {
        return mousePressed;
    }


    /**
     * Paints an arrow head at the end of the dragged path.
     * 
     * @param g2D the graphics context.
     */
    private void paintArrowHead( Graphics2D g2D, List<Point> smoothedPoints ) {

        // Create a new transformation object.
        AffineTransform tx = new AffineTransform();

        // Get the ending segment
        int numPoints = smoothedPoints.size();
        Point lastPoint = smoothedPoints.get(numPoints - 1);
        // Looking four points back steadies the arrow direction on a smoothed path; with fewer
        // than four points the previous point is used, so at least two points are required.
        Point referencePoint = (numPoints >= 4) ? smoothedPoints.get(numPoints - 4) : smoothedPoints
            .get(numPoints - 2);

        // Create a line for the end of the path using last and reference points
        Line2D.Double line = new Line2D.Double(lastPoint, referencePoint);

        int size = 8;

        // Create a triangle from a polygon.
        Polygon arrowHead = new Polygon();
        arrowHead.addPoint(0, size * 2); // bottom center
        arrowHead.addPoint(-size, -size); // left side
        arrowHead.addPoint(size, -size); // right side

        // Translate the origin to the right end of the line.
        tx.setToIdentity();
        tx.translate(line.x2, line.y2);

        // Rotate the polygon at the origin.
        double rotate = Math.atan2(lastPoint.y - referencePoint.y, lastPoint.x - referencePoint.x);
        // The polygon's tip is built along +Y, so a quarter turn is subtracted to align it with
        // the segment's angle from atan2.
        tx.rotate(rotate - (Math.PI / 2d));

        // Draw the arrowhead on a new graphics context using the transform, then discard the copy.
        Graphics2D g = (Graphics2D) g2D.create();
        // The scale applied in paintComponent is undone, so the arrowhead is drawn in unscaled
        // panel coordinates while the path lines are scaled.
        g.scale(1d / scale, 1d / scale);
        g.transform(tx);
        g.fill(arrowHead);
        g.dispose();
    }


    /**
     * This renders the complex gesture marks on the given graphics context.
     * 
     * @param g2D The graphics context.
     */
    private void paintComplexGestureMarks( Graphics2D g2D ) {

        // If the control key is down, draw the gesture mark.
        if (isControlKeyDown()) {
            // Get the old value of the gesture mark
            GestureMark oldGM = gMark_;
            Rectangle rectangle = new Rectangle(imageIcon.getIconWidth(), imageIcon.getIconHeight());
            Point point = getMousePosition();

            // No mouse position known. Don't draw the gesture mark.
            if (point == null) {
                // getMousePosition returns null when the pointer is outside the panel; existing
                // marks are left unchanged in that case.
                return;
            }

            point = convertMouseToImage(point);
            String targetPath = null;
            if (uiTarget != null) {
                targetPath = uiTarget.getTarget();
            }

            gMark_ = new GestureMark(rectangle, point, targetPath);
            gMark_.draw(g2D);

            // This is the first gesture mark, so it is the start position.
            if (oldGM == null) {
                // oldGM is null only on the first repaint after the control key goes down, so the
                // start mark is fixed once per gesture.
                startGM_ = gMark_;
            }

            // Set the end mark to the gesture mark.
            endGM_ = gMark_;
        } else if (startGM_ != null && gMark_ != null) {
            // On control release the last mark becomes the end mark; the next repaint without
            // control clears all three marks.
            endGM_ = gMark_;
            gMark_ = null;
        } else {
            startGM_ = null;
            endGM_ = null;
            gMark_ = null;
        }
    }


    @Override
    public void paintComponent( Graphics g ) {
        super.paintComponent(g);
        // The null check comes after super.paintComponent, so it does not guard that call.
        if (g == null) {
            return;
        }

        // Get a graphics context
        Graphics2D g2D = (Graphics2D) g.create();
        try {
            // Scale using the scale factor
            g2D.scale(scale, scale);

            // Use better rendering hints
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            // Set the color and stroke to be used by rectangle
            g2D.setColor(VERY_DARK_RED);
            g2D.setStroke(new BasicStroke(strokeWidth));

            // Draw the image
            if (imageIcon != null) {
                imageIcon.paintIcon(this, g2D, 0, 0);
                paintComplexGestureMarks(g2D);
            }

            // Cycles 1 to 7 draw a circle whose diameter grows by 10 per tick, centred on the
            // click point in image coordinates.
            if (animationCycle > 0) {
                int radius = animationCycle * 10;
                LOGGER.debug("drawing " + animationCycle);
                g2D.drawOval(animationPoint.x - radius / 2, animationPoint.y - radius / 2,
                    radius, radius);
            }

            // Draw the UI target highlight.
            if (uiTarget != null && !isControlKeyDown()) {
                // The highlight is hidden while the control key is held so it does not overlap the
                // gesture marks.
                paintUiTargetHighlight(g2D);
            }
            
            paintDrags(g2D);
        } finally {
            // Disposing only the copy made by create() leaves the caller's Graphics untouched.
            g2D.dispose(); // must dispose of the graphics context we created!
        }
    }
    
    /**
     * Renders mouse drag(s) in an image
     */
    private void paintDrags( Graphics2D g2D ) {
        // A path needs at least two points; paintArrowHead also reads the last two entries.
        if (mouseDrags.size() < 2) {
            return;
        }
        List<Point> smoothedPoints = LineSmoother.smoothPoints(mouseDrags);
        // Drag points are stored in mouse coordinates and mapped back into image space because g2D
        // is already scaled.
        Point p1 = convertMouseToImage(smoothedPoints.get(0));
        int radius = 8 * 2;
        g2D.fillOval(p1.x - (radius / 2), p1.y - (radius / 2), radius, radius);
        for (int i = 1; i < smoothedPoints.size(); i++) {
            Point p2 = convertMouseToImage(smoothedPoints.get(i));
            g2D.drawLine(p1.x, p1.y, p2.x, p2.y);
            p1 = p2;
        }
        paintArrowHead(g2D, smoothedPoints);
    }


    /**
     * Draws the UI target in the image panel.
     * 
     * @param g The graphics context.
     */
    private void paintUiTargetHighlight( Graphics2D g ) {

        // Get the JSON rectangle
        Rectangle rect = uiTarget.getRect();

        // Set the stroke pattern to a dotted dash pattern.
        Stroke savedStroke = g.getStroke();
        // The dash array alternates on and off lengths; dashPhase shifts the pattern start.
        g.setStroke(new BasicStroke(
            2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f,
            new float[] { 4f, 2f, 6f, 2f }, dashPhase
        ));

        // If there is a rectangle, draw that in dotted-dash mode with the target's highlighting color.
        if (rect != null) {
            g.setColor(uiTarget.getHighlightingColor());
            // The target rectangle is in JSON coordinates and must be scaled up to image pixels
            // before drawing.
            rect = convertJsonToImage(rect);
            g.drawRect(rect.x, rect.y, rect.width, rect.height);
        }

        // Otherwise, draw an oval
        else if (uiTarget.getPoint() != null) {
            g.setColor(DARK_GREEN);
            Point p = new Point(uiTarget.getPoint());
            p = convertJsonToImage(p);
            g.drawOval(p.x - 10, p.y - 10, 20, 20);
        }

        // Restore the stroke pattern.
        g.setStroke(savedStroke);
    }


    /**
     * This refreshes the size of the panel, then sets the size.
     * 
     * @param prevDims A pointer to the previous size.
     */
    private void refreshSize( Dimension prevDims ) {

        // Get the dimensions of this component.
        Dimension dims = getPreferredSize();

        // If the width and height are 0, return now.
        if (dims.height == 0 && dims.width == 0) {
            // An empty preferred size leaves the current size untouched.
            return;
        }

        // If there are previous dimensions with the same orientation, tell the
        // recorder to repack
        if (prevDims != null && prevDims.width > 0 && prevDims.height > 0 &&
            ((prevDims.width > prevDims.height && dims.width > dims.height)
            || (prevDims.width < prevDims.height && dims.width < dims.height)) &&
            recorder != null
        ) {
            // Repacking happens only when orientation stays the same; portrait to landscape
            // switches, square sizes and a first image skip it.
            if (recorder instanceof RecorderDialog) {
                ((RecorderDialog) recorder).refreshSize(dims);
            } else {
                recorder.refreshSize();
            }
        }

        // Set the size
        setSize(dims);
    }


    @Override
    public void setControlKeyDown( boolean controlKeyDown ) {
        isControlKeyDown = controlKeyDown;
        if (controlKeyDown) {
            // Clearing the tooltip while the gesture key is held keeps it from covering the marks.
            setToolTipText("");
        }

        // Repaint to show any gesture marks
        repaint();
    }


    @Override
    public void setHighResolutionCompensationFactor( double factor ) {
        highResCompFactor = factor;
    }


    @Override
    public void setImage( Image image ) {
        ImageIcon icon = new ImageIcon(image);
        setImageIcon(icon);
    }


    @Override
    public void setImageIcon( ImageIcon screenshot ) {
        Dimension prevDims = null;

        if (imageIcon != null) {
            prevDims = new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight());
        }

        imageIcon = screenshot;

        // The UI target no longer makes sense on a new screenshot, special or otherwise
        setUITarget(null);

        // prevDims stays null for the first image, so no repack is requested then.
        refreshSize(prevDims);
    }


    @Override
    public void setMousePressed( boolean mousePressed ) {
        this.mousePressed = mousePressed;
    }


    public void setRecordingPanel( RecorderComponent recorder ) {
        this.recorder = recorder;
    }


    @Override
    @Deprecated
    public void setRetina( boolean isRetina, boolean isPlus ) {
        if (isRetina) {
            // Retina takes precedence when both flags are true.
            setHighResolutionCompensationFactor(2d);
        } else if (isPlus) {
            setHighResolutionCompensationFactor(3d);
        } else {
            setHighResolutionCompensationFactor(1d);
        }
    }


    @Override
    public void setScale( double scale ) {
        this.scale = scale;
        // A null previous size means a scale change never asks the recorder to repack, only
        // resizes the panel.
        refreshSize(null);
    }


    @Override
    public void setUITarget( UITarget uiTarget ) {
        UITarget prev = this.uiTarget;
        this.uiTarget = uiTarget;
        // Any change to or from null repaints; otherwise a repaint happens only when the target
        // path differs, which assumes getTarget() is non-null.
        if (prev == null || uiTarget == null) {
            repaint();
        } else if (!this.uiTarget.getTarget().equals(prev.getTarget())) {
            repaint();
        }
    }


    @Override
    public void showMouseClickFeedback( Point point, int clickCount ) {

        if (timer != null) {
            // Only one click animation runs at a time; clicks during an animation are ignored.
            return;
        }

        LOGGER.debug("new timer");
        animationCycle = 0;
        animationPoint = convertMouseToImage(point);
        timer = new Timer(0, new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                LOGGER.debug("timer tick " + animationCycle);
                animationCycle++;
                repaint();
                // After eight ticks of 50 ms, about 400 ms, the counter resets to 0 so
                // paintComponent stops drawing the circle.
                if (animationCycle == 8) {
                    animationCycle = 0;
                    timer.stop();
                    timer = null;
                    LOGGER.debug("timer killed");
                }
            }
        });
        timer.setRepeats(true);
        timer.setDelay(50); // milliseconds
        timer.start();
        LOGGER.debug("timer started");
    }

}
