package com.obvelor.lisa.web20.driver;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.web20.Web20Node;
import com.obvelor.lisa.web20.Web20NodeController;
import com.obvelor.lisa.web20.types.EventBucket;
import com.obvelor.lisa.web20.types.EventsList;
import com.obvelor.lisa.web20.types.IEventsList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Moves recorded web 2.0 events between the recorder (an events list, one bucket per step) and a
 * test case (its Web 2.0 steps, in the order they run).
 */
public class Web20Marshaller {
  private static final Log s_logger = LogFactory.getLog(Web20Marshaller.class);

  /**
   * Replaces the Web 2.0 steps of the test case with one step per bucket of the list, chained in
   * order where the old ones were (appended, ending at the end step, when there were none).
   */
  public static void migrate(IEventsList events, TestCaseInfo tci) {
    List<TestNodeInfo> old = web20Nodes(tci);
    TestNodeInfo prev = null;
    String next = TestCase.END_NODE;
    int idx = -1;
    if (!old.isEmpty()) {
      prev = old.get(0).getReferrerNode();
      next = old.get(old.size() - 1).getNextNodeName();
      idx = tci.getNodes().indexOf(old.get(0));
      for (TestNodeInfo n : old) {
        tci.removeNode(n);
      }
    }
    for (int i = 0; i < events.size(); i++) {
      TestNodeInfo ni = TestNodeInfo.factory(Web20Node.class);
      try {
        ni.migrate(new Web20Node((EventBucket) events.get(i)), tci);
      } catch (TestDefException e) {
        s_logger.error("Cannot add web 2.0 step " + events.get(i).getIndexedName(), e);
        continue;
      }
      tci.addNode(ni, idx < 0 ? -1 : idx++);
      if (prev != null) {
        prev.setNextNode(ni);
      }
      prev = ni;
    }
    if (prev != null) {
      prev.setNextNodeName(next);
    }
  }

  /** The buckets of the test case's Web 2.0 steps, in step order. */
  public static IEventsList unmigrate(TestCaseInfo tci) {
    EventsList events = new EventsList();
    for (TestNodeInfo n : web20Nodes(tci)) {
      events.add(((Web20NodeController) n).getStep().getEventBucket());
    }
    return events;
  }

  /** The properties the recorder starts with: the test case's launch state. */
  public static Map<String, Object> getLaunchState(TestCaseInfo tci) {
    return new HashMap<String, Object>(tci.getLaunchState());
  }

  /** The step named by an event assertion's action: by step name, or by the GUID of its events. */
  public static TestNode findFromTC(List<TestNode> nodes, String action) {
    for (TestNode n : nodes) {
      if (n.getName().equals(action)
          || (n instanceof Web20Node && action.equals(((Web20Node) n).getEventBucket().getGuid()))) {
        return n;
      }
    }
    return null;
  }

  private static List<TestNodeInfo> web20Nodes(TestCaseInfo tci) {
    List<TestNodeInfo> l = new ArrayList<TestNodeInfo>();
    for (TestNodeInfo n : tci.getNodes()) {
      if (n instanceof Web20NodeController) {
        l.add(n);
      }
    }
    return l;
  }
}
