/*
 * Builds a text report of a throwable, namely its message, a newline and its printed stack trace,
 * then recurses on its cause under a "Caused by:" line; main prints the report for three chained
 * exceptions.
 */
package com.obvelor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
  public static String exceptionToString(Throwable e) {
    if (e == null) return "";

    StringWriter sw = new StringWriter();
    PrintWriter  pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    String stacktrace = sw.toString();
    // A throwable with no message starts its report with the text "null".
    String ret        = e.getMessage()+"\n"+stacktrace;
    if (e.getCause() != null) {
      ret += "Caused by:\n"+exceptionToString(e.getCause());
    }
    return ret;
  }

  public static void main(String[] args) {
    try {
      try {
        try {
          throw new IllegalArgumentException("foo");
        } catch(Throwable t1) {
          throw new RuntimeException("bar", t1);
        }
      } catch(Throwable t2) {
        throw new Exception("baz", t2);
      }
    } catch(Exception e) {
      System.out.println(exceptionToString(e));
    }
  }
}
