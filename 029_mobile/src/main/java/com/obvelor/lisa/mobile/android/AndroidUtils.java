/*
 * Runs an external command and returns its standard output split into lines, turning IO errors,
 * text on standard error and positive exit codes into AndroidSdkException. The timed overload
 * trims stderr and checks the exit code last; the untimed one checks both together.
 */
package com.obvelor.lisa.mobile.android;

import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

public class AndroidUtils implements AndroidConstants {
  /**
   * In MessageFormat a doubled quote prints one literal quote, so {0} is shown inside single
   * quotes.
   */
  static final String ERR_RUN          = "An error occurred while running ''{0}''";
  static final String ERR_RUN_WITH_MSG = ERR_RUN + ": {1}";

  public static String[] run(long timeoutValue, TimeUnit timeoutUnit, String... cmd) throws AndroidSdkException, InterruptedException {
    ProcessUtils.Result result = null;
    String[] lines;
    try {
      result = ProcessUtils.run(timeoutValue, timeoutUnit, cmd);
      String err = result.getErr();
      // Trimming means stderr holding only whitespace counts as empty and does not fail the run.
      err = err == null ? "" : err.trim();
      if (!StringUtils.isEmpty(err)) {
        throw new AndroidSdkException(MessageFormat.format(ERR_RUN_WITH_MSG, ProcessUtils.getCommandAsString(result), err));
      }
      // String.split drops trailing empty strings, so "a\nb\n" gives [a, b] and empty output gives
      // one empty line; lines ending in \r keep it.
      lines = result.getOut().split("\n");
    }
    catch (IOException e) {
      throw new AndroidSdkException(MessageFormat.format(ERR_RUN, ProcessUtils.getCommandAsString(result)), e);
    }
    // Checked after the stderr check, so stderr text wins the message; only positive codes fail,
    // so zero and negative codes return the lines.
    if (result.getExitCode() > 0) {
      throw new AndroidSdkException(MessageFormat.format(ERR_RUN, ProcessUtils.getCommandAsString(result)));
    }
    return lines;
  }

  public static String[] run(String... cmd) throws AndroidSdkException, InterruptedException {
    ProcessUtils.Result result = null;
    try {
      result = ProcessUtils.run(cmd);
      String err = result.getErr();
      // Unlike the timed overload, stderr is not trimmed first, and the exit code and stderr are
      // tested together in one message.
      if (result.getExitCode() > 0 || !StringUtils.isEmpty(err)) {
        throw new AndroidSdkException(MessageFormat.format(ERR_RUN_WITH_MSG, ProcessUtils.getCommandAsString(result), err));
      }
      return result.getOut().split("\n");
    }
    catch (IOException e) {
      throw new AndroidSdkException(MessageFormat.format(ERR_RUN, ProcessUtils.getCommandAsString(result)), e);
    }
  }
}
