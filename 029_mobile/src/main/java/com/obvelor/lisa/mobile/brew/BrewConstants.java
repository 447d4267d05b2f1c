/*
 * Shared string constants for running brew: its default executable, one formula name and two
 * command arguments.
 */
package com.obvelor.lisa.mobile.brew;

public interface BrewConstants
{
  static final String DEFAULT_PATH = "/usr/local/bin/brew";
  
  static final String FORMULA_IOS_WEBKIT_DEBUG_PROXY = "ios-webkit-debug-proxy";
  
  static final String COMMAND_VERSION = "--version";
  static final String COMMAND_INFO = "info";
}
