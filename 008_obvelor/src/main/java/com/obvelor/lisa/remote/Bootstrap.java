package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;

import javax.swing.UIManager;

/**
 * Start of the agent and of the developer console.
 * <p>
 * <code>Bootstrap [-u|-url brokerUrl] [-n|-name agentName] mainClass [args...]</code> starts the agent
 * and then runs the main class with the remaining arguments. In developer or standalone mode the
 * options are read and a broker is started in this process unless one answers at the broker URL.
 */
public class Bootstrap {

    private static final int DEFAULT_PORT = 2009;
    private static final int CONNECT_TIMEOUT = 2000;

    private static boolean s_dev = false;
    private static boolean s_standalone = false;

    public static void setDev(boolean dev) {
        s_dev = dev;
    }

    public static boolean isDev() {
        return s_dev;
    }

    public static void setStandalone(boolean standalone) {
        s_standalone = standalone;
    }

    public static boolean isStandalone() {
        return s_standalone;
    }

    /** Uses the platform look and feel; failures keep the default one. */
    public static void setLAF() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable t) {
            // keep the default look and feel
        }
    }

    /** @return the URL of the broker this process connects to */
    public static String figureUrl() {
        return JMSConnectionConstants.getBrokerConnection();
    }

    /**
     * @param url broker url, such as tcp://localhost:2009; a wildcard host is looked for on this machine
     * @return true if a broker accepts connections at the url
     */
    public static boolean checkForBroker(String url) {
        if (url == null || url.trim().length() == 0) {
            url = JMSConnectionConstants.getBrokerConnection();
        }
        url = url.trim();
        if (url.indexOf("://") < 0) {
            url = "tcp://" + url;
        }
        int q = url.indexOf('?');
        String host;
        int port;
        try {
            URI uri = new URI(q < 0 ? url : url.substring(0, q));
            host = uri.getHost();
            port = uri.getPort();
        } catch (Exception e) {
            return false;
        }
        if (host == null || "0.0.0.0".equals(host)) {
            host = "localhost";
        }
        if (port < 0) {
            port = DEFAULT_PORT;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Starts a broker in this process.
     * @param url broker url, such as tcp://0.0.0.0:2009
     * @param sink database sink driver::url::user::password, or null for the default
     */
    public static void startBroker(String url, String sink) throws Exception {
        BrokerMarker.startBroker(url, sink);
    }

    public static void main(String[] args) throws Exception {
        String url = null;
        String name = null;
        int i = 0;
        for (; i < args.length; i++) {
            if ((args[i].equals("-u") || args[i].equals("-url")) && i + 1 < args.length) {
                url = args[++i];
            } else if ((args[i].equals("-n") || args[i].equals("-name")) && i + 1 < args.length) {
                name = args[++i];
            } else {
                break;
            }
        }
        if (url != null && url.length() != 0) {
            JMSConnectionConstants.setBrokerConnection(url);
        }

        if (s_dev || s_standalone) {
            JMSConnectionConstants.setDevProcess();
            setLAF();
            String broker = figureUrl();
            if (!checkForBroker(broker)) {
                JMSConnectionConstants.setBrokerProcess();
                startBroker(broker, null);
            }
            return;
        }

        if (i >= args.length) {
            System.err.println("Usage: Bootstrap [-u|-url brokerUrl] [-n|-name agentName] mainClass [args...]");
            return;
        }

        Agent.getInstance().start(name, null, JMSConnectionConstants.getBrokerConnection());

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        Class<?> mainClass = Class.forName(args[i], true, cl);
        Method main = mainClass.getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) Arrays.copyOfRange(args, i + 1, args.length));
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }
}
