/*
 * Paints a JSpanTable, whose cells can merge into rectangular spans, in place of the standard
 * table painting. paint turns the clip into a row and column range and widens it to take in every
 * span that crosses the range's edges. It then draws the grid lines, leaving out segments that
 * fall inside a span, and draws the cells, where a span is drawn once through its anchor cell. A
 * column being dragged in the header is drawn last at its dragged offset. Renderers are stamped
 * through the inherited rendererPane, which is cleared after each pass.
 */
package com.garvarix.asc.spantable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SpanTableUI extends BasicTableUI {


	/**
	 * Horizontal pass: for each row boundary, a segment from lineX to lineEnd grows across the
	 * columns. A span that continues below the current row ends the segment, and a new one starts
	 * past the span's rectangle. Example: a 2x2 span anchored at row 0, column 1, in columns 0 to
	 * 3. The line under row 0 is drawn across column 0 and then across column 3, leaving a gap
	 * under columns 1 and 2.
	 */
	private void paintGridLines(Graphics g, JSpanTable spanTable, int topRow, int bottomRow, int leftColumn, int rightColumn) {

		g.setColor(spanTable.getGridColor());

		Rectangle firstRect = spanTable.getCellRect(topRow, leftColumn, true);
		Rectangle lastRect = spanTable.getCellRect(bottomRow, rightColumn, true);
		Rectangle dirtyRegion = firstRect.union(lastRect);
		TableColumnModel columnModel = spanTable.getColumnModel();

		if (spanTable.getShowHorizontalLines()) {
			int tableWidth = dirtyRegion.x + dirtyRegion.width;
			int currentY = dirtyRegion.y;
			for (int currentRow = topRow; currentRow < bottomRow; currentRow++) {
				currentY += spanTable.getRowHeight(currentRow);
				int lineX = dirtyRegion.x;
				int lineEnd = dirtyRegion.x;
				for (int currentColumn = leftColumn; currentColumn <= rightColumn; currentColumn++) {
					TableCell cell = spanTable.getTableCell(currentRow, currentColumn);
					if (cell.isInSpan()) {
						int h = cell.getRowSpan();
						int w = cell.getColumnSpan();
						Rectangle cellRect = spanTable.getCellRect(currentRow, currentColumn, true);
						// The boundary below currentRow lies inside the span unless currentRow is
						// the span's last row. Columns the span covers are skipped by advancing
						// currentColumn.
						if (cell.isAnchorCell() || currentRow < (cell.getAnchorCell().getRowIndex() + cell.getRowSpan() - 1)) {
							currentColumn += w - 1;
							// A span that is only one row high has no inner horizontal boundary,
							// so the segment just extends to the span's right edge.
							if (h > 1) {
								if (lineX != lineEnd) {
									g.drawLine(lineX, currentY - 1, lineEnd - 1, currentY - 1);
								}
								lineX = cellRect.x + cellRect.width;
								lineEnd = lineX;
							} else {
								lineEnd = cellRect.x + cellRect.width;
							}
						} else {
							lineEnd = cellRect.x + cellRect.width;
						}
					} else {
						lineEnd += columnModel.getColumn(currentColumn).getWidth();
					}
				}
				if (lineX != lineEnd) {
					g.drawLine(lineX, currentY - 1, lineEnd - 1, currentY - 1);
				}
			}
			// The bottom edge of the last row is drawn across the whole region without regard to
			// spans.
			currentY += spanTable.getRowHeight(bottomRow);
			g.drawLine(dirtyRegion.x, currentY - 1, tableWidth - 1, currentY - 1);
		}

		// Vertical pass mirrors the horizontal one, with rows and columns swapped. Inner column
		// boundaries of a span wider than one column are left out.
		if (spanTable.getShowVerticalLines()) {
			int tableHeight = dirtyRegion.y + dirtyRegion.height;
			int currentX = dirtyRegion.x;
			for (int currentColumn = leftColumn; currentColumn < rightColumn; currentColumn++) {
				currentX += columnModel.getColumn(currentColumn).getWidth();
				int lineYStart = dirtyRegion.y;
				int lineYEnd = dirtyRegion.y;
				for (int currentRow = topRow; currentRow <= bottomRow; currentRow++) {
					TableCell cell = spanTable.getTableCell(currentRow, currentColumn);
					if (cell.isInSpan()) {
						int h = cell.getRowSpan();
						int w = cell.getColumnSpan();
						Rectangle cellRect = spanTable.getCellRect(currentRow, currentColumn, true);
						if (cell.isAnchorCell() || currentColumn < (cell.getAnchorCell().getColumnIndex() + cell.getColumnSpan() - 1)) {
							currentRow += h - 1;
							if (w > 1) {
								if (lineYStart != lineYEnd) {
									g.drawLine(currentX - 1, lineYStart, currentX - 1, lineYEnd - 1);
								}
								lineYStart = cellRect.y + cellRect.height;
								lineYEnd = lineYStart;
							} else {
								lineYEnd = cellRect.y + cellRect.height;
							}
						} else {
							lineYEnd = cellRect.y + cellRect.height;
						}
					} else {
						lineYEnd += spanTable.getRowHeight(currentRow);
					}
				}
				if (lineYStart != lineYEnd) {
					g.drawLine(currentX - 1, lineYStart, currentX - 1, lineYEnd - 1);
				}
			}
			currentX += columnModel.getColumn(rightColumn).getWidth();
			g.drawLine(currentX - 1, 0, currentX - 1, tableHeight);
		}
	}

	/**
	 * Walks the range in row-major order. A span cell always makes the column loop skip the span's
	 * other columns. Only the anchor actually paints, into the rectangle that getCellRect reports
	 * for it. Cells of the dragged column are left out here and drawn later by paintDraggedColumn.
	 */
	private void paintCells(Graphics g, JSpanTable spanTable, int topRow, int bottomRow, int leftColumn, int rightColumn) {
		JTableHeader header = spanTable.getTableHeader();
		TableColumn draggedColumn = (header == null) ? null : header.getDraggedColumn();

		TableColumnModel cm = spanTable.getColumnModel();
		@SuppressWarnings("unused")
		int cMargin = cm.getColumnMargin();

		for (int currentRow = topRow; currentRow <= bottomRow; currentRow++) {
			for (int currentColumn = leftColumn; currentColumn <= rightColumn; currentColumn++) {


				TableCell tableCell = spanTable.getTableCell(currentRow, currentColumn);
				TableColumn aColumn;
				if (tableCell.isInSpan()) {

					if (tableCell.isAnchorCell()) {
						// only the anchor cell paints the whole span
						aColumn = cm.getColumn(currentColumn);
						if (aColumn != draggedColumn) {
							paintCell(g, spanTable, spanTable.getCellRect(currentRow, currentColumn, false), currentRow, currentColumn);
						}
					}
					currentColumn += tableCell.getColumnSpan() - 1;
				} else {
					aColumn = cm.getColumn(currentColumn);
					if (aColumn != draggedColumn) {
						paintCell(g, spanTable, spanTable.getCellRect(currentRow, currentColumn, false), currentRow, currentColumn);
					}
				}


			}
		}

		if (draggedColumn != null) {
			paintDraggedColumn(g, spanTable, topRow, bottomRow, draggedColumn, header.getDraggedDistance());
		}

		// Detaches the renderer components that were stamped during this pass from the shared
		// renderer pane.
		rendererPane.removeAll();
	}

	/**
	 * Does nothing for a table with no rows or no columns.
	 */
	public void paint(Graphics g, JComponent c) {
		if ((table.getRowCount() <= 0) || (table.getColumnCount() <= 0)) {
			return;
		}

		Rectangle clip = g.getClipBounds();
		Point clipLoc = clip.getLocation();
		Point clipUp = new Point(clip.x + clip.width - 1, clip.y + clip.height - 1);

		// rowAtPoint gives -1 for a point outside the rows. A missing first index becomes 0 and a
		// missing last index becomes the last row.
		int firstRow = table.rowAtPoint(clipLoc);
		int lastRow = table.rowAtPoint(clipUp);

		if (firstRow == -1) {
			firstRow = 0;
		}
		if (lastRow == -1) {
			lastRow = table.getRowCount() - 1;
		}

		// In right-to-left orientation the lowest column index is at the clip's right edge, so the
		// two corners are swapped.
		int firstColumn = table.columnAtPoint(table.getComponentOrientation().isLeftToRight() ? clipLoc : clipUp);
		int lastColumn = table.columnAtPoint(table.getComponentOrientation().isLeftToRight() ? clipUp : clipLoc);

		if (firstColumn == -1) {
			firstColumn = 0;
		}
		if (lastColumn == -1) {
			lastColumn = table.getColumnCount() - 1;
		}

		JSpanTable spanTable = (JSpanTable) table;
		int dirtyFirstRow = firstRow;
		int dirtyFirstColumn = firstColumn;
		int dirtyLastRow = lastRow;
		int dirtyLastColumn = lastColumn;
		// Widening is needed because only an anchor paints its span. Example: a span anchored at
		// row 3 with rowSpan 4 covers rows 3 to 6. A clip that starts at row 5 would leave the
		// span unpainted unless dirtyFirstRow drops to 3.
		if (firstRow > 0) {
			// extend upwards to the anchors of spans crossing the first row
			for (int col = firstColumn; col <= lastColumn; col++) {
				TableCell.SpanInfo spanInfo = spanTable.getTableCell(firstRow, col).getSpanInfo();
				if (null != spanInfo) {
					dirtyFirstRow = Math.min(dirtyFirstRow, spanInfo.getAnchor().getRowIndex());
				}
			}
		}
		if (firstColumn > 0) {
			// extend leftwards to the anchors of spans crossing the first column
			for (int row = firstRow; row <= lastRow; row++) {
				TableCell.SpanInfo spanInfo = spanTable.getTableCell(row, firstColumn).getSpanInfo();
				if (null != spanInfo) {
					dirtyFirstColumn = Math.min(dirtyFirstColumn, spanInfo.getAnchor().getColumnIndex());
				}
			}
		}
		// The far end of a span is the anchor index plus the span length minus one. Example:
		// anchor row 3 with rowSpan 4 gives row 6.
		if (lastRow < spanTable.getRowCount() - 1) {
			// extend downwards to the end of spans crossing the last row
			for (int col = firstColumn; col <= lastColumn; col++) {
				TableCell cell = spanTable.getTableCell(lastRow, col);
				if (cell.isInSpan()) {
					dirtyLastRow = Math.max(dirtyLastRow, cell.getAnchorCell().getRowIndex() + cell.getRowSpan() - 1);
				}
			}
		}
		if (lastColumn < spanTable.getColumnCount() - 1) {
			// extend rightwards to the end of spans crossing the last column
			for (int row = firstRow; row <= lastRow; row++) {
				TableCell cell = spanTable.getTableCell(row, lastColumn);
				if (cell.isInSpan()) {
					dirtyLastColumn = Math.max(dirtyLastColumn, cell.getAnchorCell().getColumnIndex() + cell.getColumnSpan() - 1);
				}
			}
		}

		firstRow = dirtyFirstRow;
		firstColumn = dirtyFirstColumn;
		lastRow = dirtyLastRow;
		lastColumn = dirtyLastColumn;

		// Grid lines are drawn before cells, so renderers paint over them.
		paintGridLines(g, spanTable, firstRow, lastRow, firstColumn, lastColumn);
		paintCells(g, spanTable, firstRow, lastRow, firstColumn, lastColumn);


	}

	/**
	 * For the cell being edited, the live editor component is moved to the cell bounds in place of
	 * a stamped renderer.
	 */
	private void paintCell(Graphics g, JSpanTable spanTable, Rectangle cellRect, int row, int column) {
		if (spanTable.isEditing() && spanTable.getEditingRow() == row && spanTable.getEditingColumn() == column) {
			Component component = spanTable.getEditorComponent();
			component.setBounds(cellRect);
			component.validate();
		} else {
			TableCellRenderer renderer = spanTable.getCellRenderer(row, column);
			Component component = spanTable.prepareRenderer(renderer, row, column);
			rendererPane.paintComponent(g, component, spanTable, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
		}
	}

	/**
	 * Clears the column's original area with the parent's background. It then fills the area
	 * again, moved by draggedDistance, with the table background and draws each row's cell plus
	 * its border lines there. This goes row by row and does not look at spans.
	 */
	private void paintDraggedColumn(Graphics g, JSpanTable spanTable, int topRow, int bottomRow, TableColumn draggedColumn, int draggedDistance) {
		int columnIndex = indexOfColumn(draggedColumn);

		Rectangle firstRect = spanTable.getCellRect(topRow, columnIndex, true);
		Rectangle lastRect = spanTable.getCellRect(bottomRow, columnIndex, true);

		Rectangle vacatedRect = firstRect.union(lastRect);
		g.setColor(spanTable.getParent().getBackground());
		g.fillRect(vacatedRect.x, vacatedRect.y, vacatedRect.width, vacatedRect.height);
		vacatedRect.x += draggedDistance;

		g.setColor(spanTable.getBackground());
		g.fillRect(vacatedRect.x, vacatedRect.y, vacatedRect.width, vacatedRect.height);

		if (spanTable.getShowVerticalLines()) {
			g.setColor(spanTable.getGridColor());
			int x1 = vacatedRect.x;
			int y1 = vacatedRect.y;
			int x2 = x1 + vacatedRect.width - 1;
			int y2 = y1 + vacatedRect.height - 1;
			g.drawLine(x1 - 1, y1, x1 - 1, y2);
			g.drawLine(x2, y1, x2, y2);
		}

		for (int row = topRow; row <= bottomRow; row++) {
			Rectangle cellRect = spanTable.getCellRect(row, columnIndex, false);
			Rectangle r = cellRect;
			r.x += draggedDistance;
			paintCell(g, spanTable, r, row, columnIndex);

			if (spanTable.getShowHorizontalLines()) {
				g.setColor(spanTable.getGridColor());
				Rectangle rcr = spanTable.getCellRect(row, columnIndex, true);
				Rectangle r1 = rcr;
				r1.x += draggedDistance;
				int x1 = r1.x;
				int y1 = r1.y;
				int x2 = x1 + r1.width - 1;
				int y2 = y1 + r1.height - 1;
				g.drawLine(x1, y2, x2, y2);
			}
		}
	}

	/**
	 * Matches by identity and returns -1 if the column is not in the model.
	 */
	private int indexOfColumn(TableColumn aColumn) {
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++) {
			if (cm.getColumn(i) == aColumn) {
				return i;
			}
		}
		return -1;
	}

}
