/*
 * Opens a desktop internal frame that hosts an InvocationView for one transaction frame, and keeps
 * a static registry of open consoles keyed by that frame. newConsole builds the console, attaches
 * a closing listener that drops its registry entry, adds it to the management desktop, sets it up
 * and displays it, and only then registers it. showConsole brings a registered console forward
 * again. Opening a second console for the same frame replaces the earlier registry entry.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class InvocationConsole extends AbstractAgentConsole {

  /**
   * Shared by all consoles; an entry leaves only when its console fires the closing event.
   */
  private static final Map<TransactionFrame, InvocationConsole> s_invocationConsoles = new HashMap<TransactionFrame, InvocationConsole>();

  public static InvocationConsole newConsole(final TransactionFrame frame, AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
    InvocationConsole tc = new InvocationConsole(frame, mainConsole, info, dimension, location);
    tc.addInternalFrameListener(new InternalFrameAdapter() {
      @Override
      public void internalFrameClosing(InternalFrameEvent e) {
        s_invocationConsoles.remove(frame);
      }
    });
    mainConsole.getManagementConsole().getDesktop().add(tc);
    tc.setup();
    tc.display();
    s_invocationConsoles.put(frame, tc);
    return tc;
  }

  public static Map getInvocationConsoles() {
    return s_invocationConsoles;
  }

  public static void showConsole(TransactionFrame frame) {
    InvocationConsole tc = s_invocationConsoles.get(frame);
    if (tc != null) {
      tc.display();
    }
  }

  public InvocationConsole(TransactionFrame frame, AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
    super(mainConsole, info, dimension, location);
    setLayout(new BorderLayout());

    String title = frame.getDisplay();
    if (title == null) {
      title = frame.toString();
    }

    // Titles longer than 64 characters are cut to 64 plus an ellipsis, so a 100-character title
    // becomes 67 characters.
    if (title.length() > 64) {
      title = title.substring(0, 64) + "...";
    }

    title = "Invocation " + title;

    setTitle(title);

    InvocationView view = new InvocationView(mainConsole, frame);
    add(view, BorderLayout.CENTER);
  }



}
