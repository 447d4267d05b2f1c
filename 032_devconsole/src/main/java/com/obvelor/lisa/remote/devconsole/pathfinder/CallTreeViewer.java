/*
 * Shows a sampled call tree as a Swing tree-table, with a toolbar above it and a split area below
 * for frame details and source code. showLocal or showGlobal stores the tree in m_frame. refresh
 * then hands m_frame, or a clone of it when line grouping is on, to CallTreeModel as the root and
 * expands it. Selecting a row fills TransactionDetailsViewer and, in local mode, loads source into
 * SourceViewer. Every column's value is the SamplingFrame itself, and each cell renderer picks
 * what to draw from it by column. The m_global and m_lineGroup flags are shared across the
 * listeners, renderers and refresh.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.Filter;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.devconsole.management.SourceViewer;
import com.obvelor.lisa.remote.devconsole.ui.AbstractTreeTableModel;
import com.obvelor.lisa.remote.devconsole.ui.AgentBar;
import com.obvelor.lisa.remote.devconsole.ui.CustomSplitPaneUI;
import com.obvelor.lisa.remote.devconsole.ui.Dialogs;
import com.obvelor.lisa.remote.devconsole.ui.JTreeTable;
import com.obvelor.lisa.remote.devconsole.ui.TreeTableModel;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.MethodInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class CallTreeViewer extends JPanel {

	private static final Icon EXPAND_NODE_ICON = AgentConsole.getIcon("expandNode.png");
	private static final Icon COLLAPSE_NODE_ICON = AgentConsole.getIcon("collapseNode.png");
	private static final Icon EXPAND_ICON = AgentConsole.getIcon("expand.png");
	private static final Icon COLLAPSE_ICON = AgentConsole.getIcon("collapse.png");
	private static final Icon CALL_DEFAULT = AgentConsole.getIcon("call_default.png");
	private static final Icon CALL_THROWABLE = AgentConsole.getIcon("error.png");

	private static final Icon WEB_HTTP = AgentConsole.getIcon("call_web_http.png");
	private static final Icon WEB_HTTPS = AgentConsole.getIcon("call_web_https.png");
	private static final Icon WS_HTTP = AgentConsole.getIcon("call_ws_http.png");
	private static final Icon WS_HTTPS = AgentConsole.getIcon("call_ws_https.png");
	private static final Icon CALL_RMI = AgentConsole.getIcon("call_rmi.png");
	private static final Icon CALL_EJB = AgentConsole.getIcon("ejb.png");
	private static final Icon CALL_JMS = AgentConsole.getIcon("call_jms.png");
	private static final Icon CALL_MQ = AgentConsole.getIcon("call_mq.png");
	
	private static final Icon CALL_CICS = AgentConsole.getIcon("call_cics.png");
	private static final Icon CALL_WM = AgentConsole.getIcon("call_wm.png");
	
	private static final Icon CALL_JDBC = AgentConsole.getIcon("call_jdbc.png");
	private static final Icon CALL_LOG = AgentConsole.getIcon("log.png");
	private static final Icon CALL_FWK = AgentConsole.getIcon("call_fwk.png");
	private static final Icon CALL_THREAD = AgentConsole.getIcon("call_thread.png");
	private static final Icon CALL_GUI = AgentConsole.getIcon("duke.png");
	
	private static final Icon CALL_WPS = AgentConsole.getIcon("call_wps.png");

	
	private static final Icon BMETHOD_ICON = AgentConsole.getIcon("businessMethod.png");
	private static final Icon EXPORT_ICON = AgentConsole.getIcon("export.png");
	private static final Icon REFRESH_ICON = AgentConsole.getIcon("reload.png");
	private static final Icon DUMP_ICON = AgentConsole.getIcon("dump.png");
	private static final Icon CLEAR_ICON = AgentConsole.getIcon("m_clear.png");
	private static final Icon GROUP_BY_LINE_ICON = AgentConsole.getIcon("groupByLine.png");
	private static final Icon SPLIT_BY_LINE_ICON = AgentConsole.getIcon("splitByLine.png");
	
	private static final String EX = "ex";
	/**
	 * Background of odd rows, alternating with white on even rows.
	 */
	private static final Color s_altColor = new Color(234, 237, 243);
	/**
	 * Background for rows whose frame carries a TransactionFrame, used by both the tree renderer
	 * and the table renderers.
	 */
	private static final Color s_highlightColor = new Color(200, 220, 255);
	
	private AgentClient m_client = AgentClient.getInstance();
	private AgentConsole m_mainConsole;
	private JToolBar m_tooBar = new JToolBar();
	private JButton m_snapshot = new JButton(DUMP_ICON);
	private JButton m_clear = new JButton(CLEAR_ICON);
	private JSplitPane m_transactionSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private JSplitPane m_detailsAndSrcSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	/**
	 * The model starts with a null root, which is why the toolbar actions check getRoot() before
	 * acting.
	 */
	private CallTreeModel m_callTreeModel = new CallTreeModel(null);
	private JTreeTable m_callTree = new JTreeTable(m_callTreeModel);
	private TransactionDetailsViewer m_callDetails = new TransactionDetailsViewer();
	private SourceViewer m_sourceViewer;
	private SamplingFrame m_frame;
	private boolean m_global;
	/**
	 * Counts merges in showGlobal so the view is only rebuilt on every fifth one.
	 */
	private int m_refreshCount = 0;
	/**
	 * Starts true, so refresh hands the model a clone(true) of m_frame until the toggle button
	 * flips it.
	 */
	private boolean m_lineGroup = true;
	private JTextField m_minDuration = new JTextField();
	private JTextField m_minPercentage = new JTextField();
	private JCheckBox m_hideCPULess = new JCheckBox("Hide CPU-idle threads ");
	
	public CallTreeViewer(AgentConsole mainConsole, final IAgentInfo info) {
		m_mainConsole = mainConsole;
		m_sourceViewer = new SourceViewer(m_mainConsole);
		setupToolBar();
		m_callTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_callTree.setCellRenderer(new SamplingTreeCellRenderer(m_callTree));
		m_callTree.setTableCellRenderer(new SamplingTreeTreeCellRenderer(m_callTree.getTree()));
		// The Object.class renderer draws columns 0, 2, 3 and 4, because CallTreeModel reports
		// Object/String types for them.
		m_callTree.setCellRenderer(Object.class, new SamplingTreeTableCellRenderer());
		m_callTree.getTableHeader().setBackground(Color.white);
		m_callTree.getTableHeader().setDefaultRenderer(new SamplingTreeTableHeaderRenderer());
		m_callTree.getTree().setExpandsSelectedPaths(true);
		m_callTree.getColumnModel().getColumn(0).setPreferredWidth(60);
		m_callTree.getColumnModel().getColumn(0).setMaxWidth(60);
		m_callTree.getColumnModel().getColumn(2).setPreferredWidth(80);
		m_callTree.getColumnModel().getColumn(3).setPreferredWidth(80);
		m_callTree.getColumnModel().getColumn(4).setPreferredWidth(80);
		m_callTree.setBackground(Color.WHITE);
		m_callTree.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TreeUI ui = m_callTree.getTree().getUI();
		// The expand/collapse icons and dashed connector lines are only set when the look and feel
		// uses a Synth tree UI; other UIs keep their defaults.
		if (ui instanceof SynthTreeUI) {
			SynthTreeUI synthui = (SynthTreeUI) ui;
			synthui.setExpandedIcon(COLLAPSE_NODE_ICON);
			synthui.setCollapsedIcon(EXPAND_NODE_ICON);
			new Wrapper(synthui).set("drawVerticalLines", true);
			new Wrapper(synthui).set("drawHorizontalLines", true);
			new Wrapper(synthui).set("linesStyle", "dashed");
		}
		m_callTree.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events while a selection is still changing, so the details
				// and source are rebuilt once per final selection.
				if (e.getValueIsAdjusting()) {
					return;
				}
				  
				// clear the details
				m_callDetails.clear();
                                // Selecting the root, or clearing the selection (row -1), leaves
                                // the details panel empty.
                                if (m_callTree.getSelectedRow() > 0) { // row zero is the root
						// The model returns the node itself for every column, so column 0 yields
						// the SamplingFrame.
						SamplingFrame sf = (SamplingFrame) m_callTree.getModel().getValueAt(m_callTree.getSelectedRow(), 0);
						TransactionFrame tf = sf.getTransactionFrame();
						// add frame info, timers and resources
						if (tf != null) {							
							m_callDetails.rebuild(tf);
						} else {
							m_callDetails.rebuild(info, sf);
						}
						// show the source (local profiler only)
						if (!m_global) {
							// Reopens a nearly closed lower pane. For example, with a height of
							// 800 and the divider at 750 (beyond 700), the divider moves to 550.
							if (m_transactionSplitter.getDividerLocation() > getHeight() - 100) {
								m_transactionSplitter.setDividerLocation(getHeight() - 250);
							}
							// Source is only fetched while the source pane is open, meaning the
							// divider sits more than 100 pixels from the right edge.
							if (m_detailsAndSrcSplitter.getDividerLocation() < getWidth() - 100) {
								long guid = 0;
								if (tf == null) {
									// With no transaction frame, walks up the parents until one
									// reports a non-zero agent guid; zero means no agent was
									// found.
									SamplingFrame pf = sf;
									while(pf != null) {
										guid = pf.getAgentGuid();
										if (guid != 0) {
											break;
										}
										pf = pf.getParent();
									}
								} else {
									guid = tf.getAgentGuid();
								}
								// Without a guid, the source viewer keeps whatever it showed
								// before.
								if (guid != 0) {
									// This local shadows the constructor's info. It is the info of
									// the agent that recorded the selected frame.
									IAgentInfo info = m_client.getRemoteAgentInfo(guid);
									m_sourceViewer.setInfo(info);
									m_sourceViewer.reload(sf.getClassName(), sf.getLineNo());
								}
							}
						}
				}
			}
		});
		m_callTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Point loc = new Point(e.getX(), e.getY());
				int row = m_callTree.rowAtPoint(loc);
				int col = m_callTree.columnAtPoint(loc);
				if (row < 0) {
					return;
				}
				// A left click in the Line column jumps to the classes console. It uses the agent
				// from the constructor's info, not the frame's own agent guid.
				if (col == 2 && MouseUtils.isLeftClick(e)) {
					SamplingFrame sf = (SamplingFrame) m_callTree.getValueAt(row, 0);
					m_mainConsole.setSelectedAgent(info.getGuid());
					m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
					m_mainConsole.getClassesConsole().selectPackageNode(sf.getClassName());
					m_mainConsole.getClassesConsole().selectSource(new MethodInfo(sf.getClassName(), sf.getMethod(), sf.getSignature()), sf.getLineNo());
				}
			}
		});
		// m_global still holds its default of false during construction, so this tooltip listener
		// is always registered.
		if (!m_global) {
			m_callTree.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					Point loc = new Point(e.getX(), e.getY());
					int row = m_callTree.rowAtPoint(loc);
					int col = m_callTree.columnAtPoint(loc);
					// Column 0 draws the AgentBar marks; hovering there computes a tooltip for the
					// row's frame.
					if (col == 0 && row >= 0) {
						SamplingFrame frame = (SamplingFrame) m_callTree.getValueAt(row, 1);
						if (frame != null) {
							AgentBar.computeTooltip(frame, loc);
						}
					}
				}
			});
		}
		// Expanding any node expands its whole subtree. refresh suspends this listener by fetching
		// the first registered TreeWillExpandListener, which is this one when it is the only one
		// registered.
		m_callTree.getTree().addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				// Deregisters itself so that the expansions TreeUtils.expandNode performs on
				// descendants do not re-enter this handler. The finally block re-registers it even
				// if expansion fails.
				m_callTree.getTree().removeTreeWillExpandListener(this);
				try {
					TreeUtils.expandNode(m_callTree.getTree(), event.getPath(), true);
				} finally {
					m_callTree.getTree().addTreeWillExpandListener(this);
				}
			}
		});
		
		// assemble our components
		m_callDetails.setMinimumSize(new Dimension(0,0));
		
		JScrollPane callTreePane = new JScrollPane(m_callTree);
		callTreePane.setBorder(null);
		callTreePane.getViewport().setBackground(Color.WHITE);
		
		m_detailsAndSrcSplitter.setLeftComponent(m_callDetails);
		m_detailsAndSrcSplitter.setRightComponent(m_sourceViewer);
		m_detailsAndSrcSplitter.setBorder(null);
		// A large location pushes both dividers to their far end, so the tree initially fills the
		// panel and the details/source area starts closed. Resize weight 1 gives all extra height
		// to the tree, while 0.5 splits extra width evenly between details and source.
		m_detailsAndSrcSplitter.setDividerLocation(4096);
		m_detailsAndSrcSplitter.setResizeWeight(0.5);
		
		m_transactionSplitter.setTopComponent(callTreePane);
		m_transactionSplitter.setBottomComponent(m_detailsAndSrcSplitter);
		m_transactionSplitter.setDividerLocation(4096);
		m_transactionSplitter.setResizeWeight(1);
		
		// The Call column's preferred width depends on the panel width, so it is recomputed on
		// every resize.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				resizeTreeTable();
			}
		});
		
		setLayout(new BorderLayout());
		add(m_tooBar, BorderLayout.PAGE_START);
		add(m_transactionSplitter, BorderLayout.CENTER);
		
		// In applet mode every container is painted white, and the splitters get a matching
		// divider UI.
		if (AgentConsole.isApplet()) {
			setBackground(Color.white);
			m_tooBar.setBackground(Color.white);
			m_transactionSplitter.setBackground(Color.white);
			m_transactionSplitter.setUI(new CustomSplitPaneUI(Color.white));
			m_detailsAndSrcSplitter.setBackground(Color.white);
			m_detailsAndSrcSplitter.setUI(new CustomSplitPaneUI(Color.white));
			
		}
	}
	
	/**
	 * Called from the constructor, before the tree-table is configured. It builds the toolbar
	 * buttons and filter fields, and most of their actions end in refresh(true).
	 */
	private void setupToolBar() {
		m_tooBar.setFloatable(false);
		m_hideCPULess.setSelected(true);
		m_hideCPULess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_callTreeModel.getRoot() != null) {
					refresh(true);
				}
			}
		});
		
		JButton expand = new JButton(EXPAND_ICON);
		expand.setToolTipText("Expand All");
		expand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_callTreeModel.getRoot() != null) {
					TreeUtils.expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), true);
				}
			}
		});
		JButton collapse = new JButton(COLLAPSE_ICON);
		collapse.setToolTipText("Collapse All");
		collapse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_callTreeModel.getRoot() != null) {
					TreeUtils.expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), false);
					// After collapsing everything in global mode, the root is re-expanded so the
					// top-level frames stay visible.
					if (m_global) {
						m_callTree.getTree().expandPath(new TreePath(m_callTreeModel.getRoot()));
					}
				}
			}
		});
		final JButton groupByLine = new JButton(SPLIT_BY_LINE_ICON);
		groupByLine.setToolTipText("Split line numbers in the profiling tree");
		groupByLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Icon and tooltip are chosen from the flag before it flips. Starting from true,
				// the first click shows GROUP_BY_LINE_ICON, sets the flag to false, and refresh
				// then uses m_frame without cloning.
				groupByLine.setIcon(m_lineGroup ? GROUP_BY_LINE_ICON : SPLIT_BY_LINE_ICON);
				groupByLine.setToolTipText(m_lineGroup ? "Merge line numbers in the profiling tree" : "Split line numbers in the profiling tree");
				m_lineGroup = !m_lineGroup;
				refresh(true);
			}
		});
		JButton refresh = new JButton(REFRESH_ICON);
		refresh.setToolTipText("Reload the profiling tree to its default state");
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_callTreeModel.getRoot() != null) {
					refresh(true);
				}
			}
		});
		m_clear.setToolTipText("Clear the profiling tree");
		m_clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_callTreeModel.getRoot() != null) {
                                        // Replaces m_frame with an empty frame rather than null,
                                        // so a following showGlobal merges into it instead of
                                        // adopting the incoming frame.
                                        m_callTreeModel.setRoot((m_frame = new SamplingFrame()));
					refresh(true);
				}
			}
		});
		// Stays hidden until addSnapshotListener is called.
		m_snapshot.setVisible(false);
		m_snapshot.setToolTipText("Generate a text version of the current profiling tree");
		JButton export = new JButton(EXPORT_ICON);
		export.setToolTipText("Export as text");
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_callTreeModel.getRoot() == null) {
					return;
				}
				final JInternalFrame exportFrame = new JInternalFrame("Call Stacks Snapshot", true, true, true, false);
				exportFrame.setFrameIcon(EXPORT_ICON);
				exportFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
				exportFrame.getContentPane().setLayout(new BorderLayout());
				// The text is the root's toDebugString, shown read-only in an internal frame on
				// the management console's desktop and sized to this panel.
				SamplingFrame frame = (SamplingFrame) m_callTreeModel.getRoot();
				RSyntaxTextArea callStacksPane = new RSyntaxTextArea();
				callStacksPane.setEditable(false);
				callStacksPane.setText(frame.toDebugString());
				Dialogs.installDialogs(callStacksPane);
				exportFrame.setContentPane(new RTextScrollPane(callStacksPane));
				m_mainConsole.getManagementConsole().getDesktop().add(exportFrame);
				exportFrame.setSize(getSize());
				exportFrame.setVisible(true);
			}
		});
		// Both filter fields start at "0", and losing focus on either one rebuilds the tree.
		m_minDuration.setText("0");
		m_minPercentage.setText("0");
		m_minDuration.setPreferredSize(new Dimension(30,25));
		m_minPercentage.setPreferredSize(new Dimension(30,25));
		m_minDuration.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (m_callTreeModel.getRoot() != null) {
					refresh(true);
				}
			}
		});
		m_minPercentage.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (m_callTreeModel.getRoot() != null) {
					refresh(true);
				}
			}
		});
		m_tooBar.add(expand);
		m_tooBar.add(collapse);
		m_tooBar.add(groupByLine);
		m_tooBar.add(refresh);
		m_tooBar.add(m_snapshot);
		m_tooBar.add(m_clear);
		m_tooBar.add(new JToolBar.Separator());
		// Undoes the setSelected(true) made at the top of this method, so the check box ends up
		// cleared.
		m_hideCPULess.setSelected(false);
		m_tooBar.add(new JToolBar.Separator());
		m_tooBar.add(new JLabel("Filter by: "));
		JLabel minDLabel = new JLabel("Min Absolute Duration");
		minDLabel.setToolTipText("Methods whose duration is less than this value will be pruned out");
		m_tooBar.add(minDLabel);
		m_tooBar.add(m_minDuration);
		JLabel minPLabel = new JLabel("Min Relative Duration");
		// The tooltip describes pruning and collapsing by relative duration, the same two cases
		// the filter method handles.
		minPLabel.setToolTipText("Methods whose duration relative to their parent's is less than this value will be pruned out and methods whose duration relative to their parent's is within this value in will be collapsed");
		m_tooBar.add(minPLabel);
		m_tooBar.add(m_minPercentage);
		m_tooBar.add(new JLabel("% "));
	}
	
	/**
	 * Reveals the snapshot button and wraps the listener so that it receives the current model
	 * root as the event source instead of the button. Each call adds one more listener.
	 */
	public void addSnapshotListener(final ActionListener listener) {
		m_snapshot.setVisible(true);
		ActionListener ourListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				e.setSource(m_callTreeModel.getRoot());
				listener.actionPerformed(e);
			}
		};
		m_snapshot.addActionListener(ourListener);
	}
	
	/**
	 * Empties the view and sets m_frame to null, so the next showGlobal adopts its frame instead
	 * of merging it. m_refreshCount is not reset here.
	 */
	public void clear() {
		m_callTreeModel.setRoot(new SamplingFrame());
		resizeTreeTable();
		m_frame = null;
	}
	
	/**
	 * Show a pre-analyzed stack-trace coming from the local profiler
	 */
	 public void showLocal(TransactionFrame frame) {
		 // Local mode hides the CPU filter and the clear button, builds a sampling tree from the
		 // transaction frame with SamplingFrame.stitch, and rebuilds the view.
		 m_global = false;
		 m_hideCPULess.setSelected(false);
		 m_hideCPULess.setVisible(false);
		 m_clear.setVisible(false);
		 m_frame = SamplingFrame.stitch(frame);
		 refresh(true);
	 }
	 
	 /**
	  * Show all collected stack-traces coming from external profilers
	  */
	  public void showGlobal(SamplingFrame frame) {
		  m_global = true;
		  // The first frame is adopted as is; later frames are merged into it. For example, the
		  // view is rebuilt on the 5th, 10th and 15th merge, and merges in between stay invisible
		  // until then.
		  if (m_frame == null) {
			  m_frame = frame;
			  refresh(true);
		  } else {
			  m_frame.merge(frame);
			  m_refreshCount++;
			  if (m_refreshCount % 5 == 0) {
				  refresh(true);
			  }
		  }
	  }
	  
	  /**
	   * Does nothing until showLocal or showGlobal has supplied a frame. The expand flag only
	   * matters in global mode; local mode always uses expandRelevant.
	   */
	  public void refresh(boolean expand) {
		  if (m_frame == null) {
			  return;
		  }
		  TreeWillExpandListener listener = m_callTree.getTree().getTreeWillExpandListeners()[0];
		  // The auto-expand listener is suspended so that expanding a single path here does not
		  // also expand that path's entire subtree.
		  m_callTree.getTree().removeTreeWillExpandListener(listener);
		  try {
			  // With line grouping on, the model receives clone(true) of m_frame; otherwise it
			  // shows m_frame itself.
			  m_callTreeModel.setRoot(m_lineGroup ? m_frame.clone(true) : m_frame);
			  if (!m_global) {
                                  expandRelevant(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()));
			  } else if (expand) {
				  TreeUtils.expandNode(m_callTree.getTree(), new TreePath(m_callTreeModel.getRoot()), true);
			  }
		  } finally {
			  m_callTree.getTree().addTreeWillExpandListener(listener);
		  }
		  resizeTreeTable();
	  }
	  
	  // Copies the children of source into target, pruning frames below the
	  // duration thresholds and collapsing frames that take almost all of their parent's time
	  private void filter(SamplingFrame source, SamplingFrame target, int minDuration, double minPercent, boolean hideCPULess) {
		  Iterator i = source.getChildren().iterator();
		  while (i.hasNext()) {
			  SamplingFrame childSource = (SamplingFrame) i.next();
			  SamplingFrame childTarget = new SamplingFrame();
			  // Ratios are only computed when the parent has hits, which avoids dividing by zero,
			  // and minPercent is compared as a fraction. For example, with 200 parent hits and
			  // minPercent 0.05, a child with 5 hits gives 0.025, so it is dropped along with its
			  // subtree. The CPU test only applies to children of the root.
			  if ((hideCPULess && source.isRoot() && childSource.getCpuTime() == 0) ||					
					  (source.getHits() > 0 && childSource.getHits() < minDuration) ||
					  (source.getHits() > 0 && (double)childSource.getHits() / source.getHits() < minPercent)) {
				  continue;
			  }
			  // A child taking almost all of its parent's hits is skipped, and its own children
			  // are attached directly to target. For example, with minPercent 0.05, a child with
			  // 195 of 200 hits (0.975 > 0.95) is collapsed. With minPercent 0 the threshold is 1,
			  // so a child only collapses if its hits exceed its parent's.
			  if (source.getHits() > 0 && ((double)childSource.getHits() / source.getHits() > (1-minPercent))) {
				  filter(childSource, target, minDuration, minPercent, hideCPULess);
				  continue;
			  }
			  // Only the frame's own fields are copied into the new node. Its children are rebuilt
			  // by the recursive call below, which applies the same thresholds at every level.
			  childTarget.setClassName(childSource.getClassName());
			  childTarget.setMethod(childSource.getMethod());
			  childTarget.setSignature(childSource.getSignature());
			  childTarget.setLineNo(childSource.getLineNo());
			  childTarget.setGuid(childSource.getGuid());
			  childTarget.setHits(childSource.getHits());
			  childTarget.setCpuTime(childSource.getCpuTime());
			  childTarget.setParent(target);
			  childTarget.setParentId(target.getGuid());
			  target.addChild(childTarget);
			  filter(childSource, childTarget, minDuration, minPercent, hideCPULess);
		  }
	  }
	  
	  // Widens the call column to fit its widest rendered row, up to the column's maximum width
	  private void resizeTreeTable() {
		  final TableColumn tableColumn = m_callTree.getColumnModel().getColumn(1);
		  // Starts from the panel width less 220 pixels, or 300 when line numbers are split. For
		  // example, a width of 1000 with grouping on starts at 780, and a row needing 900 pixels
		  // raises it to 900.
		  int preferredWidth = getWidth() - (m_lineGroup ? 220 : 300);
		  int maxWidth = tableColumn.getMaxWidth();
		  for (int row = 0; row < m_callTree.getRowCount(); row++) {
			  TableCellRenderer cellRenderer = m_callTree.getCellRenderer(row, 1);
			  Component c = m_callTree.prepareRenderer(cellRenderer, row, 1);
			  int width = c.getPreferredSize().width + m_callTree.getIntercellSpacing().width;
			  preferredWidth = Math.max(preferredWidth, width);
			  // Stops scanning rows once the column's maximum width is reached, since no row can
			  // widen it further.
			  if (preferredWidth >= maxWidth) {
				  preferredWidth = maxWidth;
				  break;
			  }
		  }
		  tableColumn.setPreferredWidth(preferredWidth);
		  m_callTree.invalidate();
		  m_callTree.repaint();
	  }
	  
	  // Recursively calculate the expandable state of a tree-node
	  private void expandRelevant(JTree tree, TreePath path) {
		  // Works in post-order: children are processed first, so their EX flags exist before this
		  // node reads them.
		  SamplingFrame sf = (SamplingFrame) path.getLastPathComponent();
		  Iterator i = sf.getChildren().iterator();
		  while (i.hasNext()) {
			  SamplingFrame childSource = (SamplingFrame) i.next();
			  expandRelevant(tree, path.pathByAddingChild(childSource));
		  }
		  // A node is marked relevant if it carries a TransactionFrame, if its class is not
		  // matched by Filter.filterMatch, or if any child is relevant.
		  if (sf.getTransactionFrame() != null) {
			  sf.set(EX, true);
		  } else if (sf.getClassName() != null && Filter.filterMatch(sf.getClassName()) == null) {
			  sf.set(EX, true);
		  } else if (!sf.getChildren().isEmpty()) {
			  sf.set(EX, false);
			  i = sf.getChildren().iterator();
			  while (i.hasNext()) {
				  SamplingFrame childSource = (SamplingFrame) i.next();
				  if ((Boolean)childSource.get(EX)) {
					  sf.set(EX, true);
					  break;
				  }
			  }
		  } else {
			  sf.set(EX, false);
		  }
		  // Expanding the parent path is what makes a relevant node visible. Relevance propagates
		  // upward, so the whole chain of ancestors above it is expanded too.
		  if ((Boolean)sf.get(EX)) {
			  tree.expandPath(path.getParentPath());
		  }
	  }
	  
	  // Custom tree-table model for the sampling tree.
	  private class CallTreeModel extends AbstractTreeTableModel {
		  
		  private final String[] s_columnNames = { "", "Call", "Line", "Time(~)", "%" };
		  private final Class[] s_columnTypes = { Object.class, TreeTableModel.class, String.class, String.class, String.class };
		  /**
		   * Hit count treated as 100% for the percent column. It starts at 1 to avoid dividing by
		   * zero.
		   */
		  private long m_total = 1;
		  
		  public CallTreeModel(SamplingFrame frame) {
			  super(frame);
		  }
		  
		  /**
		   * The frame must be non-null because its children are read immediately.
		   */
		  public void setRoot(SamplingFrame frame) {
			  this.root = frame;
			  List children = frame.getSortedChildren();
			  if (children.size() > 0) {
				  SamplingFrame real = (SamplingFrame) children.get(0);
				  // The first sorted child of the root supplies the total. A total of zero becomes
				  // 1, and a root with no children keeps the previous total.
				  m_total = real.getHits();
				  if (m_total == 0) {
					  m_total = 1;
				  }
			  }
			  // Tells listeners the whole tree structure changed, so the JTree rebuilds all of its
			  // rows.
			  fireTreeStructureChanged(this, new Object[] { "" }, new int[0], new Object[0]);
		  }
		  
		  public int getChildCount(Object node) {
			  SamplingFrame frame = (SamplingFrame) node;
			  return frame.getChildren().size();
		  }
		  
		  /**
		   * Children are indexed in getSortedChildren order, while getChildCount counts
		   * getChildren, so both lists must have the same size.
		   */
		  public Object getChild(Object node, int i) {
			  SamplingFrame frame = (SamplingFrame) node;
			  return frame.getSortedChildren().get(i);
		  }
		  
		  public int getColumnCount() {
			  return s_columnNames.length;
		  }
		  
		  public String getColumnName(int column) {
			  return s_columnNames[column];
		  }
		  
		  public Class getColumnClass(int column) {
			  return s_columnTypes[column];
		  }
		  
		  public boolean isLeaf(Object node) {
			  SamplingFrame frame = (SamplingFrame) node;
			  return frame.getChildren().size() == 0;
		  }
		  
		  /**
		   * Returns the node for every column and, as a side effect, updates its percent. For
		   * example, 100 hits against a total of 400 gives 0.25, which column 4 renders as "25%".
		   */
		  public Object getValueAt(Object node, int column) {
			  SamplingFrame frame = (SamplingFrame) node;
			  frame.setPercent((double)frame.getHits() / m_total);
			  return node;
		  }
		  
		  /**
		   * Announces frame at its index among the parent's sorted children, expands the parent's
		   * path, then recurses so each descendant is announced after its parent. The parent must
		   * be non-null.
		   */
		  public void fireSamplingFrameInserted(SamplingFrame frame) {
			  SamplingFrame parent = frame.getParent();
			  Object[] treePath = getTreePath(parent);
			  int[] childIndices = new int[] { parent.getSortedChildren().indexOf(frame) };
			  Object[] childObjects = new Object[] { frame };
			  fireTreeNodesInserted(m_callTree.getTree(), treePath, childIndices, childObjects);
			  TreeUtils.expandNode(m_callTree.getTree(), new TreePath(treePath), true);
			  Iterator i = frame.getChildren().iterator();
			  while (i.hasNext()) {
				  SamplingFrame child = (SamplingFrame) i.next();
				  fireSamplingFrameInserted(child);
			  }
		  }
		  
		  /**
		   * Collects the frame and its ancestors, then reverses them so the path runs from the
		   * root down to the frame.
		   */
		  private Object[] getTreePath(SamplingFrame frame) {
			  List<SamplingFrame> branch = new ArrayList<SamplingFrame>();
			  SamplingFrame f = frame;
			  while (f != null) {
				  branch.add(f);
				  f = f.getParent();
			  }
			  Collections.reverse(branch);
			  return branch.toArray();
		  }
		  
	  }
	  
	  // Custom table header cell renderer for proper applet renderings
	  private class SamplingTreeTableHeaderRenderer extends DefaultTableCellRenderer {
		  
		  /**
		   * Bold 10-point font in the console's font family, applied only in applet mode.
		   */
		  private Font m_bold = new Font(AgentConsole.getInstance().getFont().getName(), Font.BOLD, 10);
		  
		  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			  if (AgentConsole.isApplet()) {
				  setBackground(Color.white);
				  setBorder(null);
				  setFont(m_bold);
			  }
			  return this;
		  }
		  
	  }
	  
	  // Table cell renderer that paints the tree column with the row background
	  private class SamplingTreeTreeCellRenderer implements TableCellRenderer {
		  
		  private JTree m_tree;
		  
		  public SamplingTreeTreeCellRenderer(JTree tree) {
			  m_tree = tree;
		  }
		  
		  /**
		   * The JTree itself is the renderer for the tree column; only its background changes per
		   * row. Selection wins, then transaction frames are highlighted, then rows alternate
		   * white and s_altColor.
		   */
		  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			  SamplingFrame sf = (SamplingFrame) value;
			  TransactionFrame tf = sf != null ? sf.getTransactionFrame() : null;
			  m_tree.setBackground(isSelected ? table.getSelectionBackground() : tf != null ? s_highlightColor : row % 2 == 0 ? Color.white : s_altColor);
			  return m_tree;
		  }
		  
	  }
	  
	  // Custom tree cell renderer for the sampling tree
	  private class SamplingTreeCellRenderer extends DefaultTreeCellRenderer {
		  
		  private final Icon COLLAPSED_ICON = AgentConsole.getIcon("collapsed.png");
		  private final Icon EXPANDED_ICON = AgentConsole.getIcon("expanded.png");
		  
		  private JTable m_table;
		  
		  public SamplingTreeCellRenderer(JTable table) {
			  m_table = table;
		  }
		  
		  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			  super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			  SamplingFrame sf;
			  setOpaque(true);
			  // Sets the default colors first. A frame with a TransactionFrame later replaces the
			  // background with the highlight color unless the row is selected.
			  setBackground(sel ? m_table.getSelectionBackground() : row % 2 == 0 ? Color.white : s_altColor);
			  setForeground(sel ? m_table.getSelectionForeground() : Color.black);
			  setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			  sf = (SamplingFrame) value;
			  if (sf != null) {
				  // Root shows its class name in bold, or no text when it has none.
				  if (sf.isRoot()) {
					  setText(sf.getClassName() != null ? "<html><b>" + sf.getClassName() + "</b></html>" : null);
					  setToolTipText(sf.getClassName() != null ? "<html><b>" + sf.getClassName() + "</b></html>" : null);
				  } else if (sf.getMethod() == null) {
						setText("<html><b>" + sf + "</b></html>");
						  setToolTipText(sf.toDebugString());
					} else if (sf.getClassName() != null) {
				  // Splits the package from the simple class name. For example, "a.b.C" has its
				  // last dot at index 3, giving "a.b." in plain text and "C.method" in bold,
				  // followed by the signature.
				  int lastDot = sf.getClassName().lastIndexOf(".");
				  if (lastDot != -1) {
					  String pack = sf.getClassName().substring(0, lastDot + 1);
					  String ucn = sf.getClassName().substring(lastDot + 1);
					  setText("<html>" + pack + "<b>" + ucn + "." + sf.getMethod() + "</b>" + sf.getSignature() + "</html>");
					  setToolTipText(sf.getClassName() + "." + sf.getMethod());
				  } else {
					  setText("<html><b>" + sf + "</b></html>");
					  setToolTipText(sf.toDebugString());
				  }
				  }
				  TransactionFrame tf = sf.getTransactionFrame();
				  if (tf != null) {
					  setBackground(sel ? m_table.getSelectionBackground() : s_highlightColor);
					  String display = tf.getDisplay();
					  // Display text longer than 128 characters is cut to 128, with "..."
					  // appended.
					  if (display != null && display.length() > 128) {
						  display = display.substring(0, 128) + "...";
					  }
					  // The category picks the icon, and for some categories the display text
					  // replaces the method text. Framework, thread, GUI, WPS and CICS frames keep
					  // the method text. Category -1 uses the expand/collapse icons.
					  switch (tf.getCategory()) {
					  case -1:
						  setIcon(expanded ? EXPANDED_ICON : COLLAPSED_ICON);
						  break;
					  case TransactionFrame.CATEGORY_THROWABLE:
						  setIcon(CALL_THROWABLE);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_WEB_HTTP:
						  setIcon(WEB_HTTP);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_WEB_HTTPS:
						  setIcon(WEB_HTTPS);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_WS_HTTP:
						  setIcon(WS_HTTP);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_WS_HTTPS:
						  setIcon(WS_HTTPS);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_RMI:
						  setIcon(CALL_RMI);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_EJB:
						  setIcon(CALL_EJB);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_JMS:
						  setIcon(CALL_JMS);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_MQ:
						  setIcon(CALL_MQ);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_WM:
						  setIcon(CALL_WM);
						  setText(display);
						  break;

					  case TransactionFrame.CATEGORY_JDBC:
						  setIcon(CALL_JDBC);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_LOGGING:
						  setIcon(CALL_LOG);
						  setText(display);
						  break;
					  case TransactionFrame.CATEGORY_FRAMEWORK:
						  setIcon(CALL_FWK);
						  break;
					  case TransactionFrame.CATEGORY_THREAD:
						  setIcon(CALL_THREAD);
						  break;
					  case TransactionFrame.CATEGORY_GUI:
						  setIcon(CALL_GUI);
						  break;
						  
					  case TransactionFrame.CATEGORY_WPS:
						  setIcon(CALL_WPS);
						  break;
						  
					  case TransactionFrame.CATEGORY_CICS:
						  setIcon(CALL_CICS);
						  break;
					  default:
						  setIcon(CALL_DEFAULT);
					  break;
					  }
				  } else if (sf.getClassName() != null && Filter.filterMatch(sf.getClassName()) == null) {
					  setToolTipText(sf.getClassName() + "." + sf.getMethod());
					  setIcon(BMETHOD_ICON);
				  } else {
					  setIcon(expanded ? EXPANDED_ICON : COLLAPSED_ICON);
				  }
				  if (sf.getParent() != null && sf.getParent().isRoot()) {
					  // CPU usage is shown only for the root's direct children and is divided by
					  // 1,000,000 with integer division. For example, 2,500,000 gives "2ms".
					  setText(getText() + " [CPU Usage: " + sf.getCpuTime() / 1000000 + "ms]");
				  }
			  }
			  return this;
		  }
		  
	  }
	  
	  // Custom table cell renderer for the non-tree columns
	  private class SamplingTreeTableCellRenderer extends JTreeTable.TreeTableTableCellRenderer {
		  
		  /**
		   * Colors follow the same order as the tree column: selection, then highlight for
		   * transaction frames, then alternating rows.
		   */
		  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			  SamplingFrame sf = (SamplingFrame) value;
			  TransactionFrame tf = sf.getTransactionFrame();
			  setOpaque(true);
			  setBackground(isSelected ? table.getSelectionBackground() : tf != null ? s_highlightColor : row % 2 == 0 ? Color.white : s_altColor);
			  setForeground(isSelected ? table.getSelectionForeground() : Color.black);
			  if (column == 0) { // the marks
				  int width = table.getColumnModel().getColumn(0).getWidth();
				  Color bg = isSelected ? table.getSelectionBackground() : table.getBackground();
				  // A new AgentBar is created for every render of column 0, sized to the column
				  // width.
				  return new AgentBar(sf, width, bg);
			  } else if (column == 2) { // the line number
				  // When lines are grouped, the Line column is blank. Otherwise -2 is shown as
				  // native, -1 is printed in the default color, and any other line is printed in
				  // blue.
				  if (m_lineGroup) {
					  setText("");
				  } else {
					  int line = sf.getLineNo();
					  if (line == -2) {
						  setText("<html><b>[Native]</b></html>");
					  } else {
						  if (line != -1) {
							  setForeground(isSelected ? table.getSelectionForeground() : Color.blue);
						  }
						  setText("" + line);
					  }
				  }
			  } else if (column == 3) { // the duration
				  setText(sf.isRoot() ? "" : sf.getHits() + " ms");
			  } else if (column == 4) { // the percent
				  // Percent is capped at 100. For example, a percent of 1.3 becomes 130, which is
				  // shown as "100%".
				  setText(sf.isRoot() ? "" : Math.min(100, (int)(100*sf.getPercent())) + "%");
			  }
			  // Frames without a method show nothing in the Line, Time and % columns.
			  if (column > 1 && sf.getMethod() == null) {
				  setText(null);
				  setToolTipText(null);
			  }
			  return this;
		  }
		  
	  }
	  
}
