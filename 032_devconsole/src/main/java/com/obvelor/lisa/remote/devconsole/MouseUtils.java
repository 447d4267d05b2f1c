/*
 * Classifies clicks: button 3, or button 1 with Ctrl held, counts as right; button 1 without Ctrl
 * counts as left.
 */
package com.obvelor.lisa.remote.devconsole;

import java.awt.event.MouseEvent;

/**
 * Mouse click helpers
 * 
 */
public class MouseUtils
{
  public static boolean isRightClick(final MouseEvent ev) {
    return ev.getButton() == MouseEvent.BUTTON3 || (ev.getButton() == MouseEvent.BUTTON1 && ev.isControlDown());
  }

  public static boolean isLeftClick(final MouseEvent ev) {
    return ev.getButton() == MouseEvent.BUTTON1 && !ev.isControlDown();
  }
}
