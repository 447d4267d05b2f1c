/*
 * Command-line entry point that picks a broker URL and opens the console window. main marks the
 * process standalone and as a dev process before reading the default broker URL, then parses the
 * options. It hands the URL to startConsole, which applies it, sets the global console rule and
 * shows the frame on the Swing event thread.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.AgentVersion;
import com.obvelor.lisa.remote.Bootstrap;
import com.obvelor.lisa.remote.devconsole.ConsoleFrame;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DevConsole  {

	public static final String copyrightNotice = "Copyright 2012-2013 Acme Software, Inc.  All rights reserved";
	public static final String SHORT_DATE_FORMAT="yyyy-MM-dd HH:mm";
	
	public static void main(String[] args) throws Exception{
		
		Bootstrap.setStandalone(true);
		JMSConnectionConstants.setDevProcess();
		String url = JMSConnectionConstants.getBrokerConnection();
		int i=0;
		// Help and version print and exit with status 0, and -u consumes the next argument as the
		// URL. A missing URL value or any unknown option exits with status 1.
		for (i=0;i<args.length; i++){
			if (args[i].equals("-h") || args[i].equals("-help")){
				printUsage();
				System.exit(0);
			} else if (args[i].equals("-v") || args[i].equals("-version")){
				System.out.println("Pathfinder Dev Console version: "+AgentVersion.getAgentVersion());
				System.exit(0);
			} else if (args[i].equals("-u") || args[i].equals("-url")){
				if (i+1 < args.length){
					url = args[++i];
				} else {
					System.err.println(args[i]+" argument was not specified");
					System.exit(1);
				}
			} else {
				System.err.println("Option '"+args[i]+"' is unknown/invalid.");
				System.exit(1);
			}
		}
		startConsole(url);
	}
	
	private static void printUsage (){
		System.out.println("Usage: 'DevConsole [options]' where options is one or more of:");
		System.out.println("-h, -help                                    : prints this message");
		System.out.println("-v, -version                                 : prints the Dev Console version");
		System.out.println("-u, -url <tcp or ssl url>                    : the url to the broker to launch/attach. Defaults to tcp://0.0.0.0:2009");
	}	

	public static void startConsole (String brokerUrl) throws Exception
	{
    	// A null or empty URL leaves the already configured broker connection in place.
    	if (brokerUrl != null && brokerUrl.length() != 0)
    	{
    		JMSConnectionConstants.setBrokerConnection (brokerUrl);
    	}

    	Rules.transaction_global_console.set(true);
    	final ConsoleFrame cf = new ConsoleFrame();
    	
    	// invokeAndWait blocks until the frame is packed and shown, and closing the frame exits
    	// the JVM.
    	SwingUtilities.invokeAndWait (new Runnable()
    	{
    		public void run()
    		{
    			cf.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
    			cf.pack();
    			cf.setVisible(true);
    		}
    	});
	}
}
