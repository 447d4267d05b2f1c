package com.obvelor.util;

import javax.swing.table.TableModel;

/**
 * A table model that shows some rows of another model (a filtered view).
 */
public interface IFilterTableModel extends TableModel {

	/** the model filtered */
	TableModel getModel();

	/**
	 * @param logicalRow a row of this view
	 * @return the row of the model filtered that it shows
	 */
	int mapLogicalToReal(int logicalRow);
}
