package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;

/**
 * Encapsulates calls to launch up the processes for the various reporting options.
 *
 */
public interface ReportingHelper extends ModuleHelper {

  /**
   * Starts and stops the processes behind the reporting options; these calls are meant to be used
   * as a pair.
   */
  void startReportingServices();

  void stopReportingServices();

}
