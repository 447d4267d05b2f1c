/*
 * Shows a Swing label turned a quarter turn by painting a hidden, unrotated helper label into an
 * image and drawing that image rotated onto this one. On each paint the helper takes this label's
 * look and a swapped-size layout, is rendered off-screen and drawn rotated about the center. Mouse
 * events reach the helper with x and y swapped. A property listener and a UIManager listener keep
 * the helper in step between paints, and preferred size is the helper's with its sides swapped.
 */
package com.garvarix.asc.rotate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.UIManager;

import unnamed.StringLookup;

/**
 * Class to provide vertical JLabel component - either with rotating on 90 or
 * 270 degree.
 */
public class JVerticalLabel extends JLabel implements RotateConstants {
	/**
	 * The helper is never added to a container; it is only painted, and it is replaced by
	 * recreatePaintLabel.
	 */
	private JPaintLabel paintLabel;
	/**
	 * 1 means plain painting, 2 a -90 degree turn and 4 a +90 degree turn. Constructors store any
	 * int; any value other than 1, 2 or 4 takes the image path with a rotation of 0.
	 */
	private int rotateDirection = 2;

	/**
	 * @param newDirection
	 *            - 2 to rotate by -90 degrees, 4 to rotate by 90 degrees;
	 *            other values are ignored.
	 */
	public void setRotateDirection(int newDirection) {
		// Value 1 is refused here, so a label can start unrotated only through a constructor.
		if ((newDirection != 2) && (newDirection != 4))
			return;
		this.rotateDirection = newDirection;
		repaint();
	}

	/**
	 * A helper wanting 60x18 makes this label ask for 18x60; direction 1 uses the label's own
	 * size.
	 */
	public Dimension getPreferredSize() {
		if (rotateDirection == 1)
			return super.getPreferredSize();
		else
			return new Dimension(paintLabel.getPreferredSize().height,
					paintLabel.getPreferredSize().width);
	}

	private void createPaintLabel() {
		paintLabel = new JPaintLabel();
		syncPaintLabel();
	}

	static void recreatePaintLabel(JVerticalLabel lbl) {
		lbl.createPaintLabel();
	}

	/**
	 * Captures the label, rotation included, as an image its current size. Width and height must
	 * be nonzero, because BufferedImage rejects zero.
	 */
	public ImageIcon paintOnIcon() {
		BufferedImage bgImage = new BufferedImage(getWidth(), getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics grImage = bgImage.getGraphics();
		paint(grImage);
		return new ImageIcon(bgImage);
	}

	/**
	 * @param rotateDirection
	 *            - 1 for no rotation, 2 to rotate by -90 degrees, 4 to
	 *            rotate by 90 degrees.
	 */
	public JVerticalLabel(int rotateDirection) {
		// The implicit super() makes an empty label before the direction is stored and the helper
		// is created.
		initRotation(rotateDirection);
	}

	/**
	 * @param rotateDirection
	 *            - 1 for no rotation, 2 to rotate by -90 degrees, 4 to
	 *            rotate by 90 degrees.
	 */
	public JVerticalLabel(Icon icon, int rotateDirection) {
		super(icon);
		initRotation(rotateDirection);
	}

	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		// The helper gets the swapped request: 20x90 becomes 90x20 for the helper.
		paintLabel.setPreferredSize(new Dimension(preferredSize.height,
				preferredSize.width));
	}

	/**
	 * @param rotateDirection
	 *            - 1 for no rotation, 2 to rotate by -90 degrees, 4 to
	 *            rotate by 90 degrees.
	 */
	public JVerticalLabel(Icon icon, int horizontalAlignment,
			int rotateDirection) {
		super(icon, horizontalAlignment);
		initRotation(rotateDirection);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		try {
			// The helper is the source and x and y are swapped, so the helper sees the event in
			// its own unrotated layout. The owner's own handling runs afterwards.
			paintLabel.processMouseMotionEvent(new MouseEvent(paintLabel, e
					.getID(), e.getWhen(), e.getModifiers(), e.getY(), e.getX(),
					e.getClickCount(), e.isPopupTrigger(), e.getButton()));
		} catch (NoSuchMethodError ex) {
			// Used when the runtime lacks the MouseEvent constructor that takes a button, or lacks
			// getButton.
			paintLabel.processMouseMotionEvent(new MouseEvent(paintLabel, e
					.getID(), e.getWhen(), e.getModifiers(), e.getY(), e.getX(),
					e.getClickCount(), e.isPopupTrigger()));
		}
		super.processMouseMotionEvent(e);
	}

