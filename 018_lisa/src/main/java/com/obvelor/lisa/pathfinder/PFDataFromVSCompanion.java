/*
 * Captures the requests and responses a virtual service handles during a test run and forwards
 * each transaction to a remote console as a transaction frame. On test start it builds a map of
 * values read by reflection from known step types, using DATA_SOURCE_MAP and NodeField. It then
 * creates an EventProcessor that registers itself as a test event listener. The processor caches
 * the request and the responses from property-set events, and on a transaction-finished event it
 * converts them with VSToPFConverter, sends the frame through JMSConsoleClient and resets. The
 * model map is computed once per companion and shared by every processor it creates.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Companion(
        nameKey = "pathfinder.from.vs.companion.name",
        descriptionKey = "pathfinder.from.vs.companion.text",
        moduleKey = ModulePathfinder.KEY,
        category = "vsecomps",
        controller = "com.obvelor.lisa.editor.CompactCompanionController",
        editor = PFDataFromVSCompanionEditor.CLASS
)
public final class PFDataFromVSCompanion extends CompanionBase {

    private static final Log log = LogFactory.getLog(PFDataFromVSCompanion.class);

    /**
     * Maps a fully qualified step class name to the getters read from nodes of that class, in
     * insertion order; only the HTTP listen step is registered, so nodes of any other class add
     * nothing.
     */
    private static final Map<String, List<NodeField>> DATA_SOURCE_MAP = new LinkedHashMap<String, List<NodeField>>();

    private static final String TYPE_NAME;
    static {
        // getListenPort is run through parseInState and turned into an Integer when it yields a
        // String; isUseSSL is taken as returned.
        DATA_SOURCE_MAP.put(
                "com.obvelor.lisa.vse.stateful.protocol.http.HttpListenStep",
                Arrays.asList(
                        new NodeField("getListenPort", true, "int"),
                        new NodeField("isUseSSL", false, null)
                )
        );

        // Resolved once, at class load, from the module's resources.
        TYPE_NAME = ModulePathfinder.resources.get("pathfinder.from.vs.companion.name");
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public void initialize(Element data) {
        // no op
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        // no op
    }

    /**
     * Filled on the first testStarting and reused by later starts without re-reading the steps.
     */
    private Map<String, Object> modelData;

    @Override
    public synchronized void testStarting(TestExec testExec) {
        // synchronized keeps two concurrent starts from both building the map.
        if (modelData == null) modelData = extractModelMap(testExec);

        // The event processor registers itself as a listener in its constructor; nothing else references it.
        new EventProcessor(modelData, testExec);
        // Arrays.asList receives the key set as a single element, so the message shows a
        // one-element list that holds the set.
        setLongMsg(true, StrUtil.getObjectAsString(Arrays.asList(modelData.keySet())));
    }

    @Override
    public void testEnded(TestExec testExec) {
        // no op
    }

    /**
     * One instance per test start; it holds the state of one transaction at a time between the
     * request event and the finished event.
     */
    private static final class EventProcessor implements TestEventListener {
        private static int[] FILTER = TestEvent.makeFilterGetOnly(new int[]{14, 62});

        private Map<String, Object> modelData;
        private TestExec testExec;
        /**
         * Readable label passed to the converter with each frame.
         */
        private String source;

        private Request request;
        private List<TransientResponse> responses;
        /**
         * Wall-clock millis, zero after reset; the two times give the round trip.
         */
        private long requestArrivalTime;
        private long responseArrivalTime;

        private EventProcessor(Map<String, Object> modelData, TestExec testExec) {
            this.modelData = modelData;
            this.testExec = testExec;


            // Build a more-friendly description for this listener
            try {
                // Any failure here, such as a failed cast, a null, or a service name shorter than
                // three characters in substring, falls into the catch.
                VirtualServiceImpl vse = (VirtualServiceImpl)testExec.getStateObject("LISA_VIRTUAL_SERVICE");
                String vseName = vse.getLocalVSE().getName();
                String vsName = vse.getName().substring(3); // Assumes a three-character prefix on the service name
                this.source = ModulePathfinder.resources.get("pathfinder.from.vs.companion.source", vsName, vseName);
            } catch (Throwable th) {
                // Just in case the above doesn't work, we'll still have a usable value for the source
                this.source = ModulePathfinder.resources.get("pathfinder.from.vs.companion.bad.source");
            }

            reset();

            // Register for the filtered events; the listener is not removed again here
            testExec.getTestEventMgr().addListener(this, FILTER, true);

            // Publishes a flag in the test's state that this companion is active.
            testExec.setStateValue("pathfinder.vs.companion.enabled", true);
        }

        private void reset() {
            request = null;
            responses = null;
            requestArrivalTime = 0L;
            responseArrivalTime = 0L;
        }



        /**
         * Only the first request property set per transaction is cached, because request must
         * still be null; each response property set replaces responses. If a finished event
         * arrives without both, nothing is sent and the cache carries over to the next one.
         */
        @Override
        public void testEvent(TestEvent e) throws Exception {
            switch (e.getEventId()) {
                case TestEvent.EVENT_SETPROP: {
                    String shortDesc = e.getShortDesc();
                    if ("lisa.vse.request".equals(shortDesc) && request == null) {
                        cacheRequest();
                    } else if ("lisa.vse.response".equals(shortDesc)) {
                        cacheResponses();
                    }

                    break;
                }
                case TestEvent.EVENT_VS_TRANSACTION_FINISHED: {
                    if (request != null && responses != null) {
                        pushToPF();
                        reset();
                    }
                    break;
                }
            }
        }

        /**
         * Normalizes the state object to an XML string so parseInState can substitute properties,
         * then deserializes it into a Request. If the state is neither a Request nor a String,
         * request stays null.
         */
        private void cacheRequest() {
            Object requestState = testExec.getStateObject("lisa.vse.request");

            if (requestState instanceof Request) {
                requestState = Streamer.toXML(requestState);
            }

            if (requestState instanceof String) {
                String parsed = testExec.parseInState((String)requestState);
                request = (Request)Streamer.fromXML(parsed);
            }

            // Stamped even when no request was cached.
            requestArrivalTime = System.currentTimeMillis();
        }

        /**
         * Any non-String state is first serialized to XML, parsed in state, and read back. A
         * single TransientResponse becomes a one-element list and a List is taken as is. After
         * that, the body of each text response is parsed in state again.
         */
        private void cacheResponses() {
            Object responseState = testExec.getStateObject("lisa.vse.response");

            if (!(responseState instanceof String)) {
                responseState = Streamer.toXML(responseState);
            }

            if (responseState != null) {
                String parsed = testExec.parseInState((String)responseState);
                responseState = Streamer.fromXML(parsed);
            }

            if (responseState instanceof TransientResponse) {
                // Arrays.asList gives a fixed-size list backed by a one-element array.
                responses = Arrays.asList((TransientResponse)responseState);
            } else if (responseState instanceof List) {
                responses = (List<TransientResponse>)responseState;
            }

            // Binary bodies are left as they are
            for (TransientResponse r : responses) {
                if (!r.isBinary()) {
                    String body = r.getBodyAsString();
                    r.setBody(testExec.parseInState(body));
                }
            }

            // Overwritten on each response event, so the round trip runs from the first request to
            // the last response.
            responseArrivalTime = System.currentTimeMillis();
        }

        private void pushToPF() {
            // Example: request at 1000 and response at 1250 gives 250 ms.
            long roundTrip = responseArrivalTime - requestArrivalTime;
            TransactionFrame tf = VSToPFConverter.toTransactionFrame(
                    source,
                    modelData,
                    request,
                    responses,
                    roundTrip
            );

            // The converter may return null, and then nothing is sent.
            if (tf != null) {
                try {
                    JMSConsoleClient.sendClientTransaction(tf);
                } catch (JMSInvocationException e) {
                    // A send failure is logged, not rethrown, so the listener keeps handling later
                    // transactions.
                    log.error(ModulePathfinder.resources.get("pathfinder.from.vs.companion.error"), e);
                }
            }
        }
    }

    /**
     * Names a public no-argument getter to call by reflection, whether to pass a String result
     * through parseInState, and an optional target type.
     */
    private static final class NodeField {
        private String methodName;
        private boolean parseInState;
        private String type;

        NodeField(String methodName, boolean parseInState, String type) {
            this.methodName = methodName;
            this.parseInState = parseInState;
            this.type = type;
        }

        String getMethodName() {
            return methodName;
        }

        /**
         * A missing getter, an exception thrown by the getter, or an access failure returns null,
         * which extractModelMap skips. A String that is not a valid int makes new Integer throw
         * NumberFormatException, which is not caught here.
         */
        Object getValue(TestExec testExec, Object node) {
            try {
                Method m = node.getClass().getMethod(methodName);
                Object value = m.invoke(node);

                // Parsing runs before the type conversion, so a property reference resolves to its
                // text before it becomes an Integer.
                if (parseInState && value instanceof String) {
                    value = testExec.parseInState((String)value);
                }

                if (type != null && value instanceof String) {
                    String asStr = (String)value;
                    switch (type) {
                        // Only "int" is handled; any other type leaves the String as it is, and
                        // non-String values such as a Boolean pass through unchanged.
                        case "int": value = new Integer(asStr);
                    }
                }


                return value;

            } catch (NoSuchMethodException e) {
                return null;
            } catch (InvocationTargetException e) {
                return null;
            } catch (IllegalAccessException e) {
                return null;
            }

        }
    }

    /**
     * Builds a fresh map on each call and does not touch a companion's cached map.
     */
    public static Map<String, Object> createModelData(TestExec testExec) {
        return extractModelMap(testExec);
    }

    /**
     * Keys are getter names, not node names, so with two listen steps the later node's values
     * overwrite the earlier ones. Example: one listen step whose port yields "8080" gives
     * {getListenPort=8080, isUseSSL=false}.
     */
    private static Map<String, Object> extractModelMap(TestExec testExec) {
        Map<String, Object> modelData = new LinkedHashMap<String, Object>();

        for (TestNode node : testExec.getTestCase().getNodes().values()) {
            List<NodeField> fields = DATA_SOURCE_MAP.get(node.getClass().getName());

            if (fields == null) continue;

            for (NodeField field : fields) {
                String fieldName = field.getMethodName();

                Object value = field.getValue(testExec, node);
                if (value == null) continue;

                modelData.put(fieldName, value);
            }
        }

        return modelData;
    }
}
