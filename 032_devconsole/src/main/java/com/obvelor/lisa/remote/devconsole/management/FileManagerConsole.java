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
 * A File manager console tailored for LISA Remote Agents.
 */
public class FileManagerConsole extends AbstractAgentConsole {

	private final static Icon FILES_ICON = AgentConsole.getIcon("folder24.png");
	
	public FileManagerConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
		super(mainConsole, info, dimension, location);
		setTitle("File Commander");
		m_view.setIcon(FILES_ICON);
		m_view.setToolTipText("Show File Commander");
		m_view.setText("Explorer");
		m_tabPrefix = "Explorer";
        // The tab pane must exist before setup() runs, because setup() adds it to the frame.
        m_tabs = new JTabbedPane();
	}

	/**
	 * Initializes the frame, creates all main components and sets layout.
	 */
	public void setup() {
		super.setup();
		add(m_tabs, BorderLayout.CENTER);
	}
	
	/**
	 * Sets the local path of the selected view to the specified location.
	 * @param path the path to change to.
	 */
	public void setLocalPath(String path) {
		// The cast assumes every tab holds a FileManagerView, as created by getView(); with no tab
		// selected the selected component is null and the call below throws.
		FileManagerView view = (FileManagerView) m_tabs.getSelectedComponent();
		view.setLocalPath(path);
	}
	
	/**
	 * Sets the "remote" path of the selected view to the specified location.
	 * @param path the path to change to.
	 */
	public void setRemotePath(String path) {
		FileManagerView view = (FileManagerView) m_tabs.getSelectedComponent();
		view.setRemotePath(path);
	}

	/**
	 * Returns a new file manager view panel, to be embedded in a newly added tab.
	 */
	protected Component getView() {
		// Each tab gets its own view bound to this console's agent info.
		return new FileManagerView(m_mainConsole, m_info);
	}


}
