/*
 * Adds an executable path and an availability check for the ios-webkit-debug-proxy formula.
 */
package com.obvelor.lisa.mobile.brew;

public interface FormulaIosWebkitDebugProxy extends Formula
{
  static final String DEFAULT_PATH_IOS_WEBKIT_DEBUG_PROXY = "/usr/local/bin/ios_webkit_debug_proxy";
  
  String getPath();
  boolean isAvailable();
}
