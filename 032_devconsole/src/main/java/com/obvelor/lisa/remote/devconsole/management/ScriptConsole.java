/*
 * Sets up the agent console's scripting window as a tabbed pane of script views, each built for
 * the same agent info, and moves keyboard focus to the current tab's input.
 */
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

import org.sexydock.tabs.ITabFactory;
import org.sexydock.tabs.Tab;
import org.sexydock.tabs.jhrome.JhromeTabbedPaneUI;

@SuppressWarnings({ "serial" })
public class ScriptConsole extends AbstractAgentConsole {

    private static final Icon SCRIPT_ICON = AgentConsole.getIcon("Coding_24.png");

    public ScriptConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {

        super(mainConsole, info, dimension, location);

        setTitle("Remote Script");
        m_view.setIcon(SCRIPT_ICON);
        m_view.setToolTipText("Show Scripting Window");
        m_view.setText("Scripting");

        m_tabPrefix = "Script";
        m_tabs = new JTabbedPane();
    }

    @Override
    public void setup() {
        super.setup();
        add(m_tabs, BorderLayout.CENTER);
    }

    // Each call builds a new ScriptView for this console's agent info. The casts below assume
    // every tab holds one.
    protected Component getView() {
        return new ScriptView(m_info);
    }

    @Override
    public void display() {

        super.display();

        ScriptView sv = (ScriptView) m_tabs.getSelectedComponent();
        // Falls back to the first tab when none is selected. At least one tab must exist, or
        // getComponentAt throws.
        if (sv == null) sv = (ScriptView) m_tabs.getComponentAt(0);

        // Clearing the selection and putting the caret at 0 opens the script at its start before
        // focus is requested.
        sv.getInput().select(0, 0);
        sv.getInput().setCaretPosition(0);
        sv.requestFocusInWindow();
        sv.getInput().requestFocusInWindow();

    }

    public ScriptView addTab() {

        // Requires the pane to use JhromeTabbedPaneUI and to hold a tab factory under this client
        // property; otherwise one of the casts fails.
        ITabFactory factory = (ITabFactory) m_tabs.getClientProperty("sexydock.tabbedPane.tabFactory");
        Tab tab = factory.createTabWithContent();

        JhromeTabbedPaneUI tabUI = (JhromeTabbedPaneUI) m_tabs.getUI();
        tabUI.addTab(tab);

        ScriptView sv = (ScriptView) tab.getContent();
        m_tabs.setSelectedComponent(sv);
        sv.getInput().select(0, 0);
        sv.getInput().setCaretPosition(0);
        sv.requestFocusInWindow();
        sv.getInput().requestFocusInWindow();

        return sv;
    }

}
