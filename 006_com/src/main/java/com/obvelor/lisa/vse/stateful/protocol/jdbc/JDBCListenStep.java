package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Call;
import com.obvelor.lisa.vse.jdbc.driver.Endpoint;
import com.obvelor.lisa.vse.jdbc.driver.Entity;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The Service Virtualization step that interacts with JDBC connections.
 * Connects to database interface endpoint and simulates a JDBC server.
 */
@Step(
        nameKey = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStep.name",
        descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStep.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStepController",
        editor = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStepEditor",
        iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge ="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"
        )

public final class JDBCListenStep extends BaseListenStep implements EndpointManager.StatusListener {

    // The logger for this instance
    private static final Log log = LogFactory.getLog(JDBCListenStep.class.getName());

    /** The human-readable name of this Step type */
    public static final String TYPE_NAME = ModuleLegacy.resources.get("vsjdbc.listen.node.name");
    /** The context property name for current call record */
    static final String CURRENT_CALL_PROPERTY = "lisa.vse.jdbc.current.call";
    /** The context property name that indicates we've registered interest */
    private static final String CURRENT_INTEREST_PROPERTY = "lisa.vse.jdbc.current.interest";
    /** The state property name for the JDBC connection URL */
    static final String URL_PROPERTY = "lisa.jdbc.sim.connection.url";
    /** The state property name for the JDBC user name */
    static final String USER_PROPERTY = "lisa.jdbc.sim.connection.user";
    /** The state property name for the SQL or stored procedure name */
    static final String SQL_PROPERTY = "lisa.jdbc.sim.sql.statement";
    /** The state property name for the result set slot name (for procedures) */
    static final String SLOT_PROPERTY = "lisa.jdbc.sim.sql.statement.slot";
    /** The state property name for the type of request */
    static final String TYPE_PROPERTY = "lisa.jdbc.sim.call.type";

    // The endpoint metadata
    private List<EndpointSpec> endpointSpecs = new ArrayList<EndpointSpec>();
    // The formatted output
    private List<String> formatted = new ArrayList<String>();
    /**
     * Refreshed by initialize(), execute() and statusChanged(), and returned as-is by
     * getVSResourceName() so it can be read without rebuilding the string.
     */
    private String resourceString; // Cached
    /**
     * Distinct url/user pairs from the "CONNECT TO DATABASE" transactions of the referenced VSIs;
     * rebuilt on each prepare().
     */
    private transient List<Entity> players;
    /**
     * Set true by prepare() and consumed by the first execute() under createLock, so the endpoint
     * specs reach CallHandler.getHandler only once per prepare.
     */
    private boolean canCreateHandler;
    /**
     * Guards the check-and-clear of canCreateHandler against executions running at the same time
     * on this step.
     */
    private Lock createLock = new ReentrantLock();
    // The ID for the shared CallHandler instance
    private transient String handlerKey;

    /**
     * Initializes the step from XML.
     * @param tc The master test case
     * @param e The XML element loaded from persistence for this step type
     */
    public void initialize(TestCase tc, Element e) {
        super.initialize(tc, e);

        // Get the fields
        setEndpointSpecs(JDBCProtocolHandler.getEndpointSpecs(e));

        // Now prepare them
        resourceString = getSpecString();
    }

    // ----- prepare() handling -----

