/*
 * Runs a singleton agent that sits between CPIC clients and the real programs. run builds a client
 * proxy and a server proxy and switches to passthrough. It then tries to register with the
 * registry and subscribe to a remote VSE message server, whose reply may change the mode, starts
 * both proxies on daemon threads, and blocks on a latch until shutDown. Messages reach members
 * through the synchronized publish methods, which fan out over the shared clients and servers
 * lists. setMode decides who sits in those lists: the client proxy in passthrough, the client
 * proxy plus the recorder in record, and the playback client in place of the client proxy in
 * playback.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.net.ActiveMQFactory;
import com.obvelor.lisa.net.JMSConnectionFactory;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.remote.VSEAgent;
import com.obvelor.lisa.vse.remote.VSEAgentClient;
import com.obvelor.lisa.vse.remote.VSEAgentMode;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Controller starts the client side and server side proxies that carry CPIC messages.
 * In "passthrough" mode it only passes them on. In "record" mode it passes
 * them through to the actual programs and records all the interactions. It can run in "playback"
 * mode, replying to the client from the VSE service instead of the real program.
 * <p/>
 * Further clients and servers can be attached by implementing APPCClient and APPCServer.
 */
public class APPCAgentController extends LisaServerObjectImpl implements VSEAgent, Runnable {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";
    private static final String START_REMOTE_SERVER_METHOD = "startRemoteServer";
    private static final Logger log = LoggerFactory.getLogger(APPCAgentController.class);

    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
     * a controller.
     */
    private static APPCAgentController instance;
    /**
     * Built by getEndpoint from the live destination property on first use, unless setEndpoint
     * supplies one earlier.
     */
    private CPICEndpoint destinationEndpoint = null;
    private final AtomicBoolean keepRunning = new AtomicBoolean(true);
    /**
     * Starts with a count of zero, so awaiting it returns at once until run replaces it with a
     * one-count latch that shutDown releases.
     */
    private CountDownLatch runningLatch = new CountDownLatch(0);
    private ServiceName agentServiceName = null;
    /**
     * Null until the first setMode, which is why disable accepts null and does nothing for it.
     */
    private VSEAgentMode currentMode = null;
    private TestRegistry testRegistry;
    /**
     * Created on the first switch into record mode and added to both the servers and the clients
     * lists, so it must implement both interfaces.
     */
    private VSERecorderClient agentRecorder = null;
    /**
     * Keyed by the resolved VSE service name and filled by subscribe or setVSERemoteMessageServer;
     * the recorder and playback client are created from this map.
     */
    private Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers = new ConcurrentHashMap<>();
    private CPICClientProxy clientProxy = null;
    private CPICServerProxy serverProxy = null;
    private VSEPlaybackClient vsePlaybackClient = null;
    /**
     * Lists are plain LinkedLists and are mutated by add methods without locking, while mode
     * changes and publish methods use them under the instance lock.
     */
    private final List<APPCServer> servers = new LinkedList<APPCServer>();
    private final List<APPCClient> clients = new LinkedList<APPCClient>();
    private VSEAgentClient vseAgentClient;

    /**
     * Gets an instance of the APPCAgentController.
     *
     * @return APPCAgentController
     */
    public static synchronized APPCAgentController getInstance() {
        // The static lock makes concurrent first calls agree on a single controller.
        if (instance == null) {
            instance = new APPCAgentController();
        }
        return instance;
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Swapping in a one-count latch makes waitForShutdown block until shutDown counts it down.
        runningLatch = new CountDownLatch(1);

        // The proxies must exist before setMode, because startPassthrough adds the client proxy to
        // clients; the server proxy enters servers here and no mode method removes it.
        createAgentClientServer();

        // currentMode is still null, so disable does nothing and only startPassthrough runs; this
        // mode stays in force if the VSE setup below fails.
        setMode(VSEAgentMode.PASSTHROUGH);

        try {
            // Registration can end in a mode sent back by the VSE service, so the mode may already
            // have changed when the threads start.
            initVseAgent();
        } catch (IOException e) {
            log.warn("Error in initializing APPC agent - VSE communication. " +
                    "The agent will operate in passthrough mode.", e);
        }
        // The proxy threads are daemons, so they never keep the JVM alive on their own.
        startClientServerThreads();

        // block until shutdown is called
        waitForShutdown();

        log.info("Agent Controller shut down.");
        // Ends the JVM, including the daemon proxy threads, once waitForShutdown has told every
        // member to stop.
        System.exit(0);

    }

