package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.core.ModuleCore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Wire log handler for the HTTPClient wire logger
 */
class HTTPClientWireLogAppender extends HttpClientWireLogViewer.LogAppender {

  /**
   * This is the logger for the HTTPClient wire traffic
   */
  private Logger content = Logger.getLogger("org.apache.http.wire");
  /**
   * The cached original log level for the HTTPClient, restored when logging is disabled
   */
  private Level originalContentLevel = content.getLevel();

  /**
   * Constructor
   *
   * @param model to use
   * @param logEntryTable to use
   */
  public HTTPClientWireLogAppender(WireLogEntryModel model, WireLogEntryTable logEntryTable) {
    super(model, logEntryTable);
  }

  @Override
  public String getDisplayName() {
    return ModuleCore.resources.get("autogen.http.debug.HTTPClientWireLogAppender.str.0");
  }

  /**
   * The last message processed
   */
  private String last;

  /**
   * Decodes hex stuff
   */
  private static final Pattern HEX_ENCODED = Pattern.compile("\\[0x([abcdef\\d]+)\\]");

  /**
   * Used for finding HTTP headers
   */
  private static final Pattern HTTP_HEADER = Pattern.compile("[^()<>@,;:/\\[\\]\"?\\\\={}\\s]+: .*");

  /**
   * Used for finding the HTTP 100 status messages
   */
  private static final Pattern HTTP_100 = Pattern.compile("HTTP/\\d.\\d 1\\d\\d.*");

  /**
   * Used for finding the HTTP 200 status messages
   */
  private static final Pattern HTTP_200 = Pattern.compile("HTTP/\\d.\\d 2\\d\\d.*");

  /**
   * Used for finding the HTTP 300 status messages
   */
  private static final Pattern HTTP_300 = Pattern.compile("HTTP/\\d.\\d 3\\d\\d.*");

  /**
   * Used for finding the HTTP 400 status messages
   */
  private static final Pattern HTTP_400 = Pattern.compile("HTTP/\\d.\\d 4\\d\\d.*");

  /**
   * Used for finding the HTTP 500 status messages
   */
  private static final Pattern HTTP_500 = Pattern.compile("HTTP/\\d.\\d 5\\d\\d.*");

  /**
   * The request icon
   */
  private static final Icon HTTP_REQUEST = ModuleCore.resources.getIcon("wire.log.icon.http.request");
  /**
   * The response icon
   */
  private static final Icon HTTP_RESPONSE = ModuleCore.resources.getIcon("wire.log.icon.http.response");

  @Override
  protected void append(LoggingEvent loggingEvent) {
    StringBuffer sb;
    Matcher matcher;
    int intVal;
    String string, match;
    String message;
    WireLogEntry logEntry;

    // Ignore messages logged from the licensing code
    if (classPrefixInStacktrace("com.obvelor.util.license.")) {
      return;
    }

    // The entry is created before the null check, so it is thrown away when there is no message.
    logEntry = new WireLogEntry(this);

    message = loggingEvent.getRenderedMessage();

    if (message == null) {
      return;
    }

    // Recognized direction prefixes set the type and icon; other messages keep the entry's default
    // type.
    if (message.startsWith("<< ")) {
      message = message.substring(3);
      logEntry.setEntryType(WireLogEntryType.Response);
      logEntry.setIcon(HTTP_RESPONSE);
    } else if (message.startsWith(">> ")) {
      message = message.substring(3);
      logEntry.setEntryType(WireLogEntryType.Request);
      logEntry.setIcon(HTTP_REQUEST);
    } else if (message.startsWith(" << ")) {
      message = message.substring(4);
      logEntry.setEntryType(WireLogEntryType.Response);
      logEntry.setIcon(HTTP_RESPONSE);
    } else if (message.startsWith(" >> ")) {
      message = message.substring(4);
      logEntry.setEntryType(WireLogEntryType.Request);
      logEntry.setIcon(HTTP_REQUEST);
    }

    // Drops the first and last characters, which are taken to be the quotes around wire text; a
    // message shorter than two characters makes substring throw.
    message = message.substring(1, message.length() - 1);

    // Skip a status line that repeats the previous message
    if (message.equals(last) && message.startsWith("HTTP/")) {
      last = null;
      return;
    }

    last = message;

    // Lines that are not request, status or header lines are shown as normal
    if (!message.startsWith("GET ") && !message.startsWith("POST ") && !message.startsWith("PUT ") && !message.startsWith("DELETE ") && !message.startsWith("HTTP/")
            && !HTTP_HEADER.matcher(message).matches()) {
      logEntry.setEntryType(WireLogEntryType.Normal);
    }

    // 2xx status lines keep their request or response type; other status classes get a severity
    // type.
    if (message.startsWith("HTTP/") && !HTTP_200.matcher(message).matches()) {
      if (HTTP_100.matcher(message).matches())
        logEntry.setEntryType(WireLogEntryType.Interesting);
      else if (HTTP_300.matcher(message).matches())
        logEntry.setEntryType(WireLogEntryType.Interesting);
      else if (HTTP_400.matcher(message).matches())
        logEntry.setEntryType(WireLogEntryType.Warning);
      else if (HTTP_500.matcher(message).matches())
        logEntry.setEntryType(WireLogEntryType.Error);
    }

    // Turns the literal escaped CR and LF markers into nothing, so each entry stays on one line.
    message = message.replace("[\\r]", "");
    message = message.replace("[\\n]", "");

    matcher = HEX_ENCODED.matcher(message);
    sb = new StringBuffer();

    // Each [0xNN] hex escape is turned into the single character with that code, for example
    // [0x41] becomes A.
    while (matcher.find()) {
      match = matcher.group(1);

      if (match != null && match.length() > 0) {
        intVal = Integer.parseInt(match, 16);
        string = "" + (char) intVal;

        // The replacement is quoted, so a lone $ or \ is not read as group syntax by
        // appendReplacement.
        matcher.appendReplacement(sb, Matcher.quoteReplacement(string));
      }
    }

    matcher.appendTail(sb);

    message = sb.toString();

    addMessage(message, logEntry);
  }

  @Override
  public void enableLogging() {
    // Saved again on each enable, so disable restores the level that was in force just before
    // logging was turned on.
    originalContentLevel = content.getLevel();

    // Switching additivity off keeps wire traffic away from parent appenders while it is captured
    // here.
    content.setAdditivity(false);
    content.addAppender(this);

    // Raised only when needed, so a finer level already in place is kept.
    if (!content.isDebugEnabled())
      content.setLevel(Level.DEBUG);
  }

  @Override
  public void disableLogging() {
    content.removeAppender(this);
    content.setLevel(originalContentLevel);
    // Additivity is set back to true rather than to its earlier value.
    content.setAdditivity(true);
  }
}
