package com.obvelor.lisa.gui;

import com.ca.l2w.LAFUtil;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.module.ModuleITKOUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A simple class to encapsulate the control bar that appears over the list of
 * tabs.  It paints a permanent first tab, the remaining (scrollable) tabs with
 * their close icons and dirty markers, and arrows for scrolling the tabs.
 */
final class ControlBar extends JComponent
{
	/** Icon painted on far left to indicate existence of left tabs. */
	private static final Icon LEFT_ICON = ModuleITKOUtils.resources.getIcon("autogen.util.swing.controls.Tray.str.6");

	/** Icon painted on far right to indicate existence of right tabs. */
	private static final Icon RIGHT_ICON = ModuleITKOUtils.resources.getIcon("autogen.util.swing.controls.Tray.str.7");
	
	/** Icon painted on the tabs to allow the tab to be closed. */
	private static final Icon CLOSE_ICON = ModuleCore.resources.getIcon("autogen.util.swing.PrefillComboMaintDialog.str.7");

	/** The LISA theme color (far left tab background color) */
	private static final Color LISA_COLOR = new Color(32, 77, 92);
	private static final Color LISA_COLOR_LT_1 = LISA_COLOR.brighter();
	private static final Color LISA_COLOR_LT_2 = LISA_COLOR.brighter().brighter();
	
	
	/** The background color of the L&F we're extending. */
	private static final Color NOMINAL_BACKGROUND = UIManager.getColor("Panel.background");

	
	/** The background color of the control bar. */
	public static Color BACKGROUND;
	
	
	/** Border color around top and bottom, inner edges of the panel. */
	public static Color BG_DK_1;
	
	/** Border color around outer edges of the panel. */
	private static Color BG_DK_2;
	
	/** Border color around top and bottom, inner edges of the panel. */
	private static Color BG_LT_1;
	
	/** Border color around outer edges of the panel. */
	private static Color BG_LT_2;
	
	
	/** The color of the little asterisk showing unsaved changes in a tab */
	private static final Color DIRTY_MARKER_COLOR;
	
	
	/** Clear color for creating gradients. */ 
	private static final Color CLEAR;
	
	
	static
	{
		if (LAFUtil.isDarkTheme())
		{
			BG_LT_2 = NOMINAL_BACKGROUND.darker().darker();
			BG_LT_1 = NOMINAL_BACKGROUND.darker();
			
			BG_DK_2 = NOMINAL_BACKGROUND.brighter().brighter();
			BG_DK_1 = NOMINAL_BACKGROUND.brighter();
			
			// Adding 15 per channel can exceed 255 if the panel background is near white, and
			// Color would then throw. A dark theme is assumed to keep channels low enough for
			// this.
			BACKGROUND = new Color(NOMINAL_BACKGROUND.getRed() + 15, NOMINAL_BACKGROUND.getGreen() + 15, NOMINAL_BACKGROUND.getBlue() + 15);
		}
		else
		{
			BG_LT_2 = NOMINAL_BACKGROUND.brighter().brighter();
			BG_LT_1 = NOMINAL_BACKGROUND.brighter();
			
			BG_DK_2 = NOMINAL_BACKGROUND.darker().darker();
			BG_DK_1 = NOMINAL_BACKGROUND.darker();
			
			// Subtracting 30 per channel can go below 0 for a very dark background, and the Color
			// constructor would then throw.
			BACKGROUND = new Color(NOMINAL_BACKGROUND.getRed() - 30, NOMINAL_BACKGROUND.getGreen() - 30, NOMINAL_BACKGROUND.getBlue() - 30);
		}
		
		DIRTY_MARKER_COLOR = new Color(204, 102, 0).darker();
		// An alpha of 1 rather than 0 makes this nearly transparent black. The gradient to the
		// background then fades the cut-off tab rather than blending from a fully clear colour.
		CLEAR = new Color(0, 0, 0, 1); 
	}
	
	
	
	
	/** The font to use with all tab-related rendering. */
	private Font PLAIN_FONT = UIManager.getFont("TextField.font");
	
	
	/** Panel this control bar is associated with. */
	private ControlPanel controlPanel;

	
	/** Index, starting with 1, of the first visible tab.  The first 
	 * visible tab is the tab just to the right of the "permanent" tab on the 
	 * far left. */
	private int firstVisibleTab;
	
	
	/** Hot map containing all visible tabs and their rectangle areas.  Used 
	 * when testing mouse locations. */
	private Map<Shape, Integer> tabLocations;