    /**
     * Starts threads on the proxies that run's createAgentClientServer builds, without
     * registration or the blocking wait.
     */
    public void startController() {
        startClientServerThreads();

    }

    /**
     * Shuts down each current member, but leaves the latch alone, so a thread blocked in run keeps
     * waiting.
     */
    public void stopController() {
        if (log.isDebugEnabled()) {
            log.debug("stopController entered, shutting down {} clients and {} servers.", clients.size(),
                    servers.size());
        }
        for (final APPCClient client : clients) {
            if (log.isDebugEnabled()) {
                log.debug("Calling shutdown on client {}", client.getClass().getName());
            }
            client.shutDown();
        }
        for (final APPCServer server : servers) {
            if (log.isDebugEnabled()) {
                log.debug("Calling shutdown on server {}", server.getClass().getName());
            }
            server.shutDown();
        }
    }

    /**
     * An interrupt is only logged, and the members are shut down just as after a normal release.
     */
    private void waitForShutdown() {
        log.debug("waitForShutdown entered");
        try {
            // blocks until shutdown
            runningLatch.await();
        } catch (InterruptedException e) {
            log.error("controller interrupted", e);
        }
        // Shutdown is true, so lets tell everyone...
        for (final APPCServer server : servers) {
            server.shutDown();
        }
        for (final APPCClient client : clients) {
            client.shutDown();
        }

        // notify the vse service unless in passthrough mode
        sendShutdownMessageToVseService();
    }

    private void sendShutdownMessageToVseService() {
        // The VSE side is told only when an agent client exists, which getClient creates during
        // registration, and the mode is not passthrough; after a failed lookup the mode stays
        // passthrough and nothing is sent.
        if (vseAgentClient != null && (currentMode != VSEAgentMode.PASSTHROUGH)) {
            for (String remoteServerName : remoteMessageServers.keySet()) {
                try {
                    remoteMessageServers.get(remoteServerName).shutdownAgent(vseAgentClient);
                    log.debug("sent shutdown message to {}", remoteServerName);
                } catch (RemoteException e) {
                    log.warn("Error in sending shutdownAgent message to " + remoteServerName, e);
                }
            }
        }
    }

    private void initVseAgent() throws IOException {
        // The registry URL is read from the LISA property whose name AppcAgentProperties supplies.
        String registryURL = TestExec.lookupLisaPropsValue(AppcAgentProperties.getRegistryValue());
        // The order matters: the registry URL and agent registration come first, and the test
        // registry must be set before subscribe uses it.
        registerAgentService(registryURL);
        initTestRegistry(registryURL);
        // subscribe to the remote message service
        lookupAndSubscribeVseService();

    }

    private void lookupAndSubscribeVseService() throws RemoteException {
        // For a destination named X the name is X_VSE_SERVICE, which is then resolved through the
        // LISA properties before lookup.
        String vseServiceName = getVseServiceName();
        vseServiceName = TestExec.lookupLisaPropsValue(vseServiceName);
        subscribe(vseServiceName);

        // The map is empty when subscribe found nothing, so no mode is requested and passthrough
        // remains.
        if (remoteMessageServers.size() > 0) {
            for (VSERemoteMessageServer<CPICMessage> remoteMessageServer : remoteMessageServers.values()) {
                // Each server's reply is applied in turn, so with several servers the last
                // non-null mode wins.
                VSEAgentMode receivedMode = remoteMessageServer.registerAgent(getClient());
                if (receivedMode != null) {
                    setMode(receivedMode);
                } else {
                    log.error("Did not get back any mode from VSE service. Continuing passthrough.");
                }

            }
        }
    }

    private void registerAgentService(String registryURL) throws RemoteException {
        NetConstants.setRegistryUrl(registryURL);
        // Create a name for the Agent
        int appcAgentPort = AppcAgentProperties.getAgentPortValue();
        String agentServiceValue = AppcAgentProperties.getAgentServiceValue();
        // Host name, configured port and service value form the agent's identity, which getName,
        // getServiceName, serviceStatus and getClient later use.
        agentServiceName = new ServiceName(NetConstants.getOurHostName(), appcAgentPort, agentServiceValue);
        NetConstants.setOurPrimaryName(agentServiceName);
        register();
    }

