/*
 * Internal frame for one remote agent that hosts a TerminalView and is titled with the agent's
 * name; closing it disposes the frame.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.ui.TerminalView;

import javax.swing.Icon;
import javax.swing.JInternalFrame;

public class TerminalConsole extends JInternalFrame {
  private static final Icon TERMINAL_ICON = AgentConsole.getIcon("Script_16.png");
  
  public TerminalConsole(IAgentInfo info) {
    super("Terminal for " + info.getName(), true, true, true, false);
    
    setFrameIcon(TERMINAL_ICON);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    

    // The view receives this frame and the agent info; info cannot be null, since its name is read
    // for the title.
    TerminalView tv = new TerminalView(this, info);
    getContentPane().add(tv);
  }
}
