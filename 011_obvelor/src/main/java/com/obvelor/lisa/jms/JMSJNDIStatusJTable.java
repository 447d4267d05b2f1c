/*
 * Swing table that displays rows from a supplied model and refuses edits to every cell.
 */
package com.obvelor.lisa.jms;

import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.table.TableModel;

/** 
 * Read-only table for JMS JNDI statuses.
 */
public class JMSJNDIStatusJTable extends ITKOJTable {

	public JMSJNDIStatusJTable(TableModel dm) {
      super(dm);
  	}

	/**
	 * Returns false without asking the model, so no cell can be edited.
	 */
	public boolean isCellEditable(int row, int col) {
		return false;
    }

}