    @Override
    public void register() throws RemoteException {
        try {
            // The JMS factory class comes from the lisa.net.impl system property, defaulting to
            // the ActiveMQ factory, and is loaded through TestRegistryProvider's class loader.
            String cls = System.getProperty("lisa.net.impl", ActiveMQFactory.class.getName());
            Class<?> clz = Class.forName(cls, true, TestRegistryProvider.class.getClassLoader());
            final JMSConnectionFactory factory = (JMSConnectionFactory) clz.newInstance();

            // The method is reached by reflection and opened with setAccessible; invoking it with
            // a null target requires it to be static.
            Method startRemoteServerMethod = ServerRequestHandler.class
                    .getDeclaredMethod(START_REMOTE_SERVER_METHOD, JMSConnectionFactory.class);
            startRemoteServerMethod.setAccessible(true);

            startRemoteServerMethod.invoke(null, factory);
        } catch (Exception e) {
            // Any reflection or instantiation failure is rethrown as a RemoteException, so
            // super.register is then skipped.
            throw new RemoteException("Could not start remote server", e);
        }
        // Reached only after the remote server started without an exception.
        super.register();

    }

    /**
     * Shutdown the controller.
     */
    public void shutDown() {
        log.info("Shutting down controller");
        // Releases the latch that run is blocked on, which leads to member shutdown and the
        // process exit.
        runningLatch.countDown();
    }

    /**
     * Add a new client to the controller.
     *
     * @param client APPCClient
     */
    public void addClient(APPCClient client) {
        clients.add(client);
    }

    /**
     * Add a new server to the controller.
     *
     * @param server APPCServer
     */
    public void addServer(APPCServer server) {

        servers.add(server);
    }

    private void createAgentClientServer() {
        // getEndpoint builds the endpoint from the live destination if setEndpoint was not called
        // earlier.
        clientProxy = new CPICClientProxy(getEndpoint());
        serverProxy = new CPICServerProxy();
        servers.add(serverProxy);
    }