    /**
     * Creates the VS resource string.
     * @return resourceString The string
     */
    private String getSpecString() {
        // Locks on formatted so a status callback cannot read the list while execute() is clearing
        // and refilling it.
        synchronized (formatted) {
            StringBuilder buffer = new StringBuilder();

            for (int loop = 0; loop < endpointSpecs.size(); loop++) {
                EndpointSpec spec = endpointSpecs.get(loop);

                if (loop > 0) {
                    buffer.append(", ");
                }

                // formatted only holds entries once execute() has resolved ports and hosts; before
                // that, or for any spec beyond its size, the raw unresolved spec values are shown.
                if (loop < formatted.size()) {
                    // Set through live update, so we display status

                    buffer.append(formatted.get(loop));
                } else {
                    buffer.append(ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStep.vs.resource.name",
                            spec.getBasePort(), spec.getHost()));
                }

                // Add the status
                buffer.append(' ');
                // Every spec gets its connection status appended, whichever label text was used.
                spec.getStatus().getConnectionsString(buffer);
            }

            return buffer.toString();
        }
    }

    /**
     * Retrieves the endpoint specifications.
     * @return The specifications
     */
    public List<EndpointSpec> getEndpointSpecs() {
        return endpointSpecs;
    }

    /**
     * Sets the specifications.
     * @param specs The specs for this step
     */
    public void setEndpointSpecs(List<EndpointSpec> specs) {
        // The list is kept as given, not copied, so later changes by the caller show through here.
        this.endpointSpecs = specs;
    }

    /**
     * Prepares the Step and mashes together the VSI source resources and the
     * endpoint resources.
     * @param tc The master test case
     * @throws LisaException upon error
     */
    public void prepare(TestCase tc) throws LisaException {
        // Pop one instance creation flag
        canCreateHandler = true;
        // A new key per prepare, so each run looks up its own shared CallHandler instead of one
        // left over from an earlier run.
        handlerKey = GUID.newGUID();

        // Search and get the player VSIs
        players = new LinkedList<Entity>();

        // Copied into a list so the nodes can be walked by index.
        List<TestNode> refs = new LinkedList<TestNode>(tc.getNodes().values());

        for (int loop = 0; loop < refs.size(); loop++) {
            TestNode step = refs.get(loop);

            if (step instanceof ConversationalStep) {
                String templVsi = ((ConversationalStep) step).getVSISource();
                // The VSI path may hold properties, so it is resolved against the launch state
                // before loading.
                String vsi = TestExec.parseInState(templVsi,
                        tc.getLaunchState());

                // Conversational steps with no VSI source add no players.
                if (!StrUtil.isEmpty(vsi)) {
                    // Populate the players from this VSI
                    populatePlayers(vsi);
                }
            }
        }

        // Do parent stuff
        super.prepare(tc);
    }

    /**
     * Populates the players list from the given VSI.
     * @param vsiPath The VSI path
     */
    private void populatePlayers(String vsiPath) {
        // Load the VSI
        ServiceImage svcImg = null;

        // Any failure, including Errors, is only logged; the players list stays as it is and
        // preparation goes on.
        try {
            svcImg = ServiceImageContext.readServiceImage(vsiPath);
        } catch (Throwable t) {
            log.warn("Unable to load service image so cannot prepare " +
                    "playback entity list.", t);

            return;
        }

        // Scan the transactions for "CONNECT TO DATABASE" calls and add the
        // playback player(s)
        List txns = svcImg.getStatelessTransactions();

        // Only stateless transactions are scanned for connection calls.
        for (int loop = 0; loop < txns.size(); loop++) {
            TransactionNode node = (TransactionNode) txns.get(loop);
            List traces = node.getSpecifics();

            for (int trloop = 0; trloop < traces.size(); trloop++) {
                // Get the transaction
                Transaction txn = (Transaction) traces.get(trloop);
                Request req = txn.getRequest();

                // The comparison is case-sensitive and must match the recorded operation name
                // exactly.
                if ("CONNECT TO DATABASE".equals(req.getOperation())) {
                    // Create the entity (could be a duplicate)
                    Entity player = new Entity(req.getArguments().get(
                            "url"), req.getArguments().get(
                            "user"));

                    // See if already stored
                    if (!players.contains(player)) {
                        // contains() relies on Entity equality, so duplicates are dropped only if
                        // Entity defines equals over url and user.
                        players.add(player);
                    }
                }
            }
        }
    }

    // ----- execute() handling -----

    /**
     * Executes the Step and outputs the stub resource string. Parses the simulation
     * and either creates a new request/response conversation or fails over to the
     * OnError step. The step will then loop back to itself to continue the load
     * simulation.
     * @param te The executing TestExec
     * @throws TestRunException upon error
     */
    protected void execute(TestExec te) throws TestRunException {
        // Build formatted message
        buildFormattedList(te);

        // Output the resource so tracker gets the data
        resourceString = getSpecString();
        // Must follow buildFormattedList so the traced name shows resolved ports and hosts.
        traceVSResourceName(resourceString);

        try {
            // Query loop
            CallHandler handler = null;

            // Only the first execution after prepare passes the specs; later ones pass null and
            // get the handler already registered under handlerKey.
            createLock.lock();

            try {
                // Read the sepcs
                List<EndpointSpec> specs = null;

                if (canCreateHandler) {
                    specs = endpointSpecs;
                    canCreateHandler = false;
                }

                // Get the handler
                handler = CallHandler.getHandler(handlerKey, specs, players,
                        this);
            } finally {
                // Released before connecting so a slow connect does not block other executions
                // from getting the handler.
                createLock.unlock();
            }

            // Connect if needed
            if ((handler == null) || (!handler.isConnected() &&
                    !handler.connect(te))) {
                // Failed to connect
                te.setNextNode("end");

                // Going to "end" ends the listen loop without raising a node failure.
                return;
            }

            // Make sure we have been registered
            if (!te.getStateBoolean(CURRENT_INTEREST_PROPERTY, false)) {
                // Now register
                handler.registerInterest();

                // Mark that it has been done
                te.setStateValue(CURRENT_INTEREST_PROPERTY, Boolean.TRUE,
                        false); // Important layer setting
            }

            // Any calls?
            Endpoint.AsynchronousCall call = handler.getNextCall();

            // Handle end case
            if (call == null) {
                // No more
                te.setNextNode("end");

                // A null call also ends the loop with no error raised.
                return;
            }

            // Create the request and set state
            createRequest(te, call);
        } catch (Throwable t) {
            // Any failure, including a failed handler lookup, is routed to the OnError node with
            // the exception's toString as the message.
            String errMsg = t.toString();

            raiseNodeFailedEvent(te, getOnError(), getName(), errMsg, t);
        }
    }

    /**
     * Builds the formatted resource string header list.
     * @param te The TestExec instance
     */
    private void buildFormattedList(TestExec te) {
        synchronized (formatted) {
            // Iterate over specs and resolve properties
            StringBuffer buffer = new StringBuffer();

            formatted.clear();

            for (EndpointSpec spec : endpointSpecs) {
                // Build the resource string
                buffer.append(ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStep.vs.resource.name",
                        spec.resolveBasePort(te), spec.resolveHost(te)));

                formatted.add(buffer.toString());

                // Clear for the next
                buffer.setLength(0);
            }
        }
    }

    /**
     * Creates a request and sets the appropriate state.
     * @param te The test executor instance
     * @param call The call to handle from the endpoint
     */
    private void createRequest(TestExec te, Endpoint.AsynchronousCall call) {
        // Get the actual call
        Call actualCall = (Call) call.getArgument();

        // Create the request for stateful handling
        Request req = JDBCProtocolHandler.createRequest(actualCall);

        // Get the connection details, as these will be set up in the
        // state, too.
        String url = (String) actualCall.getArguments().get("url");
        // The user and url values are cast to String and joined as user/url, e.g. "sa/jdbc:x",
        // giving the client id that keys the VSI connection.
        String user = (String) actualCall.getArguments().get("user");

        // Since we are handing out connection IDs serially from the endpoint,
        // we need to set this combination to generate the VSI connection key
        req.getMetaData().put("lisa.vse.request.client.id", user + '/' + url);

        // Set the state that we need
        te.setStateObject(URL_PROPERTY, url);
        te.setStateObject(USER_PROPERTY, user);
        // sql and slot are stored as they come and may be null when the call does not carry them.
        te.setStateObject(SQL_PROPERTY, actualCall.getArguments().get("sql"));
        te.setStateObject(SLOT_PROPERTY, actualCall.getArguments().get("slot"));
        te.setStateObject(TYPE_PROPERTY, req.getOperation());
        // The raw asynchronous call is kept in state for later steps.
        te.setStateObject(CURRENT_CALL_PROPERTY, call);

        // Update the request so the state is set and tracked
        setRequest(te, req);
    }

    // ----- Status notifications -----

    /**
     * Notifies a status condition change and refreshes the stub resource
     * string.
     * @param status The status now set
     */
    public void statusChanged(EndpointSpec.Status status) {
        // Update the string
        resourceString = getSpecString();
    }

    // ----- Internal helpers -----

    /**
     * Destroys the state.
     * @param te  The TestExec instance
     */
    public void destroy(TestExec te) {
        // handlerKey is only set by prepare(), so a step that never prepared has no handler to
        // release.
        if (handlerKey != null) {
            // Get the handler
            CallHandler handler = null;

            try {
                // Passing null specs only looks up an existing handler; an IOException here just
                // skips deregistration.
                handler = CallHandler.getHandler(handlerKey, null, null, null);
            } catch (IOException ioe) {
                // Ignored
            }

            // Deregister if needed
            if ((handler != null) && te.getStateBoolean(CURRENT_INTEREST_PROPERTY, false)) {
                // Now deregister
                handler.deregisterInterest();

                // Mark that it has been cleared
                te.setStateValue(CURRENT_INTEREST_PROPERTY, null, false); // Important layer setting
            }
        }

        // Allow parent
        super.destroy(te);
    }

    /**
     * Writes the XML for the Step.
     * @param ps The PrintWriter instance
     */
    public void writeSubXML(PrintWriter ps) {
        super.writeSubXML(ps);

        // Write using the helper
        JDBCProtocolHandler.writeXML(ps, getEndpointSpecs());
    }

    /**
     * Retrieves the type name.
     * @return The type name
     */
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Retrieves the resource field for this node.
     * @param tc The master test case
     * @return The resource placeholder or blank
     */
    public String getVSResourceName(TestCase tc) {
        return resourceString;
    }

    /**
     * Generate the name of the Node
     */
    public String generateName() {
        String autoName = super.generateName();

        // Without specs the parent's generated name is kept.
        if ((getEndpointSpecs() != null) && (getEndpointSpecs().size() > 0)) {
            // Name after the first endpoint's port
            autoName = ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCListenStep.str.1", 
            		getEndpointSpecs().get(0).getBasePort());
        }

        return autoName;
    }
}