	/** Hot map containing the location of the this panel's visible Close icons. */
	private Map<Shape, Integer> closeLocations;

	/** @see #testScrollHotspots(java.awt.Point) */
	private Shape leftArrowHS, rightArrowHS;


	
	
	/** 
	 * Constructor 
	 */
	ControlBar(ControlPanel panel)
	{
		controlPanel = panel;

		/* Create our listeners */
		MouseHandler mHdlr = new MouseHandler(this);

		/* Prime this guy */
		setForeground(Color.black);
		setBackground(BACKGROUND);
		setFont(PLAIN_FONT);
		setToolTipText("");		// Registers with the tool-tip manager.

		firstVisibleTab = 1;
		tabLocations = new HashMap<Shape, Integer>();
		closeLocations = new HashMap<Shape, Integer>();

		/* Tap into event handling and watch what's happening */
		addMouseListener(mHdlr);
		addMouseMotionListener(mHdlr);
	}


	/**
	 * Scrolling the tabs when the mouse button is relased in the left or right
	 * arrow hotspots is detected here.
	 * @return 0 for no hotspots detected, -1 for left, 1 for right.
	 */
	int testScrollHotspots(Point where)
	{
		// Both hotspots are null until a paint records them, and again after every paint that has
		// no arrow to show.
		if (leftArrowHS != null && leftArrowHS.contains(where))
		{
			return -1;
		}
		else if (rightArrowHS != null && rightArrowHS.contains(where))
		{
			return 1;
		}
		return 0;
	}


	/**
	 * @return Index value of a tab, less than 0 if nowhere near any tab.
	 *  If the hot map does not contain a value for the passed point, a default
	 *  result of -1 is returned.
	 */
	int findTabIndexUnder(Point p, boolean forTitleTabs)
	{
		/* Check rectangles, return valid index if found */
		Map<Shape, Integer> map = forTitleTabs ? tabLocations : closeLocations;
		for (Shape r : map.keySet())
		{
			// Hot map keys are rectangles that do not overlap within one map, so the first match
			// is the only one. An empty map, such as before the first paint, yields -1.
			if (r.contains(p)) { return map.get(r); }
		}
		return -1;
	}


	/**
	 * @return The left-most edge of the identified tab, -1 if the tab is not
	 *  visible.  This value is coordinates relative to this component.
	 */
	int getTabLeftEdge(int tabIndex)
	{
		/* Index is a value in the hot map */
		for (Map.Entry<Shape, Integer> ent : tabLocations.entrySet())
		{
			// Compares an Integer to an int, so the value is unboxed and compared numerically, not
			// by identity.
			if (ent.getValue() == tabIndex)
			{
				return ent.getKey().getBounds().x;
			}
		}
		return -1;
	}

	
	/**
	 * Make sure the indicated tab is visible, scroll as necessary. 
	 */
	void ensureTabVisible(int index)
	{
		if (index > 0)
		{
			/* Render now so the hot map reflects the current layout. */
			paintImmediately(getBounds());
			if (index < firstVisibleTab)
			{
				/* Extreme left of screen is getting shoved behind the tab system */
				firstVisibleTab = index;
			}
			else if (getTabLeftEdge(index) < 0)
			{
				/* The tab is cut off.  Scroll right, re-render,
				* and see what we get until the tab is visible.
				*/
				while (firstVisibleTab < controlPanel.getTabCount() && getTabLeftEdge(index) < 0)
				{
					firstVisibleTab++;
					paintImmediately(getBounds());
				}
				
				/* If we were already at the extreme right-most visible
				 * tab, we can get burned here by scrolling too much.
				 */
				if (firstVisibleTab == controlPanel.getTabCount())
				{
					firstVisibleTab--;
				}
			}
		}
		repaint();
	}


