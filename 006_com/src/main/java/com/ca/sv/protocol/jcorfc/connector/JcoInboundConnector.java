/*
 * Wraps a JCo server that receives RFC calls. The Builder collects the server name, handlers and
 * connection count, registers the server properties and then calls the constructor. The
 * constructor fetches the server by name and attaches a custom repository, the generic function
 * handler and any optional listeners. Function templates reach that repository only through
 * registerForFunction, which asks the JcoTemplateProvider for each name not yet cached. start
 * reports success by polling the server state rather than trusting the start call, and stop tears
 * the server down and empties the repository.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoInboundConnector {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoInboundConnector.class);

    /**
     * Each connector owns its own handler factory, so the generic handler registered below is
     * installed only on this connector's server.
     */
    private final DefaultServerHandlerFactory.FunctionHandlerFactory functionHandlerFactory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
    /**
     * The same repository object is set on the server, so registerForFunction can read the
     * server's cache and add to this field interchangeably.
     */
    private final JCoCustomRepository repository;
    private final JcoTemplateProvider templateProvider;
    /**
     * Assigned once in the constructor; volatile makes the reference visible to threads that later
     * call start, stop or setCapacity.
     */
    private volatile JCoServer jcoServer;
    /**
     * Upper bound on the wait in isServerStateAsExpected, read from the system property, with
     * 30000 ms passed to StrUtil as the fallback.
     */
    private static final long SERVER_STATE_CHANGE_WAIT_TIME_MILLIS = StrUtil.safeLongValue(System.getProperty("lisa.vse.rfc.server.state.timeout.ms"), 30000);

    protected JcoInboundConnector(String server, int connectionCount, JcoTemplateProvider templateProvider, JCoServerFunctionHandler functionHandler, @Nullable JCoServerStateChangedListener stateChangeHandler, @Nullable JCoServerTIDHandler tidHandler, @Nullable JCoServerExceptionListener exceptionHandler, @Nullable JCoServerErrorListener errorHandler) throws JCoException {
        repository = JCo.createCustomRepository("lisarespository");
        this.templateProvider = templateProvider;
        // Builder.build registers the server properties with the data provider just before calling
        // here, so they are in place when the server is looked up by name.
        jcoServer = JCoServerFactory.getServer(server);

        jcoServer.setRepository(repository);
        jcoServer.setConnectionCount(connectionCount);


        try {
            functionHandlerFactory.removeGenericHandler();
        } catch (RuntimeException ignore) {
            // no handler installed as yet
        }

        // Every incoming function goes to this single generic handler, and installing the factory
        // makes the server route calls through it.
        functionHandlerFactory.registerGenericHandler(functionHandler);
        jcoServer.setCallHandlerFactory(functionHandlerFactory);

        // Each optional hook is attached only when given; a null argument leaves that hook unset
        // here.
        if (tidHandler != null) {
            jcoServer.setTIDHandler(tidHandler);
        }
        if (errorHandler != null) {
            jcoServer.addServerErrorListener(errorHandler);
        }
        if (exceptionHandler != null) {
            jcoServer.addServerExceptionListener(exceptionHandler);
        }
        if (stateChangeHandler != null) {
            jcoServer.addServerStateChangedListener(stateChangeHandler);
        }
    }

    /**
     * Returns true only when the server reaches ALIVE within the wait time. A start exception is
     * swallowed because a server that failed to start shows up as DEAD or as a timeout in the
     * state check.
     */
    public boolean start() {
        log.debug("Starting the server...");
        try {
            jcoServer.start();
        } catch (Exception ignore) {
            // not startable yet, but will get back on state check below
        }
        return isServerStateAsExpected(jcoServer, JCoServerState.ALIVE);
    }

    /**
     * Shuts down in three independent steps: stop, release, then clearing the cached templates.
     * Each step is guarded, so a failure in one does not skip the rest, and the result is always
     * true.
     */
    public boolean stop() {
        log.debug("Stopping the server...");
        try {
            jcoServer.stop();
        } catch (Exception ignore) {
            // ignored; release and clear are still attempted
        }
        try {
            jcoServer.release();
        } catch (Exception ignore) {
            // ignored; the repository is still cleared
        }

        try {
            repository.clear();
        } catch (Exception ignore) {
            // repository not clearable for some reason
        }
        return true;
    }

    /**
     * Waits for the server state to become as the one given as parameter. This method is used after starting
     * the server - sometimes this takes a little while.
     *
     * @return true, if the state has become the given value within a certain wait time
     */
    private boolean isServerStateAsExpected(JCoServer jcoServer, JCoServerState expectedState) {
        // With the default 30000 ms, the state is read and the thread then sleeps 2 s. The
        // deadline is therefore checked only about every 2 s, and the loop can run a little over
        // 30 s before it gives up.
        long endTimeMillis = System.currentTimeMillis() + SERVER_STATE_CHANGE_WAIT_TIME_MILLIS;
        while (jcoServer.getState() != expectedState) {
            // can't ever become as expected...
            if (jcoServer.getState() == JCoServerState.DEAD) {
                log.error("Error in initializing server. Server state is {}", JCoServerState.DEAD.name());
                break;
            }
            if (System.currentTimeMillis() > endTimeMillis) {
                log.error("Error in initializing server. Reached timeout.");
                break;
            }

            // An interrupt is logged and the loop continues, so interrupting the thread does not
            // cut the wait short.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignore) {
                log.debug("Interrupted thread");
            }
        }

        log.info("Confirmed server state is {}", jcoServer.getState().name());
        // The state is read again here, so a change after the loop ended still counts. DEAD or a
        // timeout yields false unless the state has since reached the expected value.
        return jcoServer.getState() == expectedState;
    }

    /**
     * Adds each named template to the repository once and skips names already cached, so repeated
     * calls are cheap. A JCoException from the provider stops the loop and leaves earlier names
     * registered. Returns this for chaining.
     */
    public JcoInboundConnector registerForFunction(String... functionNames) throws JCoException {
        for (String function : functionNames) {
            if (!Arrays.asList(jcoServer.getRepository().getCachedFunctionTemplateNames()).contains(function)) {
                log.debug("Registering function {}", function);
                JCoFunctionTemplate template = templateProvider.getFunctionTemplate(function);
                repository.addFunctionTemplateToCache(template);
            }
        }

        return this;
    }

    /**
     * Passes the new count straight to the server; unlike Builder.setConnectionCount, no range
     * check is made here.
     */
    public void setCapacity(int capacity) {
        log.debug("Changing capacity to {}", capacity);
        jcoServer.setConnectionCount(capacity);
    }


    /**
     * Collects settings for the constructor. listenTo, getTemplatesFrom and handleFunctionsWith
     * reject null, while the listeners, TID handler and property file may stay null.
     */
    public static class Builder {

        private String server;
        private JCoServerErrorListener errorHandler;
        private JCoServerExceptionListener exceptionHandler;
        private JCoServerStateChangedListener stateChangeHandler;
        private int connectionCount;
        private JcoTemplateProvider templateProvider;
        private JCoServerFunctionHandler functionHandler;
        private JCoServerTIDHandler tidHandler;
        private String propFile;

        public Builder listenTo(String client) {
            server = Preconditions.checkNotNull(client);
            return this;
        }

        public Builder publishErrorsTo(JCoServerErrorListener errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder publishExceptionsTo(JCoServerExceptionListener exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        public Builder publishStateChangesTo(JCoServerStateChangedListener stateChangeHandler) {
            this.stateChangeHandler = stateChangeHandler;
            return this;
        }

        public Builder setConnectionCount(int connectionCount) {
            // Only positive counts are accepted; if this setter is never called, the count stays
            // 0.
            Preconditions.checkArgument(connectionCount > 0);
            this.connectionCount = connectionCount;
            return this;
        }

        public Builder getTemplatesFrom(JcoTemplateProvider templateProvider) {
            this.templateProvider = Preconditions.checkNotNull(templateProvider);
            return this;
        }

        public Builder handleFunctionsWith(JCoServerFunctionHandler functionHandler) {
            this.functionHandler = Preconditions.checkNotNull(functionHandler);
            return this;
        }

        public Builder processTidsWith(JCoServerTIDHandler tidHandler) {
            this.tidHandler = tidHandler;
            return this;
        }

        public Builder usePropertyFile(String clientPropFile) {
            this.propFile = clientPropFile;
            return this;
        }

        /**
         * Registers or refreshes the server properties under the server name before construction,
         * so the server lookup in the constructor sees them.
         */
        public JcoInboundConnector build() throws JCoException {
            LisaDestinationAndServerDataProvider.getInstance().addOrUpdateServerProperties(server, propFile);
            return new JcoInboundConnector(server, connectionCount, templateProvider, functionHandler, stateChangeHandler, tidHandler, exceptionHandler, errorHandler);
        }
    }
}
