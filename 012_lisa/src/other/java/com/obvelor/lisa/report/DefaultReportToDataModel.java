package com.obvelor.lisa.report;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates a report in the data model, using the history event filter.
 * 
 */
public class DefaultReportToDataModel extends ReportGenerator implements Serializable {
  /** Class logger */
  private static Log cat = LogFactory.getLog(DefaultReportToDataModel.class.getName());

  public static final String WATCH_PROPERTIES = "watchProps";

  public static final String WATCH_METRICS = "watchMetrics";

  public static final String WATCH_ALLEVENTS = "watchAllEvents";

  public static final String WATCH_REQRESP = "watchReqResp";

  /**
   * Field defaults: only metrics and request/response are recorded unless initialize or
   * watchEverything changes them.
   */
  private Boolean watchProps = false;

  private Boolean watchMetrics = true;

  private Boolean watchAllEvents = false;

  private Boolean watchReqResp = true;

  /**
   * the param list used for editing the datamodel report gen params
   */
  private ParameterList editParams;

  private HistoryWriteSupport writer = null;

  /**
   * Ctor must do this at the very least.
   */
  public DefaultReportToDataModel() {
    // The filter is fixed to the history event set here, and isUserAllowedToSetEventFilter returns
    // false so users cannot change it.
    setFilter(TestEvent.HISTORY_EVENT_SET);
  }

  public void watchEverything() {
    watchProps = true;
    watchMetrics = true;
    watchAllEvents = true;
    watchReqResp = true;
  }

  public String getTypeName() throws Exception {
    return Strings.get("perfmgr.defdatamodel.typeNameMsg");
  }

  public void initialize(ParameterList pl) throws TestDefException {
    // A key is added only when it is missing, so values the caller already set are never
    // overwritten.
    if (!pl.hasMatchingParameter(new Parameter(WATCH_PROPERTIES))) {
      pl.addParameter(new Parameter(WATCH_PROPERTIES, String.valueOf(watchProps), Boolean.class));
    }
    if (!pl.hasMatchingParameter(new Parameter(WATCH_METRICS))) {
      pl.addParameter(new Parameter(WATCH_METRICS, String.valueOf(watchMetrics), Boolean.class));
    }
    if (!pl.hasMatchingParameter(new Parameter(WATCH_ALLEVENTS))) {
      pl.addParameter(new Parameter(WATCH_ALLEVENTS, String.valueOf(watchAllEvents), Boolean.class));
    }
    if (!pl.hasMatchingParameter(new Parameter(WATCH_REQRESP))) {
      pl.addParameter(new Parameter(WATCH_REQRESP, String.valueOf(watchReqResp), Boolean.class));
    }
    // Defaults were written into pl just above, so these reads see either the caller's value or
    // this instance's current field value. An unparseable value reads as false.
    watchProps = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_PROPERTIES), false);
    watchMetrics = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_METRICS), false);
    watchAllEvents = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_ALLEVENTS), false);
    watchReqResp = StrUtil.safeBooleanValue(pl.getParameterValue(WATCH_REQRESP), false);
  }

  @Override
  public ParameterList getParameters() {
    // The list is built once, on first call, from the field values at that moment. Later calls to
    // initialize or watchEverything do not update it.
    if (editParams == null) {
      editParams = new ParameterList();
      editParams.addParameter(new Parameter("Record All Events", WATCH_ALLEVENTS, watchAllEvents.toString(),
          Boolean.class));
      editParams.addParameter(new Parameter("Record Properties Set/Referenced", WATCH_PROPERTIES, watchProps.toString(),
          Boolean.class));
      editParams.addParameter(new Parameter("Record Performance Metrics", WATCH_METRICS, watchMetrics.toString(),
          Boolean.class));
      editParams.addParameter(new Parameter("Record Request/Response", WATCH_REQRESP, watchReqResp.toString(),
          Boolean.class));
    }
    return editParams;
  }

  /**
   * Utility to find the performance manager data model report generator params
   * 
   * @param ri
   *          the run info to search
   * @return the param list or null if not set
   */
  public static ParameterList findDefaultReportToDataModel(RunInfo ri) {
    // Returns the parameters of the first matching generator only. It returns null when none is
    // registered, so callers must check for null.
    for (ReportGenerator rg : ri.getReportGenerators()) {
      if (rg instanceof DefaultReportToDataModel) {
        return rg.getParameters();
      }
    }
    return null;
  }

  /**
   * The static readers take a list, such as the one from findDefaultReportToDataModel. A missing
   * or unparseable key reads as false.
   */
  public static boolean isWatchAllEvents(ParameterList pl) {
    return StrUtil.safeBooleanValue(pl.get(WATCH_ALLEVENTS), false);
  }

  public static boolean isWatchProps(ParameterList pl) {
    return StrUtil.safeBooleanValue(pl.get(WATCH_PROPERTIES), false);
  }

  public static boolean isWatchMetrics(ParameterList pl) {
    return StrUtil.safeBooleanValue(pl.get(WATCH_METRICS), false);
  }

  public static boolean isWatchReqResp(ParameterList pl) {
    return StrUtil.safeBooleanValue(pl.get(WATCH_REQRESP), false);
  }

  /**
   * Return the documentation if available.
   * 
   * @return The documentation text.
   */
  public String getDocumentation() {
    return Strings.get("perfmgr.defdatamodel.doco");
  }

  /**
   * Get the list of auto generated report types.
   * 
   * @return return the report types in a list.
   */
  public List getAutoGenReportTypes() {
    return new LinkedList();
  }

  /**
   * Check to see whether the user is allowed to set the event filter.
   * 
   * @return Return true, to allow the user the right to change that event filter, so if true, you must implement setFilter method
   *         Otherwise return false to deny the user this right.
   */
  public boolean isUserAllowedToSetEventFilter() {
    return false;
  }

  /**
   * Push an event to the data model
   * 
   * @param ev
   *          event to push
   */
  public synchronized void pushEvent(TestEvent ev) {
    // The writer is created lazily on the first event, so the coordinator must already be set by
    // then. The method is synchronized, so only one writer is ever created.
    if (writer == null) {
      writer = new HistoryWriteSupport(getCoordinator(), isSuiteCoordinator(), true);
    }
    writer.pushEventFromCoordinator(ev);
  }

  protected boolean doWeHaveAParentReport() {
    try {
      Coordinator c = getCoordinator();
      // Having no coordinator counts the same as having no parent.
      if ((c == null) || (c.getParent() == null)) {
        return false;
      }
      return true; // we got a parent
    } catch (RemoteException re) {
      return false; // coordinator unreachable, treat as no parent
    }
  }

  /**
   * called by the test caller to let us know its done
   */
  public synchronized void finished() {
    // If no event was ever pushed, no writer exists and there is nothing to flush.
    if (writer != null) {
      writer.finished();
    }
    cat.debug("Report Capture Finished");
  }

}
