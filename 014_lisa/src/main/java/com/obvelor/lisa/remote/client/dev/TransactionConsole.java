/*
 * Shows captured transaction frames as a sortable, expandable tree table inside an internal frame,
 * with tabs that detail whichever frame is selected. One instance, built with live set, lists
 * recent transactions fetched through the agent client. Other instances are made by newConsole for
 * a single transaction, a ticket or a session, and a static map tracks them by that key until they
 * close. setup builds the widgets lazily and only once, and update, clear and the show methods
 * refill m_transactions. sort turns that list into a synthetic root, trimmed to the spinner count,
 * and hands it to whichever model the Expert View check box selects. Non-live consoles also let
 * frames be dragged onto another frame or onto a trash label, and record those moves for the
 * commit button.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.swing.ExpertTransactionFrameModel;
import com.obvelor.lisa.remote.client.swing.HyperTable;
import com.obvelor.lisa.remote.client.swing.JTreeTable;
import com.obvelor.lisa.remote.client.swing.TransactionDataViewer;
import com.obvelor.lisa.remote.client.swing.TransactionFrameModel;
import com.obvelor.lisa.remote.client.swing.XMLTree;
import com.obvelor.lisa.remote.client.ui.AgentBar;
import com.obvelor.lisa.remote.devconsole.ui.TimeBar;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

/**
 * Widgets are built lazily by setup, and clear, update and onProfilingStatusChanged return at once
 * until it has run, so a caller must call setup, or one of the show methods that calls it, before
 * expecting content.
 */
public class TransactionConsole extends JInternalFrame implements IConsole {

	private static final Icon NO_ICON			= AgentConsole.getIcon("noicon.png");
	private static final Icon LISA_ICON			= AgentConsole.getIcon("lisa.png");
	private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("Transactions_24.png");
	private static final Icon TRANSACTIONS_SMALL_ICON = AgentConsole.getIcon("Transactions_16.png");
	private static final Icon REFRESH_ICON		= AgentConsole.getIcon("refresh_24.png");
	private static final Icon INSPECT_ICON		= AgentConsole.getIcon("bsearch.gif");
	private static final Icon EXPAND_ICON		= AgentConsole.getIcon("expand.png");
	private static final Icon COLLAPSE_ICON		= AgentConsole.getIcon("collapse.png");
	private static final Icon EXPANDED_ICON		= AgentConsole.getIcon("expanded.png");
	private static final Icon CLEAR_ICON		= AgentConsole.getIcon("clearDoc_24.png");
	private static final Icon FLUSH_ICON		= AgentConsole.getIcon("Flush2DB_24.png");
	private static final Icon ASCENDING_ICON	= AgentConsole.getIcon("ascending.png");
	private static final Icon DESCENDING_ICON	= AgentConsole.getIcon("descending.png");
    private static final Icon CALL_DEFAULT      = AgentConsole.getIcon("call_default.png");
    private static final Icon CALL_WINDOWS      = AgentConsole.getIcon("call_windows.png");
	private static final Icon CALL_THROWABLE	= AgentConsole.getIcon("error.png");
	private static final Icon WEB_HTTP			= AgentConsole.getIcon("call_web_http.png");
	private static final Icon WEB_HTTPS			= AgentConsole.getIcon("call_web_https.png");
	private static final Icon WS_HTTP			= AgentConsole.getIcon("call_ws_http.png");
	private static final Icon WS_HTTPS			= AgentConsole.getIcon("call_ws_https.png");
    private static final Icon CALL_RMI          = AgentConsole.getIcon("call_rmi.png");
    private static final Icon CALL_EJB          = AgentConsole.getIcon("ejb.png");
    private static final Icon CALL_JMS          = AgentConsole.getIcon("call_jms.png");
    private static final Icon CALL_WM           = AgentConsole.getIcon("call_wm.png");
    private static final Icon CALL_MQ           = AgentConsole.getIcon("call_mq.png");
    private static final Icon CALL_WPS          = AgentConsole.getIcon("call_wps.png");
    private static final Icon CALL_TIBCO        = AgentConsole.getIcon("call_tibco.png");
	private static final Icon CALL_JDBC			= AgentConsole.getIcon("call_jdbc.png");
	private static final Icon CALL_JCA			= AgentConsole.getIcon("call_jca.png");
	private static final Icon CALL_THREAD		= AgentConsole.getIcon("call_thread.png");
	private static final Icon CALL_GUI			= AgentConsole.getIcon("duke.png");
	private static final Icon CALL_LOG			= AgentConsole.getIcon("log.png");
	private static final Icon CALL_FWK			= AgentConsole.getIcon("call_fwk.png");
	/**
	 * CALL_REMOTING and CALL_SQL load the same image files as CALL_RMI and CALL_JDBC, so those
	 * category pairs look alike in the tree.
	 */
	private static final Icon CALL_REMOTING		= AgentConsole.getIcon("call_rmi.png");
	private static final Icon CALL_SQL			= AgentConsole.getIcon("call_jdbc.png");
	private static final Icon VSE_ENABLED		= AgentConsole.getIcon("vse_tiny.png");
	private static final Icon DISPATCHING_ON	= AgentConsole.getIcon("AgentCaptureOn_24.png");
	private static final Icon DISPATCHING_OFF	= AgentConsole.getIcon("AgentCaptureOff_24.png");
	private static final Icon PROFILING_ON		= AgentConsole.getIcon("ClockStop_24.png");
	private static final Icon PROFILING_OFF		= AgentConsole.getIcon("ClockGo_24.png");
	private static final Icon BROWSER			= AgentConsole.getIcon("ff.png");
	private static final Icon SESSION			= AgentConsole.getIcon("Transactions3_16.png");
	private static final Icon DELETE			= AgentConsole.getIcon("trash.png");
	private static final Icon COMMIT			= AgentConsole.getIcon("Flush2DB_16.png");
	private static final Icon PUBLIC_ICON		= AgentConsole.getIcon("public.png");

	/**
	 * Taken from a throwaway JLabel so that header cells painted by TransactionTreeHeaderRenderer
	 * match the look and feel's label background.
	 */
	private static final Color DEFAULT_BG		= new JLabel().getBackground();
	/**
	 * Pale red fill for the row of m_selectedFrame while the table has not selected it, so the
	 * frame a console was opened for stays visible.
	 */
	private static final Color ROW_SEL			= new Color(255, 200, 200);

	/**
	 * Registry of open non-live consoles, keyed by the TransactionFrame, Ticket or session id
	 * String they were opened for. newConsole adds entries and its closing listener removes them,
	 * so lookups depend on the keys' equals and hashCode.
	 */
	private static final Map   s_transactionConsoles = new HashMap();

	/**
	 * Set by the first call to setup so that later calls return at once and the listeners and
	 * toolbars are built only once.
	 */
	private boolean 			m_setup;
	private AgentConsole		m_mainConsole;
	private Dimension			m_dimension;
	private Point				m_location;
	private AgentClient			m_client;
	/**
	 * True only for the main recent-transactions console; it decides the close operation, the
	 * iconifiable flag, the toolbar contents and whether "Intercept Callees" appears in the
	 * context menu.
	 */
	private	boolean				m_live;

	/**
	 * Exposed through getButton for placement elsewhere; its action listener is wired in the
	 * constructor, not in setup.
	 */
	private JButton				m_viewTransactions		= new JButton(TRANSACTIONS_ICON);

	/**
	 * Both models start with no root. getTransactionModel picks one according to m_expert, and the
	 * Expert View listener swaps the tree table between them.
	 */
	private TransactionFrameModel m_transactionsModel	= new TransactionFrameModel(null);
	private ExpertTransactionFrameModel m_expertTransactionsModel = new ExpertTransactionFrameModel(null);
	private JTreeTable			m_transactionsTree		= new JTreeTable(m_transactionsModel);
	/**
	 * Column set for the normal view; the selection listener resets it to a longer list that adds
	 * State, Request, Response and Debug when Expert View is on.
	 */
	private HyperTable			m_transactionDetails	= new HyperTable(new String[] {"Location","Call","Object","Args","Result"}, true);
	private TransactionDataViewer m_requestViewer		= new TransactionDataViewer();
	private TransactionDataViewer m_responseViewer		= new TransactionDataViewer();
	/**
	 * Column names here must match the keys the selection listener passes to clear and add on the
	 * Debug tab.
	 */
	private HyperTable			m_debugDetails			= new HyperTable(new String[] {"FID","PID","TID","SID","CAT","FLAGS","SRC", "TARGET", "BAG"}, true);
	private JRadioButton		m_highAccuracy			= new JRadioButton("High ");
	private JRadioButton		m_lowAccuracy			= new JRadioButton("Low");
	private JCheckBox			m_incomplete			= new JCheckBox("Exclude incomplete paths");
	private JCheckBox			m_expert				= new JCheckBox("Expert View");
	private JLabel				m_delete				= new JLabel("  ", DELETE, JLabel.CENTER);
	private JButton				m_commit				= new JButton("Commit Changes", COMMIT);

	private JButton				m_dispatch				= new JButton("Stop Dispatching", DISPATCHING_ON);
	private JButton				m_profile				= new JButton("Start Profiling", PROFILING_OFF);

    /**
     * Top-level frames to show, or null before the first load. In the normal view they are
     * collapsed copies, and in the expert view they are frames as returned. sort reorders this
     * list in place.
     */
    private List                m_transactions;
	/**
	 * Frame a console was opened on by showFrameTransaction; the three renderers paint its row
	 * with ROW_SEL.
	 */
	private TransactionFrame	m_selectedFrame;
    /**
     * Model index of the sort column and its direction, read by sort and by the header renderer;
     * the defaults sort by time (column 1) ascending.
     */
    private int                 m_sortCol;
    private boolean             m_ascending;
	/**
	 * Set only by showSessionTransactions; when true, selecting a row refetches the frame by id
	 * from the transaction client before showing its details.
	 */
	private boolean				m_needsReload = false;

    /**
     * Created in setup and read by sort, so sort must not run before setup has built it.
     */
    private JSpinner transactionCountSpinner;

