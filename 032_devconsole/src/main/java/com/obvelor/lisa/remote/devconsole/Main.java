/*
 * Starts the developer console. main switches the bootstrap into dev mode and runs it, then
 * startConsole applies an optional broker URL, loads properties from the broker and opens a
 * ConsoleFrame on the Swing event thread.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.Bootstrap;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;

import javax.swing.SwingUtilities;

/**
 * Developer Manager Main
 * 
 */
public class Main
{
  /**
   * Empty, so main's call to startConsole skips both URL branches and leaves the broker connection
   * as Bootstrap set it.
   */
  private static String s_url = "";

  public static void main(String[] args) throws Exception {
    Bootstrap.setDev(true);
    Bootstrap.main(args);
    startConsole(s_url);
  }

  public static void startConsole(String url) throws Exception {
    if (url != null && url.length() != 0)
      JMSConnectionConstants.setBrokerConnection(url);
    if (url == null)
      url = Bootstrap.figureUrl();
    // The console flag and the broker properties are in place before the frame is built.
    Rules.transaction_global_console.set(true);
    Rules.retrievePropertiesFromBroker();
    // invokeAndWait blocks until the frame is shown; an exception thrown in run reaches the caller
    // wrapped in an InvocationTargetException.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run() {
        try {
          ConsoleFrame cf = new ConsoleFrame();
          cf.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
          cf.pack();
          cf.setVisible(true);
          cf.setLocationRelativeTo(null);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
