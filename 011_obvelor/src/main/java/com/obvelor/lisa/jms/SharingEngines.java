/*
 * Collects JMS engines so they can be torn down together when a test's managed state is destroyed.
 * Engines are keyed by their target description, and the first engine registered for a target is
 * kept. Teardown is skipped for state passed from a parent test, but the superclass destroy always
 * runs.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintain a mapping of all the shared JMS Engines, so we can clean them all up
 * at once
 */
public class SharingEngines extends ManagedState {
  protected static Log                       cat            = LogFactory.getLog("com.obvelor.lisa.jms.SharingEngines");

  /**
   * the sharing Engines, keyed by target description
   */
  private Map<String,JMSEngine> sharingEngines;

  public void addJMSEngine(JMSEngine e) {
    String key = e.describeTarget();

    JMSEngine oldEngine = sharingEngines.get(key);

    // A later engine for the same target is neither stored nor destroyed, so this class's destroy
    // never reaches it.
    if (oldEngine == null) {
      sharingEngines.put(key, e);
    } else if (cat.isDebugEnabled()) {
      cat.debug("Discarded duplicate JMS Engine for target: " + key);
    }
  }

  public SharingEngines() {
    // LinkedHashMap keeps insertion order, so destroy tears engines down in the order they were
    // added.
    sharingEngines = new LinkedHashMap<String,JMSEngine>();
  }

  public synchronized void destroy(TestExec ts) {
    if (!ts.isPassedFromParentTest()) {
      if (sharingEngines != null) {
        Iterator itr = sharingEngines.values().iterator();

        JMSEngine eng;
        while (itr.hasNext()) {
          eng = (JMSEngine) itr.next();
          try {
            eng.destroy();
          } catch (Exception e) {
            cat.error("Error cleaning up JMS Engine: " + e.getMessage(), e);
          }
          // Runs even when destroy failed, because that exception is caught above, so shared
          // objects are still released.
          eng.releaseAllSharedJMSObjects();
        }
        // Emptying the map leaves nothing for a second destroy call to tear down.
        sharingEngines.clear();
      }
    } else if (cat.isDebugEnabled()) {
      cat.debug("Destroy was called on a SharingEngines object, but it was from a test marked as a subprocess so we ignore it.  NOTE: this could leave dangling assets if the subproc is executed on it's own.");
    }
    super.destroy(ts);
  }

  public String toString() {
    StringBuffer out = new StringBuffer();
    out.append(ModuleESB.resources.get("autogen.jms.SharingEngines.str.0", new String[0]));
    out.append(this.sharingEngines.size());
    out.append(" ]");
    return out.toString();
  }
  
}
