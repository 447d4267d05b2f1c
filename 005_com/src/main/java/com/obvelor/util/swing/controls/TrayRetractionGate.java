package com.obvelor.util.swing.controls;

/**
 * Asked by a {@link TrayPanel} before its tray closes or its content is replaced (e.g. a panel with
 * unsaved edits that may refuse).
 */
public interface TrayRetractionGate {

  /**
   * @param trayPanel the tray panel about to close its tray
   * @return true if the tray may close
   */
  boolean mayTrayRetract(TrayPanel trayPanel);
}
