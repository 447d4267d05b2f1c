package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Listens on one port for CTG traffic. Steps that share the same address reuse one CTGServer and
 * register interest in it.
 */
@Step(nameKey = "CTGListenStep.Name", descriptionKey = "CTGListenStep.Description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGListenStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGListenStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public final class CTGListenStep extends BaseListenStep {
    private static final Logger log = LoggerFactory.getLogger(CTGListenStep.class);

    @NonNls public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    @NonNls private static final String TYPE_NAME = ModuleVSE.resources.get("CTGListenStep.Type.Name"); //$NON-NLS-1$

    static final String CURRENT_INTEREST_PROPERTY = "lisa.vse.ctg.current.interest"; //$NON-NLS-1$
    static final String CURRENT_INTERACTION_PROPERTY = "lisa.vse.ctg.current.interaction"; //$NON-NLS-1$

    private CTGConfiguration configuration = new CTGConfiguration();

    /**
     * Reset to true in prepare and shutdown. Only the first execute after that may create the
     * server; later calls only look up the existing one.
     */
    private transient boolean canCreateServer;
    private transient Lock createLock = new ReentrantLock();

    public CTGConfiguration getConfiguration() {
        return configuration;
    }

    public void initialize(TestCase testCase, Element el) {
        super.initialize(testCase, el);
        configuration.initialize(el);
        // Uses the unparsed configuration, since no TestExec is available yet to resolve
        // properties.
        setVSResourceName(null);
    }

    @Override
    public void prepare(TestCase testCase) throws LisaException {
        canCreateServer = true;
        super.prepare(testCase);
    }

    protected void execute(TestExec te) throws TestRunException {
        log.debug("CTGListen execute begin"); //$NON-NLS-1$

        setVSResourceName(te);

        int port = configuration.getListenPortParsed(te);
        boolean bindOnly = configuration.isNeedSeparateBindParsed(te);
        String bindAddress = configuration.getBindAddressParsed(te);

        try {
            // Checked before building the address, because InetSocketAddress would throw
            // IllegalArgumentException rather than the NumberFormatException handled below.
            if ((port < 1) || (port > 65535)) {
                throw new NumberFormatException(ModuleVSE.resources.get("HttpListenStep.Error.Port.Out.of.Range"));
            }

            InetSocketAddress address = StrUtil.isEmpty(bindAddress)
                ? new InetSocketAddress(port)
                : new InetSocketAddress(bindAddress, port);

            ServerInfo info = configuration.createServerInfo(te);
            boolean enablePing = configuration.isPingEnabledParsed(te);

            CTGServer server;
            // The lock makes the lookup-or-create and the clearing of canCreateServer a single
            // step, so concurrent executes cannot each try to create the server.
            createLock.lock();
            try {
                server = CTGServer.getServer(address, getSSLContext(te), canCreateServer, info, enablePing);
                // Null means no server exists and none may be created here, so the step routes to
                // end.
                if (server == null) {
                    te.setNextNode("end"); //$NON-NLS-1$
                    return;
                }

                canCreateServer = false;

                // register for the first time if we have not already
                if (!te.getStateBoolean(CURRENT_INTEREST_PROPERTY, false)) {
                    server.registerInterest();

                    // store the fact that we have reigstered into the DataSpace
                    te.setStateValue(CURRENT_INTEREST_PROPERTY, Boolean.TRUE, false);
                }
            } finally {
                createLock.unlock();
            }

            // In bind-only mode the step just ensures the server and interest exist, and it never
            // waits for traffic.
            if (!bindOnly) {
                // now block and wait for the next client transaction
                log.debug("CTGListen - about to call getNextTransaction"); //$NON-NLS-1$
                Interaction interaction = server.getNextInteraction();
                log.debug("CTGListen - returned from getNextTransaction"); //$NON-NLS-1$

                // A null ServerInfo ends the flow after the interaction has already been taken and
                // no request is created.
                if (info == null) {
                    te.setNextNode("end"); //$NON-NLS-1$
                    return;
                }

                createRequest(te, interaction);
            }
        } catch (Throwable exc) {
            String errorStr;
            if (exc instanceof BindException) {
                String portStr = String.valueOf(port);
                if (!StrUtil.isEmpty(bindAddress)) {
                    portStr = bindAddress + ":" + portStr; //$NON-NLS-1$
                }

                errorStr = ModuleVSE.resources.get("HttpListenStep.Error.Port.in.Use", new String[] { portStr });
            } else if (exc instanceof NumberFormatException) {
                // Parses the port again for the message; if parsing itself is what fails, that
                // exception escapes the handler.
                errorStr = ModuleVSE.resources.get("HttpListenStep.Error.Invalid.Port",
                    configuration.getListenPortParsed(te));
            } else {
                errorStr = exc.toString();
            }

            raiseNodeFailedEvent(te, getOnError(), getName(), errorStr, exc);
        }
    }

    private VSESSLContext.SSLServerContext getSSLContext(TestExec te) {
        boolean useSSL = configuration.isExpectSSLFromClientsParsed(te);

        if (useSSL) {
            String sslKeystoreFile = configuration.getClientFacingKeyStoreFileParsed(te);
            String sslKeystorePW = configuration.getClientFacingKeyStorePasswordParsed(te);
            SSLClientAuthType sslClientAuthType = configuration.getSSLClientAuthTypeParsed(te);

            return VSESSLContext.getSSLServerContext(te, sslKeystoreFile, sslKeystorePW, sslClientAuthType);
        } else {
            return null;
        }
    }

    private void createRequest(TestExec te, Interaction interaction) {
        Request request = interaction.getRequest();

        String clientId = interaction.getClientId();
        if (!StrUtil.isEmpty(clientId)) {
            request.getMetaData().put("lisa.vse.request.client.id", clientId);
        }

        // the interaction is stored into the thread state so we can get to it
        // when the response comes in
        te.setStateObject(CURRENT_INTERACTION_PROPERTY, interaction);
        // we also need to pass it along to the next node as the request, this
        // takes care of setting the request into thread state
        setRequest(te, request);
    }

    @Override
    public void destroy(TestExec te) {
        shutdown(te);

        super.destroy(te);
    }

    private void shutdown(TestExec te) {
        int port = configuration.getListenPortParsed(te);
        String bindAddress = configuration.getBindAddressParsed(te);

        InetSocketAddress address = StrUtil.isEmpty(bindAddress)
            ? new InetSocketAddress(port)
            : new InetSocketAddress(bindAddress, port);

        CTGServer server = null;
        try {
            // Passing false for creation means shutdown only finds an existing server and never
            // starts a new one.
            server = CTGServer.getServer(address, null, false, null, false);
        } catch (IOException e) {
            // ignored; without a server there is no interest to deregister
        }

        if (server != null) {
            if (te.getStateBoolean(CURRENT_INTEREST_PROPERTY, false)) {
                server.deregisterInterest();
                te.setStateValue(CURRENT_INTEREST_PROPERTY, null, false);
            }
        }

        // Allows the next prepared run to create the server again.
        canCreateServer = true;
    }

    private void setVSResourceName(TestExec te) {
        String bindAddress = configuration.getBindAddressUnparsed();

        setVSResourceName(
            ModuleVSE.resources.get("CTGListenStep.vs.resource.name", configuration.getListenPortUnparsed(),
                !StrUtil.isEmpty(bindAddress) ? bindAddress : ""),
            te);
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        configuration.writeSubXML(out);

        out.flush();
    }

    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String generateName() {
        String name = super.generateName();

        String port = configuration.getListenPortUnparsed();
        if (!StrUtil.isEmpty(port)) {
            name = ModuleVSE.resources.get("CTGListenStep.Label.CTG.Listener", port);
        }

        return name;
    }
}
