package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.gestures.GestureMark;
import com.obvelor.lisa.mobile.helpers.LineSmoother;
import com.obvelor.lisa.mobile.ui.animation.Animation;
import com.obvelor.lisa.mobile.ui.animation.Sprite;
import com.obvelor.lisa.mobile.ui.appium.ImagePanel;
import com.obvelor.lisa.mobile.ui.appium.RecorderComponent;
import com.obvelor.lisa.mobile.ui.edit.EditPart;
import com.obvelor.lisa.mobile.ui.edit.Request;
import com.obvelor.lisa.mobile.ui.recorder.requests.PopupMenuRequest;
import com.obvelor.lisa.mobile.ui.recorder.requests.TapRequest;
import com.obvelor.lisa.mobile.ui.recorder.requests.ZoomRequest;
import com.obvelor.lisa.mobile.ui.utils.SwingUtils;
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
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * The Recorder edit part.
 * <p>
 * This edit part displays images and handles all viewing and editing operations
 * for them.
 * <p>
 * To display an image, it is converting into a {@link BufferedImage} with the
 * type {@link BufferedImage#TYPE_INT_ARGB}.
 *
 */
@SuppressWarnings("serial")
public class RecorderEditPart extends JPanel implements ImagePanel, EditPart {

	/**
	 * The Logger for this class.
	 */
	private static final Log LOGGER = LogFactory.getLog(RecorderEditPart.class);

	/**
	 * The type of the buffered image {@link BufferedImage#TYPE_INT_ARGB}.
	 */
	private static final int BUFFERED_IMAGE_TYPE = 2;

	/**
	 * The copyright notice.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2015 CA, Inc.  All rights reserved";

	/** The maximum ratio for scale. */
	private static final double SCALE_MAX = 3d;

	/** A unique class identifier. */
	private static final long serialVersionUID = -792883049007831024L;

	/** The animation instance */
	private Animation animation = new Animation(50);

	/**
	 * Flag to indicate whether the control key is down or not. This is
	 * updated by the controller.
	 */
	private boolean controlKeyDown = false;

	/**
	 * The current phase of the dash/marching ants.
	 * The value is incremented at an interval by the marching ant timer.
	 */
	private float dashPhase = 0f;

	/** the gesture mark. Used in conjunction with view creation. */
	private GestureMark gMark_ = null;

	/** the start gesture mark. Used in association with freeform recording. */
	private GestureMark startGM_ = null;

	/** the end gesture mark. Used in association with freeform recording. */
	private GestureMark endGM_ = null;

	/**
	 * The high resolution compensation factor.
	 *
	 * JSON coordinates are multiplied by this factor to get image
	 * coordinates, and image coordinates are divided by this factor
	 * when generating coordinates to JSON.
	 */
	private double highResCompFactor = 1d;

	/** The bitmap image. Nullable. */
	private BufferedImage image;

	/**
	 * An image map with a key of an image scale. The value is a
	 * bitmap image scaled by the key scale.
	 * <p>
	 * This map is lazily initialized, so this field can be null if it
	 * has not been initialized.
	 */
	private Map<Double, BufferedImage> imagesScaled;

	/**
	 * An image map with a key of an image scale. The value is a
	 * bitmap image scaled by the key scale, and made transparent.
	 * <p>
	 * This map is lazily initialized, so this field can be null if it
	 * has not been initialized.
	 */
	private Map<Double, BufferedImage> imagesTransparent;

	/**
	 * The list of points for dragging action. The positions are relative to
	 * the component on the UI, do not forget to convert to absolute position
	 * instead. Can be empty but cannot be null.
	 */
	private final List<Point> mouseDrags = new ArrayList<>();

	/** If the left mouse button is pressed or not. */
	private boolean mousePressed = false;

	/**
	 * The preferred scale, which is applied when zooming to fit.
	 * 1 means the actual pixel = device pixel.
	 */
	private double preferredScale = 1.0;

	/** The viewer for this model. */
	private RecorderEditPartViewer viewer = null;

	/** The current scale. */
	private double scale = 1d;

	/**
	 * Show the opaque image or the transparent image.
	 */
	private boolean showTransparentImage = false;

	/** The sprite of the spinning swirling wait cursor  */
	private Sprite spinner;

	/** The stroke width for arrow heads and other */
	private final int strokeWidth = 4;

	/** The timer for the marching ant efect. Nullable. */
	private Timer timerForMarchingAnt;

	/**
	 * The UI target. This can be null. The coordinates are in pixels, not
	 * scaled by {@link #getScale()}.
	 */
	private UITarget uiTarget;

	/**
	 * The constructor.
	 * @param viewer The edit part viewer. Cannot be null.
	 */
	public RecorderEditPart(RecorderEditPartViewer viewer) {
		this.viewer = viewer;
		// The component is registered with the animation, so sprites added later are painted onto
		// this panel.
		this.animation.addComponent(this);
	}

	/**
	 * Add a mouse drag point.
	 * The point specified comes from a mouse event.
	 * @param e The mouse event. Cannot be null.
	 */
	@Override
	public void addMouseDrag(MouseEvent e) {
		mouseDrags.add(e.getPoint());
	}

	/**
	 * Clear the image cache.
	 * This method is used by {@link #setImage(Image)} and {@link #dispose()}.
	 */
	protected void clearImageCache() {
		// The image itself is cleared together with both caches.
		image = null;
		if (imagesScaled != null) {
			imagesScaled.clear();
		}
		imagesScaled = null;
		if (imagesTransparent != null) {
			imagesTransparent.clear();
		}
		imagesTransparent = null;
	}

	/**
	 * Clear all mouse drag points.
	 */
	@Override
	public void clearMouseDrags() {
		mouseDrags.clear();
	}

	/**
	 * Convert a point from image-base to JSON-based coordinate under
	 * the current high resolution compensation factor.
	 * @param p The point to convert. Cannot be null.
	 * @return The converted point. Cannot be null.
	 */
	private Point convertImageToJson(Point p) {
		AssertUtils.assertArgument(p != null, "The point cannot be null");
		double s = getHighResolutionCompensationFactor();
		AssertUtils.assertArgument(s > 0, "The factor must be greater than zero");
		// Image to JSON divides by the factor and truncates toward zero. For example, with factor
		// 2 the image point (301, 99) becomes (150, 49), so converting back gives (300, 98) rather
		// than the starting point.
		return new Point((int) (p.getX() / s), (int) (p.getY() / s));
	}

	/**
	 * Convert a point from JSON-based to image-based coordinate under
	 * the current high resolution compensation factor.
	 * @param p The point to convert. Cannot be null.
	 * @return The converted point. Cannot be null.
	 */
	private Point convertJsonToImage(Point p) {
		AssertUtils.assertArgument(p != null, "The point cannot be null");
		double s = getHighResolutionCompensationFactor();
		AssertUtils.assertArgument(s > 0, "The factor must be greater than zero");
		// JSON to image multiplies by the factor and truncates. For example, with factor 1.5 the
		// point (10, 7) becomes (15, 10).
		return new Point((int) (p.getX() * s), (int) (p.getY() * s));
	}

	/**
	 * Convert a rectangle from JSON-based to image-based coordinate under
	 * the current high resolution compensation factor.
	 * @param r The rectangle to convert. Cannot be null.
	 * @return The converted rectangle. Cannot be null.
	 */
	private Rectangle convertJsonToImage(Rectangle r) {
		AssertUtils.assertArgument(r != null, "The rectangle cannot be null");
		double s = getHighResolutionCompensationFactor();
		AssertUtils.assertArgument(s > 0, "The factor must be greater than zero");
		// The size is scaled and truncated separately from the origin. With factor 1.5 the
		// rectangle (1, 1, 3, 3) becomes (1, 1, 4, 4), so the edges can move by a pixel.
		return new Rectangle((int) (r.getX() * s), (int) (r.getY() * s),
				(int) (r.getWidth() * s), (int) (r.getHeight() * s));
	}

	/**
	 * Convert a point from mouse to actual image coordinates under the
	 * current scale.
	 * @param p The point to convert. Cannot be null.
	 * @return The converted point. Cannot be null.
	 */
	private Point convertMouseToImage(Point p) {
		AssertUtils.assertArgument(p != null, "The point cannot be null");
		double s = getScale();
		AssertUtils.assertArgument(s > 0, "The scale must be greater than zero");
		// Divides by the view scale and truncates. At scale 2 the mouse point (101, 51) maps to
		// the image pixel (50, 25).
		return new Point((int) (p.x / s), (int) (p.y / s));
	}

	/**
	 * Convert an awt event to a JSON-based coordinate.
	 * @param e The awt event. Cannot be null.
	 * @return The converted coordinate. Cannot be null.
	 */
	protected Point convertMouseToJson(MouseEvent e) {
		AssertUtils.assertArgument(e != null, "The mouse event cannot be null");
		// The order matters. The view scale is removed first to reach image pixels, and only then
		// the high-resolution factor to reach JSON coordinates.
		Point p = convertMouseToImage(e.getPoint());
		return convertImageToJson(p);
	}

	/**
	 * Convert a point from mouse to JSON-based coordinate under
	 * the current high resolution compensation factor.
	 * @param p The point to convert. Cannot be null.
	 * @return The converted point. Cannot be null.
	 */
	@Override
	public Point convertMouseToJson(Point p) {
		// Same two-step order as the event overload: mouse to image, then image to JSON.
		return convertImageToJson(convertMouseToImage(p));
	}

	/**
	 * Dispose this edit part.
	 */
	public void dispose() {
		// The animation is released here, and any later call that uses it cannot succeed, so
		// dispose must be the last call on this edit part.
		animation.stop();
		animation = null;
		if (timerForMarchingAnt != null) {
			timerForMarchingAnt.stop();
		}
		clearImageCache();
		image = null;
	}

	/**
	 * @see com.obvelor.lisa.mobile.ui.edit.EditPart#getComponent()
	 */
	@Override
	public RecorderEditPart getComponent() {
		return this;
	}

	/**
	 * Get the end gesture mark.
	 * @return the end gesture mark. Can be null.
	 */
	@Override
	public GestureMark getEndMark() {
		return endGM_;
	}

	/**
	 * Get the current high-resolution compensation factor.
	 * If the factor has no effect, this will return 1.0. Note
	 * that the factor can be fractional such as 1.7.
	 * @return the factor.
	 */
	@Override
	public double getHighResolutionCompensationFactor() {
		return highResCompFactor;
	}

	/**
	 * @return the image
	 */
	@Override
	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Get the image wrapped in an image icon.
	 * @return The image icon.
	 */
	@Override
	@Deprecated
	public ImageIcon getImageIcon() {
		return new ImageIcon(image);
	}

	/**
	 * Get a scaled {@link BufferedImage}.
	 * @param scale The scale to apply. Should be a positive number.
	 * @return The converted image. Nullable. If the original image is null,
	 * this method will return a null, too.
	 */
	private BufferedImage getImageScaled(double scale) {
		BufferedImage image = getImage();
		if (image == null) {
			return null;
		}
		if (imagesScaled == null) {
			imagesScaled = new HashMap<>();
		}
		// At scale 1.0 the original image is returned directly and nothing is cached. The map is
		// still created first, so it is non-null after any call with an image.
		if (scale == 1.0) {
			return image;
		}
		// The cache is keyed on the exact double value. Scales that differ only by rounding
		// produce separate cached copies.
		BufferedImage scaled = imagesScaled.get(scale);
		if (scaled == null) {
			// Bilinear interpolation is used for scaling.
			final AffineTransform scaleTransform = AffineTransform.getScaleInstance(scale, scale);
			final AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
			// The target size is truncated. At scale 0.5 a 641-pixel-wide image gives a
			// 320-pixel-wide copy.
			int w = (int) (scale * image.getWidth());
			int h = (int) (scale * image.getHeight());
			scaled = bilinearScaleOp.filter(image, new BufferedImage(w, h, BUFFERED_IMAGE_TYPE));
			imagesScaled.put(scale, scaled);
		}
		return scaled;
	}

	/**
	 * Get the image size. This will be <i>unscaled</i> (actual) size, not
	 * affected by {@link #getScale()}.
	 * @return The dimension of the image. Never null.
	 */
	public Dimension getImageSize() {
		BufferedImage image = getImage();
		if (image == null) {
			return new Dimension(0, 0);
		} else {
			return new Dimension(image.getWidth(), image.getHeight());
		}
	}

	/**
	 * Get a scaled transparent {@link BufferedImage}.
	 * @param scale The scale to apply.
	 * @return The converted image. Nullable. If the original image is null,
	 * this method will return a null, too.
	 */
	private BufferedImage getImageTransparent(double scale) {
		if (imagesTransparent == null) {
			imagesTransparent = new HashMap<>();
		}
		BufferedImage transparent = imagesTransparent.get(scale);
		if (transparent == null) {
			// The transparent copy is built from the scaled copy, so it shares the same scale key
			// and size.
			BufferedImage scaled = getImageScaled(scale);
			// With no image nothing is cached, and null is returned for this scale.
			if (scaled != null) {
				int w = scaled.getWidth();
				int h = scaled.getHeight();
				// Modify alpha channel of the scaled image
				float[] scales = { 1f, 1f, 1f, 0.5f };	// Note: float type is required
				float[] offsets = { 0f, 0f, 0f, 0f};	// Note: float type is required
			    RescaleOp rescaleOp = new RescaleOp(scales, offsets, null);
			    transparent = rescaleOp.filter(scaled, new BufferedImage(w, h, BUFFERED_IMAGE_TYPE));
			    imagesTransparent.put(scale, transparent);
			}
		}
		return transparent;
	}

	/**
	 * Get the maximum scale.
	 * @return The maximum scale. 0 if no image is given.
	 * @see #getMinimumScale()
	 */
	public double getMaximumScale() {
		// Both scale bounds are 0 without an image, and 0 means there is no bound when computing
		// the preferred scale.
		return getImage() == null ? 0 : SCALE_MAX;
	}

	/**
	 * Get the minimum scale required to fit all the entire screenshot to
	 * the view.
	 * @return The minimum scale required to fit the screenshot. 0 if no image is given.
	 * @see #getMaximumScale()
	 */
	public double getMinimumScale() {
		if (image == null) {
			return 0;
		}
		Dimension minSize = getMinimumSize();
		// A missing or zero minimum size means there is no lower bound, and 0 is returned.
		if (minSize == null || minSize.width == 0 || minSize.height == 0) {
			return 0;
		}
		double imageWidth = image.getWidth();
		double imageHeight = image.getHeight();
		if (imageWidth == 0 || imageHeight == 0) {
			return 0;
		}
		double minScaleX = minSize.width / imageWidth;
		double minScaleY = minSize.height / imageHeight;
		// The larger ratio is taken so the image fills the minimum size in both directions. For
		// example, a 320x480 minimum with a 640x1136 image gives max(0.5, 0.4225) = 0.5.
		double minScale = Math.max(minScaleX, minScaleY);
		return minScale;
	}

	/**
	 * Get the preferred scale of this edit part viewer. This calculates
	 * preferred scale considering minimum/maximum scales.
	 * @return The preferred scale.
	 */
	public double getPreferredScale() {
		double s = preferredScale;
		double min = getMinimumScale();
		double max = getMaximumScale();
		// A bound of 0 or less means that bound is absent, so the stored preferred scale passes
		// through unchanged.
		s = min <= 0 ? s : Math.max(s, min);	// To make s >= min
		s = max <= 0 ? s : Math.min(s, max);	// To make s <= max
		return s;
	}

	/**
	 * Get the preferred size of the edit part.
	 * A real number will be round off because {@link Dimension} only holds
	 * integer values.
	 * @return The preferred size. Cannot be null.
	 */
	@Override
	public Dimension getPreferredSize() {
		// With no image, or a zero-sized image, a fixed fallback size is returned instead of a 0x0
		// size.
		if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
			// The width and/or height of dummy device can be 0
			return RecorderComponent.IPHONE_3GS_SIZE;
		} else {
			return new Dimension((int) (image.getWidth() * scale),
					(int) (image.getHeight() * scale));
		}
	}

	/**
	 * Get the viewer of this edit part.
	 * @return The viewer.
	 */
	public RecorderEditPartViewer getViewer() {
		return viewer;
	}

	/**
	 * Get the current scale.
	 * @return the scale
	 */
	@Override
	public double getScale() {
		return scale;
	}

	/**
	 * Get the midpoint of the screen.
	 * @return The midpoint of the image, or of the preferred size if no image is given.
	 */
	@Override
	public Point getScreenMidpoint() {
		if (image == null) {
			// Without an image, the midpoint comes from the fallback preferred size instead of
			// from image pixels.
			return new Point(getPreferredSize().width / 2, getPreferredSize().height / 2);
		}
		// Return the midpoint.
		return new Point((int) (image.getWidth() / 2.0), (int) (image.getHeight() / 2.0));
	}

	/**
	 * Get the start gesture mark.
	 * @return the start gesture mark. Can be null.
	 */
	@Override
	public GestureMark getStartMark() {
		return startGM_;
	}

	/**
	 * Get the UI target.
	 * @return The UI target. Can be null.
	 */
	@Override
	public UITarget getUiTarget() {
		return uiTarget;
	}



	/**
	 * Hide the feedback.
	 * @param request The request that requires to hide the feedback.
	 * @see #understandsRequest(Request)
	 */
	@Override
	public void hideFeedback(Request request) {
		if (!understandsRequest(request)) {
			return;
		}
	}

	/**
	 * Hide the wait spinner animation.
	 */
	public void hideWaitSpinner() {
		animation.removeSprite(spinner);
	}

	/**
	 * Check if the control key pressed with the mouse.
	 * @return {@code true} if the control key is pressed, otherwise {@code false}.
	 */
	@Override
	public boolean isControlKeyDown() {
		return controlKeyDown;
	}

	/**
	 * Test whether the left mouse button is pressed.
	 * @return {@code true} if the left mouse button is pressed, otherwise {@code false}.
	 */
	@Override
	public boolean isMousePressed() {
		return mousePressed;
	}

	/**
	 * If the transparent device image is shown or not.
	 * @return {@code true} if the transparent image is shown, otherwise
	 * {@code false}.
	 */
	public boolean isShowTransparentImage() {
		return showTransparentImage;
	}

	/**
	 * Paint the animation.
	 * @param g2 The 2D graphics object to use for drawing. Cannot be null.
	 */
	private void paintAnimation(Graphics2D g2) {
		animation.paint(this, g2);
	}

	/**
	 * Paints a nice arrow head so that users know where the tail of a drag
	 * was begun and where it ended.
	 * @param g2D The graphics object.
	 * @param smoothedPoints The smoothed list of points for the drag. The list is
	 * expected to contain at least 2 elements.
	 */
	private void paintArrowHead(Graphics2D g2D, List<Point> smoothedPoints) {
		AffineTransform tx = new AffineTransform();
		int numPoints = smoothedPoints.size();
		Point lastPoint = smoothedPoints.get(numPoints - 1);
		// Looking back four points when enough exist gives a steadier direction for the arrow than
		// the last segment alone. With two or three points, the previous point is used.
		Point referencePoint = numPoints >= 4 ? smoothedPoints.get(numPoints - 4)
				: smoothedPoints.get(numPoints - 2);
		// The line runs from the last point to the reference point, so the arrow head is placed at
		// the reference point, which is the line's second end.
		Line2D.Double line = new Line2D.Double(lastPoint, referencePoint);
		Polygon arrowHead = new Polygon();
		int size = strokeWidth * 2;
		// The polygon's tip lies on +y. With strokeWidth 4, size is 8, so the tip is at (0, 16)
		// and the back corners are at (±8, -8).
		arrowHead.addPoint(0, size * 2);
		arrowHead.addPoint(-size, -size);
		arrowHead.addPoint(size, -size);
		tx.setToIdentity();
		double x2 = line.x2;
		double y2 = line.y2;
		tx.translate(x2, y2);
		double rotate = Math.atan2(lastPoint.y - referencePoint.y,
				lastPoint.x - referencePoint.x);
		// Subtracting a quarter turn turns the +y tip onto the direction from the reference point
		// to the last point.
		tx.rotate((rotate - Math.PI / 2d));

		// The transform is set on a copy, so the caller's graphics keep their own transform and
		// stroke.
		Graphics2D g = (Graphics2D) g2D.create();
		g.setTransform(tx);
		g.fill(arrowHead);
		g.dispose();
	}

	/**
	 * Paint the complex gesture (drag) marks on the device.
	 * @param g2D the graphics object to use for drawing. Cannot be null.
	 */
	private void paintComplexGestureMarks(Graphics2D g2D) {
		if (isControlKeyDown()) {
			GestureMark oldGM = gMark_;
			// This reads the image, so the method requires a non-null image while the control key
			// is down.
			Rectangle rectangle = new Rectangle(image.getWidth(), image.getHeight());
			java.awt.Point point = getMousePosition();
			// getMousePosition is null when the pointer is outside the component. In that case no
			// mark is drawn and the mark fields stay as they were.
			if (point == null) {
				return;
			}
			Point mousePosition = convertMouseToImage(point);
			gMark_ = new GestureMark(rectangle, mousePosition, null);
			gMark_.draw(g2D);
			// The first mark drawn while the key is held becomes the start mark. Every later paint
			// replaces the end mark, so the end follows the pointer.
			if (oldGM == null) {
				startGM_ = gMark_;
			}
			endGM_ = gMark_;
		} else {
			// On release, a gesture that has both a start and a current mark keeps its start and
			// end marks for later use. Otherwise all marks are cleared.
			if (startGM_ != null && gMark_ != null) {
				endGM_ = gMark_;
				gMark_ = null;
			} else {
				startGM_ = null;
				endGM_  = null;
				gMark_ = null;
			}
		}
	}

	/**
	 * Paint the component.
	 * This method is called by a repaint manager.
	 * @param g Graphics object here
	 * @see JComponent#paintComponent(Graphics)
	 */
	@Override
	public void paintComponent(Graphics g) {
		// Paint the background and visible children components
		super.paintComponent(g);
		// Paint the image and animations on top of a copy of the Graphics object, which is disposed afterwards.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			// The image is drawn before the rendering hints are set, so only the animation layer
			// is anti-aliased.
			paintImage(g2);
			// Enable anti-aliasing to draw smooth lines, which make it easy to visually check if straight or curved
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Enable high quality rendering, which may degrade the performance
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			paintAnimation(g2);
			// The overlays are in image pixels, so they are drawn with the view scale applied.
			g2.scale(getScale(), getScale());
			if (uiTarget != null) {
				paintUiTargetHighlight(g2);
			}
			paintDrags(g2);
			if (image != null) {
				paintComplexGestureMarks(g2);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Paint mouse drag actions.
	 * @param g2D The graphics object. Cannot be null.
	 */
	private void paintDrags(Graphics2D g2D) {
		// A line needs at least two points. This also guarantees the two points paintArrowHead
		// expects.
		if (mouseDrags.size() < 2) {
			return;
		}
		List<Point> smoothedPoints = LineSmoother.smoothPoints(mouseDrags);
		// Drag points are in component coordinates, so they are converted to image pixels before
		// drawing.
		Point p1 = convertMouseToImage(smoothedPoints.get(0));
		int radius = strokeWidth * 4;
		// The start dot is 16 pixels across and offset by 8 pixels, so it is centered on the first
		// point.
		g2D.fillOval((int) p1.getX() - strokeWidth * 2, (int) p1.getY() - strokeWidth * 2, radius, radius);
		for (int i = 1; i < smoothedPoints.size(); i++) {
			Point p2 = convertMouseToImage(smoothedPoints.get(i));
			g2D.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
			p1 = p2;
		}
		this.paintArrowHead(g2D, smoothedPoints);
	}

	/**
	 * Paint the image to this panel.
	 * @param g2 The 2D graphics object to use for drawing. Cannot be null.
	 */
	protected void paintImage(Graphics2D g2) {
		// Scaling is done here with cached scaled images instead of
		// scaling the graphics object.
		double scale = getScale();
		if (isShowTransparentImage()) {
			BufferedImage image = getImageTransparent(scale);
			if (image != null) {
				// For showing opaque image
				g2.setColor(Color.WHITE);
				// White fill, then a black curved band, then the half-transparent image on top.
				// The backdrop shows through the image's reduced alpha.
				g2.fillRect(0, 0, getWidth(), getHeight());

				GeneralPath path = new GeneralPath();
			    path.moveTo(-getWidth() / 4, getHeight());
			    // The curve's endpoints extend a quarter of the width beyond each side, so the
			    // band crosses the whole panel diagonally.
			    path.curveTo(getWidth() / 2, getHeight() * 5.0 / 6.0, getWidth() / 2.0, getHeight() / 6.0, getWidth() * 5 / 4, 0);
			    path.lineTo(getWidth() * 5 / 4, getHeight());
			    path.closePath();
			    g2.setColor(Color.BLACK);
			    g2.fill(path);

				// The scaled images are already sized for the current scale, so they are drawn at
				// the origin with no transform on the graphics.
				g2.drawImage(image, 0, 0, this);
			}
		} else {
			BufferedImage image = getImageScaled(scale);
			if (image != null) {
				g2.drawImage(image, 0, 0, this);
			}
		}
	}

	/**
	 * Paint the highlight of the UI target.
	 * @param g The 2D graphics object. Cannot be null.
	 */
	private void paintUiTargetHighlight(Graphics2D g) {
		// Callers must ensure uiTarget is non-null. The target's rectangle and point are in JSON
		// coordinates and are converted before drawing.
		Rectangle rect = uiTarget.getRect();
		Stroke savedStroke = g.getStroke();
		// A dash pattern of 4 on, 2 off, 6 on, 2 off. dashPhase advances with the timer to make
		// the outline appear to move.
		g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[]{4,2,6,2}, dashPhase));
		if (rect != null) {
			g.setColor(uiTarget.getHighlightingColor());
			rect = convertJsonToImage(rect);
			g.drawRect(rect.x, rect.y, rect.width, rect.height);
		} else if (uiTarget.getPoint() != null) {
			g.setColor(DARK_GREEN);
			Point p = new Point(uiTarget.getPoint());
			p = convertJsonToImage(p);
			// The point marker is a 20-pixel circle centered on the converted point.
			g.drawOval(p.x - 10, p.y - 10, 20, 20);
		}
		// The previous stroke is restored so the dashed stroke does not apply to later drawing.
		g.setStroke(savedStroke);
	}

	/**
	 * Perform a popup menu request.
	 * @param request The request. Cannot be null.
	 * @see #performRequest(Request)
	 */
	protected void performPopupMenuRequest(PopupMenuRequest request) {
		viewer.showPopupMenu(this, request.getLocation());
	}

	/**
	 * Perform a request.
	 * @param request The request to perform. Cannot be null.
	 * @see #understandsRequest(Request)
	 */
	@Override
	public void performRequest(Request request) {
		if (!understandsRequest(request)) {
			return;
		}
		if (request instanceof TapRequest) {
			performTapRequest((TapRequest) request);
		} else if (request instanceof PopupMenuRequest) {
			performPopupMenuRequest((PopupMenuRequest) request);
		} else if (request instanceof ZoomRequest && request.getType() instanceof String) {
			performZoomRequest((ZoomRequest) request);
		}
	}

	/**
	 * Perform a tap request.
	 * @param request The request. Cannot be null.
	 * @see #performRequest(Request)
	 */
	protected void performTapRequest(TapRequest request) {
		AssertUtils.assertArgument(request != null, "The request cannot be null");
		Point mouseLocation = request.getLocation();
		// The tap location is divided by the view scale only; the high-resolution factor is not
		// applied here.
		Point2D scaledLocation = new Point2D.Double(
				mouseLocation.getX() / scale, mouseLocation.getY() / scale);
		System.out.println("TAP! location=" + scaledLocation + " count=" + request.getTapCount());
	}

	/**
	 * Perform a zoom request.
	 * @param request The request. Cannot be null.
	 * @see #performRequest(Request)
	 */
	protected void performZoomRequest(ZoomRequest request) {
		switch (request.getType().toString()) {
		case "zoomToFit":
			double preferredScale = getPreferredScale();
			// setScale clamps the value and refreshes on change. refreshSize(true) then resizes
			// the pane to include the image.
			setScale(preferredScale);
			viewer.refreshSize(true);
			break;
		case "zoomRequest": {
			double scale = request.getScale();
			setScale(scale);
			break;
		}
		case "zoomInRequest": {
			double oldScale = getScale();
			double newScale = oldScale;
			// Zooming in picks the first entry greater than the current scale, and zooming out
			// picks the last entry smaller, so ZOOM_FACTORS is read as ascending. If no entry
			// qualifies, the switch breaks and only refreshes.
			for (int i = 0; i < RecorderConstants.ZOOM_FACTORS.length; i++) {
				newScale = RecorderConstants.ZOOM_FACTORS[i];
				if (newScale > oldScale) {
					setScale(newScale);
					refreshVisuals();
					return;
				}
			}
			break;
		}
		case "zoomOutRequest": {
			double oldScale = getScale();
			double newScale = oldScale;
			for (int i = RecorderConstants.ZOOM_FACTORS.length - 1; i >= 0; i--) {
				newScale = RecorderConstants.ZOOM_FACTORS[i];
				if (newScale < oldScale) {
					setScale(newScale);
					refreshVisuals();
					return;
				}
			}
			break;
		}
		}
		refreshVisuals();
	}

	/**
	 * Refresh the viewer and its children visually.
	 * This will cause JVM to invoke {@code paintComponent(Graphics)}.
	 */
	protected void refreshVisuals() {
		invalidate();
		revalidate();
		repaint();		// Calls paintComponent(Graphics)
		viewer.refreshSize(false);
	}

	/**
	 * Set if the control key is pressed.
	 * @param controlKeyDown If the value is true, the control key is pressed.
	 */
	@Override
	public void setControlKeyDown(boolean controlKeyDown) {
		this.controlKeyDown = controlKeyDown;
		// Clear the tool tip while the control key is pressed.
		if (controlKeyDown) {
			// An empty tool tip text is set while the control key is down, so no tool tip covers
			// the gesture marks.
			setToolTipText("");
		}
		repaint();
	}

	/**
	 * Set the high-resolution compensation factor.
	 * @param factor The factor.
	 */
	@Override
	public void setHighResolutionCompensationFactor(double factor) {
		this.highResCompFactor = factor;
	}

	/**
	 * Set the image to this edit viewer.
	 * Original image can be null, in which case a null will be set as
	 * the image.
	 * @param image The image to set. Can be null.
	 */
	@Override
	public void setImage(Image image) {
		// Cached scaled and transparent copies belong to the previous image, so they are dropped
		// before the new image is stored.
		clearImageCache();
		BufferedImage bufferedImage = SwingUtils.toBufferedImage(image, BUFFERED_IMAGE_TYPE);
		this.image = bufferedImage;
		// A UI target refers to the previous image, so it is cleared, which also stops its timer.
		setUITarget(null);
		refreshVisuals();
	}

	/**
	 * Set the image from an image icon.
	 * @param imageIcon The image icon.
	 */
	@Override
	@Deprecated
	public void setImageIcon(ImageIcon imageIcon) {
		setImage(imageIcon.getImage());
	}

	/**
	 * Set if the mouse button is depressed.
	 * @param depressed {@code true} if the mouse is pressed, otherwise {@code false}.
	 */
	@Override
	public void setMousePressed(boolean depressed) {
		this.mousePressed = depressed;
	}

	/**
	 * Set the preferred scale.
	 * @param preferredScale The preferred scale.
	 * @see #getPreferredScale()
	 */
	public void setPreferredScale(double preferredScale) {
		this.preferredScale = preferredScale;
	}

	/**
	 * Set the high-resolution compensation factor from retina and plus size flags.
	 * @param isRetinaOrPlusSize {@code true} for a factor of 2.
	 * @param isPlusSize {@code true} for a factor of 3 if the first flag is {@code false}.
	 */
	@Override
	@Deprecated
	public void setRetina(boolean isRetinaOrPlusSize, boolean isPlusSize) {
		// The first flag takes precedence, so passing true for both flags gives factor 2.
		if (isRetinaOrPlusSize) {
			setHighResolutionCompensationFactor(2);
		} else if (isPlusSize) {
			setHighResolutionCompensationFactor(3);
		} else {
			setHighResolutionCompensationFactor(1);
		}
	}

	/**
	 * Changes the current scale. The scale is limited to the range between
	 * the minimum and the maximum scale.
	 * @param scale the scale to set
	 * @see #getMinimumScale()
	 * @see #getMaximumScale()
	 */
	@Override
	public void setScale(double scale) {
		double oldScale = this.scale;
		double scaleMin = getMinimumScale();
		double scaleMax = getMaximumScale();
		// The minimum is applied before the maximum, so if the minimum is larger than the maximum,
		// the maximum wins.
		scale = scaleMin <= 0 ? scale : Math.max(scale, scaleMin);	// To make scale >= scaleMin, take bigger one
		scale = scaleMax <= 0 ? scale : Math.min(scale, scaleMax);	// To make scaleMax >= scale, take smaller one
		// The scale changes and the view refreshes only when the clamped value differs from the
		// current one.
		if (oldScale != scale) {
			this.scale = scale;
			refreshVisuals();
		}
	}

	/**
	 * Show the transparent image.
	 * @param showTransparentImage {@code true} to show the transparent image instead of
	 * opaque image. {@code false} to hide the transparent image.
	 */
	public void setShowTransparentImage(boolean showTransparentImage) {
		this.showTransparentImage = showTransparentImage;
		repaint();
	}

	/**
	 * Set the UI target and start the marching ant effect for it.
	 * @see UITarget
	 * @see #paintComponent(Graphics)
	 */
	@Override
	public void setUITarget(UITarget tgt) {
		this.uiTarget = tgt;
		// Any earlier timer is stopped, so only one timer advances dashPhase at a time.
		if (timerForMarchingAnt != null) {
			timerForMarchingAnt.stop();
		}
		if (tgt != null) {
			dashPhase = 0;
			// The timer fires every 100 ms, moving the dash pattern one unit per tick and
			// repainting.
			timerForMarchingAnt = new Timer(100, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					++dashPhase;
					repaint();
				}
			});
			timerForMarchingAnt.start();
		}
		repaint();
	}

	/**
	 * Show the feedback.
	 * @param request The request that requires to show the feedback.
	 * @see #understandsRequest(Request)
	 */
	@Override
	public void showFeedback(Request request) {
		if (!understandsRequest(request)) {
			return;
		}
		if (request instanceof TapRequest) {
			TapRequest tapRequest = (TapRequest) request;
			// The bull's-eye sprite is drawn at the request location, and the animation is started
			// so it can fade.
			Sprite bullsEye = Sprite.createVanishingCircle(tapRequest.getLocation(), VERY_DARK_RED);
			animation.addSprite(bullsEye);
			animation.start();
		}
	}

	/**
	 * Show the feedback of the mouse click.
	 * @param point The clicked point of the mouse. Cannot be null.
	 * @param clickCount The number of clicks.
	 */
	@Override
	@Deprecated
	public void showMouseClickFeedback(Point point, int clickCount) {
		showFeedback(new TapRequest(point, clickCount));
	}

	/**
	 * Check whether this edit viewer understands a request.
	 * @param request The request. Can be null, in which case false will be returned.
	 * @return {@code true} if this edit viewer understands the request specified. Otherwise
	 * {@code false}.
	 */
	@Override
	public boolean understandsRequest(Request request) {
		if (request == null) {
			return false;
		}
		if (viewer == null) {
			return false;
		}
		if (request instanceof TapRequest) {
			// Taps are accepted only while the viewer is recording. Popup and zoom requests are
			// accepted in any state.
			return viewer.isRecording();
		} else if (request instanceof PopupMenuRequest) {
			return true;
		} else if (request instanceof ZoomRequest) {
			return true;
		}
		return false;
	}

}