	/**
	 * Scrolling the tab-list painting starts at 1 so that the first tab does 
	 * not get scrolled out of view (it's the "permanent" tab).  The only way 
	 * to change our starting point is to ask for a scroll.
	 * @param howFar Integer value to move, can be negative to move left, 
	 *   positive to move right.  However, this value will be clamped such 
	 *   that the corrected starting point cannot be less than 1.
	 */
	void scroll(int howFar)
	{
		// The lower clamp of 1 protects the permanent tab at index 0 from scrolling. There is no
		// upper clamp here; scrolling right only happens through the right arrow, which is painted
		// only while a tab is cut off.
		firstVisibleTab = StrictMath.max(1, firstVisibleTab + howFar);
		repaint();
	}

	
	/**
	 * @return Marker string for the identified tab, null if not a 
	 * 		<code>LisaGuiPanel</code> at the identified index or if the
	 * 		panel has no unsaved changes.
	 */
	private String getDirtyMarker(int index)
	{
		if (controlPanel.getComponentAt(index) instanceof LisaGuiPanel)
		{
			boolean val = ((LisaGuiPanel)controlPanel.getComponentAt(index)).isDirty();
			if (val)
			{
				return "\u273D";
			}
		}
		return null;
	}


	/**
	 * This method is hooked directly into the tool-tip system by invoking
	 * <code>setToolTipText("")</code>.
	 * 
	 * @param ev Mouse event describing current opening.
	 * @return Tool-tip text of the tab under the mouse, null if there is
	 * 		no tab there.
	 */
	public String getToolTipText(MouseEvent ev)
	{
		int index = findTabIndexUnder(ev.getPoint(), true);
		return index < 0 ? null : controlPanel.getToolTipTextAt(index);
	}


	/** 
	 * The preferred size is based on the first tab's title and icon plus
	 * the insets.
	 */
	public Dimension getPreferredSize()
	{
		/* Get the base font information */
		Insets ins = getInsets();
		Icon icon = controlPanel.getIconAt(0);
		FontMetrics fm = this.getFontMetrics(PLAIN_FONT);

		/* Start "width" with (at least) the width of the first tab */
		int w = fm.stringWidth(controlPanel.getTitleAt(0));
		// The 8 pixels match the text offset of 4 used in renderTabContent, leaving 4 pixels above
		// and 4 below the font height.
		int h = fm.getHeight() + 8;

		/* Add icon, if any */
		if (icon != null)
		{
			w += (icon.getIconWidth() + 4);
		}
		w += (ins.left + ins.right);
		h += (ins.top + ins.bottom);

		return new Dimension(w, h);
	}


	protected void paintComponent(Graphics g)
	{
		/* Reset the hot maps; they are rebuilt while painting */
		Graphics2D g2 = (Graphics2D)g;
		tabLocations.clear();
		closeLocations.clear();
		leftArrowHS = rightArrowHS = null;
		
		/* Set rendering hints */
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		/* Apply chosen color */
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		
		
		/* Color the underside. */
		renderBottomBorder(g2);
		
		
		/* Render tabs.  First, prime the "paint position" to place the next
		 *   tab at, starting with this tab so we can determine how wide this
		 *   guy is on the first pass so we can flow subsequent tabs to the
		 *   right of it.
		 */
		if (controlPanel.getTabCount() > 0)
		{
			int x = renderFirstTab(g2);

			/* Render the remainder of the tabs */
			renderRemainingTabs(g2, x);
		}
	}

	
	private void renderBottomBorder(Graphics2D g2)
	{
		int w = getWidth();
		int h = getHeight();
		
		g2.setColor(BG_DK_1);
		g2.drawLine(0, h - 1, w, h - 1);
	}


