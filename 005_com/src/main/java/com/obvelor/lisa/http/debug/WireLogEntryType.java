package com.obvelor.lisa.http.debug;

import com.ca.l2w.LAFUtil;

import java.awt.Color;

/**
 * The types of wire log entry
 */
public enum WireLogEntryType {
  /**
   * Request
   */
  Request(LAFUtil.isDarkTheme() ? new Color(63, 220, 67) : new Color(0, 128, 0)),
  /**
   * Response
   */
  Response(LAFUtil.isDarkTheme() ? new Color(68, 87, 255) : new Color(0, 0, 128)),
  /**
   * Normal
   */
  Normal(LAFUtil.isDarkTheme() ? new Color(255, 255, 255) : new Color(0, 0, 0)),
  /**
   * Ignore
   */
  Ignore(LAFUtil.isDarkTheme() ? new Color(128, 128, 128) : new Color(128, 128, 128)),
  /**
   * Interesting
   */
  Interesting(LAFUtil.isDarkTheme() ? new Color(0, 189, 189) : new Color(0, 128, 128)),
  /**
   * Important
   */
  Important(LAFUtil.isDarkTheme() ? new Color(199, 47, 209) : new Color(128, 0, 128)),
  /**
   * Warning
   */
  Warning(LAFUtil.isDarkTheme() ? new Color(249, 119, 31) : new Color(128, 64, 0)),
  /**
   * Error
   */
  Error(LAFUtil.isDarkTheme() ? new Color(199, 26, 32) : new Color(128, 0, 0)),
  /**
   * Summary - total summary
   */
  Summary(LAFUtil.isDarkTheme() ? new Color(111, 84, 254) : new Color(51, 32, 128));

  /**
   * The color related to this type
   */
  private final Color color;

  /**
   * Constructor
   *
   * @param color to use
   */
  private WireLogEntryType(Color color) {
    this.color = color;
  }

  /**
   * The color of this type
   *
   * @return the color
   */
  public Color getColor() {
    return color;
  }
}
