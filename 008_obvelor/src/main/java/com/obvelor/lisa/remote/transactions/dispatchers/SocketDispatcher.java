package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.analyzers.TransactionAnalyzer;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Dispatcher for capturing general socket activity (even on unsupported protocols) */
public class SocketDispatcher {

    /** Shared logger */
    private static final Log s_callLogger = Log.getLogger(SocketDispatcher.class.getName());
    
    
    /** SocketInputStream class to dispatch on */
    private static final String SIS = "java.net.SocketInputStream";
    /** SocketOutputStream class to dispatch on */
    private static final String SOS = "java.net.SocketOutputStream";
    /** Where the above have no socket field (NioSocketImpl, e.g. Java 17), a Socket's streams are its inner streams */
    private static final String SIS_NIO = "java.net.Socket$SocketInputStream";
    private static final String SOS_NIO = "java.net.Socket$SocketOutputStream";
    
    /** ServerSocket.accept() method */
    private static final String ACCEPT = "accept";
    /** read(byte[], int) instead of read() */
    private static final String READ = "read";
    /** SocketOutputStream has an internal socketWrite method */
    private static final String WRITE = "socketWrite";
    /** Socket's inner output stream writes through write(byte[], int, int) */
    private static final String WRITE_NIO = "write";
    /** Socket.bind() */
    private static final String BIND = "bind";
    /** Socket.connect() */
    private static final String CONNECT = "connect";
    /** close() */
    private static final String CLOSE = "close";
    
    
    /**
     * Mapping of accepted Server Side Sockets. Mapping is Socket->Boolean
     */
    private static final Map s_serverSideSockets = Collections.synchronizedMap(new WeakHashMap());
    
    /**
     * Mapping of active server port creation stack (Integer->String)
     */
    private static final Map s_serverSocketStacks = Collections.synchronizedMap(new HashMap());
    
    
    /**
     * All ports that are actually server ports and are currently listening
     */
    private static final Set s_serverPorts = Collections.synchronizedSet(new HashSet());
    
    
    
    
    /** Our socket input stream class */
    private static Class s_socketInputStreamClass;
    /** Our socket output stream class */
    private static Class s_socketOutputStreamClass;
    
    /** Reflection access to socket field of inputstream */
    private static Field s_socketInputStreamField;
    /** Reflection access to socket field of output stream */
    private static Field s_socketOutputStreamField;

    
    /** Total inbound bytes */
    private static long s_inbound = 0;
    /** Total outbound bytes */
    private static long s_outbound = 0;
    
    
    /** if we did the modifiable statics */
    private static boolean s_initialized = false;
    
    /** if we're debugging on a specific port, port number is in here */
    private static int s_debugPort = -1;
    
    
    /** if we're measuring the time spent in this dispatcher */
    private static boolean s_computeOverhead = false;
    
    // count invocations of pre and post methods.
    /** Number of invocations of the methodEnter call */
    private static long s_preInvocations = 0;

    /** Total time spent in methodEnter call, in nanoseconds */
    private static long s_totalPreTime = 0;
    
    /** Number of invocations of the methodExit call */
    private static long s_postInvocations = 0;

    /** Total time spent in methodExit call, in nanoseconds */
    private static long s_totalPostTime = 0;


