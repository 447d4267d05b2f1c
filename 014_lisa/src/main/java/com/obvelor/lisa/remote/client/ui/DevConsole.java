package com.obvelor.lisa.remote.client.ui;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.Bootstrap;
import com.obvelor.lisa.remote.client.dev.ConsoleFrame;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Lisa Dev Console for use in a development (non-production) environment
 */
public class DevConsole {

    public static final String SHORT_DATE_FORMAT = "yyyy-MM-dd HH:mm";        
    
    /**
     * main start method - parses args and launches the console
     * 
     * @param args
     * [-h | -help] - prints usage
     * [-v | -version] - prints version
     * [-u | -url <tcp or ssl url>] -  the url to the broker to launch/attach. Defaults to tcp://0.0.0.0:2009
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Both flags are set before the broker URL is read, so the default URL comes from the
        // dev-process settings.
        Bootstrap.setStandalone(true);
        JMSConnectionConstants.setDevProcess();
        String url = JMSConnectionConstants.getBrokerConnection();
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-h") || args[i].equals("-help")) {
                printUsage();
                System.exit(0);
                
            } else if (args[i].equals("-v") || args[i].equals("-version")) {
                System.out.println("Pathfinder Dev Console version: " + Agent.AGENT_VERSION);
                System.exit(0);
                
            } else if (args[i].equals("-u") || args[i].equals("-url")) {
                if ((i+1) < args.length) {
                    // Uses the next argument as the value and skips it in the loop.
                    url = args[++i];
                } else {
                    System.err.println(args[i] + " argument was not specified");
                    System.exit(1);
                }

            } else {
                System.err.println("Option '" + args[i] + "' is unknown/invalid.");
                System.exit(1);
            }
        }

        // A later -u overrides an earlier one; -h or -v exits at once, before any later argument
        // is checked.
        startConsole(url);
    }
    
    private static void printUsage() {
        System.out.println("Usage: 'DevConsole [options]' where options is one or more of:");
        System.out.println("-h, -help                                    : prints this message");
        System.out.println("-v, -version                                 : prints the Dev Console version");
        System.out.println("-u, -url <tcp or ssl url>                    : the url to the broker to launch/attach. Defaults to tcp://0.0.0.0:2009");
    }    
    
    public static void startConsole(String brokerUrl) throws Exception {
        // A null or empty URL keeps the connection already configured.
        if (brokerUrl != null && brokerUrl.length() != 0) {
            JMSConnectionConstants.setBrokerConnection(brokerUrl);
        }

        Bootstrap.setLAF();
        // set the console to display the transactions launched via the console by default
        Rules.addProperty("TRANSACTION_GLOBAL_CONSOLE", Boolean.toString(true));
        final ConsoleFrame cf = new ConsoleFrame();
        // Blocks until the frame is visible; closing it ends the whole JVM.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                cf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                cf.pack();
                cf.setVisible(true);
            }
        });
    }
}
