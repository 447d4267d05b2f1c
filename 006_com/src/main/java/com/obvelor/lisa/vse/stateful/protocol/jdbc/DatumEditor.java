package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;

abstract class DatumEditor extends ScrollableJPanel {

  DatumEditor() {
    // Subclasses place their children with ExpressionLayout constraint strings passed to add().
    super(new ExpressionLayout());
    setForceWidth(false);
  }

  // Returns null on success or a message on failure. Can be overridden.
  //
  String isEditorValid() {
    return null;
  }

  abstract Object getDataObject();
}
