package com.obvelor.lisa.report;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.history.LoadHistoryWriteSupport;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates a load test report in the data model, using the load test event filter.
 * 
 */
public class LoadReportToDataModel extends ReportGenerator implements Serializable {
  private static final long serialVersionUID = 1l;

  private static final String TYPE_NAME = Strings.get("perfmgr.loaddatamodel.typeNameMsg");

  private static Log cat = LogFactory.getLog(LoadReportToDataModel.class.getName());

  /**
   * the param list used for editing the load test datamodel report gen params
   */
  private ParameterList editParams;

  private LoadHistoryWriteSupport writer = null;

  /**
   * Ctor must do this at the very least.
   */
  public LoadReportToDataModel() {
    setFilter(TestEvent.loadTestFilter);
  }

  /**
   * The load filter is re-applied on every read, so any filter set elsewhere is replaced before it
   * is returned.
   */
  public int[] getFilter() {
    setFilter(TestEvent.loadTestFilter);
    return TestEvent.loadTestFilter;
  }

  public String getTypeName() throws Exception {
    return TYPE_NAME;
  }

  /**
   * This generator has no settings, so the list passed in is ignored.
   */
  public void initialize(ParameterList pl) throws TestDefException {}

  @Override
  public ParameterList getParameters() {
    // The list is created empty and stays empty, since initialize adds nothing.
    if (editParams == null) {
      editParams = new ParameterList();
    }
    return editParams;
  }

  /**
   * Utility to find the load manager data model report generator params
   * 
   * @param ri
   *          the run info to search
   * @return the param list or null if not set
   */
  public static ParameterList findLoadReportToDataModel(RunInfo ri) {
    for (ReportGenerator rg : ri.getReportGenerators()) {
      if (rg instanceof LoadReportToDataModel) {
        return rg.getParameters();
      }
    }
    return null;
  }

  /**
   * Return the documentation if available.
   * 
   * @return The documentation text.
   */
  public String getDocumentation() {
    return Strings.get("perfmgr.loaddatamodel.doco");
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
    // The writer is created lazily on the first event, so the coordinator must be set by then.
    if (writer == null) {
      writer = new LoadHistoryWriteSupport(getCoordinator(), isSuiteCoordinator(), true);
    }
    writer.pushEventFromCoordinator(ev);
    // Event id 33 closes the writer right away. A later finished() call then calls
    // writer.finished() a second time on the same writer.
    if (ev.getEventId() == 33) {
      finished();
    }
  }

  protected boolean doWeHaveAParentReport() {
    try {
      Coordinator c = getCoordinator();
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
    if (writer != null) {
      writer.finished();
    }
    cat.debug("Load Report Capture Finished");
  }

  /**
   * Setting a coordinator also switches it into load-test configuration. A remote failure is only
   * logged, so the coordinator stays assigned either way.
   */
  @Override
  public void setCoordinator(Coordinator c) {
    super.setCoordinator(c);
    try {
      // c is dereferenced without a check, so a null coordinator throws here after the super call
      // has run.
      c.configureForLoadTest();
    } catch (RemoteException e) {
      cat.warn("Could not advise coordinator of a load test in progress????", e);
    }
  }

}