    /** The port used by the IOOP ORB for IBM, to filter it as target port for discovery */
    private static int s_ibmIOOPPort = 0;
        
    
    
    
    /**
     * Do a priviledged initialization
     */
    private synchronized static void initialize() {
        // The guard runs inside a synchronized method, so the lookup happens once even if several
        // threads enter together; s_initialized is set even after failure, so it is never retried.
        if (!s_initialized) {
            // These only need to be obtained once, but they need
            // to be gotten as a privileged action, since we're
            // not on the boot classpath
            
            try {
            
                // The reflective lookup runs as a privileged action because this class is not on
                // the boot classpath.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() {
                        try {
                            try {
                            s_socketInputStreamClass = Class.forName(SIS);
                            s_socketOutputStreamClass = Class.forName(SOS);
                            
                            s_socketInputStreamField = s_socketInputStreamClass.getDeclaredField("socket");
                            s_socketOutputStreamField = s_socketOutputStreamClass.getDeclaredField("socket");
                            } catch (ReflectiveOperationException e) { // no such class or field: the socket is the inner stream's "parent"
                                s_socketInputStreamClass = Class.forName(SIS_NIO);
                                s_socketOutputStreamClass = Class.forName(SOS_NIO);
                                s_socketInputStreamField = s_socketInputStreamClass.getDeclaredField("parent");
                                s_socketOutputStreamField = s_socketOutputStreamClass.getDeclaredField("parent");
                            }
                        
                            s_socketInputStreamField.setAccessible(true);
                            s_socketOutputStreamField.setAccessible(true);
                        } catch (ClassNotFoundException cnfe) {
                            Log.getLogger().error("SocketDispatcher.initialize", cnfe);
                        } catch (NoSuchFieldException nsfe) {
                            Log.getLogger().error("SocketDispatcher.initialize", nsfe);
                        } catch (Throwable t) { // possibly java.lang.SecurityException
                            // Any other failure, such as a SecurityException, turns socket
                            // dispatching off for good, so later methodEnter and methodExit calls
                            // return at once.
                            Log.getLogger().error(t.getMessage() + ": Socket instrumentation will not be available...");
                            // Fail safe: turn socket dispatching off instead of propagating the error
                            Rules.dispatcher_sockets_disabled.set(true);
                        }
                        return null;
                    }
                });
                
            } catch (PrivilegedActionException e) {
                Log.getLogger().error("SocketDispatcher.initialize", e);
            }
            
            
            s_initialized = true;
        }
    }
    
    /**
     * Handle a method entry
     * @param src the object being dispatched on (the actual object for instance methods, null for static methods)
     * @param spec the passed in rule matcher spec (may be null)
     * @param clazz the class being dispatched on
     * @param method the method being dispatched on
     * @param signature the method signature
     * @param modifiers the method access modifiers
     * @param args the method arguments
     * @param ret the return value (null for methodEntry, passed in for methodExit)
     */
    public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
        // Both checks come before the overhead counters, so a deactivated or disabled dispatcher
        // adds nothing to the statistics.
        if (Agent.DEACTIVATED) return;
        if (Rules.dispatcher_sockets_disabled.get()) {
            return;
        }
        if (s_computeOverhead) s_preInvocations++;
        long start = ( s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0 );        
        
        // Prevent re-entrancy.
        boolean suspended = TransactionDispatcher.isDispatchingSuspended();
        
        try {        
            // Initialization comes before the interrupt check so the stream classes are resolved
            // before any comparison against them.
            initialize();
            
            // Fast fail
            if (TransactionDispatcher.isDispatchingInterrupted()) return;

            // Slower formatting
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("SocketDispatcher.methodEnter: " + clazz + "." + method + signature);
            }
            
            // Dispatching is suspended while this handler runs, so socket calls made by the
            // handler or the agent are not dispatched back here.
            TransactionDispatcher.suspendDispatching(true);
            
            // An exact class match is used, so subclasses of the socket output stream are not
            // handled; before initialization succeeds the class is null and never matches.
            if (src != null && src.getClass() == s_socketOutputStreamClass) {
                
                // If we're profiling bytes going out, do that here
                // otherwise, we will do nothing and let this disappear
                // into the night never to be heard from again
                if (TransactionDispatcher.isDispatchingStarted() && JMSAgentClient.isConnected() && Rules.socket_weight.get()>=4) {
                    if (WRITE.equals(method) || WRITE_NIO.equals(method)) {
                        // The socket field is read reflectively from the stream; null means
                        // reflection failed and the write is skipped.
                        Socket s = getSocket(s_socketOutputStreamField, src);
                        // Traffic on the broker port is skipped so the agent's own messaging is
                        // never counted or tracked as application traffic.
                        if (s != null && (s.getLocalPort() != JMSConnectionConstants.getBrokerPort() && s.getPort() != JMSConnectionConstants.getBrokerPort())) {
                            // Arguments follow socketWrite(byte[], int, int): buffer, offset,
                            // length; a different signature would fail these casts and land in the
                            // catch below.
                            byte[] bytes = (byte[]) args[0];
                            int offset = ((Integer) args[1]).intValue();
                            int length = ((Integer) args[2]).intValue();
                            processMessage(s, bytes, offset, length);
                            // Only positive lengths are added, so a zero-length write leaves the
                            // outbound total unchanged.
                            if (length > 0) s_outbound += length;
                            
                            // Exit point discovery runs only when enabled and when the minor
                            // version is above 4.
                            if (Rules.discover_exit_points.get() && VersionUtils.getMinorVersion() > 4) {
                                // if this is a server-side socket, then we ignore, if it's not a server side socket
                                // then it's outbound traffic
                                if (s_serverSideSockets.get(s) == null) {
                                    discoverExitPoints();
                                }
                            }
                            
                            if (s.getPort() == s_debugPort || s.getLocalPort() == s_debugPort) {
                                Log.getLogger().debug("[write][" + Thread.currentThread().getName() + "][" + s.getLocalPort() + " -> " + s.getPort() + "][" + SocketMessage.getLastSend().getBytesSent() + "]");
                            }
                        }
                    }
                }
                
                
            } else if (src instanceof Socket){
                if (CLOSE.equals(method)) {
                    // Closing a client socket removes its topology connection; removePortInUse
                    // returns early for ports that are listening server ports.
                    removePortInUse((Socket)src,false);
                }
            } else if (src instanceof ServerSocket) {
                if (BIND.equals(method)) {
                    // Bind is handled on entry, while the server socket is still unbound;
                    // addPortInUse checks isBound for this reason.
                    addPortInUse( (ServerSocket) src, (SocketAddress)args[0]);
                } else if (CLOSE.equals(method)) {
                    // Close is handled on entry, while the socket is still open, because
                    // removePortInUse does nothing once isClosed is true.
                    removePortInUse( (ServerSocket) src);
                }
            }
        } catch (Throwable t) {
            Log.getLogger().error("methodEnter: " + clazz + "." + method, t);
        } finally {
            // Turn off re-entrancy lock.
            TransactionDispatcher.suspendDispatching(suspended);
            // When overhead is off this adds zero, so the timer is only read when measuring.
            s_totalPreTime += (start != 0?TimerUtils.getThreadCpuTime()-start:0);
        }
    }
    
    /**
     * Handle a method exit
     * @param src the object being dispatched on (the actual object for instance methods, null for static methods)
     * @param spec the passed in rule matcher spec (may be null)
     * @param clazz the class being dispatched on
     * @param method the method being dispatched on
     * @param signature the method signature
     * @param modifiers the method access modifiers
     * @param args the method arguments
     * @param ret the return value (null for methodEntry, passed in for methodExit)
     */
    public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
        if (Agent.DEACTIVATED) return;
        if (Rules.dispatcher_sockets_disabled.get()) {
            return;
        }
        if (s_computeOverhead) s_postInvocations++;
        long start = ( s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0 );        
        
        // Prevent re-entrancy.
        boolean suspended = TransactionDispatcher.isDispatchingSuspended();        
        
        try {        
            initialize();
            
            // Fast fail
            if (TransactionDispatcher.isDispatchingInterrupted()) return;
            
            // Slower formatting
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("SocketDispatcher.methodExit: " + clazz + "." + method + signature);
            }
            
            TransactionDispatcher.suspendDispatching(true);
            
            if (src != null && src.getClass() == s_socketInputStreamClass) {
                
                // If we're profiling bytes coming in, do that here
                // otherwise, we will do nothing and let this disappear
                // into the night never to be heard from again
                if (TransactionDispatcher.isDispatchingStarted() && JMSAgentClient.isConnected() && Rules.socket_weight.get()>=4) {
                    if (READ.equals(method)) {
                        Socket s = getSocket(s_socketInputStreamField, src);
                        if (s != null && (s.getLocalPort() != JMSConnectionConstants.getBrokerPort() && s.getPort() != JMSConnectionConstants.getBrokerPort())) {
                            byte[] bytes = (byte[]) args[0];
                            int offset = ((Integer) args[1]).intValue();
                            // The return value of read is the byte count; it is -1 at end of
                            // stream, so only positive counts are handed on to unprocessMessage.
                            int read = ((Integer) ret).intValue();
                            if (read > 0) unprocessMessage(s, bytes, offset, read);
                            // As on the outbound path, only positive counts are added, so an end
                            // of stream does not take a byte off the total.
                            if (read > 0) s_inbound += read;
                            if (s.getLocalPort() == s_debugPort || s.getPort() == s_debugPort) {
                                Log.getLogger().debug("[read][" + Thread.currentThread().getName() + "][" + s.getLocalPort() + " -> " + s.getPort() + "][" + SocketMessage.getLastRecv().getBytesReceived() + "]");
                            }
                        }
                    }
                }
                
            } else if (src instanceof Socket) {
                if (BIND.equals(method) || CONNECT.equals(method)) {
                    addPortInUse((Socket) src,false);
                }
            } else if (src instanceof ServerSocket){
                // The accepted socket is only known after accept returns, which is why it is
                // handled on exit rather than entry.
                if (ret != null && ACCEPT.equals(method)) {
                    // The map is weak-keyed, so entries vanish once the accepted socket is no
                    // longer referenced elsewhere.
                    s_serverSideSockets.put(ret,Boolean.TRUE);
                    // The accepted socket is recorded as inbound: the remote peer becomes the
                    // source and this side the target.
                    addPortInUse((Socket) ret,true);
                }
            } else if (src instanceof SocketChannel) {
                // Only the single-argument connect(SocketAddress) form is tracked, and only when
                // the address is an InetSocketAddress.
                if (CONNECT.equals(method) && args.length == 1 &&
                        (args[0] instanceof InetSocketAddress)) {
                    SocketChannel sc = (SocketChannel)src;
                    addPortInUse(sc.socket(),false);                    
                }
            } else if (src instanceof ServerSocketChannel) {
                if (ret != null && ACCEPT.equals(method)) {
                    SocketChannel sc = (SocketChannel)ret;
                    addPortInUse(sc.socket(),true);
                }
            }
    
            if (VersionUtils.isIbm()) {
                if ("com.ibm.rmi.iiop.ORB".equals(spec) && "createBootstrapServer".equals(method)) {
                    // Remember the IBM IOOP port
                    {
                        // The first argument of createBootstrapServer is read as the port and kept
                        // for getIbmIOOPPort.
                        s_ibmIOOPPort = ((Integer)args[0]).intValue();
                    }
                }
                
                if ("com.ibm.ws.orbimpl.transport.WSTransport".equals(spec) && "createListener".equals(method)) {
                    {
                        ((Integer)args[0]).intValue();
                    }
                }
            }

        } catch (Throwable t) {
            Log.getLogger().error("methodExit: " + clazz + "." + method, t);
        } finally {
            // Turn off re-entrancy lock.
            TransactionDispatcher.suspendDispatching(suspended);
            s_totalPostTime += (start != 0?TimerUtils.getThreadCpuTime()-start:0);
        }
    }
    
    /**
     * Set the exit point discovery status
     * @param enable if true, exit points are discovered
     */
    public static void setDiscovery(boolean enable) {
        Rules.discover_exit_points.set(enable);
    }
    
    /**
     * Get the inbound byte count
     * @return the number of bytes
     */
    public static long getInboundBytes() {
        // Only positive read counts are added, so the clamp never changes the total.
        return Math.max(0,s_inbound);
    }
    
    /**
     * Get the outbound byte count
     * @return the number of bytes
     */
    public static long getOutboundBytes() {
        return Math.max(0,s_outbound);
    }
    
    /**
     * Reset the byte counts
     */
    public static void resetBytes() {
        // The counters are not synchronized, so concurrent updates during a reset may be lost.
        s_inbound = s_outbound = 0;
    }
    
    
    /**  
     * Get the debug port 
     * @return the port used for detailed debugging
     */
    public static int getDebugPort() {
        return s_debugPort;
    }
    
    /**
     * Set the debug port 
     * @param debugPort the port to use for detailed debugging
     */
    public static void setDebugPort(int debugPort) {
        s_debugPort = debugPort;
    }

    
    
    
    /**
     * Get the socket from the stream
     * @param streamField the field to use to access the socket from the stream
     * @param src the stream
     * @return the socket
     */
    private static Socket getSocket(Field streamField, Object src) {
        try {
            Socket s = (Socket)streamField.get(src);
            return s;
        } catch (IllegalAccessException e) {
            Log.getLogger().error("SocketDispatcher.getSocket", e);
            return null;
        }
    }
    
    
    /**
     * Process an outgoing message on a socket
     * @param s the socket
     * @param bytes the output bytes
     * @param offset the offset into the bytes
     * @param length the length of the segment to use
     */
    private static void processMessage(Socket s, byte[] bytes, int offset, int length) {
        SocketMessage msg = SocketMessage.getSend(s);
        msg.addBytesSent(bytes, offset, length);
    	// Keep the connection from timing out for the life of the socket
    	AgentTopology.keepConnectionAlive(msg.getLocal(),msg.getRemote());
    }
    
    /**
     * Process an incomming message on a socket
     * @param s the socket
     * @param bytes the bytes just read in
     * @param offset the offset into the bytes
     * @param read the number of bytes just read in
     */
    private static void unprocessMessage(Socket s, byte[] bytes, int offset, int read) {
        SocketMessage msg = SocketMessage.getRecv(s);
        msg.addBytesReceived(bytes,offset,read);
    	// Keep the connection from timing out for the life of the socket
    	AgentTopology.keepConnectionAlive(msg.getLocal(),msg.getRemote());
    }
    
    
    /**
     * Add a port in use
     * @param s the socket
     * @param inbound if this socket is on the server side or not
     */
    private static void addPortInUse(Socket s, boolean inbound) {
        String sourceAddress;
        int sourcePort;
        String targetAddress;
        int targetPort;
        sourceAddress = SocketUtils.normalizeIP(inbound?s.getInetAddress():s.getLocalAddress());
        sourcePort = inbound?s.getPort():s.getLocalPort();
        targetAddress = SocketUtils.normalizeIP(inbound?s.getLocalAddress():s.getInetAddress());
        targetPort = inbound?s.getLocalPort():s.getPort();
        // Unbound or unconnected sockets report port 0 or -1, so only connections with both ports
        // known are recorded.
        if (sourcePort > 0 && targetPort > 0) {
            if (sourcePort != JMSConnectionConstants.getBrokerPort() && targetPort != JMSConnectionConstants.getBrokerPort()) {
                int hint = TransactionDispatcher.getProtocolHint();
                // The local agent's id goes on the side that belongs to this process; 0 marks the
                // unknown remote side. Example: an accepted socket gives sourceGuid 0 and
                // targetGuid equal to the agent id.
                long sourceGuid = inbound?0:Agent.getInstance().getGuid();
                long targetGuid = inbound?Agent.getInstance().getGuid():0;
                AgentTopology.addConnection(sourceAddress+ ":" + sourcePort, targetAddress + ":" + targetPort, sourceGuid, targetGuid, hint);
            }
        }
    }
    
    /**
     * Remove a port
     * @param s the socket
     * @param inbound if this socket is on the server side or not
     */
    private static void removePortInUse(Socket s, boolean inbound) {
        
        String sourceAddress = SocketUtils.normalizeIP(inbound?s.getInetAddress():s.getLocalAddress());
        int sourcePort = inbound?s.getPort():s.getLocalPort();
        
        // do not call "remove()" on the server side but rather only on the client side
        if (s_serverPorts.contains(new Integer(sourcePort))) {
            return;
        }
        
        String targetAddress = SocketUtils.normalizeIP(inbound?s.getLocalAddress():s.getInetAddress());
        int targetPort = inbound?s.getLocalPort():s.getPort();
        // The send and receive state for the socket is cleared before its connection is removed.
        SocketMessage.clearPipe(s);
        if (sourcePort > 0) {
            AgentTopology.removeConnection(sourceAddress + ":" + sourcePort, targetAddress + ":" + targetPort);
        }
    }
    
    
    /**
     * Add a port in use for a server socket
     * @param ss the socket
     */
    private static void addPortInUse(ServerSocket ss, SocketAddress endpoint) {
        if (!ss.isBound() && ! ss.isClosed() && endpoint instanceof InetSocketAddress) {
            InetSocketAddress epoint = (InetSocketAddress)endpoint;
            if (!epoint.isUnresolved()) {
                String targetAddress = SocketUtils.normalizeIP(ss.getInetAddress());
                int targetPort = epoint.getPort();
                if (targetPort > 0) {
                    // keep track of active port numbers
                    s_serverPorts.add(new Integer(targetPort));
                    String stack = ThreadUtils.printStackTrace();
                    // The first three "at " frames are skipped, so the stored stack starts at the
                    // third frame line. Example: with frames A, B, C, D the kept text begins at
                    // "at C".
                    int idx = stack.indexOf("at ");
                    if (idx > -1) {
                        idx = stack.indexOf("at ", idx+1);
                    }
                    if (idx > -1) {
                        idx = stack.indexOf("at ", idx+1);
                    }
                    if (idx > -1) {
                        stack = stack.substring(idx);
                    }
                    s_serverSocketStacks.put(new Integer(targetPort), stack);
                    AgentTopology.addConnection("0.0.0.0:0", targetAddress + ":"  + targetPort, 0, Agent.getInstance().getGuid(), 0);
                }
            }
        }
    }
    
    /**
     * Remove a server side socket
     * @param ss the socket
     */
    private static void removePortInUse(ServerSocket ss) {
        if (!ss.isClosed()) {
            String targetAddress = SocketUtils.normalizeIP(ss.getInetAddress());
            int targetPort = ss.getLocalPort();
            if (targetPort > 0) {
                // keep track of active port numbers
                s_serverPorts.remove(new Integer(targetPort));
                s_serverSocketStacks.remove(new Integer(targetPort));
                // This source string must match the one used in addPortInUse(ServerSocket,
                // SocketAddress) for the removal to find the entry.
                AgentTopology.removeConnection("0.0.0.0:0", targetAddress + ":" + targetPort);
            }
        }
    }
    
    
    /**
     * See if the socket is a server socket
     * @param s the socket
     * @return true if is the socket for a ServerSocket.accept()
     */
    public static boolean isServerSocket(Socket s) {
        // Only sockets returned from ServerSocket.accept are in this map; sockets accepted through
        // ServerSocketChannel are not added.
        return s_serverSideSockets.containsKey(s);
    }
    
    /**
     * Get the map of server side sockets
     * @return the map of server side sockets
     */
    public static Map getServerSideSockets() {
        // The live synchronized map is returned, so callers who iterate over it must lock on it.
        return s_serverSideSockets;
    }
    
    /**
     * @return Low level listening ports
     */
    public static Set getActiveListeningPorts() {
        synchronized (s_serverPorts) {
            // A copy is returned under the set's lock, so callers can iterate without holding it.
            return new HashSet(s_serverPorts);
        }
    }
    
    /**
     * @return Port creation stacks
     */
    public static Map getPortCreationStacks() {
        synchronized (s_serverSocketStacks) {
            return new HashMap(s_serverSocketStacks);
        }
    }
    
    /**
     * Enable/disable discover mode (for exit points)
     * @param enable enable discover of not
     */
    public static void enableDiscovery(boolean enable) {
        Rules.discover_exit_points.set(enable);
    }
    
    /**
     * Disable sockets dispatcher
     * @param disabled Disable?
     */
    public static void setDisabled(boolean disabled) {
        Rules.dispatcher_sockets_disabled.set(disabled);
    }

    
    /**
     * Add the first non-framework frame of the current stack as an exit point
     */
    private static void discoverExitPoints() {
        
        // Once an exit point has been recorded for the current code, later writes do not add it
        // again.
        if (TransactionAnalyzer.isInExitCode()) {
            return;
        }
        
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The first frame that is not a framework class is taken as the exit point, matched on any
        // signature.
        for (int i=0;i<st.length; i++) {
            if (!ClassUtils.isFrameworkClass(st[i].getClassName())) {
                TransactionAnalyzer.addExitPoint(new MethodInfo(st[i].getClassName(), st[i].getMethodName(), "*"), 0);
                TransactionAnalyzer.setInExitCode(true);
                return;
            }
        }
        
        // If every frame is a framework class, the in-exit-code flag is still set so the stack is
        // not walked again.
        TransactionAnalyzer.setInExitCode(true);
    }
    
    
    /**
     * Set if we're computing overhead or not
     * @param computeOverhead compute?
     */
    public static void setComputeOverhead(boolean computeOverhead) {
        s_computeOverhead = computeOverhead;
    }
    
    /**
     * @return number of nanoseconds in post
     */
    public static long getTotalPostTime() {
        return s_totalPostTime;
    }
    
    /**
     * @return the number of times a post method was invoked
     */
    public static long getPostInvocations() {
        return s_postInvocations;
    }
    
    /**
     * @return number of nanoseconds in pre
     */
    public static long getTotalPreTime() {
        return s_totalPreTime;
    }
    
    /**
     * @return the number of times a pre method was invoked
     */
    public static long getPreInvocations() {
        return s_preInvocations;
    }
    
    /**
     * Reset overhead
     */
    public static void resetOverhead() {
        s_preInvocations = s_totalPreTime
                = s_postInvocations = s_totalPostTime = 0;
    }

    
    /**
     * @return Overhead information
     */
    public static OverheadStats getOverhead() {
        OverheadStats stat = new OverheadStats();
        stat.PreInvocationCount = s_preInvocations;
        stat.PostInvocationCount = s_postInvocations;

        // Each call reads the CPU timer twice, so twice that cost per invocation is taken off.
        // Example: 1000 calls with 50 ns timer overhead removes 100000 ns; the result is clamped
        // at zero.
        stat.PreInvocationTime = Math.max(0,s_totalPreTime - (2 * s_preInvocations *
            TimerUtils.getThreadCpuTimeOverhead()));
        stat.PostInvocationTime = Math.max(0,s_totalPostTime - (2 * s_postInvocations *
            TimerUtils.getThreadCpuTimeOverhead()));
        return stat;
    }
    
    
    /**
     * @return the port used by the IOOP orb to filter as target dispatcher port for discovery
     */
    public static int getIbmIOOPPort()
    {
        return s_ibmIOOPPort;
    }
}
