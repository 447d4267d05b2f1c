/*
 * Wraps one JCoIDocServer for an RFC destination. start looks the server up, attaches a per-thread
 * handler factory, a TID handler, error and exception listeners and a throughput counter, and sets
 * the connection count from the provider's server properties. It then starts the server, registers
 * with Pulse and blocks until the server is ALIVE. Once registered, pulse logs throughput and
 * document counts while the server is alive. stop halts and releases the server and unregisters
 * from Pulse. Before start, isListening and isStopped both report false.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.rt.DefaultThroughput;
import com.sap.conn.jco.server.JCoServerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VseIDocServer implements PulseCallback {

    private static final Logger log = LoggerFactory.getLogger(VseIDocServer.class);

    private final VseIDocSender iDocSender;
    private final VseIDocStatistics iDocStatistics;
    private final ServiceMode serviceMode;
    private final boolean forRequests;
    private final String clientRfcDestinationName;
    private final String rfcDestinationName;
    private final String sapSystemName;
    private JCoIDocServer server;

    VseIDocServer(VseIDocSender iDocSender, ServiceMode serviceMode, String rfcDestName, String sapSystemName, boolean forRequests) {
        // The single-name form uses the same name for listener notification and for the JCo
        // server.
        this(iDocSender, serviceMode, rfcDestName, rfcDestName, sapSystemName, forRequests);
    }

    VseIDocServer(VseIDocSender iDocSender, ServiceMode serviceMode, String clientRfcDestName, String rfcDestName, String sapSystemName, boolean forRequests) {
        this.iDocSender = iDocSender;
        this.clientRfcDestinationName = clientRfcDestName;
        this.rfcDestinationName = rfcDestName;
        this.sapSystemName = sapSystemName;
        this.forRequests = forRequests;
        this.serviceMode = serviceMode;
        // Each server owns its statistics, and every handler its factory creates adds to them.
        this.iDocStatistics = new VseIDocStatistics();
    }

    public void start() throws JCoException {
        // JCoIDoc.getServer resolves the name through the registered server data provider, so
        // server properties for this name need to be registered first.
        server = JCoIDoc.getServer(rfcDestinationName);

        server.setIDocHandlerFactory(new VseIDocHandlerFactory(iDocSender, iDocStatistics, serviceMode, clientRfcDestinationName, rfcDestinationName, sapSystemName, forRequests));
        server.setTIDHandler(new VseTidHandler());

        VseThrowableListener listener = new VseThrowableListener();
        server.addServerErrorListener(listener);
        server.addServerExceptionListener(listener);

        server.setThroughput(new DefaultThroughput());

        // getServerProperties returns null for a name that is not registered, and getProperty then
        // throws NullPointerException. A missing key gives null, and 2 is the default passed to
        // StrUtil.safeIntValue.
        String connCountPropValue = LisaDestinationAndServerDataProvider.getInstance().
                getServerProperties(rfcDestinationName).getProperty("jco.server.connection_count");
        server.setConnectionCount(StrUtil.safeIntValue(connCountPropValue, 2));
        server.start();

        // Pulse calls pulse() on this object from now on; stop removes it again.
        Pulse.addObject(this, 60);

        // start returns only once the server is ALIVE. Otherwise ensureState throws.
        ensureState(JCoServerState.ALIVE);
    }

    /**
     * Polls every 2 seconds and fails at once on DEAD. The timeout test runs before waitTime grows
     * by 2000. With a limit of 10000 ms, for example, the tests see 0, 2000, and so on up to
     * 12000, and the method throws after the seventh sleep, about 14 seconds in.
     */
    private void ensureState(JCoServerState expectedState) {
        long waitTime = 0;
        while (server.getState() != expectedState) {
            if (server.getState() == JCoServerState.DEAD) {
                log.error("Error in initializing server {}. Server state is dead", rfcDestinationName);
                throw new VseIDocConnectorException(ModuleVSE.resources.get("com.ca.sv.protocol.sap.failedconnection", new String[]{rfcDestinationName}));
            }

            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                log.warn("Interrupted exception", e);
                // Restoring the flag makes each later sleep throw at once. The loop then stops
                // waiting but still adds 2000 per pass, so the timeout is reached quickly.
                Thread.currentThread().interrupt();
            }

            if (waitTime > JcoIdocConnector.SERVER_STATE_CHANGE_WAIT_TIME_MILLIS) {
                log.error("Could not confirm server state {} due to reached timeout. Current state is {}", expectedState.name(), server.getState().name());
                throw new VseIDocConnectorException(ModuleVSE.resources.get("vse.protocol.jcoidoc.timeoutreached", new String[]{rfcDestinationName}));
            }

            waitTime += 2000L;
        }
        log.info("Server state confirmed {} for {}", expectedState.name(), rfcDestinationName);
    }

    public boolean isListening() {
        // False before start and for every state other than ALIVE.
        return server != null && server.getState() == JCoServerState.ALIVE;
    }

    public boolean isStopped() {
        boolean isStopped = server != null && server.getState() == JCoServerState.STOPPED;
        if (log.isInfoEnabled()) {
            // The logged state comes from the server's monitor, read separately from the getState
            // call above.
            log.info("state isStopped " + (server != null ? server.getMonitor().getState() : null) + " " + isStopped);
        }
        return isStopped;
    }

    public String getState() {
        // Precondition: start has run. Before that, server is null.
        return server.getState().name();
    }

    public void stop() {
        // Before start assigns server there is nothing to stop or release.
        if (server == null) {
            return;
        }
        // The server is stopped before it is released. The Pulse callback is removed last, so no
        // statistics lines are logged afterwards.
        server.stop();
        server.release();
        log.info("Stopped and released server {}", rfcDestinationName);
        Pulse.removePulseCallback(this);
    }

    @Override
    public void pulse() {
        // The statistics line is built only when info logging is on and the server is ALIVE.
        if (log.isInfoEnabled()) {
            if (server.getState() == JCoServerState.ALIVE) {
                final JCoThroughput t = server.getThroughput();

                StringBuilder sb = new StringBuilder("JCoIDoc listener '").append(rfcDestinationName).append("' stats: ");
                // Keys containing "Time" receive Long values that addPulseKeyValue formats as
                // uptime. The byte count arrives already formatted, and the connection count
                // prints with toString.
                VseIDocConnectorUtils.addPulseKeyValue(sb, "handleRequestTime",       t.getHandleRequestTime());
                VseIDocConnectorUtils.addPulseKeyValue(sb, "getNumCalls",             t.getNumCalls());
                VseIDocConnectorUtils.addPulseKeyValue(sb, "getNumReceivedBytes",     JcoIdocConnector.NUMBER_FORMATTER.format(t.getNumReceivedBytes()));
                VseIDocConnectorUtils.addPulseKeyValue(sb, "getTotalTime",            t.getTotalTime());
                VseIDocConnectorUtils.addPulseKeyValue(sb, "connectionCount",         (long) server.getConnectionCount());
                // This is the total that every handler thread of this server adds to.
                sb.append(" #docs received: ").append(iDocStatistics.getIDocs());
                log.info(sb.toString());
            }
        }
    }

}
