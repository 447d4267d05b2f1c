package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSBrokerClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Displays and allows persistent on-the-fly changes to broker connection
 * 
 * Also acts as an activity display for the system
 */
public class ConnectionPanel extends JPanel {

	private static final Icon RELOAD_ICON = AgentConsole.getIcon("reload.png");
	private static final Icon WAIT16_ICON = AgentConsole.getIcon("wait16trans.gif");
	private static final Color s_synced = new Color(105, 215, 65, 70);
    /**
     * A reference to the main agent console
     */
    private AgentConsole m_mainConsole;
    /**
     * A reference to the container holding the agent entry
     */
    private Container m_manageAgents;
    /**
     * A reference to the container holding the consoles entry
     */
    private Container m_manageConsoles;
    /**
     * A combobox holding the current and the available broker connection strings
     */
    private JComboBox<String> m_connectionBox = new JComboBox<>(); 
    /**
     * Button to commit connection string changes
     */
    private JButton m_connectionButton = new JButton() {
        public Dimension getMaximumSize() {
            return new Dimension(50, 30);
        }
    };
    
    /**
     * Constructor
     * @param mainConsole a reference to the main console this is in
     * @param manageAgents a reference to the container that hold all the agents
     * @param manageConsoles a reference to the container that hold the consoles
     */
    public ConnectionPanel(AgentConsole mainConsole, Container manageAgents, Container manageConsoles) {
    	m_mainConsole = mainConsole;
    	m_manageAgents = manageAgents;
    	m_manageConsoles = manageConsoles;
		setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(10, 5, 10, 5),
                BorderFactory.createTitledBorder("Broker URL")));
		String cn = JMSConnectionConstants.isBrokerProcess() ? JMSConnectionConstants.getLocalConnection() : JMSConnectionConstants.getBrokerConnection(); 
		// Any query part (after "?") is removed, so the box shows only the base URL.
		if (cn.contains("?")) cn = cn.substring(0, cn.indexOf("?"));
		Set<String> connections = AgentClient.getInstance().getAvailableBrokers();
		m_connectionBox.setPreferredSize(new Dimension(200, 25));
		m_connectionBox.setPrototypeDisplayValue("tcp://localhost:2009");
		m_connectionBox.setOpaque(false);
		m_connectionBox.setEditable(true);
		m_connectionBox.addItem(cn);
		for (String rcn : connections) {
			// The current connection stays at index 0 and is not listed twice among the available
			// brokers.
			if (!rcn.equals(cn)) m_connectionBox.addItem(rcn);
		}
		m_connectionBox.setSelectedIndex(0);
		m_connectionBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Key code 10 is Enter. A failed commit puts the box back to the current broker
				// connection.
				if (e.getKeyCode() == 10) {
					if (!commitConnection()) m_connectionBox.setSelectedItem(JMSConnectionConstants.getBrokerConnection());
					else rebuildManagePanels();
				}
			}
		});
		m_connectionButton.setToolTipText("Update Broker Connection");
		m_connectionButton.setBackground(s_synced);
        m_connectionButton.setForeground(s_synced);
		m_connectionButton.setIcon(RELOAD_ICON);
		m_connectionButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The button is drawn opaque, without content-area fill, on Windows when getMinorVersion()
		// is below 6, or is 6 with getRevision() below 10.
		if (VersionUtils.isWindows() && (VersionUtils.getMinorVersion() == 6 && VersionUtils.getRevision() < 10 || VersionUtils.getMinorVersion() < 6)) {
			m_connectionButton.setContentAreaFilled(false);
			m_connectionButton.setOpaque(true);
		}
		
		m_connectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button does nothing while this process is the broker; Enter in the box still
				// commits.
				if (JMSConnectionConstants.isBrokerProcess()) return;
				if (!commitConnection()) m_connectionBox.setSelectedItem(JMSConnectionConstants.getBrokerConnection());
				else rebuildManagePanels();
			}
		});
		add(m_connectionBox);
		add(m_connectionButton);
    }
    
    /**
     * Set the broker connection parameters
     * 
     * Can be called many times
     * 
     * @return success of connection setup
     */
    private boolean commitConnection() {
		try {
			String cn = (String)m_connectionBox.getSelectedItem();
			if (!cn.contains("://")) cn = "tcp://" + cn;
			URI uri = new URI(cn);
			if (!cn.startsWith("vm://") && uri.getPort() < 0) {
				// The default port goes right after the host, before any path or query.
				String auth = uri.getRawAuthority();
				int end = auth != null ? cn.indexOf(auth, cn.indexOf("://")) + auth.length() : cn.length();
				cn = cn.substring(0, end) + ":2009" + cn.substring(end);
			}
			if (cn.startsWith("vm://")) {
				JMSConnectionConstants.setBrokerProcess();
			}
			if (!cn.startsWith("vm://")) {
				// Switching to a non-vm connection stops the local dispatcher and broker if this
				// process was running them; any failure in doing so is ignored.
				if (JMSConnectionConstants.isBrokerProcess()) {
					try {
						JMSBrokerClient.stopDispatcher();
						JMSBrokerClient.stopBroker();
					}
					catch (Exception e) {
					}
				}
				JMSConnectionConstants.unsetBrokerProcess();
			}
			// The new URL is stored before the clients reconnect, so they all pick up the new
			// broker.
			JMSConnectionConstants.setBrokerConnection(cn);
			JMSConsoleClient.terminateConnection();
			JMSConsoleClient.initConnection();
			PersistManager.resetConnection();
			TransactionsClient.resetConnection();
			return true;
		} 
		catch (URISyntaxException e1) {
			m_mainConsole.onConsoleException(e1);
			return false;
		}
    }
    
    /**
     * Will rebuild entire manage panels, see if worth doing diffs
     */
    private void rebuildManagePanels() {
    	// Both panels are cleared first; if fetching the agent list fails, they stay empty.
    	m_manageAgents.removeAll();
    	m_manageConsoles.removeAll();
    	Set<IAgentInfo> all = new HashSet<>();
    	try {all = AgentClient.getInstance().getAllAgentInfos(null);}
    	catch(Exception ex) {m_mainConsole.onConsoleException(ex);}
		for (IAgentInfo info : all) {
			if (info.isAgent()) m_manageAgents.add(new NavEntry(m_mainConsole, info));
			if (info.isConsole()) m_manageConsoles.add(new NavEntry(m_mainConsole, info));
		}
		m_manageAgents.revalidate();
    	m_manageConsoles.revalidate();
    }

    /**
     * Reset the button colors to mark connection success
     */
	public void onBrokerConnectionEstablished() {
		m_connectionButton.setBackground(s_synced);
		m_connectionButton.setToolTipText("Connection established");
	}
	/**
	 * Change to gray if connection lost
	 */
	public void onBrokerConnectionDropped() {
		m_connectionButton.setBackground(Color.GRAY);
		m_connectionButton.setToolTipText("Broker is unreachable");
	}
	public void onBeginInvoke(IAgentInfo info, JMSMethodInvocation jmi) {
		m_connectionButton.setBackground(Color.WHITE);
		m_connectionButton.setIcon(WAIT16_ICON);
		// The tooltip changes only when both info and jmi are given; the import/export threads
		// pass nulls, so only the colour and icon change.
		if (jmi != null && info != null) m_connectionButton.setToolTipText("Currently running " + jmi.getCode() + " on " + info.getName());	
	}
	public void onEndInvoke(IAgentInfo info, JMSMethodInvocation jmi) {
		m_connectionButton.setBackground(s_synced);
		m_connectionButton.setIcon(RELOAD_ICON);
		m_connectionButton.setToolTipText("Update Broker Connection");	
	}
}
