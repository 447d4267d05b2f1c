/*
 * Shows a Swing button turned a quarter turn by painting a hidden, unrotated helper button into an
 * image and drawing that image rotated onto this one. Each paint copies this button's look onto
 * the helper, lays the helper out with width and height swapped, renders it off-screen and draws
 * it rotated about this button's center. Mouse events are forwarded to the helper with x and y
 * swapped, so its pressed and rollover state shows in the image. A property listener and a
 * UIManager listener keep the helper in step between paints. Preferred size is the helper's with
 * its sides swapped.
 */
package com.garvarix.asc.rotate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;

import unnamed.StringLookup;

/**
 * Class to provide vertical JButton component - either with rotating on 90 or
 * 270 degree.
 */
public class JVerticalButton extends JButton implements RotateConstants {
	/**
	 * The helper is never added to a container; it exists only to be painted and to track mouse
	 * state, and it is replaced whenever recreatePaintButton runs.
	 */
	private JPaintButton paintButton;
	/**
	 * 1 means plain painting, 2 a -90 degree turn and 4 a +90 degree turn. Constructors store any
	 * int through initRotation; any value other than 1, 2 or 4 still takes the image path, but
	 * with a rotation of 0.
	 */
	private int rotateDirection = 2;
	
	public JVerticalButton(Action a, int rotateDirection) {
		super(a);
		initRotation(rotateDirection);
	}
	
	private void createPaintButton() {
		paintButton = new JPaintButton();
		syncPaintButton();
	}
	
	/**
	 * Only the owner fires the action, because the helper's fireActionPerformed is empty. The
	 * helper's doClick just gives the painted image its pressed look, so the action still runs
	 * once per click.
	 */
	public void doClick(int pressTime) {
		super.doClick(pressTime);
		paintButton.doClick(pressTime);
	}

	public JVerticalButton(Icon icon, int rotateDirection) {
		super(icon);
		initRotation(rotateDirection);
	}