	/**
	 * The first tab has special rendering needs.  Furthermore, until we 
	 * know how wide this tab is, we cannot begin laying out the other 
	 * tabs.  We will paint this granddaddy tab and then return the current
	 * paint location so the follow-ups can flow from their left to right.
	 * @param g2 Graphics object to use.
	 * @return Insertion Point in pixels for the second tab (if there is one).
	 *   In effect, this value represents the number of pixels used to render
	 *   the background area of this tab.
	 */
	private int renderFirstTab(Graphics2D g2)
	{
		int result = renderFirstTabBackground(g2);
		renderTabContent(g2, 0, 6, false); 

		// Redraws the bottom border only when another tab is selected; with tab 0 selected the
		// border is left covered, so the tab appears open into the panel below.
		if (controlPanel.getSelectedIndex() > 0)
		{
			// Redraw the bottom border over the first tab
			renderBottomBorder(g2);  
		}
		
		return result;
	}


	/**
	 * Renders the background color for the first tab of this row.  The contents
	 * are painted later.
	 * @return Insertion Point in pixels for the second tab.
	 */
	private int renderFirstTabBackground(Graphics2D g2)
	{
		FontMetrics fm = this.getFontMetrics(PLAIN_FONT);
		boolean selected = controlPanel.getSelectedIndex() == 0;
		Icon icon = selected ? controlPanel.getSelectedIconAt(0) : controlPanel.getIconAt(0);
		int tabWidth = fm.stringWidth(controlPanel.getTitleAt(0));
		// With an empty title the tab still gets 9 pixels of padding; otherwise it gets 16. For
		// example, a 60-pixel title with a 16-pixel icon gives 60 + 16 + 16 + 4 = 96.
		tabWidth = tabWidth > 0 ? tabWidth + 16 : tabWidth + 9;
		int h = this.getHeight();

		/* Add icon, if any */
		if (icon != null)
		{
			tabWidth += (icon.getIconWidth() + 4);
		}

		/* Paint this tab with LISA color.  Make height slightly smaller if 
		 * the selected tab is not this guy. */
		Rectangle r = new Rectangle(0, 0, tabWidth - 1, selected ? h : h - 1);
		g2.setColor(selected ? LISA_COLOR : LISA_COLOR);
		g2.fill(r);
		// The permanent tab is always registered at index 0, so a click on it selects tab 0.
		// Because renderTabContent is called for it with hotspotNeeded false and skips the close
		// icon for index 0, it never gets a close hotspot.
		tabLocations.put(r, new Integer(0));

		// To signal the end of the first tab, draw a line to right edge
		g2.setColor(BG_DK_1);
		g2.drawLine(tabWidth - 1, 0, tabWidth - 1, h);
		
		return tabWidth;
	}


