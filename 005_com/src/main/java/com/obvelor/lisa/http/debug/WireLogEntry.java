package com.obvelor.lisa.http.debug;

import javax.swing.Icon;

/**
 * One line of the wire log, with the appender it came from.
 */
public class WireLogEntry {

  private final HttpClientWireLogViewer.LogAppender source;
  private WireLogEntryType entryType = WireLogEntryType.Normal;
  private Icon icon;
  private String message;

  public WireLogEntry(HttpClientWireLogViewer.LogAppender source) {
    this.source = source;
  }

  public HttpClientWireLogViewer.LogAppender getSource() {
    return source;
  }

  public WireLogEntryType getEntryType() {
    return entryType;
  }

  public void setEntryType(WireLogEntryType entryType) {
    this.entryType = entryType;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
