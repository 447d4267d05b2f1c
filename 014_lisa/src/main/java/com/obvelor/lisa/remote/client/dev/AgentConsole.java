/*
 * Builds the Swing panel that drives remote agents: a toolbar, a combo box of known agents and a
 * desktop pane of internal-frame consoles. The combo box is the single source of the selected
 * agent; selection changes, toolbar clicks and menu actions read it through getSelectedAgent and
 * push it into the consoles. The panel registers with the shared AgentClient for agent, stats and
 * invocation events, and turns them into the reload button's colour and tooltip plus console
 * notifications. The listeners are registered in connect before setup creates the consoles, which
 * is why the event handlers check the console fields for null. Swing work is kept on the event
 * dispatch thread, and remote calls that may take long run on their own threads.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.ui.ButtonMFListener;
import com.obvelor.lisa.remote.client.ui.LoggingConsoleView;
import com.obvelor.lisa.remote.client.ui.SettingsConsoleView;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.IJMSInvocationListener;
import com.obvelor.lisa.remote.plumbing.IStatsEventListener;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileFilter;

public class AgentConsole extends JPanel implements IAgentEventListener, IStatsEventListener, IJMSInvocationListener {

	private static final String DOC_URL = "http://docs.example/download/release/lisa_remote/overview.html#console";
	/**
	 * Absolute classpath prefix; getIcon resolves it through AgentClient's class, so the images
	 * must sit in that package path of the client resources.
	 */
	private static final String RESURI = "/com/obvelor/lisa/remote/client/resources/"; // image loading path
	/**
	 * Static icons and the background image are loaded once, during class initialisation, through
	 * getIcon.
	 */
	private static final Image LISA_BACKGROUND_IMAGE = ((ImageIcon)getIcon("guibkgd.jpg")).getImage(); // console background image
	public static final ImageIcon LISA_ICON = (ImageIcon)getIcon("lisa.png"); // LISA icon
	private static final Icon RELOAD_ICON = getIcon("reload_24.png"); // refresh agent list button icon
	private static final Icon REFRESH_ICON = getIcon("refresh_24.png"); // refresh console button icon
	private static final Icon BACK_ICON = getIcon("back.png"); // back button icon
	private static final Icon FORWARD_ICON = getIcon("forward.png"); // forward button icon
	private static final Icon GC_ICON = getIcon("trash.png"); // garbage collection button icon
	private static final Icon CLIENT_ICON = getIcon("smallclient.png"); // console client icon
	private static final Icon SERVER_ICON = getIcon("smallserver.png"); // JVM agent icon
	private static final Icon WINDOWS_ICON = getIcon("smallwindows.png"); // .Net agent icon
	private static final Icon HELP_ICON = getIcon("help.png"); // help button icon
	private static final Icon WAIT_ICON = getIcon("wait.gif"); // wait icon
	private static final Icon ADMIN_ICON = getIcon("Settings_24.png"); //admin button icon
	private static final Icon FILES_ICON = getIcon("FileCommander_24.png"); //file commander menu icon
	private static final Icon TERMINAL_ICON = getIcon("Script_24.png"); //OS terminal icon
	private static final Icon DUMP_ICON = getIcon("DumpHeap2_24.png"); //heap dump menu icon
	private static final Icon SERVICE_ICON = getIcon("NewAgent_24.png"); //agent daemon menu icon
	private static final Icon KILL_ICON = getIcon("skull.png"); //terminate JVM menu icon
	private static final Icon PATCH_ICON = getIcon("patch.png"); //patch agent menu icon
	/**
	 * Reload button background states: synced means the list is current, online means another
	 * agent appeared, offline means a listed agent left, down means the selected agent left.
	 */
	private static final Color s_synced = new Color(0, 255, 16);
	private static final Color s_online = new Color(140, 198, 255);
	private static final Color s_offline = new Color(255, 174, 10);
	private static final Color s_down= new Color(255, 0, 0);
	/**
	 * Shared client obtained in connect; every remote call from the menus and buttons goes through
	 * it.
	 */
	private AgentClient m_client;
	private String m_title;
	/**
	 * Agent infos last fetched from the client; replaced on each updateAgents and used by the
	 * offline and status handlers to ignore agents the console has not listed.
	 */
	private Set m_remoteAgents = new HashSet();
	private JMenuBar m_menuBar = new JMenuBar();
	/**
	 * Paints the background image only in standalone mode, scaled to the panel width with its
	 * aspect ratio kept, anchored at the top-left corner.
	 */
	private JPanel m_managementPanel = new JPanel(new BorderLayout()) {
		public void paintComponent(Graphics g) {
			if (isStandalone()) {
				int iw = LISA_BACKGROUND_IMAGE.getWidth(this);
				int ih = LISA_BACKGROUND_IMAGE.getHeight(this);
				int cw = getWidth();
				// Example: a 800x600 image in a panel 1000 pixels wide gives scale 1.25 and a
				// drawn height of 750, so the image fills the width and may be cut off at the
				// bottom or leave a gap.
				float scale = (cw + 0.0f) / (iw + 0.0f);
				int th = (int)(ih * scale);
				// The superclass paints first so the image is drawn over the cleared background
				// rather than erased by it.
				super.paintComponent(g);
				g.drawImage(LISA_BACKGROUND_IMAGE, 0, 0, cw, th, 0, 0, iw, ih, this);
			} else {
				super.paintComponent(g);
			}
		}
	};
	private JDesktopPane m_managementConsole = new JDesktopPane();
	
	private JButton m_backButton = new JButton(BACK_ICON);
	private JButton m_forwardButton = new JButton(FORWARD_ICON);
	private JButton m_refreshButton = new JButton(REFRESH_ICON);
	private JButton m_gcButton = new JButton(GC_ICON);
	private JComboBox m_agentsCombo = new JComboBox();
	/**
	 * Capping the maximum size stops the toolbar layout from stretching the reload button across
	 * the spare width.
	 */
	private JButton m_reloadButton = new JButton() {
		public Dimension getMaximumSize() {
			return new Dimension(50, 30);
		} 
	};
	/**
	 * Colour the reload button returns to when a remote invocation ends; saved by onBeginInvoke.
	 */
	private Color m_lastColor = s_synced;
	/**
	 * Default size and position shared by all consoles created in setup and by the File Commander
	 * and terminal frames, which take this size as well.
	 */
	private Dimension consoleDimension = new Dimension(950, 650);
	private Point consoleLocation = new Point(10, 10);
	/**
	 * The console frames are created in setup, so they stay null until setup has run on the event
	 * dispatch thread.
	 */
	private SummaryConsole m_summaryConsole;
	private CodeConsole m_scriptConsole;
	private TransactionConsole m_transactionsConsole;
	private DBConsole m_dbConsole;
	private VSEConsole m_vseConsole;
	private ThreadsConsole m_threadsConsole;
	private ClassConsole m_classesConsole;
	private LoggingConsoleView m_loggingConsole;
	private SettingsConsoleView m_settingsConsole;
	private JButton m_adminButton = new JButton("Admin", ADMIN_ICON);
	/**
	 * Chooses the painted background and the toolbar text layout of the Admin button.
	 */
	private boolean standalone;
	/**
	 * Toggled from the View menu; refreshToolBar reads it to hide or restore button texts.
	 */
	private boolean showToolbarLabels = true;
    private JToolBar m_buttonBar;
    /**
     * Label cache indexed by toolbar component position, so hidden texts can be restored; sized on
     * the first refreshToolBar call.
     */
    private String[] m_buttonLabels;
	private JMenuItem m_settingsMenu;
	private JMenuItem m_fileMenu;
	private JMenuItem m_terminalMenu;
	private JMenuItem m_heapDumpMenu;
	private JMenuItem m_agentServiceMenu;
	private JMenuItem m_killMenu;
	private JMenuItem m_patchMenu;
	
	/**
	 * Constructor for AgentConsole.
	 * 
	 * @param standalone true if stand alone, false if used as a plug-in
	 * @throws InterruptedException 
	 * @throws InvocationTargetException 
	 */
	public AgentConsole(boolean standalone) throws InvocationTargetException, InterruptedException {
		// All construction work happens in connect, which also builds the user interface.
		this.connect(standalone);
	}

	/**
	 * Constructor for AgentConsole.
	 * @param standalone
	 * @param brokerUrl
	 * @param dbinfo
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 * @throws URISyntaxException 
	 */
	public AgentConsole(boolean standalone, String brokerUrl, String[] dbinfo) throws InvocationTargetException, InterruptedException, URISyntaxException {
		// The broker address and persistence sink are set before connect so they are in place when
		// connect obtains the shared client.
		if (brokerUrl != null) {
			AgentClient.setBrokerUrl(brokerUrl);
		}
		// The four parts are joined with "::", so {a, b, c, d} becomes "a::b::c::d"; a null array
		// or any other length leaves the sink unchanged.
		if (dbinfo != null && dbinfo.length == 4) {
			PersistManager.setRuntimeDefinedSink(dbinfo[0] + "::" + dbinfo[1] + "::" + dbinfo[2] + "::" + dbinfo[3]);
		}
		this.connect(standalone);
	}
	
	/**
	 * Registers listeners, fetches the agent list and then builds the user interface on the event
	 * dispatch thread. The order matters: setup fills the combo from the list fetched here.
	 */
	private void connect(boolean standalone) throws InterruptedException, InvocationTargetException {
		this.standalone = standalone;
		
		// The client is a shared instance, so this console adds itself as a further listener
		// rather than owning the connection.
		m_client = AgentClient.getInstance();
		m_client.addListener(this);
		m_client.addStatsListener(this);
		m_client.addInvocationListener(this);

		// Passing null takes the whole list; the result seeds the combo box in setup.
		m_remoteAgents = m_client.getRemoteAgentInfos(null);
		// When called off the dispatch thread, invokeAndWait blocks until setup has finished, so
		// the constructor returns only with a complete panel; calling it on the dispatch thread
		// runs setup directly, because invokeAndWait from that thread would fail.
		if(EventQueue.isDispatchThread()) {
			setup();
		} else {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					AgentConsole.this.setup();
				}
			});
		}
	}
	
	public boolean isStandalone() {
		return standalone;
	}
	
	/**
	 * Creates every console, wires the toolbar, Admin popup and menu bar, adds the frames to the
	 * desktop pane and then schedules a delayed agent refresh. It must run on the event dispatch
	 * thread, which connect ensures.
	 */
	private void setup() {
        m_title = "LISA Agent Dev Console";
        m_title += " (v." + Agent.AGENT_VERSION + ")";
        // The name and guid come from a fresh AgentInfo2, so the title shows this process's own
        // identity, followed by the broker connection it uses.
        m_title += " [" + new AgentInfo2().getName() + "][" + new AgentInfo2().getGuid() + "]";
        m_title += "[Broker: " + (JMSConnectionConstants.isBrokerProcess() ? JMSConnectionConstants.getLocalConnection() : JMSConnectionConstants.getBrokerConnection()) + "]";
		
		m_summaryConsole = new SummaryConsole(this, consoleDimension, consoleLocation);
        m_scriptConsole = new CodeConsole(this, consoleDimension, consoleLocation);
        m_transactionsConsole = new TransactionConsole(this, consoleDimension, consoleLocation, true);
        m_dbConsole = new DBConsole(this, consoleDimension, consoleLocation);
        m_vseConsole = new VSEConsole(this, consoleDimension, consoleLocation);
        m_threadsConsole = new ThreadsConsole(this, consoleDimension, consoleLocation);
        m_classesConsole = new ClassConsole(this, consoleDimension, consoleLocation);
        m_loggingConsole = new LoggingConsoleView(this, consoleDimension, consoleLocation);
        m_settingsConsole = new SettingsConsoleView(this, consoleDimension, consoleLocation);
        // Each console re-runs its setup every time its frame becomes active, not only the first
        // time.
        m_summaryConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_summaryConsole.setup();
            }
        });
        m_scriptConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_scriptConsole.setup();
            }
        });
        m_transactionsConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_transactionsConsole.setup();
            }
        });
        m_vseConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_vseConsole.setup();
            }
        });
		m_dbConsole.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e) {
				m_dbConsole.setup();
			}
		});
        m_threadsConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_threadsConsole.setup();
            }
        });
        m_classesConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_classesConsole.setup();
            }
        });
        m_loggingConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_loggingConsole.setup();
            }
        });
        m_settingsConsole.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameActivated(InternalFrameEvent e) {
                m_settingsConsole.setup();
            }
        });

		setPreferredSize(new Dimension(1000, 730));
		setLayout(new BorderLayout());
        // Initial fill in the order of the fetched set; updateAgents later rebuilds the list
        // sorted.
        Iterator i = m_remoteAgents.iterator();
        while (i.hasNext()) {
            IAgentInfo info = (IAgentInfo) i.next();
            m_agentsCombo.addItem(new FormattedAgent(info));
        }
		m_agentsCombo.setRenderer(new IconCellRenderer());
		m_agentsCombo.setMaximumRowCount(20);
		// On every selection change the consoles that show per-agent data are cleared or updated,
		// and the Admin menu is re-enabled for the new agent through update.
		m_agentsCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_scriptConsole.update(getSelectedAgent());
				m_transactionsConsole.onProfilingStatusChanged(getSelectedAgent());
				m_vseConsole.onVSEStatusChanged(getSelectedAgent());
				m_vseConsole.clear();
				m_threadsConsole.clear();
				m_classesConsole.clear();
				m_settingsConsole.update(getSelectedAgent());
				m_classesConsole.update(getSelectedAgent());
				update(getSelectedAgent());
			}
		});
		m_reloadButton.setToolTipText("Reload");
		if (VersionUtils.isWindows() && (VersionUtils.getMinorVersion() > 5 && VersionUtils.getRevision() < 10 || VersionUtils.getMinorVersion() < 6)) {
			m_reloadButton.setContentAreaFilled(false);
			m_reloadButton.setOpaque(true);
		}
		m_reloadButton.setBackground(Color.BLUE);
		m_reloadButton.setIcon(RELOAD_ICON);
		// A manual reload rebuilds the list and marks the button green with an up-to-date tooltip.
		m_reloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateAgents();
				m_reloadButton.setBackground(s_synced);
				m_reloadButton.setForeground(s_synced);
				m_reloadButton.setToolTipText("Up to date");
			}
		});
		m_backButton.setEnabled(false);
		m_backButton.setToolTipText("Back");
		m_backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// TODO - implement back button
			}
		});
		m_forwardButton.setEnabled(false);
		m_forwardButton.setToolTipText("Forward");
		m_forwardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// TODO - implement forward button
			}
		});
		m_refreshButton.setToolTipText("Refresh Current Window");
		// Refreshes only the active frame, matched by identity against each console; when the DB
		// or logging frame is active no branch matches and nothing is refreshed.
		m_refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(m_transactionsConsole.equals(m_managementConsole.getSelectedFrame())) {
					m_transactionsConsole.update(getSelectedAgent());
				} else if(m_summaryConsole.equals(m_managementConsole.getSelectedFrame())) {
					m_summaryConsole.update(getSelectedAgent());
				} else if(m_vseConsole.equals(m_managementConsole.getSelectedFrame())) {
					m_vseConsole.update(getSelectedAgent());
				} else if(m_threadsConsole.equals(m_managementConsole.getSelectedFrame())) {
					m_threadsConsole.update(getSelectedAgent());
				} else if(m_classesConsole.equals(m_managementConsole.getSelectedFrame())) {
					m_classesConsole.update(getSelectedAgent());
				} else if(m_scriptConsole.equals(m_managementConsole.getSelectedFrame())) {
					m_scriptConsole.update(getSelectedAgent());
                } else if(m_settingsConsole.equals(m_managementConsole.getSelectedFrame())) {
                    m_settingsConsole.update(getSelectedAgent());
                }
			}
		});
		m_gcButton.setToolTipText("Force Garbage Collection");
		// A failed garbage collection request is only printed to the error stream; no dialog is
		// shown.
		m_gcButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					m_client.gc(getSelectedAgent());
				} catch (JMSInvocationException e1) {
					e1.printStackTrace();
				}
			}
		});
		// Sets the initial state to synced, overriding the blue set above.
		m_reloadButton.setBackground(s_synced);
		m_reloadButton.setToolTipText("Up to date");

		// add the console buttons to the toolbar
        m_buttonBar = new JToolBar();
        m_buttonBar.setFloatable(false);
		// One shared focus and mouse listener instance is attached to every toolbar button.
		ButtonMFListener bf = new ButtonMFListener();
		AbstractButton button = m_summaryConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);
		
		button = m_transactionsConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);
		
		button = m_dbConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);
		
		button = m_vseConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);

		button = m_classesConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);

		button = m_threadsConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);

		button = m_scriptConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);

		// Text below the icon is set only in standalone mode; as a plug-in the Admin button keeps
		// its default text position.
		if (isStandalone()) {
			m_adminButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			m_adminButton.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		m_adminButton.addFocusListener(bf);
		m_adminButton.addMouseListener(bf);

		// Popup shown under the Admin button; each item hides it after its action, because the
		// popup is toggled by hand below.
		final JPopupMenu adminMenu = new JPopupMenu();
		m_settingsMenu = new JMenuItem("Agent Settings");
		m_settingsMenu.setIcon(ADMIN_ICON);
		// A vetoed selection is ignored; the settings frame is still made visible and brought to
		// the front.
		m_settingsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					m_settingsConsole.setVisible(true);
					m_settingsConsole.toFront();
					m_settingsConsole.setSelected(true);
				} catch (PropertyVetoException e1) {
				}
				adminMenu.setVisible(false);
			}
		});
		m_fileMenu = new JMenuItem("File Commander");
		m_fileMenu.setIcon(FILES_ICON);
		// Opens a new file manager frame per click for the selected agent, after a version check.
		m_fileMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getSelectedAgent() == null) {
					return;
				}
				// Versions are compared as integers through VersionUtils.toInt, so the selected
				// agent must report at least the version in the message.
				int version = VersionUtils.toInt(getSelectedAgent().getVersion());
				if (version < VersionUtils.toInt("5.0.0.3")) {
					JOptionPane.showMessageDialog(AgentConsole.this, "File Manager is supported only on agent version 5.0.0.3 and above");
					return;
				}
				FileManagerConsole fmc = new FileManagerConsole(getSelectedAgent());
				m_managementConsole.add(fmc);
				fmc.setSize(consoleDimension);
				fmc.setVisible(true);				
				adminMenu.setVisible(false);
			}
		});
		m_terminalMenu = new JMenuItem("OS Terminal");
		m_terminalMenu.setIcon(TERMINAL_ICON);
		// Same pattern as File Commander: a new terminal frame per click, gated by a minimum agent
		// version.
		m_terminalMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getSelectedAgent() == null) {
					return;
				}
				int version = VersionUtils.toInt(getSelectedAgent().getVersion());
				if (version < VersionUtils.toInt("5.0.9.6")) {
					JOptionPane.showMessageDialog(AgentConsole.this, "OS Terminal is supported only on agent version 5.0.9.6 and above");
					return;
				}
				TerminalConsole tc = new TerminalConsole(getSelectedAgent());
				m_managementConsole.add(tc);
				tc.setSize(consoleDimension);
				tc.setVisible(true);				
				adminMenu.setVisible(false);
			}
		});
		m_heapDumpMenu = new JMenuItem("Heap Dump");
		m_heapDumpMenu.setIcon(DUMP_ICON);
		// Heap dumps are not requested from console clients, only from agents.
		m_heapDumpMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final IAgentInfo info = getSelectedAgent();
				if (info != null && !info.isConsole()) {
					// The dump runs on a separate thread so the event dispatch thread is not
					// blocked by the remote call; the result dialog is posted back with
					// invokeLater.
					new Thread() {
						public void run() {
							try {
								final String ret = AgentClient.getInstance().dumpHeap(info);
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										// A null return from dumpHeap is treated as failure;
										// otherwise the path on the agent machine is shown.
										JOptionPane.showMessageDialog(AgentConsole.this, ret != null ? "Heap Dump generated on the agent machine at " + ret : "Heap Dump could not be generated. Check agent logs.");
									}
								});
							} catch (final JMSInvocationException e1) {
								e1.printStackTrace();
								// This dialog is posted through invokeLater as on the success
								// path.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(AgentConsole.this, "Heap Dump could not be generated: " + StringUtils.getCauseMessage(e1) + ". Check agent logs for details");
									}
								});
							}
						}
					}.start();
				}
				adminMenu.setVisible(false);
			}
		});
		m_agentServiceMenu = new JMenuItem("Start Agent Daemon");
		m_agentServiceMenu.setIcon(SERVICE_ICON);
		// Starts the daemon for the selected agent only when no agent under the derived service
		// name is already known to the client.
		m_agentServiceMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (getSelectedAgent() == null) {
						return;
					}
					// Example: an agent named orders gives the service name ordersService.
					String service = getSelectedAgent().getName() + "Service";
					if (m_client.getRemoteAgentInfo(service) == null) {
						if (m_client.getDiscoveryClient().startService(getSelectedAgent())) {
							JOptionPane.showMessageDialog(AgentConsole.this, service + " starting on " + getSelectedAgent().getIp() + "...");
						} else {
							JOptionPane.showMessageDialog(AgentConsole.this, service + " could not be started. Check the logs...");
						}
					}
				} catch (JMSInvocationException e1) {
					e1.printStackTrace();
				}
				adminMenu.setVisible(false);
			}
		});
		m_killMenu = new JMenuItem("Terminate JVM");
		m_killMenu.setIcon(KILL_ICON);
		m_killMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (getSelectedAgent() == null) {
						return;
					}
					// Only an explicit Yes sends the exit call; closing the dialog or choosing No
					// does nothing.
					int ret = JOptionPane.showConfirmDialog(AgentConsole.this, "Are you sure?", "Terminate " + getSelectedAgent().getName(), JOptionPane.YES_NO_OPTION);
					if (ret == JOptionPane.YES_OPTION) {
						// The agent is terminated by evaluating a System.exit call inside the
						// remote process.
						m_client.eval(getSelectedAgent(), "System.exit(0);");
					}
				} catch (JMSInvocationException e1) {
					e1.printStackTrace();
				}
				adminMenu.setVisible(false);
			}
		});
		m_patchMenu = new JMenuItem("Patch Agent");
		m_patchMenu.setIcon(PATCH_ICON);
		// Lets the user pick a jar starting in the agent directory and uploads it to the selected
		// agent.
		m_patchMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getSelectedAgent() == null) {
					return;
				}
				JFileChooser chooser = new JFileChooser(FileUtils.getAgentDir());
				chooser.setDialogTitle("Choose an Agent Patch jar for " + getSelectedAgent().getName());
				// Directories pass the filter so the user can navigate; otherwise only names
				// ending in .jar are offered.
				chooser.addChoosableFileFilter(new FileFilter() {
					public boolean accept(File file) {
						return file.isDirectory() || file.getName().endsWith(".jar");
					}
					public String getDescription() {
						return "Agent Patch jars";
					}
				});
				// With the accept-all filter removed, the jar filter is the only choice in the
				// chooser.
				chooser.setAcceptAllFileFilterUsed(false);
				int ret = chooser.showDialog(AgentConsole.this, "Patch " + getSelectedAgent().getName());
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					try {
						m_client.uploadPatch(getSelectedAgent(), file.getAbsolutePath());
						// The success dialog is shown only when the upload call returns without an
						// exception; failures are only printed.
						JOptionPane.showMessageDialog(AgentConsole.this, getSelectedAgent().getName() + " patched.");
					} catch (JMSInvocationException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				adminMenu.setVisible(false);
			}
		});
		adminMenu.add(m_settingsMenu);
		adminMenu.add(m_fileMenu);
		adminMenu.add(m_terminalMenu);
		adminMenu.add(m_heapDumpMenu);
		adminMenu.add(m_agentServiceMenu);
		adminMenu.add(m_killMenu);
		adminMenu.add(m_patchMenu);
		// Toggles the popup: a click while it is visible hides it instead of showing it again.
		m_adminButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!adminMenu.isVisible()) {
					// The popup is placed at the left edge directly below the button.
					adminMenu.show(m_adminButton, 0, m_adminButton.getHeight());
					adminMenu.setVisible(true);
				} else {
					adminMenu.setVisible(false);
				}
			}
		});
		m_buttonBar.add(m_adminButton);

		button = m_loggingConsole.getButton();
		button.addFocusListener(bf);
		button.addMouseListener(bf);
		m_buttonBar.add(button);
		m_buttonBar.addSeparator();
		JLabel l = new JLabel(" Agent: ");
		l.setFont(new Font(l.getFont().getName(), Font.BOLD, l.getFont().getSize()));
		m_buttonBar.add(l);
		m_buttonBar.add(m_agentsCombo);
		m_reloadButton.addFocusListener(bf);
		m_reloadButton.addMouseListener(bf);
		// The reload button sits in its own panel so the toolbar keeps it at its capped size.
		JPanel butPanel = new JPanel(new BorderLayout());
		butPanel.add(m_reloadButton, BorderLayout.CENTER);
		m_buttonBar.add(butPanel, BorderLayout.CENTER);

		m_buttonBar.validate();
		add(m_buttonBar, BorderLayout.NORTH);
		add(m_managementPanel, BorderLayout.CENTER);

		JButton help = new JButton("Help", HELP_ICON);
		help.setToolTipText("Show Documentation");
		help.setVerticalTextPosition(SwingConstants.BOTTOM);
		help.setHorizontalTextPosition(SwingConstants.CENTER);
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BrowserUtils.launch(DOC_URL);
			}
		});

		// The desktop pane is transparent so the panel's background image shows behind the frames.
		m_managementConsole.setOpaque(false);
		m_managementPanel.add(m_managementConsole, BorderLayout.CENTER);

		// Frames are added in this order; the summary frame is then selected so it starts in
		// front.
		m_managementConsole.add(m_summaryConsole);
		m_managementConsole.add(m_transactionsConsole);
		m_managementConsole.add(m_dbConsole);
		m_managementConsole.add(m_vseConsole);
		m_managementConsole.add(m_scriptConsole);
		m_managementConsole.add(m_threadsConsole);
		m_managementConsole.add(m_classesConsole);
		m_managementConsole.add(m_loggingConsole);
		m_managementConsole.add(m_settingsConsole);
		// Loads the first selected agent, or null when the list is empty, into the script and
		// summary consoles.
		m_scriptConsole.update(getSelectedAgent());
		try {
			m_summaryConsole.setSelected(true);
			m_summaryConsole.update(getSelectedAgent());
		} catch (PropertyVetoException e) {
		}

        JMenu fileMenu = new JMenu("File");
        JMenuItem connectionItem = new JMenuItem("Connection");
        connectionItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ConnectionDialog.display(AgentConsole.this);
            }
        });
        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        fileMenu.add(connectionItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        
        JMenu viewMenu = new JMenu("View");
        JMenuItem summaryItem = new JMenuItem("Summary");
        // View menu items reuse the toolbar buttons' own action listeners, so menu and toolbar
        // open a console the same way.
        summaryItem.addActionListener(new MenuListener(m_summaryConsole.getButton()));
        JMenuItem transactionsItem = new JMenuItem("Transactions");
        transactionsItem.addActionListener(new MenuListener(m_transactionsConsole.getButton()));
        JMenuItem agentDBItem = new JMenuItem("Agent DB");
        agentDBItem.addActionListener(new MenuListener(m_dbConsole.getButton()));
        JMenuItem vseItem = new JMenuItem("VSE Play");
        vseItem.addActionListener(new MenuListener(m_vseConsole.getButton()));
        JMenuItem classesItem = new JMenuItem("Classes");
        classesItem.addActionListener(new MenuListener(m_classesConsole.getButton()));
        JMenuItem threadsItem = new JMenuItem("Threads");
        threadsItem.addActionListener(new MenuListener(m_threadsConsole.getButton()));
        JMenuItem scriptItem = new JMenuItem("Console");
        scriptItem.addActionListener(new MenuListener(m_scriptConsole.getButton()));
        JMenuItem settingsItem = new JMenuItem("Settings");
        settingsItem.addActionListener(new MenuListener(m_settingsConsole.getButton()));
        JMenuItem loggingItem = new JMenuItem("Logging");
        loggingItem.addActionListener(new MenuListener(m_loggingConsole.getButton()));
        viewMenu.add(summaryItem);
        viewMenu.add(transactionsItem);
        viewMenu.add(agentDBItem);
        viewMenu.add(vseItem);
        viewMenu.add(classesItem);
        viewMenu.add(threadsItem);
        viewMenu.add(scriptItem);
        viewMenu.add(settingsItem);
        viewMenu.add(loggingItem);
        viewMenu.addSeparator();

        // The radio group keeps exactly one toolbar mode selected; Icons and Labels is the default
        // and matches showToolbarLabels.
        ButtonGroup group = new ButtonGroup();
        JMenu applicationToolbarSettingsMenu = new JMenu("Application Toolbar Settings");
        JRadioButtonMenuItem iconsAndLabelsItem = new JRadioButtonMenuItem("Icons and Labels");
        iconsAndLabelsItem.setSelected(true);
        iconsAndLabelsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showToolbarLabels = true;
                refreshToolBar();
            }
        });
        group.add(iconsAndLabelsItem);
        applicationToolbarSettingsMenu.add(iconsAndLabelsItem);
        JRadioButtonMenuItem iconsOnlyItem = new JRadioButtonMenuItem("Icons Only");
        iconsOnlyItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showToolbarLabels = false;
                refreshToolBar();
            }
        });
        group.add(iconsOnlyItem);
        applicationToolbarSettingsMenu.add(iconsOnlyItem);
        
        viewMenu.add(applicationToolbarSettingsMenu);

        JMenu toolsMenu = new JMenu("Tools");
        JMenuItem refreshAllMenu = new JMenuItem("Refresh All Agents");
        JMenuItem refreshMenu = new JMenuItem("Refresh Current Agent");
        JMenuItem gcMenu = new JMenuItem("Force Garbage Collection");
        toolsMenu.add(refreshAllMenu);
        toolsMenu.add(refreshMenu);
        toolsMenu.add(gcMenu);
        
        JMenu helpMenu = new JMenu("Help");
        JMenuItem docMenu = new JMenuItem("Documentation");
        docMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                BrowserUtils.launch(DOC_URL);
            }
        });
        helpMenu.add(docMenu);
        
        m_menuBar.add(fileMenu);
        m_menuBar.add(viewMenu);
        m_menuBar.add(toolsMenu);
        m_menuBar.add(helpMenu);
        // Refresh the agents list after a short delay.
		new Thread() {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateAgents();
						m_reloadButton.setBackground(s_synced);
						m_reloadButton.setForeground(s_synced);
						m_reloadButton.setToolTipText("Up to date");						
					}
				});
			}
		}.start();
	}

    /**
     * Hides or restores toolbar button texts according to showToolbarLabels. Texts are cached by
     * component index before being cleared, so switching back to labels restores each button's
     * last non-empty text.
     */
    public void refreshToolBar() {
        Component[] buttons = m_buttonBar.getComponents();
        
        // The cache is created once from the current component count and reused on later calls.
        if(m_buttonLabels == null || m_buttonLabels.length == 0) {
            m_buttonLabels = new String[buttons.length];
        }
        
        for(int i = 0; i < buttons.length; i++) {
            if(buttons[i] instanceof JButton) {
                JButton tbButton = (JButton) buttons[i];
                
                // Only non-empty texts are cached, so an already cleared button does not overwrite
                // its stored label.
                if(tbButton.getText() != null && tbButton.getText().length() != 0) {
                    m_buttonLabels[i] = tbButton.getText(); 
                }
                
                // Example: the Admin button's text is cached as Admin, then set to empty in
                // icons-only mode; switching back finds it empty and restores Admin from the
                // cache.
                if(!showToolbarLabels) {
                    tbButton.setText("");
                } else {
                    if(tbButton.getText() == null || tbButton.getText().length() == 0) {
                        tbButton.setText(m_buttonLabels[i]);
                    }
                }
            }
        }
    }
    
	/**
	 * Built in setup and rebuilt by resetTitle; null until setup has run.
	 */
	public String getTitle() {
		return m_title;
	}
	
	/**
	 * Rebuilds the title the same way setup does, picking up a changed broker connection.
	 */
	public void resetTitle() {
		m_title = "LISA Agent Dev Console";
		m_title += " (v." + Agent.AGENT_VERSION + ")";
		m_title += " [" + new AgentInfo2().getName() + "][" + new AgentInfo2().getGuid() + "]";
		m_title += "[Broker: " + (JMSConnectionConstants.isBrokerProcess() ? JMSConnectionConstants.getLocalConnection() : JMSConnectionConstants.getBrokerConnection()) + "]";
	}
	
	public JMenuBar getMenuBar() {
		return m_menuBar;
	}

	public JDesktopPane getManagementConsole() {
		return m_managementConsole;
	}
	
	/**
	 * Rebuilds the combo from a fresh agent list, sorted, keeping the previous selection when the
	 * same agent is still present. It then refreshes the script and summary consoles and clears
	 * thread and class data.
	 */
	public void updateAgents() {
		m_remoteAgents = m_client.getRemoteAgentInfos(null);
		// The old selection is read before removeAllItems, which empties the combo and would make
		// getSelectedAgent return null.
		IAgentInfo oldSelection = getSelectedAgent();
		FormattedAgent newSelection = null;
		m_agentsCombo.removeAllItems();
		// The comparator decides the sorted order, and the TreeSet also drops any entry that
		// compares equal to one already added.
		Set infos = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				IAgentInfo a1 = (IAgentInfo)o1;
				IAgentInfo a2 = (IAgentInfo)o2;
				// Agents are ordered by name, then guid, then pid, so distinct agents sharing a
				// name are all kept. A null name is ordered as the text "null".
				int c = String.valueOf(a1.getName()).compareTo(String.valueOf(a2.getName()));
				if (c == 0) {
					c = Long.compare(a1.getGuid(), a2.getGuid());
				}
				return c != 0 ? c : Integer.compare(a1.getPid(), a2.getPid());
			}
		});
		// Example: agents b and a with the same guid give the order a, b; two infos with identical
		// name, guid and pid leave only one entry.
		infos.addAll(m_remoteAgents);
		Iterator i = infos.iterator();
		while (i.hasNext()) {
			IAgentInfo info = (IAgentInfo)i.next();
			FormattedAgent finfo = new FormattedAgent(info);
			// Matching uses equals on agent info, not the comparator, so the selection follows the
			// agent even if its position changes.
			if(info.equals(oldSelection)) {
				newSelection = finfo;
			}
			m_agentsCombo.addItem(finfo);
		}
		// When the old agent is gone, the combo keeps whatever selection adding items produced.
		if(newSelection != null) {
			m_agentsCombo.setSelectedItem(newSelection);
		}
		m_scriptConsole.update(getSelectedAgent());
		m_summaryConsole.update(getSelectedAgent());
		m_threadsConsole.clear();
		m_classesConsole.clear(); 
	}

	public IAgentInfo getSelectedAgent() {
		// Returns null when the combo is empty. Callers such as the Admin menu actions check
		// for null before calling methods on the result.
		return (m_agentsCombo.getItemCount() > 0) ? ((FormattedAgent)m_agentsCombo.getSelectedItem()).m_info : null;
	}

	/**
	 * Selects the combo entry whose guid equals agentId and reports whether one was found. The
	 * first match wins, and an already selected match returns true without touching the combo.
	 */
	public boolean setSelectedAgent(long agentId) {
		IAgentInfo oldSelection = getSelectedAgent();
		if(oldSelection != null && oldSelection.getGuid() == agentId) {
			return true;
		}
		for (int i = 0; i < m_agentsCombo.getItemCount(); i++) {
			FormattedAgent fa = (FormattedAgent)m_agentsCombo.getItemAt(i);
			if(fa.m_info.getGuid() == agentId) {
				m_agentsCombo.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}
	
	public CodeConsole getScriptConsole() {
		return m_scriptConsole;
	}

	public TransactionConsole getTransactionsConsole() {
		return m_transactionsConsole;
	}

	/**
	 * @return Returns the dbConsole.
	 */
	public DBConsole getDBConsole() {
		return m_dbConsole;
	}

	/**
	 * @return Returns the vseConsole.
	 */
	public VSEConsole getVSEConsole() {
		return m_vseConsole;
	}

	public SummaryConsole getSummaryConsole() {
		return m_summaryConsole;
	}
	
	public ThreadsConsole getThreadsConsole() {
		return m_threadsConsole;
	}
	
	public ClassConsole getClassesConsole() {
		return m_classesConsole;
	}

	public LoggingConsoleView getLoggingConsole() {
		return m_loggingConsole;
	}

	/**
	 * The console must be a JInternalFrame, because it is cast to one. A vetoed selection skips
	 * the update call as well.
	 */
	public void selectConsole(IConsole console) {
		try {
			((JInternalFrame)console).setVisible(true);
			((JInternalFrame)console).setSelected(true);
			console.update(getSelectedAgent());
		} catch (PropertyVetoException e) {
		}
	}
    
	/**
	 * An agent coming online only changes the reload button; the list itself is rebuilt only by
	 * updateAgents.
	 */
	public void onAgentOnline(IAgentInfo info) {
		if(info.equals(getSelectedAgent())) {
			m_reloadButton.setBackground(s_synced);
			m_reloadButton.setToolTipText("Up to date");
		} else {
			String name = info.getName();
			// An unnamed agent is shown in the tooltip by its guid.
			if (name == null) {
				name = String.valueOf(info.getGuid());
			}
			m_reloadButton.setBackground(s_online);
			m_reloadButton.setToolTipText("A new Agent (" + name + ") came online");
		}
	}

	/**
	 * The selected agent going offline turns the button red. Another listed agent turns it orange;
	 * agents not in the last fetched list leave the button as it is.
	 */
	public void onAgentOffline(IAgentInfo info) {
		if(info.equals(getSelectedAgent())) {
			m_reloadButton.setBackground(s_down);
			m_reloadButton.setToolTipText("Selected agent went offline");
		} else if(m_remoteAgents.contains(info)) {
			String name = info.getName();
			if (name == null) {
				name = String.valueOf(info.getGuid());
			}
			m_reloadButton.setBackground(s_offline);
			m_reloadButton.setToolTipText("An Agent (" + name + ") went offline");
		}
		// The null check covers events that arrive before setup has created the summary console.
		if(m_summaryConsole != null) {
			m_summaryConsole.onAgentOffline(info);
		}
	}

	/**
	 * Replaces the stored info in the first matching combo entry so its display reflects the new
	 * flags, then notifies the consoles. The flag arguments themselves are not read here.
	 */
	public void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags) {
		for (int i = 0; i < m_agentsCombo.getItemCount(); i++) {
			FormattedAgent fa = (FormattedAgent)m_agentsCombo.getItemAt(i);
			if(info != null && info.equals(fa.getAgentInfo())) {
				fa.setInfo(info);
				break;
			}
		}
		
		// Consoles are notified only for agents in the last fetched list, and each console is
		// checked for null because events can arrive before setup.
		if(m_remoteAgents.contains(info)) {
			if(m_summaryConsole != null) {
				m_summaryConsole.onAgentStatusChanged(info);
			}
			if(m_transactionsConsole != null) {
				m_transactionsConsole.onProfilingStatusChanged(info);
			}
			if(m_threadsConsole != null) {
				m_threadsConsole.onProfilingStatusChanged(info);
			}
			if(m_vseConsole != null) {
				m_vseConsole.onVSEStatusChanged(info);
			}
		}
	}

	/**
	 * Statistics frames go only to the summary console, once it exists.
	 */
	public void onStatFrameReceived(StatsFrame frame) {
		if(m_summaryConsole != null) {
			m_summaryConsole.onStatsFrameReceived(frame);
		}
	}
	
	/**
	 * Broker callbacks post their button changes to the event dispatch thread through invokeLater.
	 */
	public void onBrokerConnectionEstablished() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_reloadButton.setBackground(s_synced);
				m_reloadButton.setToolTipText("Up to date");
			}
		});
	}
	
	/**
	 * Grey marks the broker as unreachable until a connection-established event or a reload turns
	 * it green again.
	 */
	public void onBrokerConnectionDropped() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_reloadButton.setBackground(Color.GRAY);
				m_reloadButton.setToolTipText("Broker is unreachable");
			}
		});
	}

	/**
	 * While a remote call runs, the reload button turns white with a wait icon.
	 */
	public void onBeginInvoke(IAgentInfo info, JMSMethodInvocation jmi) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Stores the current colour so onEndInvoke can restore it. The colour is not
				// stored while the button is already white from an earlier invocation.
				if (!Color.WHITE.equals(m_reloadButton.getBackground())) {
					m_lastColor = m_reloadButton.getBackground();
				}
				m_reloadButton.setBackground(Color.WHITE);
				m_reloadButton.setIcon(WAIT_ICON);
			}
		});
	}

	/**
	 * Restores the colour saved in onBeginInvoke and the normal icon. Example: green, then two
	 * overlapping calls, saves green once, because the second call sees white; the first end
	 * returns the button to green.
	 */
	public void onEndInvoke(IAgentInfo info, JMSMethodInvocation jmi) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_reloadButton.setBackground(m_lastColor);
				m_reloadButton.setIcon(RELOAD_ICON);
			}
		});
	}

	/**
	 * Private wrapper class for displaying formatted agent info names in the
	 * target list.
	 */
	private class FormattedAgent {
		/**
		 * Replaced in place by setInfo when status changes, so the combo item keeps its identity
		 * while showing the new info.
		 */
		IAgentInfo m_info;

		public FormattedAgent(IAgentInfo info) {
			m_info = info;
		}
		
		public IAgentInfo getAgentInfo() {
			return m_info;
		}

		public void setInfo(IAgentInfo info) {
			m_info = info;
		}
		
		/**
		 * Example: name svc, guid 42, pid 1234 and main class app.Main give "[svc][42][1234]
		 * app.Main"; with pid -1 the pid part is omitted.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[").append(m_info.getName()).append("]");
			sb.append("[").append(m_info.getGuid()).append("]");
			if (m_info.getPid() != -1) {
				sb.append("[").append(m_info.getPid()).append("] ");
			} else {
				sb.append(" ");
			}
			// A null main class is shown as the bootstrap class name.
			sb.append((m_info.getMainClass() != null) ? m_info.getMainClass() : "com.obvelor.lisa.remote.Bootstrap");
			return sb.toString();
		}
	}

	/**
	 * Loads an icon from the client resources.
	 * 
	 * @param file
	 *            Name of the icon file.
	 * @return Respective icon.
	 */
	public static Icon getIcon(String file) {
		// The path is resolved relative to AgentClient's class through its class loader.
		return new ImageIcon(AgentClient.class.getResource(RESURI + file));
	}

	/**
	 * Renders combo entries as one reused label with a type icon next to the formatted agent text.
	 */
	class IconCellRenderer extends JLabel implements ListCellRenderer {
		public IconCellRenderer() {
			setOpaque(true);
		}

		/**
		 * A null value, as for an empty combo, returns the label unchanged.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			FormattedAgent fa = (FormattedAgent)value;
			if (fa != null) {
				IAgentInfo info = fa.getAgentInfo();
				setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				setText(value.toString());
				setBackground(Color.white);
				if(info != null) {
					// Console clients get the client icon, .NET agents the Windows icon and all
					// others the server icon.
					setIcon(info.isConsole() ? CLIENT_ICON : (info.isDotNet() ? WINDOWS_ICON : SERVER_ICON));
				}
			}
			return this;
		}
	}

	/**
	 * Lets a menu item act as a click on a toolbar button by calling each of that button's action
	 * listeners with the menu's event.
	 */
	private class MenuListener implements ActionListener {

        private JButton button;

        public MenuListener(JButton button) {
            this.button = button;
        }
        
		/**
		 * A null button makes the menu item do nothing.
		 */
		public void actionPerformed(ActionEvent e) {
            if(button != null) {
                ActionListener[] actionListeners = button.getActionListeners();
                if(actionListeners != null) {
                    for(int i = 0; i < actionListeners.length; i++) {
                        actionListeners[i].actionPerformed(e);
                    }
                }
            }
		}
	}
	
	/**
	 * Enables agent-only actions for the given selection; called on each combo selection change.
	 */
	public void update(IAgentInfo info) {
		// Both a null selection and a console client count as not an agent, so these items and
		// buttons are disabled for them.
		boolean isAgent = info != null && !info.isConsole();
		m_settingsMenu.setEnabled(isAgent);
		m_heapDumpMenu.setEnabled(isAgent);
		m_classesConsole.getButton().setEnabled(isAgent);
		m_vseConsole.getButton().setEnabled(isAgent);
		m_patchMenu.setEnabled(isAgent);
	}
}