	private void renderRemainingTabs(Graphics2D g2, int x)
	{
		/* Figure the size of the right/left paint regions so we know when
		 *   to quit.  This section paints the icons, so we know the exact
		 *   limit of the 'normal' painting.
		 */
		int cnt = controlPanel.getTabCount();

		/* Render the left arrow when tabs are scrolled out on the left */
		if (firstVisibleTab> 1)
		{
			// Paint scroll indicator (left icon)
			int ypos = (getHeight() - LEFT_ICON.getIconHeight()) / 2;
			LEFT_ICON.paintIcon(this, g2, x, ypos); 
			leftArrowHS = new Rectangle(x, ypos, LEFT_ICON.getIconWidth(), LEFT_ICON.getIconHeight());
		}
		
		// Reserve room for the left icon
		x += LEFT_ICON.getIconWidth() + 4;

		
		/* Render each tab, starting with the first visible one.
		 */
		for (int i = firstVisibleTab; i < cnt; i++)
		{
			int delta = renderTab(g2, i, x); 
			// A zero delta means this tab would overlap the right arrow region. The strip is
			// cleared, the partly drawn tab is faded and the right arrow is shown; later tabs are
			// not drawn.
			if (delta < 1)
			{
				int w = RIGHT_ICON.getIconWidth() + 6;
				int h = getHeight() - 2;
				int iXPos = this.getWidth() - w;
				int iYPos = (getHeight() - RIGHT_ICON.getIconHeight()) / 2;
				g2.setColor(getBackground());
				g2.fillRect(iXPos, 0, w, h);
				
				// fade out the cut-off tab
				Paint paint = g2.getPaint();
				g2.setPaint(new GradientPaint(x, 0, CLEAR, iXPos, 0, getBackground()));
				g2.fillRect(x, 0, iXPos - x, h);
				
				// be nice and restore the paint when we're done
				g2.setPaint(paint);
				
				// render the 'right tab has more to show' icon
				RIGHT_ICON.paintIcon(this, g2, iXPos + 4, iYPos);
				
				/* Make the actual 'paint space' really the indicator icon itself */
				rightArrowHS = new Rectangle(iXPos + 4, iYPos, RIGHT_ICON.getIconWidth(), RIGHT_ICON.getIconHeight());
				break;
			}
			x += delta;
		}
	}
	
	