	public JVerticalButton(String text, int rotateDirection) {
		super(text);
		initRotation(rotateDirection);
	}
	/**
	 * @param rotateDirection - 1 for no rotation, 2 to rotate by -90 degrees,
	 * 4 to rotate by 90 degrees.
	 */
	public JVerticalButton(int rotateDirection) {
		// The implicit super() builds an empty button before initRotation sets the direction and
		// creates the helper.
		initRotation(rotateDirection);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		try {
			// The copy names the helper as its source and swaps x and y, so the helper's button
			// model follows the mouse. The owner still handles the original event afterwards.
			paintButton.processMouseMotionEvent(new MouseEvent(paintButton,
					e.getID(), e.getWhen(), e.getModifiers(), e.getY(), e
							.getX(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
		} catch (NoSuchMethodError ex) {
			// Falls back to the constructor without a button argument when the runtime lacks that
			// constructor or getButton.
			paintButton.processMouseMotionEvent(new MouseEvent(paintButton,
					e.getID(), e.getWhen(), e.getModifiers(), e.getY(), e
							.getX(), e.getClickCount(), e.isPopupTrigger()));
		}
		super.processMouseMotionEvent(e);
	}

	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		// The helper gets the swapped size so its layout fits the rotated space: a 30x120 request
		// gives the helper 120x30.
		paintButton.setPreferredSize(new Dimension(preferredSize.height, preferredSize.width));
	}
	
	
	static JPaintButton getPaintButton(JVerticalButton btn) {
		return btn.paintButton;
	}

	/**
	 * @param newDirection - 2 to rotate by -90 degrees, 4 to rotate by 90
	 * degrees; other values are ignored.
	 */
	public void setRotateDirection(int newDirection) {
		if((newDirection != 2) && (newDirection != 4))
			return;
		this.rotateDirection = newDirection;
		repaint();
	}
	
	public JVerticalButton(String text, Icon icon, int rotateDirection) {
		super(text, icon);
		initRotation(rotateDirection);
	}
	public void paint(Graphics g) {
		if(rotateDirection == 1) {
			super.paint(g);
			return;
		}
		// Syncing on every paint also picks up state that the property listener did not report.
		syncPaintButton();
		Graphics2D g2D = (Graphics2D) g;
		// Lays the helper out in the rotated shape: an owner 30 wide and 100 tall gives a helper
		// 100 wide and 30 tall.
		paintButton.setBounds(0,0, getHeight(), getWidth());
		// An ARGB image keeps the helper's unpainted areas transparent when it is drawn over the
		// owner.
		BufferedImage bgImage = new BufferedImage(paintButton.getWidth(), paintButton.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics grImage = bgImage.getGraphics();
		
		paintButton.paint(grImage);
		double rotateDeg = 0;
		if(rotateDirection == 2)
			rotateDeg = -90;
		else if (rotateDirection == 4)
			rotateDeg = 90;
		
		// The rotation pivots on the owner's center, so the image can be placed with the center
		// offsets below.
		g2D.rotate(Math.toRadians(rotateDeg), (double) getWidth() / 2,
				(double) getHeight() / 2);
		// For the 30x100 owner, x = round((30-100)/2) = -35 and y = round((100-30)/2) = 35. The
		// 100x30 image then spans -35..65 by 35..65, centered on (15,50), and the quarter turn
		// makes it fill the owner.
		int x = (int) Math.round(((double)getWidth() - bgImage.getWidth(this)) / 2); 
		int y = (int) Math.round(((double)getHeight() - bgImage.getHeight(this)) / 2);
		g2D.drawImage(bgImage, x, y, this);
	}
	public int getRotateDirection() {
		return rotateDirection;
	}

	private void syncPaintButton() {
		paintButton.setText(getText());
		paintButton.setBorder(getBorder());
		paintButton.setIcon(getIcon());
		paintButton.setBorderPainted(isBorderPainted());
		paintButton.setMargin(getMargin());
		paintButton.setBackground(getBackground());
		paintButton.setDisabledIcon(getDisabledIcon());
		paintButton.setDisabledSelectedIcon(getDisabledSelectedIcon());
		paintButton.setEnabled(isEnabled());
		paintButton.setFocusPainted(isFocusPainted());
		paintButton.setFont(getFont());
		paintButton.setPressedIcon(getPressedIcon());
		paintButton.setSelectedIcon(getSelectedIcon());
		paintButton.setRolloverEnabled(isRolloverEnabled());
		paintButton.setRolloverIcon(getRolloverIcon());
		paintButton.setRolloverSelectedIcon(getRolloverSelectedIcon());
		paintButton.setVerticalAlignment(getVerticalAlignment());
		paintButton.setHorizontalAlignment(getHorizontalAlignment());
		paintButton.setVerticalTextPosition(getVerticalTextPosition());
		paintButton.setHorizontalTextPosition(getHorizontalTextPosition());
		paintButton.setContentAreaFilled(isContentAreaFilled());
		paintButton.setOpaque(isOpaque());
		// Setters missing from an older runtime throw NoSuchMethodError; these are caught so the
		// rest of the sync still applies.
		try {
			paintButton.setDisplayedMnemonicIndex(getDisplayedMnemonicIndex());
		} catch (NoSuchMethodError ex) {
		}
		try {
			paintButton.setFocusable(isFocusable());
		} catch (NoSuchMethodError ex) {
		}
		try {
			paintButton.setIconTextGap(getIconTextGap());
		} catch (NoSuchMethodError ex) {
		}
		// A null action is not copied, so the helper keeps the action it already had.
		if(getAction() != null)
			paintButton.setAction(getAction());
	}

	/**
	 * The rotated size is the helper's preferred size with width and height swapped: a helper
	 * wanting 80x24 makes this button ask for 24x80.
	 */
	public Dimension getPreferredSize() {
		if (rotateDirection == 1)
			return super.getPreferredSize();
		else
			return new Dimension(paintButton.getPreferredSize().height,
					paintButton.getPreferredSize().width);
	}

	protected void processMouseEvent(MouseEvent e) {
		try {
			// Swaps x and y and retries with the older constructor, as processMouseMotionEvent
			// does.
			paintButton.processMouseEvent(new MouseEvent(paintButton, e.getID(),
					e.getWhen(), e.getModifiers(), e.getY(), e.getX(), e
							.getClickCount(), e.isPopupTrigger(), e.getButton()));
		} catch (NoSuchMethodError ex) {
			paintButton.processMouseEvent(new MouseEvent(paintButton, e.getID(),
					e.getWhen(), e.getModifiers(), e.getY(), e.getX(), e
							.getClickCount(), e.isPopupTrigger()));
		}
		super.processMouseEvent(e);
	}

	private void initRotation(int rotateDirection) {
		this.rotateDirection = rotateDirection;
		// When UIManager reports the property named by the lookup, the helper is rebuilt so it
		// gets fresh UI state.
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			private final JVerticalButton owner = JVerticalButton.this;

			public void propertyChange(PropertyChangeEvent evt) {
				if (StringLookup.lookup("").equals(evt.getPropertyName()))
					recreatePaintButton(owner);
			}

		});
		// Copies single changes to the helper as they happen. Each branch compares the event's
		// name with a looked-up name, and only the first matching branch runs.
		addPropertyChangeListener(new PropertyChangeListener() {
			private final JVerticalButton owner = JVerticalButton.this;

			public void propertyChange(PropertyChangeEvent evt) {
				if (StringLookup.lookup("").equals(evt.getPropertyName()))
					getPaintButton(owner).setText(owner.getText());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setBorder(owner.getBorder());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setIcon(owner.getIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setBorderPainted(
							owner.isBorderPainted());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setMargin(owner.getMargin());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setBackground(owner.getBackground());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setDisabledIcon(owner.getDisabledIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setDisabledSelectedIcon(owner.getDisabledSelectedIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setEnabled(owner.isEnabled());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setFocusPainted(owner.isFocusPainted());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setFont(owner.getFont());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setPressedIcon(owner.getPressedIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setSelectedIcon(owner.getSelectedIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setRolloverEnabled(owner.isRolloverEnabled());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setRolloverIcon(owner.getRolloverIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setRolloverSelectedIcon(owner.getRolloverSelectedIcon());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setVerticalAlignment(owner.getVerticalAlignment());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setHorizontalAlignment(owner.getHorizontalAlignment());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setVerticalTextPosition(owner.getVerticalTextPosition());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setHorizontalTextPosition(owner.getHorizontalTextPosition());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setContentAreaFilled(owner.isContentAreaFilled());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setDisplayedMnemonicIndex(owner.getDisplayedMnemonicIndex());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setFocusable(owner.isFocusable());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setIconTextGap(owner.getIconTextGap());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setAction(owner.getAction());
				else if (StringLookup.lookup("").equals(evt
						.getPropertyName()))
					getPaintButton(owner).setOpaque(owner.isOpaque());
			}
		});
		// The helper is created last. Until then paintButton is null, so the overrides that use it
		// must not be reached earlier.
		createPaintButton();
	}

	
	/**
	 * Static access point for the anonymous UIManager listener. It replaces the helper with a new
	 * instance and copies the current state onto it.
	 */
	static void recreatePaintButton(JVerticalButton btn) {
		btn.createPaintButton();
	}
	
	/**
	 * The helper button re-declares mouse processing as public, delegating to JButton, so the
	 * owner can feed it swapped events. Its empty fireActionPerformed keeps actions from firing
	 * twice.
	 */
	private class JPaintButton extends JButton {
		private final JVerticalButton owner = JVerticalButton.this;

		public JPaintButton() {
			super();
		}

		public JPaintButton(String text, Icon icon) {
			super(text, icon);
		}

		public JPaintButton(Action a) {
			super(a);
		}

		public JPaintButton(Icon icon) {
			super(icon);
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
		}

		public JPaintButton(String text) {
			super(text);
		}

		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
		}

		public void processMouseMotionEvent(MouseEvent e) {
			super.processMouseMotionEvent(e);
		}

		// only paints the owner: the owner alone performs the shared action
		protected void fireActionPerformed(ActionEvent event) {
		}

	}
	/**
	 * Paints the current look, rotation included, into an image the owner's size. BufferedImage
	 * rejects a zero width or height, so the button must already be laid out.
	 */
	public ImageIcon paintOnIcon() {
		BufferedImage bgImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics grImage = bgImage.getGraphics();
		paint(grImage);
		return new ImageIcon(bgImage);
	}
}
