/*
 * A Swing editor with a single labelled check box whose state is returned as a Boolean; a null
 * input starts the box checked, otherwise it mirrors the given value.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.JCheckBox;

final class ConnectEditor extends DatumEditor {

  private JCheckBox connect;

  ConnectEditor(final Boolean b) {
    super();
    boolean t = (b == null ? true : b.booleanValue());
    connect = new JCheckBox(ModuleLegacy.resources.get("vse.jdbc.connect.editor.allow"), t);
    add(connect, "name = 'connect'");
  }

  Object getDataObject() {
    return (connect.isSelected() ? Boolean.TRUE : Boolean.FALSE);
  }
}
