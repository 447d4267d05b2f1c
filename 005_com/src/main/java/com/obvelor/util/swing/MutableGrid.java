package com.obvelor.util.swing;

import java.awt.Color;
import javax.swing.JComponent;

/**
 * A form of rows that can be added, inserted (at the current row) and removed. A row is a label
 * in the first column followed by components in the next columns (a null cell stays empty).
 *
 * @param <T> the kind of component held
 */
public interface MutableGrid<T> {

	/** A row: label text, then one component. */
	void add(String label, T component);

	/** A row: label text, then components from the second column on. */
	void add(String label, T[] components);

	/** A row of components from the first column on. */
	void add(T[] components);

	/** A row of one component across all columns. */
	void addFullWidthComponent(T component);

	/** A row holding a separator line. */
	void addSeparator();

	/** Set how much a column takes of extra width (0 for none). */
	void addFillWeight(int column, double weight);

	/** The row the next add goes to. */
	int getCurrentRow();

	/** Make the next add go to a row (0 inserts at the top, size() appends). */
	void setCurrentRow(int row);

	/** Number of rows. */
	int size();

	/** Remove a row. */
	void remove(int row);

	/** Remove all rows. */
	void clear();

	/** The component showing the rows. */
	JComponent getPanel();

	/** Enable or disable every component of the rows. */
	void setEnabled(boolean enabled);

	/** Background of the rows' components while disabled. */
	void setDisabledBackground(Color color);

	/** A grid whose rows show as one block at the current row (rows added later go after it). */
	MutableGrid<T> subGrid();

	/** A grid whose rows show as one block at a row, from a column on. */
	MutableGrid<T> subGrid(int row, int column);

	/** Show or hide all rows. */
	void setVisible(boolean visible);

	/** Put a component in a cell of a row in place of the one there. */
	void changeValue(int row, int column, T component);
}
