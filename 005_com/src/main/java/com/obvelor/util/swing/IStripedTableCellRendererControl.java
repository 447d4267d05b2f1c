package com.obvelor.util.swing;

import java.awt.Color;

/**
 * Lets a table choose the colours of single cells drawn by a {@link StripedTableCellRenderer}; a
 * null colour keeps the renderer's own.
 */
public interface IStripedTableCellRendererControl {

	/** @param column the model column */
	Color getSelectedBackground(int row, int column);

	Color getSelectedForeground(int row, int column);

	Color getEvenBackground(int row, int column);

	Color getEvenForeground(int row, int column);

	Color getOddBackground(int row, int column);

	Color getOddForeground(int row, int column);
}