	/**
	 * Renders the background, borders and contents of a regular tab.
	 * @param g2 Graphics object to use when rendering
	 * @param index Zero-relative index to determine which content we're using.
	 * @param x Horizontal location to begin rendering.
	 * @return Delta X to travel, including right-side padding.  The distance
	 * 		can then be added to <code>x</code> to know where the next tab
	 * 		should be rendered.  This value will be 0 if the tab does not
	 * 		fit before the right arrow.
	 */
	private int renderTab(Graphics2D g2, int index, int x)
	{
		boolean selected = controlPanel.getSelectedIndex() == index;
		String title = controlPanel.getTitleAt(index);
		Icon icon = selected ? controlPanel.getSelectedIconAt(index) : controlPanel.getIconAt(index);
		String dirty = getDirtyMarker(index);

		/* Height of the box depends on whether this is the selected tab */
		int h = getHeight() - (selected ? 0 : 2);

		/* Start with width of text plus space, then add the close box */
		g2.setFont(PLAIN_FONT);
		int w = g2.getFontMetrics().stringWidth(title);
		// The 12 pixels cover the 4-pixel left inset, the 8-pixel gap after the title and the
		// icon, all of which are used by renderTabContent. The two methods must keep these widths
		// in step.
		w += (CLOSE_ICON.getIconWidth() + 12);

		/* Add graphic icon */
		if (icon != null)
		{
			w += (icon.getIconWidth() + 4);
		}

		/* Add space for a "dirty" mark on a Lisa tab */
		if (dirty != null)
		{
			w += g2.getFontMetrics().stringWidth(dirty) + 4;
		}
		
		/* Whatever the sum is, add space for a border */
		w += 3;

		/* Right edge of this tab */
		int endPixel = x + w;

		/* Determine if this tab fits before the right arrow.  If it doesn't,
		 *   return 0, which will trigger terminating painting.
		 */
		int delta = (x + w) >= (this.getWidth() - RIGHT_ICON.getIconWidth() - 6	) ? 0 : w;
		
		/* Selected tabs have a background color applied; this baby has got it */
		if (selected)
		{
			g2.setColor(NOMINAL_BACKGROUND);
			g2.fillRect(x, 0, w-1, getHeight());
		}
		
		/* Paint border(s); the tab at index 1 also gets a left border */
		g2.setColor(BG_DK_1);
		if (index == 1)
		{
			g2.drawLine(x, 0, x, getHeight() - 1);
		}
		g2.drawLine(endPixel-1, 0, endPixel - 1, getHeight() - 1);

		// Gather this tab's location for future mouse-ing
		if (delta > 0)
		{
			Rectangle r = new Rectangle(x, 1, w, h);
			tabLocations.put(r, new Integer(index));
		}
		
		
		/* Now that the container has been painted, paint the contents.  The
		 * close hotspot is only recorded when the tab fits.
		 */
		renderTabContent(g2, index, x + 4, delta > 0);

		return delta;
	}
	
	
	/**
	 * Complete painting the contents of the indicated tab.  This method expects
	 * the tab background has already been painted. 
	 * @param index Index of tab whose contents need rendering.
	 * @param x Left edge graphics location to realize the draw.
	 * @param hotspotNeeded true to create a hotspot for the detected Close side
	 * 		of this tab's contents.  That hotspot needs to be put in the map if
	 * 		the close icon is visible on screen.
	 */
	private void renderTabContent(Graphics2D g2, int index, int x, boolean hotspotNeeded)
	{
		int selected = controlPanel.getSelectedIndex();
		String title = controlPanel.getTitleAt(index);
		Icon icon = index == selected ? controlPanel.getSelectedIconAt(index) : controlPanel.getIconAt(index);
		String dirty = getDirtyMarker(index);
		
		/* Add icon, if any */
		if (icon != null)
		{
			int iconY = (getHeight() - icon.getIconHeight()) / 2;
			icon.paintIcon(this, g2, x, iconY);
			x += (icon.getIconWidth() + 4);
		}

		/* Render tab text */
		g2.setFont(PLAIN_FONT);
		int y = 4;
		int baseline = y + g2.getFontMetrics().getMaxAscent();
		if (index == selected)
		{
			// The permanent tab is drawn white on the theme colour, whether or not it is selected.
			g2.setColor(index==0 ? Color.white : getForeground());
		}
		else
		{
			g2.setColor(index==0 ? Color.white : getForeground());
		}
		g2.drawString(title, x, baseline);

		/* Don't render the close/dirty box(es) for the first tab */
		if (index > 0)
		{
			// The 8 and 4 pixel steps here must match the widths added in renderTab, or the close
			// icon would drift past the tab's right border.
			x += g2.getFontMetrics().stringWidth(title) + 8;

			if (dirty != null)
			{
				g2.setColor(DIRTY_MARKER_COLOR);
				g2.drawString(dirty, x, baseline);
				x += g2.getFontMetrics().stringWidth(dirty) + 4;
			}
			
			int iconY = (getHeight() - CLOSE_ICON.getIconHeight()) / 2;
			CLOSE_ICON.paintIcon(this, g2, x, iconY); 
			
			if (hotspotNeeded)
			{
				Rectangle rr = new Rectangle(x, iconY, CLOSE_ICON.getIconWidth(), CLOSE_ICON.getIconHeight());
				closeLocations.put(rr, new Integer(index));				
			}
		}
	}
	
	
	/**
	 * The purpose of this method is to lay the "prettyness" of a border around
	 * the interior of the entire component.  When you see a 3-D look around
	 * the whole component, this guy is responsible.
	 * 
	 * @param g2 Graphics object to use when drawing.
	 */
	void renderOuterBorder(Graphics2D g2)
	{
		/* We're painting the "outside" of the component, so we have to get the
		 *   attributes of the parent component.  'h' in this method is the
		 *   BOTTOM of this component, while pHeight is the bottom of the
		 *   control panel.
		 */
		int w = getWidth();
		int h = getHeight();
		int pHeight = controlPanel.getHeight();
		
		// Left and right vertical lines below the control bar
		g2.setColor(BG_LT_1);
		g2.drawLine(0, h, 0, pHeight);
		g2.setColor(BG_LT_2);
		g2.drawLine(1, h, 1, pHeight);
		g2.setColor(BG_DK_1);
		g2.drawLine(w-1, h, w - 1, pHeight);

		// Bottom lines and the outer right line
		g2.drawLine(2, pHeight - 2, w, pHeight - 2);
		g2.setColor(BG_DK_2);
		g2.drawLine(w, h, w, pHeight);
		g2.drawLine(1, pHeight - 1, w - 1, pHeight - 1);
	}