	public void paint(Graphics g) {
		if (rotateDirection == 1) {
			super.paint(g);
			return;
		}
		// Syncing on every paint shows state the property listener did not report.
		syncPaintLabel();
		Graphics2D g2D = (Graphics2D) g;
		// An owner 20 wide and 90 tall lays the helper out 90 wide and 20 tall.
		paintLabel.setBounds(0, 0, getHeight(), getWidth());
		// ARGB keeps areas the helper leaves unpainted transparent over the owner.
		BufferedImage bgImage = new BufferedImage(paintLabel.getWidth(),
				paintLabel.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics grImage = bgImage.getGraphics();

		paintLabel.paint(grImage);
		double rotateDeg = 0;
		if (rotateDirection == 2)
			rotateDeg = -90;
		else if (rotateDirection == 4)
			rotateDeg = 90;

		g2D.rotate(Math.toRadians(rotateDeg), (double) getWidth() / 2,
				(double) getHeight() / 2);
		// For that 20x90 owner, x = round((20-90)/2) = -35 and y = round((90-20)/2) = 35. The
		// image then spans -35..55 by 35..55 around the pivot (10,45), and the quarter turn makes
		// it fill the owner.
		int x = (int) Math.round(((double) getWidth() - bgImage
				.getWidth(this)) / 2);
		int y = (int) Math.round(((double) getHeight() - bgImage
				.getHeight(this)) / 2);
		g2D.drawImage(bgImage, x, y, this);
	}

	static JPaintLabel getPaintLabel(JVerticalLabel lbl) {
		return lbl.paintLabel;
	}

	public int getRotateDirection() {
		return rotateDirection;
	}

	/**
	 * @param rotateDirection
	 *            - 1 for no rotation, 2 to rotate by -90 degrees, 4 to
	 *            rotate by 90 degrees.
	 */
	public JVerticalLabel(String text, int rotateDirection) {
		super(text);
		initRotation(rotateDirection);
	}

	public JVerticalLabel(String text, int horizontalAlignment,
			int rotateDirection) {
		super(text, horizontalAlignment);
		initRotation(rotateDirection);
	}

	public JVerticalLabel(String text, Icon icon, int horizontalAlignment,
			int rotateDirection) {
		super(text, icon, horizontalAlignment);
		initRotation(rotateDirection);
	}

	/**
	 * Unlike the button version, only label properties are copied here; there is no action, margin
	 * or rollover state.
	 */
	private void syncPaintLabel() {
		paintLabel.setText(getText());
		paintLabel.setBorder(getBorder());
		paintLabel.setIcon(getIcon());
		paintLabel.setBackground(getBackground());
		paintLabel.setDisabledIcon(getDisabledIcon());
		paintLabel.setDisplayedMnemonic(getDisplayedMnemonic());
		paintLabel.setEnabled(isEnabled());
		paintLabel.setFont(getFont());
		paintLabel.setVerticalAlignment(getVerticalAlignment());
		paintLabel.setHorizontalAlignment(getHorizontalAlignment());
		paintLabel.setVerticalTextPosition(getVerticalTextPosition());
		paintLabel.setHorizontalTextPosition(getHorizontalTextPosition());
		paintLabel.setOpaque(isOpaque());
		// Each of these setters is skipped when NoSuchMethodError shows the runtime lacks it.
		try {
			paintLabel.setDisplayedMnemonicIndex(getDisplayedMnemonicIndex());
		} catch (NoSuchMethodError ex) {
		}
		try {
			paintLabel.setFocusable(isFocusable());
		} catch (NoSuchMethodError ex) {
		}
		try {
			paintLabel.setIconTextGap(getIconTextGap());
		} catch (NoSuchMethodError ex) {
		}
	}

	protected void processMouseEvent(MouseEvent e) {
		try {
			// Same swap and fallback as processMouseMotionEvent.
			paintLabel.processMouseEvent(new MouseEvent(paintLabel, e.getID(),
					e.getWhen(), e.getModifiers(), e.getY(), e.getX(), e
							.getClickCount(), e.isPopupTrigger(), e.getButton()));
		} catch (NoSuchMethodError ex) {
			paintLabel.processMouseEvent(new MouseEvent(paintLabel, e.getID(),
					e.getWhen(), e.getModifiers(), e.getY(), e.getX(), e
							.getClickCount(), e.isPopupTrigger()));
		}
		super.processMouseEvent(e);
	}

	private void initRotation(int rotateDirection) {
		this.rotateDirection = rotateDirection;
		// When UIManager reports the property named by the lookup, the helper is rebuilt through
		// recreatePaintLabel.
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			private final JVerticalLabel owner = JVerticalLabel.this;

			public void propertyChange(PropertyChangeEvent evt) {
				if (StringLookup.lookup("").equals(evt.getPropertyName()))
					recreatePaintLabel(owner);
			}

		});
		// Each branch compares the event's name with a looked-up name and copies one property to
		// the helper. Only the first matching branch runs.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			private final JVerticalLabel owner = JVerticalLabel.this;

			public void propertyChange(PropertyChangeEvent evt) {
				if (StringLookup.lookup("").equals(evt.getPropertyName()))
					getPaintLabel(owner).setText(owner.getText());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setBorder(owner.getBorder());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setIcon(owner.getIcon());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setBackground(owner.getBackground());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setDisabledIcon(
							owner.getDisabledIcon());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setEnabled(owner.isEnabled());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setFont(owner.getFont());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setDisplayedMnemonic(
							owner.getDisplayedMnemonic());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setDisplayedMnemonicIndex(
							owner.getDisplayedMnemonicIndex());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setFocusable(owner.isFocusable());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setIconTextGap(
							owner.getIconTextGap());
				else if (StringLookup.lookup("").equals(
						evt.getPropertyName()))
					getPaintLabel(owner).setOpaque(owner.isOpaque());
			}
		});
		// Created after both listeners; paintLabel stays null until this line.
		createPaintLabel();
	}

	/**
	 * The helper label re-declares mouse processing as public, delegating to JLabel, so the owner
	 * can pass it swapped events.
	 */
	private class JPaintLabel extends JLabel {
		private final JVerticalLabel owner = JVerticalLabel.this;

		public JPaintLabel() {
			super();
		}

		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
		}

		public void processMouseMotionEvent(MouseEvent e) {
			super.processMouseMotionEvent(e);
		}

	}
}
