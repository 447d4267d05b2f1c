package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AbstractAgentConsole;
import com.obvelor.lisa.remote.devconsole.AgentConsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * Terminal console.
 * 
 */
@SuppressWarnings("serial")
public class TerminalConsole extends AbstractAgentConsole {

    private static final Icon TERMINAL_ICON = AgentConsole.getIcon("Script_24.png");

    public TerminalConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
        super(mainConsole, info, dimension, location);
        setTitle("Terminal");
        m_view.setIcon(TERMINAL_ICON);
        m_view.setToolTipText("Show OS Terminal");
        m_view.setText("Terminal");
        
        m_tabPrefix = "Terminal";
        // The tabs are created here but only added to the layout in setup.
        m_tabs = new JTabbedPane();
    }

    @Override
    public void setup() {
        super.setup();
        add(m_tabs, BorderLayout.CENTER);
    }

    @Override
    protected Component getView() {
        return new TerminalView(m_mainConsole, m_info);
    }
    
    
    @Override
    public void display() {
        super.display();
        // When no tab is selected, the first tab is used; with no tabs at all, getComponentAt
        // throws.
        TerminalView tv = ((TerminalView)m_tabs.getSelectedComponent());
        if (tv == null) {
            tv = ((TerminalView)m_tabs.getComponentAt(0));
        }
        tv.requestFocusInWindow();
        // Focus goes to the view and then to its input field, so the user can type straight into
        // the terminal.
        tv.getInput().requestFocusInWindow();
    }
}
