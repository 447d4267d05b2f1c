/*
 * Passes the model straight to ITKOJTable and overrides only the edit check.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.table.TableModel;

/**
 * A table whose cells are read-only.
 */
class StatusJTable extends ITKOJTable {
  public StatusJTable(TableModel dm) {
    super(dm);
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // Answers false for every row and column without consulting the model, so no cell becomes
    // editable.
    return false;
  }
}
