/*
 * A thin dotted drag handle for a Tray: dragging it with the left mouse button sends pixel deltas
 * to tray.adjustTrackingSize. orientationChanged reads the tray's orientation and stores three
 * things: the resize cursor, whether motion is measured along x or y, and the sign applied to
 * deltas. The constructor calls it once, so a later orientation change needs another call.
 */
package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/***************************************************************
 * This is a package-private helper class for this package.
 ***************************************************************
 */
final class SizingBar
	extends JComponent
	{
	/**
	 * Package-visible; it fixes both the minimum and the preferred size at 7 by 7 pixels.
	 */
	static final int		CONTROL_WIDTH = 7;
	private static final Dimension	MINIMUM_SIZE = new Dimension(CONTROL_WIDTH, CONTROL_WIDTH);
	private static final Color	BASE_COLOR   = new Color(120, 170, 220);
	private static final Color	DOT_COLOR	 = BASE_COLOR.brighter();
	private static final Color	SHADOW_COLOR = BASE_COLOR.darker();

	private Tray		tray;
	private boolean		vertical;
	private int			deltaFactor;


	SizingBar(Tray tray)
		{
		MouseHandler mouseHandler = new MouseHandler();
		this.tray = tray;
		setBackground(UIManager.getColor("Panel.background"));
		setBackground(BASE_COLOR);
		setOpaque(true);
		// tray is assigned before this call because orientationChanged reads it.
		orientationChanged();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		}


	void orientationChanged()
		{
		// An orientation outside the four cases leaves which at 0, Cursor.DEFAULT_CURSOR, and
		// keeps the previous deltaFactor.
		int which = 0;
		switch (tray.getOrientation())
			{
			case TOP:
				which = Cursor.S_RESIZE_CURSOR;
				deltaFactor = -1;
				break;
			case LEFT:
				which = Cursor.E_RESIZE_CURSOR;
				deltaFactor = -1;
				break;
			case BOTTOM:
				which = Cursor.N_RESIZE_CURSOR;
				deltaFactor = 1;
				break;
			case RIGHT:
				which = Cursor.W_RESIZE_CURSOR;
				deltaFactor = 1;
				break;
			}
		// vertical is true for LEFT and RIGHT, where x is tracked; TOP and BOTTOM track y.
		vertical = which == Cursor.E_RESIZE_CURSOR || which == Cursor.W_RESIZE_CURSOR;
		setCursor(Cursor.getPredefinedCursor(which));
		}


	/****************************************************************
	 * The preferred size is always the fixed minimum size.
	 ****************************************************************
	 */
	public Dimension getPreferredSize()
		{
		// A fresh copy on each call, so a caller that changes the returned Dimension cannot alter
		// the shared constant.
		return new Dimension(MINIMUM_SIZE);
		}


	protected void paintComponent (Graphics g)
		{
		Graphics2D g2 = (Graphics2D)g;
		int w = getWidth(), h = getHeight();
		
		g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
		if (isOpaque())
			{
			g2.setColor (getBackground());
			g2.fillRect (0, 0, w, h);
			}

		g2.setColor (SHADOW_COLOR);
		// Dots sit on a 3-pixel grid in a checkerboard, and each light dot at (x, y) has a shadow
		// dot at (x+1, y+1), drawn first; e.g. light dots at (1,1) and (4,4) get shadows at (2,2)
		// and (5,5), while (4,1) stays empty.
		for (int x = 2; x < w; x += 3)
		for (int y = 2; y < h; y += 3)
			{
			if (((x - 1) % 2) == ((y - 1) % 2)) g2.drawLine (x, y, x, y);
			}

		g2.setColor (DOT_COLOR);
		for (int x = 1; x < w; x += 3)
		for (int y = 1; y < h; y += 3)
			{
			if ((x % 2) == (y % 2)) g2.drawLine (x, y, x, y);
			}
		}
		

	/****************************************************************
	 * MouseHandler.
	 ****************************************************************
	 */
	private final class MouseHandler
		extends MouseAdapter
		implements MouseMotionListener
		{
		/**
		 * The press coordinate on the tracked axis, or -1 when no left-button drag is under way.
		 */
		private int			pressed = -1;
		

		/*=============================================================
			interface MouseListener
		=============================================================*/
		
		
		public void mousePressed (MouseEvent event)
			{
			if (SwingUtilities.isLeftMouseButton (event))
				{
				pressed = vertical ? event.getX() : event.getY();
				}
			else
				{
				pressed = -1;
				}
			}
		
		
		public void mouseReleased (MouseEvent event)
			{
			pressed = -1;
			}


		/*=============================================================
			interface MouseMotionListener
		=============================================================*/
		
		
		public void mouseMoved (MouseEvent event)
			{
			}
			
		
		public void mouseDragged (MouseEvent event)
			{
			if (pressed >= 0)
				{
				int newLocation = vertical ? event.getX() : event.getY();
				// delta is measured from the press point, not from the previous event, and
				// deltaFactor sets its sign. Example for BOTTOM: pressing at y 3 and dragging to y
				// -17 gives (3 - -17) * 1 = 20; for TOP the same motion gives -20.
				int delta = (pressed - newLocation) * deltaFactor;
				tray.adjustTrackingSize (delta);
				}
			}
		}
	}
