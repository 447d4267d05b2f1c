package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParameterListUtils;

import java.awt.Dimension;

/**
 * Provides for editing a list of Parameters, in modeless fashion. This panel
 * re-uses a lot of existing functionality provide by ParametersJTablePanel.
 *
 * <p>The use-model is that you instantiate this panel, get it visible and then
 * call setParameterList() with the original parameter list you want to edit. The
 * user edits a copy of that list; hasChanged() tells whether the copy differs
 * from the original and save() copies the edited parameters back into the
 * original list.
 *
 */
final class ParameterListEditor extends ParametersJTablePanel {

  private ParameterList original;

  ParameterListEditor() {
    super(new ParameterList(), false, false, true, false);

    // add should always be enabled for parameter lists
    getBrandedTable().getAddAction().setEnabled(true);
    getBrandedTable().getButtonPanel().removeFind();

    Dimension dim = getPreferredSize();
    // Sizes the table to about ten text lines high.
    dim.height = getFontMetrics(getFont()).getHeight() * 10;
    setPreferredSize(dim);
  }

  /**
   * Set the original list, start editing.
   *
   * @param pl The original list, or null.
   */
  void setParameterList(ParameterList pl) {
    original = pl;
    if (original == null) {
      pl = new ParameterList();
    } else {
      // The user edits a clone so the original stays unchanged until save().
      pl = (ParameterList) original.clone();
    }
    setParameters(pl);
  }

  /**
   * Assert the parameter list contains a parameter with the given name. If a
   * parameter with that name is found then it's value is set to that of
   * 'value'. Otherwise a new parameter is added with the given name. A new
   * ParameterList is not added/created.
   *
   * @param name The name.
   * @param value The value.
   */
  void ensureParameter(String name, String value) {
    // Updates an existing parameter in place and refreshes the table, otherwise adds a new row.
    ParameterList pl = getTableModel().getParameters();
    Parameter p = pl.getParameter(name);
    if (p == null) {
      getTableModel().addRow(new Parameter(name, value));
    } else {
      p.setValue(value);
      getTableModel().refresh();
    }
  }

  /**
   * Return true if the ParameterList returned by save() is different than what
   * was pre-set through setParameterList().
   *
   * @return true if there are changes to be saved.
   */
  boolean hasChanged() {
    return ParameterListUtils.areDifferent(original, getTableModel().getParameters());
  }

  /**
   * Requires setParameterList to have been given a non-null list; clones each edited parameter
   * into it, replacing its contents.
   */
  ParameterList save() {
    original.clear();
    for (Object element : getTableModel().getParameters()) {
      Parameter p = (Parameter) element;
      original.addParameter((Parameter) p.clone());
    }
    return original;
  }
}
