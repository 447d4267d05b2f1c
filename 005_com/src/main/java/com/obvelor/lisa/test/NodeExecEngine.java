package com.obvelor.lisa.test;

import com.obvelor.lisa.coordinator.NodeExecResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one step of a test case for a remote caller: the caller's state goes in, the state the step
 * leaves and the next step come back. State that cannot travel back is held over here until the
 * caller's test case is done with it.
 */
public class NodeExecEngine {

    private static final Log cat = LogFactory.getLog(NodeExecEngine.class);

    private final TestCase test;
    private final Map<Object, Object> state;
    private final String node;
    private Map<Object, Object> holdOver;

    public NodeExecEngine(TestCase test, Map<Object, Object> state, String node) {
        this.test = test;
        this.state = state;
        this.node = node;
    }

    public NodeExecResponse execute() {
        TestExec ts = new TestExec(test, "remote", null, 0, 0);
        ts.setStateValues(state, false);
        try {
            if (!test.execute(ts, node)) {
                cat.warn("No step " + node + " in " + test.getName());
            }
        } catch (TestRunException e) {
            cat.warn("Step " + node + " of " + test.getName() + " failed: " + e.getMessage(), e);
        }
        Map<Object, Object> out = new HashMap<Object, Object>(ts.getAllSerializableState());
        for (Map.Entry<String, Object> e : ts.getAllState().entrySet()) {
            if (!out.containsKey(e.getKey()) && e.getValue() != null) {
                if (holdOver == null) {
                    holdOver = new HashMap<Object, Object>();
                }
                holdOver.put(e.getKey(), e.getValue());
            }
        }
        return new NodeExecResponse(out, ts.getNextNode());
    }

    /** @return the state that could not be sent back, or null when all of it was */
    public Map<Object, Object> getHoldOverState() {
        return holdOver;
    }

    /** Releases held over state that holds resources. */
    public static void processHoldOverState(Map<Object, Object> holdOver) {
        for (Object o : holdOver.values()) {
            if (o instanceof AutoCloseable && !(o instanceof Serializable)) {
                try {
                    ((AutoCloseable) o).close();
                } catch (Exception e) {
                    cat.debug("Could not release " + o, e);
                }
            }
        }
    }
}