	private JTabbedPane			  m_transactionDataPane		= new JTabbedPane();
	private XMLTree				  m_stateTree				= new XMLTree();

	/**
	 * Frames moved by a drop, each mapped to the parent it had before the move. The trash label
	 * fills m_detaches, a drop on a row fills m_attaches, and the commit button walks both.
	 */
	private Map					m_detaches = new HashMap();
	private Map					m_attaches = new HashMap();

	/**
	 * Opens a non-live console for a frame, ticket or session id and gives it a title based on the
	 * key's type. It adds the console to the main console's desktop and registers it under the
	 * key, replacing any earlier entry for an equal key. The caller fills it next, for example
	 * through showSessionTransactions, which also runs setup. A root display 70 characters long is
	 * cut to its first 64 plus "...".
	 */
	static public TransactionConsole newConsole(Object key, AgentConsole mainConsole, Dimension dimension, Point location) {
		TransactionConsole tc = new TransactionConsole(mainConsole, dimension, location, false);
		// Drops the registry entry when the window closes, so that getConsoleNames and the view
		// button's popup list only open consoles.
		tc.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosing(InternalFrameEvent e) {
				s_transactionConsoles.remove(key);
			}
		});
		String title = "";
		if (key instanceof TransactionFrame) {
			TransactionFrame frame = (TransactionFrame) key;
			// The title uses the root of the key frame, falling back to its toString when the root
			// has no display text.
			title = frame.getRoot().getDisplay();
			if (title == null)
				title = frame.getRoot().toString();
			if (title.length() > 64)
				title = title.substring(0,64) + "...";
			title = "Transaction " + title;
		} else
		if (key instanceof Ticket) {
			Ticket ticket = (Ticket) key;
			title = "Transactions for Ticket "  + ticket.getTitle();
		} else
		if (key instanceof String) {
			title = "Transactions for Session "  + key;
		}
		tc.setTitle(title);
		// Added to the desktop before it is made visible, so the frame has a parent when it first
		// shows.
		mainConsole.getManagementConsole().add(tc);
		tc.setVisible(true);
		s_transactionConsoles.put(key, tc);
		return tc;
	}

	/**
	 * Builds one label per registered console in map iteration order. Ticket keys give their title
	 * and other non-frame keys their string value. A frame key uses its own display text, not its
	 * root's as the title does, and is truncated the same way at 64 characters.
	 */
	static public List getConsoleNames() {
		List names = new ArrayList();
		for (Iterator i=s_transactionConsoles.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			if (!(key instanceof TransactionFrame)) {
				names.add(key instanceof Ticket ? ((Ticket) key).getTitle() : String.valueOf(key));
				continue;
			}
			TransactionFrame frame = (TransactionFrame) key;
			String display = frame.getDisplay();
			if (display == null)
				display = frame.toString();
			if (display.length() > 64)
				display = display.substring(0,64) + "...";
			names.add(display);
		}
		return names;
	}

	/**
	 * Brings a registered console to the front by de-iconifying, showing and selecting it; an
	 * unknown key does nothing, and a veto of iconify or selection is ignored.
	 */
	static public void showConsole(Object key) {
		TransactionConsole tc = (TransactionConsole) s_transactionConsoles.get(key);
		if (tc != null) {
			try {
				tc.setIcon(false);
				tc.setVisible(true);
				tc.toFront();
				tc.setSelected(true);
			} catch (PropertyVetoException pve) {}
		}
	}

	/**
	 * Only sets up fields and the view button; the widgets are deferred to setup. The super
	 * arguments make the window resizable, closable and maximizable, and iconifiable only when not
	 * live. The live console hides on close so the button can bring the same instance back, while
	 * other consoles are disposed.
	 */
	public TransactionConsole(AgentConsole mainConsole, Dimension dimension, Point location, boolean live) {
		super("Live Paths", true, true, true, !live);

		setDefaultCloseOperation(live ? JInternalFrame.HIDE_ON_CLOSE : JInternalFrame.DISPOSE_ON_CLOSE);

		m_mainConsole = mainConsole;
		m_dimension   = dimension;
		m_location    = location;

		m_client = AgentClient.getInstance();

        m_live               = live;
        m_sortCol            = 1;
        m_ascending          = true;

		m_viewTransactions.setToolTipText("Show Transactions Window");
		if (mainConsole.isStandalone()) {
			m_viewTransactions.setText("Transactions");
			m_viewTransactions.setVerticalTextPosition(SwingConstants.BOTTOM);
			m_viewTransactions.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		m_viewTransactions.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With no other consoles open, the button raises this console directly;
					// otherwise it pops up a menu with the live console first, followed by one
					// item per registered console.
					if (s_transactionConsoles.isEmpty()) {
						try {
							setVisible(true);
							toFront();
							setSelected(true);
						} catch (PropertyVetoException pve) {}
					} else {
						final JPopupMenu consoleMenu = new JPopupMenu();
						JMenuItem lmi = new JMenuItem("Live Paths");
						lmi.setIcon(TRANSACTIONS_SMALL_ICON);
						lmi.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// Goes through the main console, so the "Live Paths" item always
								// raises the live instance even when the button belongs to another
								// console.
								TransactionConsole lc = m_mainConsole.getTransactionsConsole();
								try {
									lc.setVisible(true);
									lc.toFront();
									lc.setSelected(true);
								} catch (PropertyVetoException pve) {}
							}
						});
						consoleMenu.add(lmi);
						for (Iterator i=s_transactionConsoles.entrySet().iterator(); i.hasNext();) {
							final Map.Entry me = (Map.Entry) i.next();
							Object key = me.getKey();
							String title = "";
							if (key instanceof TransactionFrame) {
								TransactionFrame frame = (TransactionFrame) key;
								title = frame.getRoot().getDisplay();
								if (title == null)
									title = frame.getRoot().toString();
								if (title.length() > 64)
									title = title.substring(0,64) + "...";
								// Menu labels carry the root frame id, ticket id or session id in
								// brackets, so consoles with similar titles can be told apart.
								title = "[" + frame.getRoot().getFrameId() + "] " + title;
							} else
							if (key instanceof Ticket) {
								Ticket ticket = (Ticket) key;
								title = "[" + ticket.getTicketId() + "] "  + ticket.getTitle();
							} else
							if (key instanceof String) {
								title = "[" + key + "] " + "SESSION";
							}
							JMenuItem mi = new JMenuItem(title);
							mi.setIcon(TRANSACTIONS_SMALL_ICON);
							mi.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									TransactionConsole.showConsole(me.getKey());
								}
							});
							consoleMenu.add(mi);
						}
						if (!consoleMenu.isVisible()) {
							// The popup is placed flush under the button's lower edge.
							consoleMenu.show(m_viewTransactions, 0, m_viewTransactions.getHeight());
							consoleMenu.setVisible(true);
						} else {
							consoleMenu.setVisible(false);
						}
					}
				}
			}
		);
	}

	void setup() {
		if (m_setup)
			return;
		m_setup = true;

		setupTreeTable();

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

		JToolBar tb2 = new JToolBar();
		tb2.setFloatable(false);

		JPanel tPane = new JPanel(new BorderLayout());

		// The tree table scrolls in its own pane. The Details tab stacks the details table above
		// the XML state tree inside a second scroll pane, so both scroll together.
		JScrollPane transactionListPane = new JScrollPane(m_transactionsTree);

		JPanel detailsAndState = new JPanel(new BorderLayout());
		detailsAndState.add(m_transactionDetails, BorderLayout.NORTH);
		detailsAndState.add(m_stateTree, BorderLayout.CENTER);

		JScrollPane transactionDetailsPane = new JScrollPane(detailsAndState);

		transactionListPane.getViewport().setBackground(Color.WHITE);
		transactionDetailsPane.getViewport().setBackground(Color.WHITE);

		// Tab order matters: the selection listener retitles tabs 1 and 2, expecting Request and
		// Response at those indexes.
		m_transactionDataPane.add("Details", transactionDetailsPane);
		m_transactionDataPane.add("Request", m_requestViewer);
		m_transactionDataPane.add("Response", m_responseViewer);
		m_transactionDataPane.add("Debug", new JScrollPane(m_debugDetails));

		tPane.add(transactionListPane, BorderLayout.CENTER);
		// The second toolbar, with the count spinner and check boxes, is placed only in the live
		// console, although it is always built.
		if (m_live)
			tPane.add(tb2, BorderLayout.PAGE_END);

        // The divider starts 330 pixels above the bottom of the requested size, so an
        // 800-pixel-high window puts it at 470. A resize weight of 1 gives all extra height to the
        // transaction list.
        JSplitPane transactionSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tPane, m_transactionDataPane);
        transactionSplitter.setDividerLocation((int) m_dimension.getHeight() - 330);
		transactionSplitter.setResizeWeight(1);

        JButton refresh = new JButton("Refresh", REFRESH_ICON);
        refresh.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Refetches and redraws the recent transactions through update.
                    update((IAgentInfo) null);
                }
            }
        );

		JButton flush = new JButton("Flush", FLUSH_ICON);
		flush.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Asks the server side to flush its transactions; a failed invocation is
						// only printed.
						m_client.getTransactionClient().flushServerTransactions();
					} catch (JMSInvocationException jmse) {
						jmse.printStackTrace();
					}
				}
			}
		);

		JButton expand = new JButton("Expand All", EXPAND_ICON);
		expand.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Expands the synthetic root and every descendant through expandNode; with no
					// root loaded it does nothing.
					if (getTransactionModel().getRoot() != null)
						expandNode(m_transactionsTree.getTree(), new TreePath(getTransactionModel().getRoot()), true);
				}
			}
		);

		JButton collapse = new JButton("Collapse All", COLLAPSE_ICON);
		collapse.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// collapse by rebuilding the tree root
					if (getTransactionModel().getRoot() != null)
						getTransactionModel().setRoot(sort());
				}
			}
		);

        JButton clear = new JButton("Clear All", CLEAR_ICON);
        clear.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Clears the recent transactions on the client side first, then empties this
                    // view through clear.
                    m_client.getTransactionClient().clearRecentTransactions();
                    clear();
                }
            }
        );

		m_dispatch.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dispatch and profiling buttons are enabled by updateGUIState only when a
					// non-console agent is selected, so these handlers expect the selected agent
					// to be present.
					IAgentInfo info = m_mainConsole.getSelectedAgent();
					try {
						if (info.isDispatching()) {
							m_client.getTransactionClient().stopXRecording(info);
						} else {
							m_client.getTransactionClient().startXRecording(info);
						}
					} catch (JMSInvocationException jmse) {
						jmse.printStackTrace();
					}
				}
			}
		);

		m_profile.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					IAgentInfo info = m_mainConsole.getSelectedAgent();
					try {
						// Stops profiling when it is running. Otherwise it sends the interval for
						// the chosen accuracy (10 for low, 1 for high, 10 if neither is chosen)
						// before starting, so the agent starts with that interval.
						if (info.isCPULocalProfiling()) {
							m_client.getProfilingClient().stopCPULocalProfiling(info);
						} else {
							// default
							long interval = 10;
							if (m_lowAccuracy.isSelected()) {
								// low accuracy
								interval = 10;
							}
							if (m_highAccuracy.isSelected()) {
								// highest accuracy
								interval = 1;
							}
							m_client.getProfilingClient().setCPULocalProfilingInterval(info, interval);
							m_client.getProfilingClient().startCPULocalProfiling(info);
						}
					} catch (JMSInvocationException jmse) {
						jmse.printStackTrace();
					}
				}
			}
		);

		// Changing the accuracy sends the new interval to the selected agent right away, whether
		// or not profiling is running.
		m_lowAccuracy.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					IAgentInfo info = m_mainConsole.getSelectedAgent();
					try {
						m_client.getProfilingClient().setCPULocalProfilingInterval(info, 10);
					} catch (JMSInvocationException jmse) {
						jmse.printStackTrace();
					}
				}
			}
		);
		m_highAccuracy.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					IAgentInfo info = m_mainConsole.getSelectedAgent();
					try {
						m_client.getProfilingClient().setCPULocalProfilingInterval(info, 1);
					} catch (JMSInvocationException jmse) {
						jmse.printStackTrace();
					}
				}
			}
		);
		// High accuracy is the default, and the button group makes the two radio buttons mutually
		// exclusive.
		m_highAccuracy.setSelected(true);
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(m_highAccuracy);
		bg2.add(m_lowAccuracy);

		// Refresh, Clear, Flush, dispatching and profiling act on the live agents, so they only
		// join the toolbar of the live console; expand and collapse are shared.
		if (m_live) {
			tb.add(refresh);
			tb.add(clear);
			tb.add(flush);
			tb.add(new JToolBar.Separator());
		}
		
		tb.add(expand);
		tb.add(collapse);

		if (m_live) {
			tb.add(new JToolBar.Separator());
			tb.add(m_dispatch);
			tb.add(m_profile);
			tb.add(new JLabel("with "));
			tb.add(m_highAccuracy);
			tb.add(m_lowAccuracy);
			tb.add(new JLabel(" Accuracy "));
		}
			
		tb2.add(new JLabel(" Show the last "));
		
		transactionCountSpinner = new JSpinner();
		transactionCountSpinner.setToolTipText("Select or type the total number of transactions to display");
		// The count starts at 10 and ranges from 1 to 10000 in steps of 1; sort keeps only that
		// many of the last sorted frames.
		transactionCountSpinner.setModel(new SpinnerNumberModel(10, 1, 10000, 1));
		Dimension d = transactionCountSpinner.getPreferredSize();
		// Capping the maximum size at the preferred size stops the toolbar's layout from
		// stretching the spinner across the free width.
		transactionCountSpinner.setMaximumSize(d);
		tb2.add(transactionCountSpinner);
		
		tb2.add( new JLabel(" transactions from memory (" + JMSConnectionConstants.getBrokerConnection() + ")") );
		tb2.add( new JLabel("  ") );
		tb2.add( m_incomplete );
		tb2.add( new JLabel("  ") );

		if (m_live) {
			tb2.add(m_expert);
		} else {
			tb.add(new JToolBar.Separator());
			tb.add(m_expert);
			tb.add(new JToolBar.Separator());
			// Starts disabled; either drop handler enables it once a frame has been moved.
			m_commit.setEnabled(false);
			m_commit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// JOptionPane's YES_OPTION and OK_OPTION share the same value, so a yes answer
					// passes this test. Every frame recorded by either kind of drop is then handed
					// to PersistManager.reattachTransaction.
					if (JOptionPane.showConfirmDialog(TransactionConsole.this, "Experimental! Continue?", "Confirmation required", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
						for (Iterator i=m_detaches.entrySet().iterator(); i.hasNext();) {
							Map.Entry de = (Map.Entry) i.next();
							TransactionFrame source = (TransactionFrame) de.getKey();
							PersistManager.reattachTransaction(source);
						}
						for (Iterator i=m_attaches.entrySet().iterator(); i.hasNext();) {
							Map.Entry de = (Map.Entry) i.next();
							TransactionFrame source = (TransactionFrame) de.getKey();
							PersistManager.reattachTransaction(source);
						}
					}
				}
			});
			tb.add(m_commit);
			tb.add(Box.createHorizontalGlue());
			m_delete.setToolTipText("Drop a frame here to detach it from its parent");
			// The trash label accepts dragged frames and detaches them from their parent, making
			// them roots of a new transaction.
			m_delete.setTransferHandler(new TransferHandler() {
				public int getSourceActions( JComponent c ) {
					return MOVE;
				}
				public boolean canImport( JComponent comp, DataFlavor [] transferFlavors ) {
					for (int i = 0; i < transferFlavors.length; i++) {
						if (TransactionFrame.class.equals(transferFlavors[i].getRepresentationClass()))
							return true;
					}
					return false;
				}
				public boolean importData( JComponent comp, Transferable t ) {
					try {
						// The flavor names TransactionFrame through the JVM-local MIME type, which
						// matches the flavor offered by the tree table's transferable, so the
						// frame object itself is received.
						final TransactionFrame source = (TransactionFrame) t.getTransferData(new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TransactionFrame.class.getName()));
						// Only frames with a parent are changed. Dropping a root still enables
						// commit and reports success.
						if (source.getParent() != null) {
							// The root's transient state holds the counterpart tree of the other
							// view, and the counterpart of the dragged frame is found there by
							// equal frame id.
							TransactionFrame xRoot = (TransactionFrame) source.getRoot().getTransientState();
							TransactionFrame xSource = xRoot.selectOne(new ITransactionTraversal() {
								public boolean traverse(TransactionFrame frame) {
									return frame.getFrameId().equals(source.getFrameId());
								}
							});
							// In the normal view the counterpart is recorded and removed from its
							// own parent. In the expert view the dragged frame itself is recorded,
							// with its current parent.
							if (!m_expert.isSelected()) {
								m_detaches.put(xSource, xSource.getParent());
								xSource.getParent().getChildren().remove(xSource);
							} else {
								m_detaches.put(source, source.getParent());
							}
							// The child index is read before removal because fireTreeNodesRemoved
							// needs the position the node had.
							int oldIdx = source.getParent().getChildren().indexOf(source);
							source.getParent().getChildren().remove(source);
							getTransactionModel().fireTreeNodesRemoved(source.getParent(), source, oldIdx);
							xSource.setParent(null);
							source.setParent(null);
							// The detached counterpart gets a fresh transaction id, and
							// pushTransactionId copies it down to its descendants.
							xSource.setTransactionId(UUID.newUUID());
							xSource.pushTransactionId();
						}
						m_commit.setEnabled(true);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
			tb.add(m_delete);
		}

		// Switching views keeps the same transactions. The listener notes whether the old model's
		// root was expanded and copies the list. It swaps the model and column setup, then
		// rebuilds the list by mapping each frame to its transient-state counterpart (entering
		// expert) or to a collapsed copy (leaving it). Finally it re-sorts, sets the new root and
		// re-expands when the old root was expanded.
		m_expert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The box has already changed state when this runs, so selected means the normal
				// model was the one in use.
				Object rootFrame = m_expert.isSelected() ? m_transactionsModel.getRoot() : m_expertTransactionsModel.getRoot();
				boolean expand = rootFrame != null && m_transactionsTree.getTree().isExpanded(new TreePath(rootFrame));
				// Guards the copy below when the toggle happens before any load.
				if (m_transactions == null)
					m_transactions = new ArrayList();
				List transactions = new ArrayList(m_transactions);
				m_transactions.clear();
				m_transactionsTree.setTreeTableModel(getTransactionModel());
				setupTreeTable();
				if (m_expert.isSelected()) {
					for (Iterator i=transactions.iterator(); i.hasNext();) {
						TransactionFrame frame = (TransactionFrame) i.next();
						m_transactions.add(frame.getTransientState());
					}
				} else {
					for (Iterator i=transactions.iterator(); i.hasNext();) {
						TransactionFrame frame = (TransactionFrame) i.next();
						m_transactions.add(frame.collapse());
					}
				}
				TransactionFrame root = sort();
				getTransactionModel().setRoot(root);
				if (expand)
					expandNode(m_transactionsTree.getTree(), new TreePath(getTransactionModel().getRoot()), true);
			}
		});
			
		// In the XML state tree a lone leaf at row 0 gets no icon and every other node gets
		// PUBLIC_ICON. Branch nodes are bold and leaves plain, in the tree's own font face and
		// size.
		m_stateTree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
														  int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				setIcon(row == 0 && leaf ? null : PUBLIC_ICON);
				setFont(new Font(m_stateTree.getFont().getName(), leaf ? Font.PLAIN : Font.BOLD, m_stateTree.getFont().getSize()));
				return this;
			}
		});
	

        add(tb, BorderLayout.PAGE_START);
		add(transactionSplitter, BorderLayout.CENTER);

        setFrameIcon(NO_ICON);
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);

		// The dispatch and profiling buttons start in the state of whatever agent is selected when
		// the console is first built.
		updateGUIState(m_mainConsole.getSelectedAgent());

	}

	/**
	 * Runs from setup and again after each view switch, because setTreeTableModel resets the
	 * columns and renderers. Before adding its mouse listeners, it removes any earlier ones of
	 * this application's classes.
	 */
	private void setupTreeTable() {
        m_transactionsTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_transactionsTree.getTree().setExpandsSelectedPaths(true);
		// In the normal view column 0 holds the agent bar, fixed at 50 pixels wide, and the frame
		// tree moves to column 1. In the expert view the tree column is widened to 400.
		if (m_expert.isSelected()) {
			m_transactionsTree.getColumnModel().getColumn(0).setPreferredWidth(400);
		} else {
			m_transactionsTree.getColumnModel().getColumn(0).setPreferredWidth(50);
			m_transactionsTree.getColumnModel().getColumn(0).setMaxWidth(50);
			m_transactionsTree.getColumnModel().getColumn(1).setPreferredWidth(400);
		}
        m_transactionsTree.setBackground(Color.WHITE);
        // The tree renderer draws each node, the Object renderer fills the other cells (bars or
        // text), and the table cell renderer hosts the tree itself in its column.
        m_transactionsTree.setCellRenderer(new TransactionTreeCellRenderer());
        m_transactionsTree.setCellRenderer(Object.class, new GraphicalTransactionTreeCellRenderer());
        m_transactionsTree.setTableCellRenderer(new TransactionTableCellRenderer());

		m_transactionsTree.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Row 0 is the synthetic root built by sort, so the details only fill for rows
					// above it.
					if (m_transactionsTree.getSelectedRow() > 0) {
						TransactionFrame tframe = (TransactionFrame) m_transactionsTree.getModel().getValueAt(m_transactionsTree.getSelectedRow(), 0);
						if (m_needsReload) {
							try
							{
								// With m_needsReload set, the frame shown is refetched by frame id
								// and the first frame returned replaces it. An empty result or a
								// database error keeps the row's frame, and the error is printed.
								List hframes = m_client.getTransactionClient().getTransaction(tframe.getFrameId());
								if ( hframes.size() > 0 )
									tframe = (TransactionFrame) hframes.get(0);
							} catch (SQLException ex)
							{
								ex.printStackTrace();
							}
						}
						if (m_expert.isSelected()) {
							m_transactionDetails.reset(new String[] {"Location","Call","Object","Args","Result","State","Request","Response", "Debug"});
						} else {
							m_transactionDetails.reset(new String[] {"Location","Call","Object","Args","Result"});
						}
						final TransactionFrame frame = tframe;

						// Looks up the agent whose guid matches the frame's; without a match, an
						// empty AgentInfo2 supplies the machine and address text.
						IAgentInfo frameAgent = new AgentInfo2();
						for (Iterator i=m_client.getRemoteAgentInfos(null).iterator(); i.hasNext();) {
							IAgentInfo info = (IAgentInfo) i.next();
							if (info.getGuid() == frame.getAgentGuid()) {
								frameAgent = info;
								break;
							}
						}
						// From its use here, the converted signature carries the argument list at
						// index 0 and the return type at index 1.
						String[] sig = SignatureUtils.vmToJava(frame.getSignature());
						
						m_transactionDetails.clear("Location");
						m_transactionDetails.add("Location", frameAgent.getMachine() + " [" + frameAgent.getIp() + "]", String.valueOf(frameAgent.getGuid()), new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								m_mainConsole.setSelectedAgent(frame.getAgentGuid());
								m_mainConsole.selectConsole(m_mainConsole.getSummaryConsole());
							}
						});
						// The Location link text runs up to and including the last ']', and the
						// thread selector is the text from index 1 to the first comma. For
						// "[T1,5,main] x", gtn is "[T1,5,main]" and ftn is "T1".
						final String tn = frame.getThreadName() != null ? frame.getThreadName() : "";
						int k = tn.lastIndexOf(']');
						int l = tn.indexOf(',');
						final String gtn = k > -1 ? tn.substring(0, k+1) : tn;
						final String ftn = l > -1 ? tn.substring(1, l) : tn;
						// Clicking the thread opens a call tree viewer when the frame carries a
						// call tree; otherwise it switches to the threads console of the frame's
						// agent and selects the thread.
						m_transactionDetails.add("Location", gtn, String.valueOf(frameAgent.getGuid()), new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								if (frame.getCallTree() != null) {
									CallTreeViewer viewer = new CallTreeViewer(m_mainConsole, "Call Tree for " + frame.getThreadName());
									getDesktopPane().add(viewer);
									viewer.setSize(getSize());
									viewer.setVisible(true);
									viewer.show(frame);
								} else {
									m_mainConsole.setSelectedAgent(frame.getAgentGuid());
									m_mainConsole.selectConsole(m_mainConsole.getThreadsConsole());
									m_mainConsole.getThreadsConsole().selectThread(ftn);
								}
							}
						});

						m_transactionDetails.clear("Call");
						// Annotation flags come first in brackets, then the access keyword, then
						// static, with a space after each non-empty group. A remote, public,
						// static method gives "[@Remote] public static ".
						String modifiers = "";
						if (frame.isAnnotatedRemote())
							modifiers = "[@Remote]";
						if (frame.isImplementor())
							modifiers += "[@Implements]";
						if (modifiers.length() > 0)
							modifiers += " ";
						if (frame.isPublic()) {
							modifiers += "public";
						}
						if (frame.isPrivate()) {
							modifiers += "private";
						}
						if (frame.isProtected()) {
							modifiers += "protected";
						}
						if (modifiers.length() > 0)
							modifiers += " ";
						if (frame.isStatic()) {
							modifiers += "static";
						}
						if (modifiers.length() > 0)
							modifiers += " ";
						m_transactionDetails.add("Call", modifiers + " ");
						// Array brackets are stripped to find the type to link. "int[]" reduces to
						// the primitive "int" and stays plain text, while an object type becomes a
						// link into the classes console.
						String retType = sig[1].replaceAll("\\[\\]", "").trim();
						if (SignatureUtils.isPrimitiveName(retType)) {
							m_transactionDetails.add("Call", sig[1]);
						} else {
							m_transactionDetails.add("Call", sig[1], retType, new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									m_mainConsole.setSelectedAgent(frame.getAgentGuid());
									m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
									m_mainConsole.getClassesConsole().selectPackageNode(retType);
								}
							});
						}
						// The class and method link selects the class node and then the method,
						// using the frame's raw signature to tell overloads apart.
						m_transactionDetails.add("Call", frame.getClassName() + "." + frame.getMethod(), frame.getClassName() + "." + frame.getMethod(), new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								m_mainConsole.setSelectedAgent(frame.getAgentGuid());
								m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
								m_mainConsole.getClassesConsole().selectPackageNode(frame.getClassName());
								m_mainConsole.getClassesConsole().selectMethod(new MethodInfo(frame.getClassName(), frame.getMethod(), frame.getSignature()));
							}
						});
						// Each comma-separated argument type is shown the same way as the return
						// type, with literal commas between them and parentheses around the whole
						// list.
						final String[] args = sig[0].split(",");
						m_transactionDetails.add("Call", "(");
						for (int i=0; i<args.length; i++) {
							String argType = args[i].replaceAll("\\[\\]", "").trim();
							if (SignatureUtils.isPrimitiveName(argType)) {
								m_transactionDetails.add("Call", args[i]);
							} else {
								m_transactionDetails.add("Call", args[i], argType, new ActionListener() {
									public void actionPerformed(ActionEvent e) {
										m_mainConsole.setSelectedAgent(frame.getAgentGuid());
										m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
										m_mainConsole.getClassesConsole().selectPackageNode(argType);
									}
								});
							}
							if (i < args.length-1)
								m_transactionDetails.add("Call", ",");
						}
						m_transactionDetails.add("Call", ")");
						m_transactionDetails.clear("Object");
						String acn = "";
						// A source string that opens with a bracketed class name is split into a
						// link to that class and the rest. "[a.b.Foo]Foo@1f" gives the link
						// "[a.b.Foo]" and the text "Foo@1f". Without brackets the link reads "[]",
						// and a null source adds only the null object text.
						String obj = frame.getSource();
						if (obj != null) {
							if (obj.startsWith("[") && obj.indexOf("]") != -1) {
								acn = obj.substring(1, obj.indexOf("]"));
								obj = obj.substring(obj.indexOf("]") + 1);
							}
						
							final String actualClassName = acn;
							m_transactionDetails.add("Object", "[" + actualClassName + "]", actualClassName, new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									m_mainConsole.setSelectedAgent(frame.getAgentGuid());
									m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
									m_mainConsole.getClassesConsole().selectPackageNode(actualClassName);
								}
							});
						}
						m_transactionDetails.add("Object", obj);

						boolean inspect;
						// Texts over 130 characters are cut to 130 plus "...", and the inspect
						// flag turns on the icon whose listener opens the full, uncut text.
						final int maxLength = 130;
						String arguments = frame.getArgumentsString();
						if (arguments != null && arguments.length() > maxLength) {
							inspect = true;
							arguments = arguments.substring(0,maxLength) + "...";
						} else {
							inspect = false;
						}
						m_transactionDetails.clear("Args");
						m_transactionDetails.add("Args", arguments, INSPECT_ICON, new InspectListener("Arguments", frame.getArgumentsString()), inspect);

						String result = frame.getResult();
						if (result != null && result.length() > maxLength) {
							inspect = true;
							result = result.substring(0,maxLength) + "...";
						} else {
							inspect = false;
						}
						m_transactionDetails.clear("Result");
						m_transactionDetails.add("Result", result, INSPECT_ICON, new InspectListener("Result", frame.getResult()), inspect);

						// The expert view shows the state as a row. The normal view parses it as
						// XML into the state tree, except for throwable frames, escaping '&' first
						// so that bare ampersands do not break parsing.
						m_stateTree.clear();
						if (m_expert.isSelected()) {
							String state = frame.getState();
							if (state != null && state.length() > maxLength) {
								inspect = true;
								state = state.substring(0,maxLength) + "...";
							} else {
								inspect = false;
							}
							m_transactionDetails.clear("State");
							m_transactionDetails.add("State", state, INSPECT_ICON, new InspectListener("State", frame.getState(), null, frame.getAgentGuid()), inspect);
						} else {
							if (frame.getCategory() != TransactionFrame.CATEGORY_THROWABLE) {
								String state = frame.getState();
								if (state != null) {
									String xml = state.replaceAll("&", "&amp;");
									m_stateTree.load(xml);
									m_stateTree.expandAll();
								}
							}
						}

						String request = frame.getRequest();
						if (request != null && request.length() > maxLength) {
							request = request.substring(0,maxLength) + "...";
							inspect = true;
						} else {
							inspect = false;
						}
						if (m_expert.isSelected()) {
							m_transactionDetails.clear("Request");
							// For GUI frames the request holds Base64 image data, decoded and
							// shown as an icon; a decode failure leaves an empty byte array.
							if (frame.getCategory() == TransactionFrame.CATEGORY_GUI && frame.getRequest() != null && frame.getRequest().length() > 0) {
								byte[] data = new byte[0];
								try {
									data = Base64.decode(frame.getRequest());
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								ImageIcon image = new ImageIcon(data);
								m_transactionDetails.add("Request", "", image, null, false);
							} else {
								m_transactionDetails.add("Request", request, INSPECT_ICON, new InspectListener("Request", frame.getRequest()), inspect);
							}
						}
						String response = frame.getResponse();
						if (m_expert.isSelected()) {
							m_transactionDetails.clear("Response");
							if (response != null && response.length() > maxLength) {
								response = response.substring(0,maxLength) + "...";
								inspect = true;
							} else {
								inspect = false;
							}
							// pstate reaches InspectListener, which pulls the page URL from it to
							// rewrite links and enable the browser button.
							String pstate = frame.getState();
							if (frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP) {
								// use the state of the outermost ancestor of the same category
								for (TransactionFrame p=frame; p!=null; p=p.getParent())
									if (p.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP)
										pstate = p.getState();
							}
							m_transactionDetails.add("Response", response, INSPECT_ICON, new InspectListener("Response", frame.getResponse(), pstate, 0), inspect);
						}
						if (m_expert.isSelected()) {
							m_transactionDetails.clear("Debug");
							StringBuffer debug = new StringBuffer();
							debug.append("[ID: ").append(frame.getFrameId()).append("]");
							debug.append("[PID: ").append(frame.getParentId()).append("]");
							debug.append("[TID: ").append(frame.getTransactionId()).append("]");
							debug.append("[SID: ").append(frame.getSessionId()).append("]");
							debug.append("[CAT: ").append(FrameUtils.getCategoryDebug(frame)).append("]");
							debug.append("[FLAGS:").append(FrameUtils.getFlagsDebug(frame)).append("]");
							if (frame.isOutgoing())
								debug.append("[SRC: ").append(frame.getLocalAddress()).append("][TARGET: ").append(frame.getRemoteAddress()).append("]");
							if (frame.isIncoming())
								debug.append("[SRC: ").append(frame.getRemoteAddress()).append("][TARGET: ").append(frame.getLocalAddress()).append("]");
							m_transactionDetails.add("Debug", debug.toString());
						}
						// A star in a tab title flags non-blank request or response text, and
						// throwable frames always star the Request tab. Since truncation only
						// shortens long texts, blankness is judged correctly on the cut text.
						boolean reqStar = (request != null && request.trim().length() > 0)
								        || (frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE);
								        
						boolean resStar = response != null && response.trim().length() > 0;

						m_transactionDataPane.setTitleAt(1, "Request" + (reqStar ? " (*)" : ""));
						m_transactionDataPane.setTitleAt(2, "Response" + (resStar ? " (*)" : ""));
						// Both viewers get the same frame; the flag tells one to show the request
						// side and the other the response side.
						m_requestViewer.setData(frame, true);
						m_responseViewer.setData(frame, false);

						// debug tab
						m_debugDetails.clear("FID");
						m_debugDetails.add("FID", frame.getFrameId());
						m_debugDetails.clear("PID");
						m_debugDetails.add("PID", frame.getParentId());
						m_debugDetails.clear("TID");
						m_debugDetails.add("TID", frame.getTransactionId());
						m_debugDetails.clear("SID");
						m_debugDetails.add("SID", frame.getSessionId());
						m_debugDetails.clear("CAT");
						m_debugDetails.add("CAT", FrameUtils.getCategoryDebug(frame));
						m_debugDetails.clear("FLAGS");
						m_debugDetails.add("FLAGS", FrameUtils.getFlagsDebug(frame));
                        m_debugDetails.clear("SRC");
                        m_debugDetails.clear("TARGET");
						// Source and target follow the frame's direction: an incoming call runs
						// from remote to local address and an outgoing one from local to remote.
						// When neither flag is set, both cells stay empty.
						if (frame.isIncoming()) {
                            m_debugDetails.add("SRC", frame.getRemoteAddress());
                            m_debugDetails.add("TARGET", frame.getLocalAddress());
                        } else if (frame.isOutgoing()) {
                            m_debugDetails.add("SRC", frame.getLocalAddress());
                            m_debugDetails.add("TARGET", frame.getRemoteAddress());
                        }
                        m_debugDetails.clear("BAG");
                        m_debugDetails.add("BAG", frame.getBag() != null ? frame.getBag().toString() : "");
							
					}
				}
			}
		);


        // setDropMode is looked up reflectively. Any failure, including the method being absent,
        // is printed and leaves the default drop mode.
        m_transactionsTree.setDragEnabled(true);
		try
		{
			Method setDropMode = JTable.class.getMethod("setDropMode", new Class[] {javax.swing.DropMode.class});
			setDropMode.invoke(m_transactionsTree, new Object[] {DropMode.ON});
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
        m_transactionsTree.setTransferHandler(new TransferHandler() {
			protected Transferable createTransferable(JComponent c) {
				// The transferable carries the selected row's frame object itself, which the
				// JVM-local flavor passes by reference to the drop handlers.
				final TransactionFrame f = (TransactionFrame) m_transactionsTree.getValueAt(m_transactionsTree.getSelectedRow(), 0);
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						try
						{
							return new DataFlavor [] {new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TransactionFrame.class.getName())};
						}
						catch (ClassNotFoundException e)
						{
							e.printStackTrace();
						}
						return new DataFlavor[0];
					}
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						// Any flavor whose MIME type mentions the TransactionFrame class name
						// counts as supported.
						return flavor.getMimeType().indexOf(TransactionFrame.class.getName()) != -1;
					}
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						return f;
					}
				};
			}
			public int getSourceActions( JComponent c ) {
				return MOVE;
			}
			public boolean canImport( JComponent comp, DataFlavor [] transferFlavors ) {
				for (int i = 0; i < transferFlavors.length; i++) {
					if (TransactionFrame.class.equals(transferFlavors[i].getRepresentationClass()))
						return true;
				}
				return false;
			}
			// Reparents the dragged frame under the frame in the drop row. The displayed tree is
			// updated with model events, and in the normal view the same move is mirrored in the
			// counterpart tree.
			public boolean importData( JComponent comp, Transferable t ) {
				try {
					JTreeTable tt = (JTreeTable) comp;
					final TransactionFrame source = (TransactionFrame) t.getTransferData(new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TransactionFrame.class.getName()));
					final TransactionFrame target = (TransactionFrame) tt.getValueAt(tt.getDropLocation().getRow(), 0);
					int confirm = JOptionPane.OK_OPTION;
					// Confirmation is asked only when both frames are in the same transaction; a
					// drop onto another transaction goes ahead without a dialog.
					if (source.getTransactionId().equals(target.getTransactionId())) {
						String msg = m_expert.isSelected() ? "Reparent " + source + " \r\nto " + target + "?" : "Reparent " + source.getDisplay() + " \r\nto " + target.getDisplay() + "?";
						confirm = JOptionPane.showConfirmDialog(TransactionConsole.this, msg, "Confirm operation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					}
					if (confirm != JOptionPane.OK_OPTION) {
						return false;
					}
					TransactionFrame xsRoot = (TransactionFrame) source.getRoot().getTransientState();
					TransactionFrame xtRoot = (TransactionFrame) target.getRoot().getTransientState();
					// Without transient state the frame's own root stands in as the counterpart.
					// Otherwise the counterpart tree is searched for the frame with the same id,
					// for both source and target.
					final TransactionFrame xSource = xsRoot == null ? source.getRoot() : xsRoot.selectOne(new ITransactionTraversal() {
						public boolean traverse(TransactionFrame frame) {
							return source.getFrameId().equals(frame.getFrameId());
						}
					});
					final TransactionFrame xTarget = xtRoot == null ? target.getRoot() :  xtRoot.selectOne(new ITransactionTraversal() {
						public boolean traverse(TransactionFrame frame) {
							return target.getFrameId().equals(frame.getFrameId());
						}
					});
					// The attach record is the reverse of the trash label's: here the normal view
					// records the displayed frame, and the expert view records the counterpart.
					if (!m_expert.isSelected()) {
						m_attaches.put(source, source.getParent());
					} else {
						m_attaches.put(xSource, xSource.getParent());
					}
					// A root frame has no old parent, so nothing is removed; otherwise the index
					// is read before removal for the removal event.
					TransactionFrame oldParent = source.getParent();
					if (oldParent != null) {
						int oldIdx = oldParent.getChildren().indexOf(source);
						oldParent.getChildren().remove(source);
						getTransactionModel().fireTreeNodesRemoved(oldParent, source, oldIdx);
					}
					source.setParent(target);
					target.getChildren().add(source);
					// The moved subtree adopts the target's transaction id, pushed down to every
					// descendant.
					source.setTransactionId(target.getTransactionId());
					source.pushTransactionId(); // propagate to the descendants
					getTransactionModel().fireTreeNodesInserted(target, source);
					// Inserting a node can leave the target collapsed, so its path is expanded to
					// keep the moved frame in view.
					m_transactionsTree.getTree().expandPath(new TreePath(getTransactionModel().getPath(target))); // override default collapse
					if (!m_expert.isSelected()) {
						if (xSource.getParent() != null)
							xSource.getParent().getChildren().remove(xSource);
						xSource.setParent(xTarget);
						xTarget.getChildren().add(xSource);
						xSource.setTransactionId(xTarget.getTransactionId());
						xSource.pushTransactionId(); // propagate to the descendants
					}
					m_commit.setEnabled(true);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		});

		// Column 5 holds the thread name: a hand cursor appears over non-empty cells there. In the
		// normal view, hovering the agent bar column asks AgentBar for a tooltip, using the frame
		// in column 1.
		MouseMotionListener[] mmls = m_transactionsTree.getMouseMotionListeners();
		for (int i=0; i<mmls.length; i++) {
			if (mmls[i].getClass().getName().startsWith("com.obvelor.")) {
				m_transactionsTree.removeMouseMotionListener(mmls[i]);
			}
		}
		m_transactionsTree.addMouseMotionListener(
			new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					Point loc = new Point(e.getX(), e.getY());
					int row = m_transactionsTree.rowAtPoint(loc);
					int col = m_transactionsTree.columnAtPoint(loc);
					Object thread = m_transactionsTree.getValueAt(row, col);
					if (col == 5 && thread != null && !"".equals(thread)) {
						m_transactionsTree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
						m_transactionsTree.setCursor(Cursor.getDefaultCursor());
					}
					if (col == 0 && !m_expert.isSelected()) {
						TransactionFrame frame = (TransactionFrame) m_transactionsTree.getValueAt(row, 1);
						if (frame != null) {
							AgentBar.computeTooltip(frame, loc);
						}
					}

				}
			}
		);

		MouseListener[] mls = m_transactionsTree.getMouseListeners();
		for (int i=0; i<mls.length; i++) {
			if (mls[i].getClass().getName().startsWith("com.obvelor.")) {
				m_transactionsTree.removeMouseListener(mls[i]);
			}
		}
		m_transactionsTree.addMouseListener(
			new MouseAdapter() {
				// A left click on a non-empty thread cell behaves like the Location thread link.
				// It opens the call tree when there is one, or else selects the thread, taking the
				// name from index 1 up to the first comma.
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						Point click = new Point(e.getX(), e.getY());
						int row = m_transactionsTree.rowAtPoint(click);
						int col = m_transactionsTree.columnAtPoint(click);
						final Object thread = m_transactionsTree.getValueAt(row, col);
						if (row > -1 && col == 5 && thread != null && !"".equals(thread)) {
							TransactionFrame frame = (TransactionFrame) m_transactionsTree.getModel().getValueAt(row, 0);
							if (frame.getCallTree() != null) {
								CallTreeViewer viewer = new CallTreeViewer(m_mainConsole, "Call Tree for " + frame.getThreadName());
								getDesktopPane().add(viewer);
								viewer.setSize(getSize());
								viewer.setVisible(true);
								viewer.show(frame);
							} else {
								String tn = frame.getThreadName() != null ? frame.getThreadName() : "";
								int l = tn.indexOf(',');
								final String ftn = l > -1 ? tn.substring(1, l) : tn;
								m_mainConsole.setSelectedAgent(frame.getAgentGuid());
								m_mainConsole.selectConsole(m_mainConsole.getThreadsConsole());
								m_mainConsole.getThreadsConsole().selectThread(ftn);
							}
						}
					}
					// A right click builds a context menu for the row's frame. "Show transactions
					// in session" appears only when the root has a session id, "Intercept Callees"
					// only in the live console, and "Show as text" always.
					if (e.getButton() == MouseEvent.BUTTON3) {
						Point click = new Point(e.getX(), e.getY());
						int row = m_transactionsTree.rowAtPoint(click);
						if (row > -1) {
							final TransactionFrame frame = (TransactionFrame) m_transactionsTree.getModel().getValueAt(row, 0);
							final String sessionId = frame.getRoot().getSessionId();
							JPopupMenu ctxMenu = new JPopupMenu();
							JMenuItem session = new JMenuItem("Show transactions in session", SESSION);
							session.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									// Opens a new console keyed by the session id and fills it
									// with every conversation tree of that session.
									TransactionConsole trc = newConsole(sessionId, m_mainConsole, m_dimension, m_location);
									trc.showSessionTransactions(sessionId);
								}
							});
							JMenuItem drill = new JMenuItem("Intercept Callees", EXPANDED_ICON);
							drill.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
                                    // Finds the live agent whose guid matches the frame's; with no
                                    // match, the menu item does nothing.
                                    IAgentInfo info = null;
									for (Iterator i=m_client.getRemoteAgentInfos(null).iterator(); i.hasNext();) {
										IAgentInfo cinfo = (IAgentInfo) i.next();
										if (cinfo.getGuid() == frame.getAgentGuid()) {
											info = cinfo;
											break;
										}
									}
                                    if (info != null) {
										try
										{
											m_client.intercept(info, frame.getClassName(), frame.getMethod(), frame.getSignature(), 2);
										} catch (JMSInvocationException ex)
										{
											ex.printStackTrace();
										}
									}
								}
							});
							JMenuItem asText = new JMenuItem("Show as text", INSPECT_ICON);
							asText.addActionListener(new ActionListener() {
				                public void actionPerformed(ActionEvent e) {
									// Shows the frame's debug string read-only in a new internal
									// frame the size of this console.
									final JInternalFrame exportFrame = new JInternalFrame(frame.toString(), true, true, true, false);
									exportFrame.setFrameIcon(INSPECT_ICON);
									exportFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
									exportFrame.getContentPane().setLayout(new BorderLayout());
									JTextPane callStacksPane = new JTextPane();
									callStacksPane.setEditable(false);
									callStacksPane.setText(frame.toDebugString());
									exportFrame.setContentPane(new JScrollPane(callStacksPane));
									getDesktopPane().add(exportFrame);
                                    exportFrame.setSize(getSize());
									exportFrame.setVisible(true);
								}
							});
							if (sessionId != null)
								ctxMenu.add(session);
							if (m_live)
								ctxMenu.add(drill);
							ctxMenu.add(asText);
							ctxMenu.show(m_transactionsTree, e.getX(), e.getY());
						}
					}
				}
			}
		);

        m_transactionsTree.getTableHeader().setDefaultRenderer(
            new TransactionTreeHeaderRenderer()
        );
		// Removes earlier header listeners of this class's inner classes, so that repeated calls
		// do not stack sort handlers.
		MouseListener[] hls = m_transactionsTree.getTableHeader().getMouseListeners();
		for (int i=0; i<hls.length; i++) {
			if (hls[i].getClass().getName().startsWith(TransactionConsole.class.getName())) {
				m_transactionsTree.getTableHeader().removeMouseListener(hls[i]);
			}
		}
		m_transactionsTree.getTableHeader().addMouseListener(
			new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					TableColumnModel colModel = m_transactionsTree.getColumnModel();
					// The column under the click is mapped to its model index. Clicking the
					// current sort column flips direction; clicking another column sorts by it in
					// the current direction. From column 1 ascending, a click on 1 gives
					// descending, and then a click on 2 sorts column 2 descending.
					int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
					int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();
					if (modelIndex > -1) {
						if (m_sortCol == modelIndex)
							m_ascending = !m_ascending;
						else
							m_sortCol = modelIndex;
						// sort builds a new root, so re-sorting also collapses the tree.
						getTransactionModel().setRoot(sort());
						m_transactionsTree.getTableHeader().repaint();
						m_transactionsTree.repaint();
					}
				}
				public void mouseEntered(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				public void mouseExited(MouseEvent e) {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		);
	}

	public JButton getButton() {
		return m_viewTransactions;
	}

	/**
	 * Empties the view and details without fetching anything and turns off reloading on selection;
	 * it does nothing before setup.
	 */
	public void clear() {
		if (!m_setup)
			return;
		m_needsReload = false;
        m_transactions = null;
        getTransactionModel().setRoot(null);
		m_transactionDetails.clear();
		m_stateTree.clear();
		m_requestViewer.clear();
		m_responseViewer.clear();
		m_debugDetails.clear();
		m_selectedFrame = null;
		updateGUIState(m_mainConsole.getSelectedAgent());
	}

	/**
	 * Refetches recent transactions, excluding incomplete paths when that box is ticked. The
	 * expert view keeps the returned list itself, which sort then reorders in place, and the
	 * normal view stores collapsed copies in a new list.
	 */
	public void update(IAgentInfo info) {
		if (!m_setup)
			return;
		m_needsReload = false;
        m_transactions = null;
        getTransactionModel().setRoot(null);
        m_transactionDetails.clear();
		m_stateTree.clear();
        m_requestViewer.clear();
		m_responseViewer.clear();
		m_debugDetails.clear();
        m_selectedFrame = null;
        List transactions = m_client.getTransactionClient().getRecentTransactions(m_incomplete.isSelected());
		if (m_expert.isSelected()) {
			m_transactions = transactions;
		} else {
			m_transactions = new ArrayList();
			for (Iterator i=transactions.iterator(); i.hasNext();) {
				TransactionFrame frame = (TransactionFrame) i.next();
				m_transactions.add(frame.collapse());
			}
		}
        TransactionFrame root = sort();
        getTransactionModel().setRoot(root);
		updateGUIState(m_mainConsole.getSelectedAgent());
	}

	public void showFrameTransaction(TransactionFrame frame) { // don't check setup
		// Runs setup itself, since a console from newConsole may not have been built yet.
		setup();
		try {
			setVisible(true);
			setSelected(true);
		} catch (PropertyVetoException pve) {}
		if (m_transactions != null) {
			m_transactions.clear();
		} else {
			m_transactions = new ArrayList();
		}
		m_selectedFrame = frame;
		try {
			// Loads the whole transaction containing the frame; a database error is printed and
			// leaves the list empty.
			TransactionFrame root = m_client.getTransactionClient().getRootFrameWithChildren(frame.getTransactionId());
			if (root.getCategory() == TransactionFrame.CATEGORY_CLIENT && root.hasChildren()) {
				TransactionFrame child = (TransactionFrame) root.getChildren().get(0);
				// the root must not start later than its first child
				if (root.getTime() > child.getTime())
					root.setTime(child.getTime());
			}
			// Only the root is listed, as is in the expert view and collapsed in the normal one.
			m_transactions.add(m_expert.isSelected() ? root : root.collapse());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		TransactionFrame root = sort();
		getTransactionModel().setRoot(root);
		// Finds and selects the requested frame, then scrolls its row into view; when no node
		// matches, selectedNode returns 0 and row 0 is scrolled to.
		int sel = selectedNode(m_transactionsTree.getTree(), new TreePath(getTransactionModel().getRoot()), frame);
		m_transactionsTree.scrollRectToVisible(m_transactionsTree.getCellRect(sel, 0, true));
	}

   /**
    * Fills the console with every conversation tree of a session and sets m_needsReload first, so
    * that selected rows are refetched. A null session id leaves the list empty.
    */
   public void showSessionTransactions(String sessionId) {
      // selected frames are reloaded from the transaction client
      m_needsReload = true;

      setup();

      try {
		   setVisible(true);
         setSelected(true);
      } catch (PropertyVetoException pve)
      {
      }

      if (m_transactions != null)
         m_transactions.clear();
      else
         m_transactions = new ArrayList();

      m_selectedFrame = null;
      try
      {
         if (sessionId != null)
         {
            List txns = m_client.getTransactionClient().getConversationTrees(sessionId);
			   if (m_expert.isSelected()) {
			      m_transactions.addAll(txns);
		   	} else {
			   	for (Iterator i=txns.iterator(); i.hasNext();) {
				   	TransactionFrame txn = (TransactionFrame) i.next();
					   m_transactions.add(txn.collapse());
			   	}
			   }

            // The spinner is raised only when there are more than 10 trees, so that sort keeps
            // them all. With 25 trees it becomes 25, while with 8 trees and the default of 10 it
            // stays and all 8 show.
            if (m_transactions.size() > 10)
               transactionCountSpinner.setValue(new Integer(m_transactions.size()));
         }
      } catch (SQLException ex)
      {
         ex.printStackTrace();
      }

      TransactionFrame root = sort();
      getTransactionModel().setRoot(root);
   }
   
	/**
	 * Reacts only to status changes of the agent selected in the main console, and defers the
	 * button update with invokeLater to the Swing event thread.
	 */
	public void onProfilingStatusChanged(final IAgentInfo info) {
		if (!m_setup)
			return;
		if (info != null && info.equals(m_mainConsole.getSelectedAgent())) {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						updateGUIState(info);
					}
				}
			);
		}
	}

	/**
	 * With no agent or a console agent, all dispatch and profiling controls are disabled and show
	 * their "Start" labels. Otherwise they are enabled, and the labels and icons name the action a
	 * click would take.
	 */
	private void updateGUIState(IAgentInfo info) {
		if (info == null || info.isConsole()) {
			m_dispatch.setEnabled(false);
			m_dispatch.setText("Start Dispatching");
			m_dispatch.setToolTipText("Capture Transactions");
			m_dispatch.setIcon(DISPATCHING_ON);
			m_profile.setEnabled(false);
			m_profile.setText("Start Profiling");
			m_profile.setToolTipText("Enable CPU Profiling");
			m_profile.setIcon(PROFILING_OFF);
			m_highAccuracy.setEnabled(false);
			m_lowAccuracy.setEnabled(false);
		} else {
			m_dispatch.setEnabled(true);
			m_profile.setEnabled(true);
			m_highAccuracy.setEnabled(true);
			m_lowAccuracy.setEnabled(true);
			if (info.isDispatching()) {
				m_dispatch.setText("Stop Dispatching");
				m_dispatch.setToolTipText("Do not capture Transactions");
				m_dispatch.setIcon(DISPATCHING_OFF);
			} else {
				m_dispatch.setText("Start Dispatching");
				m_dispatch.setToolTipText("Capture Transactions");
				m_dispatch.setIcon(DISPATCHING_ON);
			}
			if (info.isCPULocalProfiling()) {
				m_profile.setText("Stop Profiling");
				m_profile.setToolTipText("Disable CPU Profiling");
				m_profile.setIcon(PROFILING_ON);
			} else {
				m_profile.setText("Start Profiling");
				m_profile.setToolTipText("Enable CPU Profiling");
				m_profile.setIcon(PROFILING_OFF);
			}
		}
	}

    /**
     * Builds the synthetic root that every view shows at row 0, with category -1 so that the tree
     * renderer gives it EXPANDED_ICON. It sorts m_transactions in place and attaches only the last
     * N entries as children, N being the spinner value. With 25 frames and N of 10, indices 15 to
     * 24 are kept. In descending order those are the lowest values, so a descending time sort
     * keeps the ten oldest.
     */
    private TransactionFrame sort() {
        final TransactionFrame root = new TransactionFrame();
		root.setCategory(-1);
		root.setClassName("");
		root.setMethod("");
		root.setAgentGuid(0);
		root.setTime(0);
		root.setClockDuration(0);
		root.setThreadName("");
        if (m_transactions != null) {
            Collections.sort(m_transactions,
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        TransactionFrame f1 = (TransactionFrame) o1;
                        TransactionFrame f2 = (TransactionFrame) o2;
                        // Descending order swaps the operands rather than negating the result, so
                        // every column reverses the same way.
                        if (!m_ascending) {
                            f1 = (TransactionFrame) o2;
                            f2 = (TransactionFrame) o1;
                        }
                        // Columns: 0 by text, 1 by time with ties broken by ordinal, 2 by
                        // wall-clock duration, 3 by CPU duration, 4 by agent guid, 5 by thread
                        // name with null treated as empty. Any other index falls back to time.
                        if (m_sortCol == 0) {
                            return f1.toString().compareTo(f2.toString());
                        } else if (m_sortCol == 1) {
                            return (int) (f1.getTime() != f2.getTime() ? f1.getTime() - f2.getTime() : f1.getOrdinal() - f2.getOrdinal());
                        } else if (m_sortCol == 2) {
                            return Long.compare(f1.getClockDuration(), f2.getClockDuration());
                        } else if (m_sortCol == 3) {
                            return Long.compare(f1.getCpuDuration(), f2.getCpuDuration());
                        } else if (m_sortCol == 4) {
                            return (int) (f1.getAgentGuid() - f2.getAgentGuid());
                        } else if (m_sortCol == 5) {
							return (f1.getThreadName() != null ? f1.getThreadName() : "").compareTo(f2.getThreadName() != null ? f2.getThreadName() : "");
                        }
                        return (int) (f1.getTime() - f2.getTime());
                    }
                }
            );

			int max = ((Integer) transactionCountSpinner.getValue()).intValue();
			int size = m_transactions.size();
            for (int i = Math.max(0, size - max); i < size; i++)
            	root.getChildren().add(m_transactions.get(i));
        }

        return root;
    }

    /**
     * Expands or collapses the path, then recurses depth-first into every child, so a whole
     * subtree opens with each parent before its children.
     */
    private void expandNode(JTree tree, TreePath path, boolean expand) {
        TransactionFrame node = (TransactionFrame) path.getLastPathComponent();
        if (expand)
            tree.expandPath(path);
        else
            tree.collapsePath(path);

        List children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            expandNode(tree, path.pathByAddingChild(children.get(i)), expand);
        }
    }

    /**
     * Searches depth-first for a node equal to frame, selects its path and returns its row.
     * Because setup enabled expandsSelectedPaths, selecting expands the ancestors and the row is
     * valid; 0 means no match.
     */
    private int selectedNode(JTree tree, TreePath path, TransactionFrame frame) {
		TransactionFrame node = (TransactionFrame) path.getLastPathComponent();
		if (frame.equals(node)) {
			tree.setSelectionPath(path);
			return tree.getRowForPath(path);
		}
        List children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            int sel = selectedNode(tree, path.pathByAddingChild(children.get(i)), frame);
            if (sel != 0)
                return sel;
        }
		return 0;
    }
	
	/**
	 * Every read or write of the displayed tree goes through this, so model events and roots
	 * always go to the model the tree table is currently showing.
	 */
	private TransactionFrameModel getTransactionModel() {
		return m_expert.isSelected() ? m_expertTransactionsModel : m_transactionsModel;
	}

	/**
	 * Opens the full text behind an inspect icon. m_state, when given, supplies the page URL for
	 * the browser button, and m_agentId selects the agent for the super stack viewer.
	 */
	private class InspectListener implements ActionListener {

		private String m_title;
		private String m_text;
		private String m_state;
		private long   m_agentId;

		public InspectListener(String title, String text) {
			this(title, text, null, 0);
		}

		public InspectListener(String title, String text, String state, long agentId) {
			m_title = title;
			m_text = text;
			m_state = state;
			m_agentId = agentId;
		}

		public void actionPerformed(ActionEvent e) {
			// Text that starts with the superstack element is parsed into a StackView and shown in
			// the stack viewer, with the agent looked up by m_agentId. The two-argument
			// constructor passes 0 for that id.
			if (m_text != null && m_text.startsWith("<superstack")) {
				SuperStackViewer viewer = new SuperStackViewer(m_mainConsole, "Super Stack");
				getDesktopPane().add(viewer);
				viewer.setSize(getSize());
				viewer.setVisible(true);
				StackView view = new StackView().fromXML(m_text);
				viewer.show(view, m_client.getRemoteAgentInfo(m_agentId));
			} else {
				// Other text is escaped for '&', prettified as XML and shown in a read-only editor
				// with HTML highlighting, a line gutter and a bottom toolbar.
				final JInternalFrame xmlFrame = new JInternalFrame(m_title, true, true, true, false);
				xmlFrame.setFrameIcon(INSPECT_ICON);
				xmlFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
				xmlFrame.getContentPane().setLayout(new BorderLayout());
				JPanel rootPane = new JPanel(new BorderLayout());
				SourceCodeEditor ed = new SourceCodeEditor();
				SyntaxDocument doc = new SyntaxDocument();
				doc.setSyntax(SyntaxFactory.getSyntax("html"));
				ed.setDocument(doc);
				ed.setEditable(false);
				JScrollPane scrollPane = new JScrollPane(ed);
				SyntaxGutter gutter = new SyntaxGutter(ed);
				SyntaxGutterBase gutterBase = new SyntaxGutterBase(gutter);
				scrollPane.setRowHeaderView(gutter);
				scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, gutterBase);
				String xml = m_text.replaceAll("&", "&amp;");
				ed.setText(XMLUtils.prettify(xml));
				rootPane.add(scrollPane, BorderLayout.CENTER);
				JToolBar tb = new JToolBar();
				tb.setFloatable(false);
				tb.add(Box.createHorizontalGlue());
				// Only the Response listener is built with a state, so the browser button is only
				// enabled there, and only when a URL is found in that state.
				final String url = m_state != null ? XMLUtils.getUrl(m_state) : null;
				JButton view = new JButton("View in Browser", BROWSER);
				view.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							String compare = m_text.trim().toLowerCase();
							// After trimming and lowercasing, text that starts with an html tag or
							// an html doctype is saved as ".html", and anything else as ".xml".
							// The temporary file is deleted on JVM exit, and its links are
							// rewritten against the URL before it is written in the platform
							// default charset.
							String suffix = compare.startsWith("<html") || compare.startsWith("<!doctype html") ? ".html" : ".xml";
							File resp = File.createTempFile("lisa", suffix);
							resp.deleteOnExit();
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resp));
							String html = XMLUtils.fixResponseLinks(m_text, url);
							bos.write(html.getBytes());
							bos.flush();
							bos.close();
							BrowserUtils.launch(resp.getAbsolutePath());
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				});
				view.setEnabled(url != null);
				tb.add(view);
				rootPane.add(tb, BorderLayout.PAGE_END);
				xmlFrame.setContentPane(rootPane);
				getDesktopPane().add(xmlFrame);
				xmlFrame.setSize(getSize());
				xmlFrame.setVisible(true);
			}
		}
	}

	/**
	 * Renders the tree column by returning the shared JTree itself, after setting its background
	 * for selection or the ROW_SEL highlight and its tooltip to the frame's text.
	 */
	private class TransactionTableCellRenderer implements TableCellRenderer {

		private JTree m_tree;

		public TransactionTableCellRenderer() {
			m_tree = m_transactionsTree.getTree();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			TransactionFrame frame = (TransactionFrame) value;
			if (frame != null && frame.equals(m_selectedFrame))
				m_tree.setBackground(isSelected ? table.getSelectionBackground() : ROW_SEL);
			else
				m_tree.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			if (frame != null)
				m_tree.setToolTipText(frame.toString());
			return m_tree;
		}
	}

	/**
	 * Draws each frame node with its category icon, a greyed color when its whole transaction is
	 * incomplete, and the ROW_SEL fill for the highlighted frame. Nodes show their full text in
	 * the expert view and their display text otherwise.
	 */
	private class TransactionTreeCellRenderer extends DefaultTreeCellRenderer {

		private final Color s_incompleteColor = new Color(150,140,130);

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			TransactionFrame frame = (TransactionFrame) value;
			if (frame != null) {
				if (sel)
					setForeground(getTextSelectionColor());
				else {
					if (frame.equals(m_selectedFrame))
						setBackground(ROW_SEL);
					else
						setBackground(getBackgroundNonSelectionColor());
					setForeground(frame.getRoot().isIncomplete() ? s_incompleteColor : getTextNonSelectionColor());
				}
				switch (frame.getCategory()) {
                    // Category -1 is only set on the synthetic root made by sort.
                    case -1:
                        setIcon(EXPANDED_ICON);
                        break;
					case TransactionFrame.CATEGORY_THREAD:
						setIcon(CALL_THREAD);
						break;
					case TransactionFrame.CATEGORY_GUI:
						setIcon(CALL_GUI);
						break;
					case TransactionFrame.CATEGORY_THROWABLE:
						setIcon(CALL_THROWABLE);
						break;
					case TransactionFrame.CATEGORY_LOGGING:
						setIcon(CALL_LOG);
						break;
					case TransactionFrame.CATEGORY_WEB_HTTP:
						setIcon(WEB_HTTP);
						break;
					case TransactionFrame.CATEGORY_WEB_HTTPS:
						setIcon(WEB_HTTPS);
						break;
					case TransactionFrame.CATEGORY_WS_HTTP:
						setIcon(WS_HTTP);
						break;
					case TransactionFrame.CATEGORY_WS_HTTPS:
						setIcon(WS_HTTPS);
						break;
					case TransactionFrame.CATEGORY_REST_HTTP:
						setIcon(WEB_HTTP);
						break;
					case TransactionFrame.CATEGORY_RMI:
						setIcon(CALL_RMI);
						break;
					case TransactionFrame.CATEGORY_EJB:
						setIcon(CALL_EJB);
						break;
					case TransactionFrame.CATEGORY_JDBC:
						setIcon(CALL_JDBC);
						break;
					case TransactionFrame.CATEGORY_JCA:
						setIcon(CALL_JCA);
						break;
					case TransactionFrame.CATEGORY_JMS:
						setIcon(CALL_JMS);
						break;
					case TransactionFrame.CATEGORY_MQ:
						setIcon(CALL_MQ);
						break;
					case TransactionFrame.CATEGORY_WM:
						setIcon(CALL_WM);
						break;
					case TransactionFrame.CATEGORY_TIBCO:
						setIcon(CALL_TIBCO);
						break;
					case TransactionFrame.CATEGORY_AMX:
						setIcon(CALL_TIBCO);
						break;
					case TransactionFrame.CATEGORY_FRAMEWORK:
						setIcon(CALL_FWK);
						break;
					case TransactionFrame.CATEGORY_CLIENT:
						setIcon(LISA_ICON);
						break;
					case TransactionFrame.CATEGORY_WPS:
						setIcon(CALL_WPS);
						break;
                    case TransactionFrame.CATEGORY_DN_DEFAULT:
                        setIcon(CALL_WINDOWS);
                        break;
					case TransactionFrame.CATEGORY_DN_REMOTING:
						setIcon(CALL_REMOTING);
						break;
					case TransactionFrame.CATEGORY_DN_SQL:
						setIcon(CALL_SQL);
						break;
                    default:
                        setIcon(CALL_DEFAULT);
                        break;
				}
				// A frame flagged for VSE playback shows that marker instead of its category icon.
				if (frame.isVSEPlayback())
					setIcon(VSE_ENABLED);
				String text = m_expert.isSelected() ? frame.toString() : frame.getDisplay();
				setText(text);
				setToolTipText(frame.toString());
			}
			return this;
		}
	}

	/**
	 * Fills the non-tree cells. The expert view shows time, durations, agent name and thread as
	 * text. The normal view returns a fresh AgentBar for column 0 and a TimeBar for column 2,
	 * sized to the column width, and leaves other cells as the superclass drew them.
	 */
	private class GraphicalTransactionTreeCellRenderer extends JTreeTable.TreeTableTableCellRenderer {

		/**
		 * Day, abbreviated month name, four-digit year, 24-hour time and milliseconds, as used for
		 * the expert time column.
		 */
		private final DateFormat s_df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(null);
			TransactionFrame frame = (TransactionFrame) value;
			if (frame == null)
				return this;
			if (frame.equals(m_selectedFrame))
				setBackground(isSelected ? table.getSelectionBackground() : ROW_SEL);
			else
				setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			if (m_expert.isSelected()) {
				switch (column) {
					case 1:
						setText(s_df.format(new Date(frame.getTime())));
						break;
					case 2:
						// Durations are divided by 1,000,000 and labeled ms, with integer division
						// dropping the remainder: 2,500,000 becomes "2ms".
						setText(frame.getClockDuration()/1000000 + "ms");
						break;
					case 3:
						setText(frame.getCpuDuration()/1000000 + "ms");
						break;
					case 4:
						try
						{
							// Looks up the persisted agent on every paint of the cell; a missing
							// agent or a database error shows the raw guid instead.
							IAgentInfo info = AgentClient.getInstance().getPersistedAgentInfo(frame.getAgentGuid());
							setText(info != null ? info.getName() : "" + frame.getAgentGuid());
						}
						catch (SQLException e)
						{
							setText(String.valueOf(frame.getAgentGuid()));
						}
						break;
					case 5:
						String tn = frame.getThreadName();
						if (tn == null) {
							setText("");
						} else {
							// Shows the thread name only up to its last ']', as the Location link
							// does.
							int i = tn.lastIndexOf(']');
							setText(i > -1 ? tn.substring(0, i+1) : tn);
						}
						break;

				}
			} else {
				switch (column) {
					case 0:
						AgentBar bar;
						{
							int width = table.getColumnModel().getColumn(column).getWidth();
							Color bg = isSelected ? table.getSelectionBackground() : (frame.equals(m_selectedFrame) ? ROW_SEL : table.getBackground());
							bar = new AgentBar(frame, width, bg);
							return bar;
						}
					case 2:
						TimeBar bar2;
						{
							int width = table.getColumnModel().getColumn(column).getWidth();
							Color bg = isSelected ? table.getSelectionBackground() : (frame.equals(m_selectedFrame) ? ROW_SEL : table.getBackground());
							bar2 = new TimeBar(frame, width, bg);
							return bar2;
						}
				}
			}
			return this;
		}
	}

	/**
	 * Paints header cells with the label background and an etched border, putting the ascending or
	 * descending icon after the text of the column whose index equals m_sortCol.
	 */
	private class TransactionTreeHeaderRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setBackground(DEFAULT_BG);
			setBorder(BorderFactory.createEtchedBorder());
			setHorizontalTextPosition(SwingConstants.LEADING);
			if (column == m_sortCol)
				setIcon(m_ascending ? ASCENDING_ICON : DESCENDING_ICON);
			else
				setIcon(null);
			return this;
		}
	}

}