	/** 
	 * Internal class to listen for events occurring over the tabs. 
	 */
	private static final class MouseHandler extends MouseAdapter implements MouseMotionListener
	{
		/** Reference to the tab bar we're click-listening for */
		private ControlBar controlBar;
		

		/** Standard constructor */
		MouseHandler(ControlBar cBar)
		{
			controlBar = cBar;
		}
		
		
		/**
		 * Tracks last recorded mouse-pressed event so we can know when a
		 * sequence of activity includes a pressed and released event. 
		 *   -2  : Mouse should be ignored.
		 *   -1  : Mouse was pressed outside of any tab.
		 *   0+  : Mouse was pressed on a tab.
		 */
		private int lastIndex = -2;
		
		
		public void mousePressed(MouseEvent ev)
		{
			/* Remember this guy for later */
			lastIndex = controlBar.findTabIndexUnder(ev.getPoint(), true);
		}
	
		
		/**
		 * A left click on a tab selects it and closes it when the close icon
		 * was hit; a left click outside the tabs scrolls via the arrows.  A
		 * right click on a tab selects it and shows the tab popup.
		 * 
		 * @param ev Mouse release event.
		 */
		public void mouseReleased(MouseEvent ev)
		{
			int index = controlBar.findTabIndexUnder(ev.getPoint(), true);
			// A click acts only when press and release fall on the same tab, or both fall outside
			// any tab. lastIndex is -2 after an exit, so a press, a drag out and a release back in
			// never matches.
			if (lastIndex == index)
			{
				// Manage the left button first
				if (SwingUtilities.isLeftMouseButton(ev))
				{
					if (index < 0)
					{
						int delta = controlBar.testScrollHotspots(ev.getPoint());
						if (delta != 0)
						{
							controlBar.scroll(delta);
						}
					}
					else
					{
						controlBar.controlPanel.setSelectedIndex(index);
						
						// Determine if they clicked the close icon in this tab
						index = controlBar.findTabIndexUnder(ev.getPoint(), false);
						
						if (index > 0)
						{
							// This assumes the bar sits inside a LisaMainPanel. If there is none,
							// getAncestorOfClass returns null and the close call throws.
							LisaMainPanel lmp = (LisaMainPanel)SwingUtilities.getAncestorOfClass(LisaMainPanel.class, controlBar);
							lmp.closeSelectedTab();
						}
					}
				}
				else if (index > 0 && SwingUtilities.isRightMouseButton(ev))
				{
					controlBar.controlPanel.setSelectedIndex(index);
					
					/* For Lisa tabs, run a file check to identify external changes */
					if (controlBar.controlPanel.getSelectedComponent() instanceof LisaGuiPanel)
					{
						((LisaGuiPanel)controlBar.controlPanel.getSelectedComponent()).detectFileModification();
					}
					
					/* Show the popup below the left edge of the tab */
					controlBar.controlPanel.showTabPopup(controlBar.getTabLeftEdge(index), controlBar.getHeight());
				}
			}
			// The state is reset after every release, so each press starts a new sequence.
			lastIndex = -2;
		}
		
		
		public void mouseExited(MouseEvent e) { lastIndex = -2; }
		public void mouseDragged(MouseEvent e) { }

		
		/**
		 * Motion events are changing the cursor into the 'hand'
		 * shape whenever the cursor is hovering over a close icon or scroll
		 * arrow.
		 */ 
		public void mouseMoved(MouseEvent ev)
		{
			/* See if we got a close icon under us */
			int index = controlBar.findTabIndexUnder(ev.getPoint(), false);
			Cursor old = controlBar.getCursor();
			Cursor txt = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			if (index >= 0 || controlBar.testScrollHotspots(ev.getPoint()) != 0)
			{
				txt = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			}
			// The cursor is set only when it changes, which avoids redundant cursor updates on
			// every mouse move.
			if (! txt.equals(old))
			{
				controlBar.setCursor(txt);
			}
		}
	}
}