    private void startClientServerThreads() {
        Thread tClient = new Thread(clientProxy, "AgentClient");
        tClient.setDaemon(true);
        tClient.start();

        Thread tServer = new Thread(serverProxy, "AgentServer");
        tServer.setDaemon(true);
        tServer.start();
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private APPCAgentController() {
    }

    protected void initTestRegistry(String url) throws IOException {
        testRegistry = TestRegistryProvider.getTestRegistry(url);
    }

    /**
     * Gets the destination endpoint, creating it from the live destination on first use.
     *
     * @return CPICEndpoint
     */
    public CPICEndpoint getEndpoint() {
        if (destinationEndpoint == null) {
            destinationEndpoint = CPICEndpoint.create(AppcAgentProperties.getLiveDestination());
        }
        return destinationEndpoint;
    }

    /**
     * Create the to VSE Service name from the destination name by appending "_VSE_SERVICE".
     *
     * @return String
     */
    private String getVseServiceName() {
        return getEndpoint().getDestinationName() + "_VSE_SERVICE";
    }

    /**
     * Set the endpoint for this controller.
     *
     * @param endpoint CPICEndpoint
     */
    public void setEndpoint(CPICEndpoint endpoint) {
        destinationEndpoint = endpoint;
    }

    /**
     * Publish a message to the clients.
     *
     * @param message CPICMessage
     */
    public synchronized void addToClientQueue(final CPICMessage message) {
        // Synchronized so a fan-out never runs while setMode is rewriting the clients list.
        publishToClients(message);
    }

    /**
     * Publish a Status message to the clients.
     *
     * @param message CPICMessage
     */
    public synchronized void publishStatusControlRequest(final CPICMessage message) {
        // Passthrough queues to the client proxy, and record also gives the message to the
        // recorder; every other mode, playback included, hands it only to the playback client, so
        // the real program never sees it.
        if (currentMode == VSEAgentMode.PASSTHROUGH) {
            clientProxy.queueStatusControlMessage(message);
        } else if (currentMode == VSEAgentMode.RECORD) {
            clientProxy.queueStatusControlMessage(message);
            agentRecorder.process(message);
        } else {
            // playback
            vsePlaybackClient.process(message);
        }
    }

    /**
     * Publish a Status message to the server.
     *
     * @param message CPICMessage
     */
    public synchronized void publishStatusControlResponse(final CPICMessage message) {
        // Responses are recorded only in record mode, but every mode queues them to the server
        // proxy.
        if (currentMode == VSEAgentMode.RECORD) {
            agentRecorder.process(message);
        }
        serverProxy.queueStatusControlMessage(message);
    }

    private void publishToClients(final CPICMessage message) {
        if (log.isDebugEnabled()) {
            log.debug("publishing to {} clients.", clients.size());
        }
        // Members are called in list order; after a switch from passthrough to record the list is
        // recorder then client proxy, so the recorder sees each message first.
        for (final APPCClient client : clients) {
            client.process(message);
        }

    }

    /**
     * publish a message to the servers.
     *
     * @param message CPICMessage
     */
    public synchronized void addToServerQueue(final CPICMessage message) {
        publishToServers(message);
    }

    private void publishToServers(final CPICMessage message) {
        if (log.isDebugEnabled()) {
            log.debug("publishing to {} servers.", servers.size());
        }
        // The server proxy is always first, because it is added in createAgentClientServer before
        // any mode change can add the recorder.
        for (final APPCServer server : servers) {
            server.process(message);
        }
    }

    private VSERecorderClient getRecorder() {
        if (agentRecorder == null) {
            // Created once from the remote servers map on the first switch into record mode and
            // reused afterwards.
            agentRecorder = VSERecorderClient.create(remoteMessageServers);
        }
        return agentRecorder;
    }

    public VSEPlaybackClient getPlaybackClient() {
        if (vsePlaybackClient == null) {
            vsePlaybackClient = VSEPlaybackClient.create(remoteMessageServers);
        }
        return vsePlaybackClient;
    }

    /**
     * reset all clients and servers.
     */
    public void reset() {
        if (log.isDebugEnabled()) {
            log.debug("Resetting {} clients and {} servers.", clients.size(), servers.size());
        }
        // Unlike the publish methods, this iterates without the instance lock.
        for (final APPCClient client : clients) {
            client.reset();
        }
        for (final APPCServer server : servers) {
            server.reset();
        }
    }

    @Override
    public String getName() throws RemoteException {

        // agentServiceName is set only by registerAgentService, so this needs initVseAgent to have
        // got that far.
        return agentServiceName.getName();
    }

    @Override
    public synchronized void setMode(VSEAgentMode mode) {
        log.debug("currentMode:setMode {}:{}", currentMode, mode);
        // Skipping an unchanged mode keeps a repeated call from adding the recorder or the
        // playback client to the lists a second time.
        if (currentMode == mode) {
            return;
        }
        // The old mode's members are removed before the new mode's are added; RemoteExceptions
        // from either step are dropped inside disable and enable.
        disable(currentMode);
        currentMode = mode;
        enable(currentMode);
    }

    private void disable(final VSEAgentMode currentAgentMode) {
        if (currentAgentMode == null) {
            return;
        }
        switch (currentAgentMode) {
            case RECORD:
                try {
                    stopRecording();
                } catch (RemoteException e) {
                    // Ignore
                }
                break;
            case PLAYBACK:
                try {
                    stopPlayback();
                } catch (RemoteException e) {
                    // Ignore
                }
                break;
            case PASSTHROUGH:
                stopPassthrough();
                break;
            default:
                break;
        }
    }

    private void enable(final VSEAgentMode currentAgentMode) {
        switch (currentAgentMode) {
            case RECORD:
                try {
                    startRecording();
                } catch (RemoteException e) {
                    // Ignore
                }
                break;
            case PLAYBACK:
                try {
                    startPlayback();
                } catch (RemoteException e) {
                    // Ignore
                }
                break;
            case PASSTHROUGH:
                startPassthrough();
                break;
            default:
                break;
        }
    }

    public void startRecording() throws RemoteException {
        log.debug("start recording");
        // The same recorder instance goes into both lists, so it sees traffic toward the program
        // and back.
        servers.add(getRecorder());
        clients.add(getRecorder());
        // stopPassthrough has just removed the client proxy, so it is re-added here; the contains
        // check prevents a duplicate.
        if (clientProxy != null && !clients.contains(clientProxy)) {
            clients.add(clientProxy);
        }
    }

    public void stopRecording() throws RemoteException {
        log.debug("stop recording");
        if (agentRecorder != null) {
            servers.remove(agentRecorder);
            clients.remove(agentRecorder);
        }
    }

    public void startPlayback() throws RemoteException {
        log.debug("start playback");
        clients.add(getPlaybackClient());
        // Without the client proxy, messages bound for the program go only to the playback client.
        if (clientProxy != null && clients.contains(clientProxy)) {
            clients.remove(clientProxy);
        } else {
            log.debug("clientProxy not found");
        }
    }

    public void stopPlayback() throws RemoteException {
        log.debug("stop playback is removing vsePaybackClient");
        // LinkedList.remove returns false without error when the element is absent or null, as
        // before the playback client exists.
        clients.remove(vsePlaybackClient);
    }

    private void startPassthrough() {
        log.debug("start passthrough is adding clientProxy");
        // The contains check keeps the client proxy from being listed twice.
        if (!clients.contains(clientProxy)) {
            clients.add(clientProxy);
        }
    }

    private void stopPassthrough() {
        log.debug("stop passthrough is removing clientProxy");
        clients.remove(clientProxy);
    }

    private void subscribe(String remoteMessageServerName) throws RemoteException {
        VSERemoteMessageServer<CPICMessage> remoteMessageServer = null;
        long startTime = System.currentTimeMillis();

        // Looks up repeatedly, sleeping between tries, until a server is found or the total lookup
        // time has passed. With a 10000 ms total and a 2000 ms wait, about five lookups run. The
        // sleep still runs once after a successful lookup, and an interrupt during it is logged
        // while the loop goes on.
        while (remoteMessageServer == null) {
            if ((System.currentTimeMillis() - startTime) < AppcAgentProperties.TOTAL_LOOKUP_TIME_MILLIS) {
                remoteMessageServer = testRegistry.getVSERemoteMessageServer(remoteMessageServerName);
            } else {
                break;
            }
            // try to lookup for 2 seconds
            try {
                Thread.sleep(AppcAgentProperties.LOOKUP_REMOTE_SERVER_WAIT_TIME_MILLIS);
            } catch (InterruptedException e) {
                log.warn("Interrupted lookup for remote message server");
            }
        }

        // When nothing is found the map stays empty, and the agent keeps passthrough.
        if (remoteMessageServer != null) {
            log.info("Found RemoteMessageServer for {} ", remoteMessageServerName);
            remoteMessageServers.put(remoteMessageServerName, remoteMessageServer);
        } else {
            log.warn("No RemoteMessageServer for {} found." +
                    "The agent will operate in passthru mode.", remoteMessageServerName);
        }
    }

    public void setVSERemoteMessageServer(String remoteMessageServerName,
                                          VSERemoteMessageServer<CPICMessage> remoteMessageServer) {
        // Lets a caller supply a server without the registry lookup.
        remoteMessageServers.put(remoteMessageServerName, remoteMessageServer);
    }

    public void serviceStop() throws RemoteException {
        // Releasing the latch lets run finish shutting down, and it ends the JVM.
        shutDown();

    }

    public void serviceReset() throws RemoteException {
        reset();

    }

    public String serviceStatus() throws RemoteException {

        // A registered agent in record mode reports its name followed by " Recording ".
        return agentServiceName.getName() + getCurrentModeString();
    }

    private String getCurrentModeString() {
        switch (currentMode) {
            case RECORD:
                return " Recording ";
            case PLAYBACK:
                return " Playback ";
            case PASSTHROUGH:
                return " Passthrough ";
            default:
                return " Passthrough ";
        }
    }

    public ServiceName getRegistry() throws RemoteException {
        // Null until initTestRegistry has run.
        return testRegistry == null ? null : testRegistry.getServiceName();
    }

    public ServiceName getServiceName() throws RemoteException {
        return agentServiceName;
    }

    public boolean monitorAlert() throws Exception {
        return false;
    }

    @Override
    public VSEAgentClient getClient() throws RemoteException {
        if (vseAgentClient == null) {
            // Created once from the agent's service name, so registration must have set that name
            // first.
            vseAgentClient = new VSEAgentClient(getServiceName());
        }
        return vseAgentClient;
    }

    /**
     * Release the "wait'er" to allow the next client request to be made.
     */
    public void requestSent() {
        log.debug("requestSent");
        // Releases the server proxy's waitForDelivery.
        serverProxy.messageSent();
    }

    /**
     * Release the "wait'er" to allow the next server response to be made.
     */
    public void responseSent() {
        log.debug("responseSent");
        // Skipped in playback, where messages bound for the program go to the playback client
        // instead of the client proxy.
        if (currentMode != VSEAgentMode.PLAYBACK) {
            clientProxy.messageSent();
        }
    }

    /**
     * Start the AppcAgent.
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        // With no path, this code does not configure log4j.
        Path logFilePath = AppcAgentProperties.getAgentLogPropertyFilePath();
        if (logFilePath != null) {
            System.out.println("Configuring logging using " + logFilePath.toString());
            PropertyConfigurator.configure(logFilePath.toString());
        }
        // run blocks until shutdown, so it gets its own non-daemon thread, which keeps the JVM
        // alive until System.exit.
        new Thread(APPCAgentController.getInstance(), "APPCAgentController").start();
    }

}
