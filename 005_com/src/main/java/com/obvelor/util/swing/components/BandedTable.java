package com.obvelor.util.swing.components;

import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable that paints alternating row colours, continues the stripes below the last row and
 * imitates the Mac OS X grid and selection colours with renderer borders.
 */
public class BandedTable extends ITKOJTable
{
	// --- MAC OS X: table cell colors
	private final static Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR    = new Color(0x7DAAEA);
	private final static Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR  = new Color(0xE0E0E0);
	public final static Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR        = new Color(0xC0C0C0);
	// vertical lines
	private final static Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR   = new Color(0xD9D9D9);
	private final static Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR     = new Color(0x346DBE);
	private final static Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xD9D9D9);
	private final static Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR   = new Color(0xACACAC);
	
	protected static boolean isMacOS()
	{
		return OSUtils.isOSX();
	}
	
	
	protected static boolean isGTK()
	{
		// detect the GTK look and feel by its class name
		return UIManager.getLookAndFeel().getClass().getName().indexOf("GTK") >= 0;
	}
	
	
	public BandedTable()
	{
		this((TableModel)null);
	}
	
	
	public BandedTable(int rows, int columns)
	{
		this(new DefaultTableModel(rows, columns));
	}
	
	
	public BandedTable(TableModel aModel)
	{
		super(aModel);
		getTableHeader()
			.setReorderingAllowed(false);
	}
	
	
	public void paint(Graphics g)
	{
		super.paint(g);
		paintEmptySpace(g);
	}
	
	
	private void paintEmptySpace(Graphics g)
	{
		int rowCount = getRowCount();
		Rectangle clip  = g.getClipBounds();
		int bottomHeight = clip.y + clip.height;
		
		// Nothing to fill when the rows already reach the bottom of the clip. rowHeight is assumed
		// nonzero, since the division below relies on it.
		if (rowCount * rowHeight >= bottomHeight) return;
		
		// fill the area below the last row with banded row colors
		int maxRowIndex = bottomHeight / rowHeight;
		// Starts at the first missing row, so the fill continues the stripe pattern. For example,
		// with 3 rows of 16 px and a clip bottom of 100, rows 3 through 6 are painted at y = 48,
		// 64, 80 and 96.
		for (int rowIndex = rowCount; rowIndex <= maxRowIndex; rowIndex++) {
			g.setColor(colorForRow(rowIndex));
			g.fillRect(
				clip.x, rowIndex * rowHeight,
				clip.width, rowHeight);
		}
		if (isMacOS() && getShowVerticalLines()) {
			//
			// Continue the vertical grid lines into the empty area, drawn
			// in a single color as if everything were unselected and unfocused.
			//
			TableColumnModel columnModel = getColumnModel();
			// Each column width is added before drawing, so every line lands on the last pixel of
			// its column (x = width - 1) and none is drawn at x = 0.
			int currentX = 0; // no 1-px "band boundary" line on left border of Mac OS X table

			g.setColor(MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR);
			for (int columnIndex = 0;  columnIndex < columnModel.getColumnCount(); columnIndex++) {
				TableColumn column = columnModel.getColumn(columnIndex);
				final int columnWidth = column.getWidth();
				currentX += columnWidth;

				int aX          = currentX - 1;
				// The lines start just below the last real row, so the grid that the renderer
				// borders already drew is not painted over.
				int aMinY       = rowCount * rowHeight;
				int aMaxY       = bottomHeight;
				// draw the "band boundary" line
				// --- (note that the boundary line is at the right edge of the column)
				g.drawLine(aX, aMinY, aX, aMaxY);
			}
		}
	}  // paintEmptySpace()
	
	
	// If the table's height is smaller than the viewport's height, this table should fill whole viewport
	public boolean getScrollableTracksViewportHeight()
	{
		Component parent = getParent();
		// Inside a viewport the table stretches to the viewport's height while its preferred
		// height is smaller, so paintEmptySpace has an area to fill. Otherwise it scrolls at its
		// own height.
		return (parent instanceof JViewport)
			? (((JViewport)parent).getHeight() > getPreferredSize().height)
			: super.getScrollableTracksViewportHeight();
	}  // getScrollableTracksViewportHeight()
	
	
	protected Color colorForRow(int row)
	{
		return StripedListRenderer.getBackground("Table", row);
	}  // colorForRow()
	
	
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		// The colours set by super.prepareRenderer are overwritten here, so this table alone
		// decides the selected, unselected and Mac unfocused colours.
		Component originalComponent = super.prepareRenderer(renderer, row, column);
		final boolean tableHasFocus = hasFocus();
		final boolean selected = isCellSelected(row, column);
		
		// set the appropriate background and foreground for the component
		if (selected) {
			// On Mac, a selection in an unfocused table is shown in grey instead of the focused
			// selection colour.
			boolean needMacUnfocusedSelectionColors = (isMacOS() && ! tableHasFocus);
			if (needMacUnfocusedSelectionColors) {
				// --- using Mac OS X unfocused selected cell background ---
				originalComponent.setBackground(MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
				originalComponent.setForeground(UIManager.getColor("Table.foreground"));
			}
			else {
				// --- using a vanilla-flavored selected cell background for LAF ---
				originalComponent.setBackground(UIManager.getColor("Table.selectionBackground"));
				originalComponent.setForeground(UIManager.getColor("Table.selectionForeground"));
			}
		}
		else {
			// unselected rows get the banded row color
			originalComponent.setBackground(colorForRow(row));
			originalComponent.setForeground(UIManager.getColor("Table.foreground"));
		}
		
		// perform specific fixes for the components and/or the Look-And-Feel
		if (originalComponent instanceof JComponent) {
			JComponent component = (JComponent)originalComponent;

			// under GTK, a JCheckBox renderer is not opaque, so make it opaque
			if (isGTK() && (component instanceof JCheckBox)) {
				component.setOpaque(true);
			}
			
			//
			// adjust the Border so the renderer only draws its background,
			// not the lines drawn by the CellRenderer.
			//
			if (! getCellSelectionEnabled()  &&  ! isEditing()) {
				if (isMacOS()) {
					fixMacOsCellRendererBorder(component, selected, tableHasFocus);
				}
				else {
					component.setBorder(null);
				}
			}
			setToolTip(component, row, column);
		}  // isinstance(originalComponent, JComponent))

		return originalComponent;
	}  // prepareRenderer()
	
	
	/**
	 * Imitates the Mac grid with borders, since renderers paint over the table's grid lines. Every
	 * cell reserves one pixel at the bottom, and at the right when vertical lines are shown, so
	 * cell content lines up whether the cell is selected or not.
	 */
	private void fixMacOsCellRendererBorder(JComponent component, boolean selected, boolean hasFocus)
	{
		// --- simulate the bottom border
		Border border = selected
			? BorderFactory.createMatteBorder(0, 0, 1, 0, hasFocus
				? MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR
				: MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR)
			: BorderFactory.createEmptyBorder(0, 0, 1, 0);  // a blank 1-pixel wide bottom
		// --- this code simulates the right border
		if (getShowVerticalLines()) {
			Color vanillaRightBorderColor;
			if (hasFocus) {
				vanillaRightBorderColor = selected
					? MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR
					: MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
			}
			else {
				vanillaRightBorderColor = selected
					? MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR
					: MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
			}
			Border rightBorder = BorderFactory.createMatteBorder(
				0, 0, 0, 1, vanillaRightBorderColor);
			border = BorderFactory.createCompoundBorder(border, rightBorder);
		}
		component.setBorder(border);
	}  // fixMacOsCellRendererBorder()

	
	private void setToolTip(JComponent component, int row, int column)
	{
		String toolTipText = null;
		// A tooltip is set only when the content is wider than its cell. Otherwise the text is
		// reset to null, because renderer components are reused from cell to cell.
		if (component.getPreferredSize().width > getCellRect(row, column, false).width) {
			Object value = getValueAt(row, column);
			if (value != null)
				toolTipText = value.toString();
		}
		component.setToolTipText(toolTipText);
	}  // setToolTip()

}  // class BandedTable
