package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.swing.JLinkLabel;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.ClassInfo;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.JarOpener;
import com.obvelor.lisa.remote.devconsole.JavaTools;
import com.obvelor.lisa.remote.utils.Javap;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

/**
 * Many listeners share view state through fields: m_viewingByPackage picks package or archive
 * mode, m_lastClassNode caches the package tree so filtering needs no remote call, and m_history
 * with m_navigating drives back and forward.
 */
public class ClassConsole extends JInternalFrame implements IConsole {
	/**
	 * Line separator used when building the usage and rules text shown in the editor frames.
	 */
	private static final String CR = System.getProperty("line.separator");
	private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
	private static final Icon REFRESH_ICON = AgentConsole.getIcon("refresh_24.png");
	private static final Icon BACK_ICON = AgentConsole.getIcon("back.png");
	private static final Icon FORWARD_ICON = AgentConsole.getIcon("forward.png");
	private static final Icon CLASS_ICON = AgentConsole.getIcon("Jar_24.png");
	private static final Icon SMALL_CLASS_ICON = AgentConsole.getIcon("orange.png");
	private static final Icon SMALL_IFC_ICON = AgentConsole.getIcon("blue.png");
	private static final Icon PUBLIC_ICON = AgentConsole.getIcon("public.png");
	private static final Icon PROTECTED_ICON = AgentConsole.getIcon("protected.png");
	private static final Icon PRIVATE_ICON = AgentConsole.getIcon("private.png");
	private static final Icon FILE_ICON = AgentConsole.getIcon("file.png");
	private static final Icon SMALL_INSTANCE_ICON = AgentConsole.getIcon("green.png");
	private static final Icon JAR_ICON = AgentConsole.getIcon("JavaJar_24.png");
	private static final Icon PACKAGE_ICON = AgentConsole.getIcon("package.png");
	private static final Icon TRACK_ICON = AgentConsole.getIcon("track.png");
	private static final Icon UNTRACK_ICON = AgentConsole.getIcon("untrack.png");
	private static final Icon CAPTURE_ICON = AgentConsole.getIcon("AllocationsCapture_24.png");
	private static final Icon INTERCEPT_ICON = AgentConsole.getIcon("RulesAdditional_24.png");
	private static final Icon NOCAPTURE_ICON = AgentConsole.getIcon("AllocationsPause_24.png");
	private static final Icon VSE_RECORD_ICON = AgentConsole.getIcon("vse_record.png");
	private static final Icon INSPECT_ICON = AgentConsole.getIcon("inspect.png");
	private static final Icon DOWNLOAD_ICON = AgentConsole.getIcon("ImportDB_24.png");
	private static final Icon EXPAND_ICON = AgentConsole.getIcon("expand.png");
	private static final Icon COLLAPSE_ICON = AgentConsole.getIcon("collapse.png");
	/**
	 * Formats allocation times as hour, minutes, seconds, milliseconds and AM/PM; only the
	 * instances selection listener uses it.
	 */
	private static final DateFormat s_df = new SimpleDateFormat("h:mm:ss SSS a");

	/**
	 * Set by the first setup() call; clear, update and updateInternal return at once while it is
	 * false, so calling them before setup is harmless.
	 */
	private boolean m_setup;
	private AgentConsole m_mainConsole;
	/**
	 * Size and position are stored here and applied at the end of setup, not in the constructor.
	 */
	private Dimension m_dimension;
	private Point m_location;
	private AgentClient m_client;
	/**
	 * Tabs are added in setup as Methods, Source, Hierarchy, Live Instances, and the listeners
	 * compare getSelectedIndex with 1, 2 and 3, so adding or reordering tabs changes which data
	 * gets fetched.
	 */
	private JTabbedPane m_tabPane = new JTabbedPane();
	private JTree m_classesTree = new JTree();
	private MethodsViewer m_methodsViewer;
	private JTree m_ifcTree = new JTree();
	private JTree m_implTree = new JTree();
	/**
	 * setup assigns a syntax-highlighting editor to this field; listeners read the field when they
	 * run, so they write to that editor.
	 */
	private SourceCodeEditor m_srcPane = new SourceCodeEditor();
	private JTree m_instancesTree = new JTree(new DefaultMutableTreeNode());
	private JTree m_graphTree = new JTree(new DefaultMutableTreeNode());
	private JTextPane m_stackPane = new JTextPane();
	private JTree m_refTree = new JTree(new DefaultMutableTreeNode());
	/**
	 * Status line at the bottom of the frame; the class selection listener rebuilds its labels and
	 * links each time.
	 */
	private JPanel m_classLabel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	private JLabel m_instancesLabel = new JLabel(" ");
	private JLabel m_objectLabel = new JLabel(" ");
	private JButton m_viewClasses = new JButton(CLASS_ICON);
	/**
	 * Substring filter on each class's full path; it applies only in package mode.
	 */
	private JTextField m_filter = new JTextField();
	/**
	 * Replaced in setup; its text always names the mode a click switches to, not the current one.
	 */
	private JButton m_viewBy = new JButton();
	/**
	 * True shows the package tree from m_lastClassNode; false shows one lazily filled node per
	 * classpath URL.
	 */
	private boolean m_viewingByPackage = true;
	/**
	 * Tracks whether allocation recording is on; the capture button flips it only after the remote
	 * call succeeds.
	 */
	private boolean m_tracking = false;
	private JButton m_back = new JButton("Back", BACK_ICON);
	private JButton m_forward = new JButton("Forward", FORWARD_ICON);
	/**
	 * Current entry in a doubly linked list of visited class paths; null until the first class
	 * leaf is selected.
	 */
	private NavHistory m_history = null;
	/**
	 * True only while back or forward selects a node, so the selection listener moves through
	 * history instead of adding a new entry.
	 */
	private boolean m_navigating = false;
	private JButton m_refresh;
	private JButton m_viewDynamicRules;
	private JButton m_track;
	private JButton m_untrack;
	private JButton m_viewInVSE;
	private JButton m_capture;
	/**
	 * Root of the last package tree fetched; the filter rebuilds the tree from it on each key, and
	 * filteredClassToNode sets and resets exclusion flags on its nodes.
	 */
	private ClassNode m_lastClassNode;
	private boolean m_legal;

	/**
	 * Allows users to navigate and track any class in the target JVM.
	 */
	public ClassConsole(AgentConsole mainConsole, Dimension dimension, Point location) {
		// Arguments give the title and make the frame resizable, closable and maximizable but not
		// iconifiable.
		super("Classes", true, true, true, false);
		// Hiding instead of disposing keeps the built components and history, so the toolbar
		// button can show the same frame again.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		m_mainConsole = mainConsole;
		m_dimension = dimension;
		m_location = location;
		m_client = AgentClient.getInstance();
		m_methodsViewer = new MethodsViewer(mainConsole, false);

		m_viewClasses.setToolTipText("Show classes Window");
		if (mainConsole.isStandalone()) {
			m_viewClasses.setText("Classes");
			m_viewClasses.setVerticalTextPosition(SwingConstants.BOTTOM);
			m_viewClasses.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		// Makes the frame visible, raises it and focuses it; setSelected throws
		// PropertyVetoException if a listener vetoes selection, and that is ignored.
		m_viewClasses.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					setVisible(true);
					toFront();
					setSelected(true);
				} catch (PropertyVetoException e2) {
				}
			}
		});
	}

	/**
	 * Builds every component, listener and layout, then shows the frame and runs update to set
	 * button states. The select methods call it first, so the first navigation request builds the
	 * window.
	 */
	void setup() {
		if (m_setup) return;
		m_setup = true;

		// Fetches data for a tab only when the user switches to it while a class leaf is selected;
		// with nothing selected or a package node selected it does nothing.
		m_tabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_classesTree.getLastSelectedPathComponent();
				if (node == null || !node.isLeaf())
					return;

				Object userObject = node.getUserObject();
				if (userObject instanceof ClassNode) {
					final ClassNode classNode = (ClassNode) node.getUserObject();

					if (m_tabPane.getSelectedIndex() == 1) {
						final String fullPath = classNode.getFullPath();
						boolean legal = false;
						// The class counts as allowed if its full path starts with any white-list
						// prefix; the |= keeps the result true once one prefix matches, e.g.
						// prefix "org.example" matches "org.example.Foo".
						Iterator i = Rules.getWhiteList().iterator();
						while (i.hasNext()) {
							String pack = (String) i.next();
							legal |= fullPath.startsWith(pack);
						}
						// Asks only when the class is outside the white list and the user has not
						// yet agreed in this frame.
						if (!legal && !m_legal) {
							int go = JOptionPane.showConfirmDialog(
									ClassConsole.this,
									"This product provides certain functionality allowing you to decompile your class libraries for debugging purposes. \r\n"
											+ "You should not use this functionality on a third party library unless you have sufficient rights under your license agreement for such third party library. \r\n"
											+ "Continue?", "Confirmation required", JOptionPane.YES_NO_OPTION);
							// showConfirmDialog returns 0 (YES_OPTION) for Yes; any other answer
							// moves the tabs back to Methods.
							if (go == 0) {
								m_legal = true;
							} else {
								m_tabPane.setSelectedIndex(0);
							}
						}
						m_srcPane.setText("Decompiling. Please wait...");
						new Thread() {
							public void run() {
								String src = null;
								try {
									src = m_client.getDiscoveryClient().getClassSrc(m_mainConsole.getSelectedAgent(), fullPath, false);
									if (src.trim().startsWith("net.sf.jode.bytecode.ClassFormatException")
											|| src.trim().startsWith("java.lang.NullPointerException")) {
										byte[] bytecode = m_client.getDiscoveryClient().getClassBytecode(m_mainConsole.getSelectedAgent(),
												fullPath);
										src = Javap.javap(JavaTools.getToolsPath(), bytecode);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								final String fsrc = src;
								// Swing components must be changed on the event thread, so the
								// text is handed back with invokeLater.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										m_srcPane.setText(fsrc);
									}
								});
							}
						}.start();
					} else if (m_tabPane.getSelectedIndex() == 2) {
						// Hierarchy tab: index 0 of the result fills the super classes and
						// interfaces tree, index 1 the sub classes and implementors tree.
						DefaultTreeModel model1 = (DefaultTreeModel) m_ifcTree.getModel();
						DefaultTreeModel model2 = (DefaultTreeModel) m_implTree.getModel();

						// Two empty nodes are the default, so a failed remote call leaves both
						// trees with a blank root instead of the previous class's hierarchy.
						ClassNode[] hNode = new ClassNode[] { new ClassNode(), new ClassNode() };
						try {
							hNode = m_client.getDiscoveryClient().getClassHierarchy(m_mainConsole.getSelectedAgent(), classNode.getFullPath());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
						}
						model1.setRoot(classToNode(hNode[0]));
						model2.setRoot(classToNode(hNode[1]));
					} else if (m_tabPane.getSelectedIndex() == 3) {
						// Live Instances tab: the instances view is converted with objectToNode,
						// which sorts each level, and then fully expanded.
						DefaultTreeModel model3 = (DefaultTreeModel) m_instancesTree.getModel();
						ClassNode iNode;
						try {
							iNode = m_client.getDiscoveryClient().getInstancesView(m_mainConsole.getSelectedAgent(), classNode.getFullPath());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
							return;
						}
						DefaultMutableTreeNode root3 = objectToNode(iNode);
						model3.setRoot(root3);
						expandNode(m_instancesTree, new TreePath(root3));

						// A root with no children always reads as 0, whatever countLeaves returns;
						// 1 gives "1 instance found" and 3 gives "3 instances found".
						int icnt = iNode.countLeaves();
						if (iNode.getChildren().isEmpty()) icnt = 0;
						m_instancesLabel.setText(" " + icnt + " instance" + (icnt != 1 ? "s" : "") + " found");
					}
				}
			}
		});

		/*
		 * Interfaces tree
		 */
		m_ifcTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_ifcTree.setRootVisible(true);
		m_ifcTree.setShowsRootHandles(true);
		m_ifcTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_ifcTree.setCellRenderer(new ClassTreeCellRenderer2());
		// Clicking a class in either hierarchy tree selects it in the class tree, but only in
		// package mode because selectPackageNode walks dotted package paths; the node's name is
		// used as that path.
		m_ifcTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_ifcTree.getLastSelectedPathComponent();
				if (node == null) return;

				Object o = node.getUserObject();
				if (o instanceof ClassNode && m_viewingByPackage) {
					ClassNode cn = (ClassNode) o;
					selectPackageNode(cn.getName());
				}
			}
		});

		/*
		 * Implementation tree
		 */
		m_implTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_implTree.setRootVisible(true);
		m_implTree.setShowsRootHandles(true);
		m_implTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_implTree.setCellRenderer(new ClassTreeCellRenderer2());
		// Same behaviour as the interfaces tree: a class click jumps to that class in package
		// mode.
		m_implTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_implTree.getLastSelectedPathComponent();
				if (node == null) return;

				Object o = node.getUserObject();
				if (o instanceof ClassNode && m_viewingByPackage) {
					ClassNode cn = (ClassNode) o;
					selectPackageNode(cn.getName());
				}
			}
		});

		/*
		 * Classes tree
		 */
		m_classesTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		// The root stays hidden so top-level packages or archives look like roots, and each has an
		// expand handle.
		m_classesTree.setRootVisible(false);
		m_classesTree.setShowsRootHandles(true);
		m_classesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_classesTree.setCellRenderer(new ClassTreeCellRenderer());
		// Main selection handler: resets every pane, then fills them for the chosen class, or
		// opens the archive for a URL node.
		m_classesTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_classesTree.getLastSelectedPathComponent();
				if (node == null) return;
				Object userObject = node.getUserObject();

				// All panes are emptied first so that when a remote call below fails and returns
				// early, no data from the previous class stays on screen.
				m_methodsViewer.clear();

				DefaultTreeModel model1 = (DefaultTreeModel) m_ifcTree.getModel();
				model1.setRoot(new DefaultMutableTreeNode());
				model1.reload();

				DefaultTreeModel model2 = (DefaultTreeModel) m_implTree.getModel();
				model2.setRoot(new DefaultMutableTreeNode());
				model2.reload();

				DefaultTreeModel model3 = (DefaultTreeModel) m_instancesTree.getModel();
				model3.setRoot(new DefaultMutableTreeNode());
				model3.reload();

				m_stackPane.setText(null);

				DefaultTreeModel model4 = (DefaultTreeModel) m_graphTree.getModel();
				model4.setRoot(new DefaultMutableTreeNode());
				model4.reload();

				DefaultTreeModel model5 = (DefaultTreeModel) m_refTree.getModel();
				model5.setRoot(new DefaultMutableTreeNode());
				model5.reload();

				m_classLabel.removeAll();
				m_classLabel.add(new JLabel(" "));
				m_instancesLabel.setText("");
				m_objectLabel.setText(" ");
				m_srcPane.setText(null);

				// A package node shows how many leaves lie below it, e.g. two sub-packages with 3
				// and 4 classes give "7 classes".
				if (!node.isLeaf()) {
					m_classLabel.add(new JLabel(getLeavesCount(node) + " classes"));
				} else if (userObject instanceof ClassNode) {
					final ClassNode classNode = (ClassNode) node.getUserObject();

					// Adds the class to history by linking a new entry after the current one;
					// going back and then picking a new class replaces the old forward chain
					// because prev.setNext overwrites it. Forward is always disabled because the
					// new entry is the newest.
					if (!m_navigating) {
						// handle navigation history
						NavHistory prev = m_history;
						NavHistory current = new NavHistory();
						current.setClassName(classNode.getFullPath());
						current.setPrev(prev);
						if (prev != null) {
							prev.setNext(current);
							m_back.setEnabled(true);
						}
						m_forward.setEnabled(false);
						m_history = current;
					}
					if (m_tabPane.getSelectedIndex() == 1) {
						m_srcPane.setText("Decompiling. Please wait...");
						new Thread() {
							public void run() {
								String src = null;
								try {
									src = m_client.getDiscoveryClient().getClassSrc(m_mainConsole.getSelectedAgent(), classNode.getFullPath(),
											false);
									// Only one exception prefix triggers the bytecode fallback
									// here, unlike the tab listener, which checks two.
									if (src.trim().startsWith("net.sf.jode.bytecode.ClassFormatException")) {
										byte[] bytecode = m_client.getDiscoveryClient().getClassBytecode(m_mainConsole.getSelectedAgent(),
												classNode.getFullPath());
										src = Javap.javap(JavaTools.getToolsPath(), bytecode);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								final String fsrc = src;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										m_srcPane.setText(fsrc);
									}
								});
							}
						}.start();
					}

					// The remote call returns one mixed set: ClassInfo entries build the
					// declaration in the status line, and MethodInfo entries go to the methods
					// viewer.
					Set classAndMethods;
					try {
						classAndMethods = m_client.getDiscoveryClient().getClassInfo(m_mainConsole.getSelectedAgent(), classNode.getFullPath());
					} catch (JMSInvocationException e1) {
						e1.printStackTrace();
						return;
					}
					Iterator i = classAndMethods.iterator();
					while (i.hasNext()) {
						Object info = i.next();
						if (info instanceof ClassInfo) {
							ClassInfo ci = (ClassInfo) info;
							// The declaration links call selectPackageNode, which needs package
							// mode, so nothing is added to the status line in archive mode.
							if (m_viewingByPackage) {
								// Modifier.toString turns the bit mask into keywords, e.g. "public
								// abstract".
								m_classLabel.add(new JLabel(Modifier.toString(ci.getModifiers())));
								m_classLabel.add(new JLabel(ci.getName()));
								if (ci.getSuperName() != null) {
									m_classLabel.add(new JLabel("extends"));
									// The label shows the super class name and carries it as the
									// action command the click listener reads.
									JLinkLabel superLabel = new JLinkLabel(ci.getSuperName(), ci.getSuperName());
									superLabel.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											selectPackageNode(e.getActionCommand());
										}
									});
									m_classLabel.add(superLabel);
								}
								if (ci.getInterfaceNames().size() > 0) {
									m_classLabel.add(new JLabel("implements"));
								}
								Iterator j = ci.getInterfaceNames().iterator();
								while (j.hasNext()) {
									String ifcName = (String) j.next();
									// A comma follows every interface but the last, e.g. "A, "
									// then "B".
									JLinkLabel ifcLabel = new JLinkLabel(ifcName + ((j.hasNext()) ? ", " : ""), ifcName);
									ifcLabel.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											selectPackageNode(e.getActionCommand());
										}
									});
									m_classLabel.add(ifcLabel);
								}
								// The archive link switches the tree to archive mode and selects
								// that archive, which opens it.
								if (ci.getArchive() != null) {
									m_classLabel.add(new JLabel("found in"));
									JLinkLabel archiveLabel = new JLinkLabel(ci.getArchive(), ci.getArchive());
									archiveLabel.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											selectArchiveNode(e.getActionCommand());
										}
									});
									m_classLabel.add(archiveLabel);
								}
							}
						} else if (info instanceof MethodInfo) {
							MethodInfo mi = (MethodInfo) info;
							m_methodsViewer.addMethodInfo(mi);
						}
					}

					// update methods
					m_methodsViewer.refresh();

					// Hierarchy tab visible: the trees emptied above are filled; the empty-node
					// default keeps them blank if the call fails.
					if (m_tabPane.getSelectedIndex() == 2) {
						ClassNode[] hNode = new ClassNode[] { new ClassNode(), new ClassNode() };
						try {
							hNode = m_client.getDiscoveryClient().getClassHierarchy(m_mainConsole.getSelectedAgent(), classNode.getFullPath());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
						}
						model1.setRoot(classToNode(hNode[0]));
						model2.setRoot(classToNode(hNode[1]));
					}
					// Live Instances tab visible: same fetch, expansion and count label as in the
					// tab change listener.
					if (m_tabPane.getSelectedIndex() == 3) {
						model3 = (DefaultTreeModel) m_instancesTree.getModel();
						ClassNode iNode;
						try {
							iNode = m_client.getDiscoveryClient().getInstancesView(m_mainConsole.getSelectedAgent(), classNode.getFullPath());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
							return;
						}
						DefaultMutableTreeNode root3 = objectToNode(iNode);
						model3.setRoot(root3);
						expandNode(m_instancesTree, new TreePath(root3));

						int icnt = iNode.countLeaves();
						if (iNode.getChildren().isEmpty()) icnt = 0;
						m_instancesLabel.setText(" " + icnt + " instance" + (icnt != 1 ? "s" : "") + " found");
					}
				}
				// In archive mode a URL node stands for a classpath entry: the file is copied from
				// the agent and opened locally; a failed copy is printed and nothing opens.
				if (userObject instanceof URL) {
					URL url = (URL) userObject;
					File archive;
					try {
						archive = m_client.getDiscoveryClient().getFile(m_mainConsole.getSelectedAgent(), url.getFile(), null);
					} catch (JMSInvocationException e1) {
						e1.printStackTrace();
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						return;
					}
					JarOpener.openArchive(archive);
				}
				// Labels were added to a panel already on screen, so layout and painting must be
				// redone for them to appear.
				m_classLabel.revalidate();
				m_classLabel.repaint();
			}
		});
		// Lazy loading: archive nodes are created with one empty child so they get an expand
		// handle; on expansion a single child marks an unloaded archive, and it is replaced by the
		// archive's class nodes fetched from the agent.
		m_classesTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillCollapse(TreeExpansionEvent event) {
			}

			public void treeWillExpand(TreeExpansionEvent event) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
				if (node.getUserObject() instanceof URL && node.getChildCount() == 1) {
					node.removeAllChildren();
					ClassNode cn;
					try {
						cn = m_client.getDiscoveryClient().getArchiveNodes(m_mainConsole.getSelectedAgent(), (URL) node.getUserObject());
					} catch (JMSInvocationException e) {
						e.printStackTrace();
						return;
					}
					Iterator i = cn.getChildren().iterator();
					while (i.hasNext()) {
						node.add(classToNode((ClassNode) i.next()));
					}
					DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
					// The children were changed directly on the node, so the model must be told to
					// reload it.
					model.reload(node);
				}
			}
		});
		// Right-clicking a class leaf opens a menu of track, reset, VSE, usage and download
		// actions; other nodes and empty space show nothing.
		m_classesTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					final TreePath tp = m_classesTree.getPathForLocation(e.getX(), e.getY());
					if (tp != null) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
						Object userObject = node.getUserObject();
						if (userObject instanceof ClassNode && node.isLeaf()) {
							final ClassNode cn = (ClassNode) userObject;
							final String clazz = cn.getFullPath();
							JPopupMenu ctxMenu = new JPopupMenu();
							JMenuItem trackInstances = new JMenuItem("Track Class Instances", TRACK_ICON);
							JMenuItem resetClass = new JMenuItem("Reset Class", UNTRACK_ICON);
							JMenuItem viewInVSE = new JMenuItem("View Class in VSE Console", VSE_RECORD_ICON);
							JMenuItem direct = new JMenuItem("Download With Direct Dependencies", DOWNLOAD_ICON);
							JMenuItem minimal = new JMenuItem("Download With Minimal Dependencies", DOWNLOAD_ICON);
							JMenuItem archive = new JMenuItem("Download With Archive", DOWNLOAD_ICON);
							JMenuItem full = new JMenuItem("Download With Full Dependencies", DOWNLOAD_ICON);
							JMenuItem usages = new JMenuItem("Find Class Usages", INSPECT_ICON);
							// With Ctrl held, a dialog picks several agents and the class is
							// tracked on each; otherwise only the selected agent is used.
							trackInstances.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									try {
										DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
										if (node != null && node.getUserObject() instanceof ClassNode) {
											ClassNode cn = (ClassNode) node.getUserObject();
											String clazz = cn.getFullPath();
											// Tests the Ctrl bit of the event's modifier mask.
											if ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) { //Ctrl
												Set infos = MultiAgentDialog.display(ClassConsole.this);
												Iterator i = infos.iterator();
												while (i.hasNext()) {
													IAgentInfo agentInfo = (IAgentInfo) i.next();
													m_client.track(agentInfo, clazz);
												}
											} else {
												IAgentInfo agentInfo = m_mainConsole.getSelectedAgent();
												m_client.track(agentInfo, clazz);
											}
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							});
							// Resets the class with hotReset, using the same Ctrl rule for one or
							// many agents.
							resetClass.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									try {
										DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
										if (node != null && node.getUserObject() instanceof ClassNode) {
											ClassNode cn = (ClassNode) node.getUserObject();
											String clazz = cn.getFullPath();
											if ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) { //Ctrl
												Set infos = MultiAgentDialog.display(ClassConsole.this);
												Iterator i = infos.iterator();
												while (i.hasNext()) {
													IAgentInfo agentInfo = (IAgentInfo) i.next();
													m_client.hotReset(agentInfo, clazz);
												}
											} else {
												IAgentInfo agentInfo = m_mainConsole.getSelectedAgent();
												m_client.hotReset(agentInfo, clazz);
											}
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							});
							// Brings the VSE console forward and shows entries matching this
							// class's full path.
							viewInVSE.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									try {
										DefaultMutableTreeNode node = (DefaultMutableTreeNode) tp.getLastPathComponent();
										if (node != null && node.getUserObject() instanceof ClassNode) {
											ClassNode cn = (ClassNode) node.getUserObject();
											String clazz = cn.getFullPath();
											m_mainConsole.selectConsole(m_mainConsole.getVSEConsole());
											m_mainConsole.getVSEConsole().showClassMatch(clazz);
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							});
							// Builds a jar of the class with dependency depth 1 on a background
							// thread, then reports where it was saved.
							direct.setToolTipText("Downloads this class and its immediate dependencies");
							direct.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									final IAgentInfo info = m_mainConsole.getSelectedAgent();
									new Thread() {
										public void run() {
											try {
												final File deps = m_client.getDiscoveryClient().makeClassesJar(info, new String[] { clazz }, 1);
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														JOptionPane.showMessageDialog(ClassConsole.this, "Download complete at "
																+ deps.getAbsolutePath());
													}
												});
											} catch (JMSInvocationException e1) {
												e1.printStackTrace();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
										}
									}.start();
								}
							});
							// Same jar build with depth Integer.MAX_VALUE, so the dependency walk
							// has no depth limit.
							minimal.setToolTipText("Downloads this class and all its dependencies. Warning: this can take a long time!");
							minimal.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									final IAgentInfo info = m_mainConsole.getSelectedAgent();
									new Thread() {
										public void run() {
											try {
												final File deps = m_client.getDiscoveryClient().makeClassesJar(info, new String[] { clazz },
														Integer.MAX_VALUE);
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														JOptionPane.showMessageDialog(ClassConsole.this, "Download complete at "
																+ deps.getAbsolutePath());
													}
												});
											} catch (JMSInvocationException e1) {
												e1.printStackTrace();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
										}
									}.start();
								}
							});
							// Depth 0 returns only the archive files holding the class itself; the
							// dialog lists their paths joined by ", ".
							archive.setToolTipText("Downloads the archive containing this class");
							archive.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									final IAgentInfo info = m_mainConsole.getSelectedAgent();
									new Thread() {
										public void run() {
											try {
												final Set deps = m_client.getDiscoveryClient().getClassesJars(info, new String[] { clazz }, 0);
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														StringBuffer sb = new StringBuffer();
														Iterator i = deps.iterator();
														while (i.hasNext()) {
															File f = (File) i.next();
															// The comma is added only while more files follow,
															// so the list has no trailing separator.
															sb.append(f.getAbsolutePath()).append((i.hasNext()) ? ", " : "");
														}
														JOptionPane.showMessageDialog(ClassConsole.this, "Download complete at " + sb);
													}
												});
											} catch (JMSInvocationException e1) {
												e1.printStackTrace();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
										}
									}.start();
								}
							});
							// Collects the archives of the class and of its dependencies with no
							// depth limit.
							full.setToolTipText("Downloads all the archives containing this class and all its dependencies. Warning: this can take a long time!");
							full.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									final IAgentInfo info = m_mainConsole.getSelectedAgent();
									new Thread() {
										public void run() {
											try {
												final Set deps = m_client.getDiscoveryClient().getClassesJars(info, new String[] { clazz },
														Integer.MAX_VALUE);
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														StringBuffer sb = new StringBuffer();
														Iterator i = deps.iterator();
														while (i.hasNext()) {
															File f = (File) i.next();
															sb.append(f.getAbsolutePath()).append((i.hasNext()) ? ", " : "");
														}
														JOptionPane.showMessageDialog(ClassConsole.this, "Download complete at " + sb);
													}
												});
											} catch (JMSInvocationException e1) {
												e1.printStackTrace();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
										}
									}.start();
								}
							});
							// Searches the agent for methods that use the class and lists each as
							// ClassName.method followed by the signature, one per line, in a new
							// read-only frame with Java highlighting.
							usages.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									final IAgentInfo info = m_mainConsole.getSelectedAgent();
									new Thread() {
										public void run() {
											try {
												final Set usages = m_client.getDiscoveryClient().findUsages(info, clazz, null, null);
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														JInternalFrame usagesFrame = new JInternalFrame("Usages of " + clazz, true, true, true,
																false);
														usagesFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
														usagesFrame.getContentPane().setLayout(new BorderLayout());
														JPanel rootPane = new JPanel(new BorderLayout());
														SourceCodeEditor ed = new SourceCodeEditor();
														SyntaxDocument doc = new SyntaxDocument();
														doc.setSyntax(SyntaxFactory.getSyntax("java"));
														ed.setDocument(doc);
														ed.setEditable(false);
														JScrollPane scrollPane = new JScrollPane(ed);
														StringBuffer text = new StringBuffer();
														Iterator i = usages.iterator();
														while (i.hasNext()) {
															MethodInfo mi = (MethodInfo) i.next();
															text
																	.append(mi.getClassName())
																	.append(".")
																	.append(mi.getMethod())
																	.append(mi.getSignature())
																	.append(CR);
														}
														ed.setText(text.toString());
														rootPane.add(scrollPane, BorderLayout.CENTER);
														usagesFrame.setContentPane(rootPane);
														// The results frame goes into the same desktop as
														// this frame and takes this frame's size.
														getDesktopPane().add(usagesFrame);
														usagesFrame.setSize(getSize());
														usagesFrame.setVisible(true);
													}
												});
											} catch (JMSInvocationException e1) {
												e1.printStackTrace();
											}
										}
									}.start();
								}
							});
							// Menu order as shown to the user, which differs from the order the
							// items were built.
							ctxMenu.add(viewInVSE);
							ctxMenu.add(trackInstances);
							ctxMenu.add(resetClass);
							ctxMenu.add(usages);
							ctxMenu.add(direct);
							ctxMenu.add(archive);
							ctxMenu.add(minimal);
							ctxMenu.add(full);
							ctxMenu.show(m_classesTree, e.getX(), e.getY());
						}
					}
				}
			}
		});

		// label for status messages
		m_classLabel.add(new JLabel(" "));

		// filtering bar
		m_filter.setPreferredSize(new Dimension(200, 25));
		JToolBar filterBar = new JToolBar();
		filterBar.setFloatable(false);
		filterBar.add(new JLabel(" Filter: "));
		filterBar.add(m_filter);
		// On each key release in package mode the tree is rebuilt from the cached m_lastClassNode
		// with no remote call; a non-blank filter expands everything so matches are visible.
		m_filter.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (m_viewingByPackage && m_lastClassNode != null) {
					DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
					model.setRoot(filteredClassToNode(m_lastClassNode, m_filter.getText()));
					model.reload();
					if (m_filter.getText().trim().length() > 0)
						expandNode(m_classesTree, new TreePath(model.getRoot()));
				}
			}
		});
		JButton expandAll = new JButton(EXPAND_ICON);
		expandAll.setToolTipText("Expand All");
		expandAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
				// Expands every node under the root through expandNode.
				if (model.getRoot() != null) expandNode(m_classesTree, new TreePath(model.getRoot()));
			}
		});
		JButton collapseAll = new JButton(COLLAPSE_ICON);
		collapseAll.setToolTipText("Collapse All");
		collapseAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
				// Setting the same root fires a structure change, which collapses every expanded
				// path.
				if (model.getRoot() != null) model.setRoot((TreeNode) model.getRoot());
			}
		});
		filterBar.add(expandAll);
		filterBar.add(collapseAll);

		// left panel
		JPanel classPane = new JPanel(new BorderLayout());
		classPane.add(filterBar, BorderLayout.PAGE_START);
		classPane.add(new JScrollPane(m_classesTree), BorderLayout.CENTER);

		/*
		 * Source code viewer
		 */
		m_srcPane = new SourceCodeEditor();
		SyntaxDocument doc = new SyntaxDocument();
		doc.setSyntax(SyntaxFactory.getSyntax("java"));
		m_srcPane.setDocument(doc);
		m_srcPane.setEditable(false);
		JScrollPane srcScrollPane = new JScrollPane(m_srcPane);
		SyntaxGutter gutter = new SyntaxGutter(m_srcPane);
		SyntaxGutterBase gutterBase = new SyntaxGutterBase(gutter);
		srcScrollPane.setRowHeaderView(gutter);
		srcScrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, gutterBase);

		// Methods list viewer
		JToolBar mtb = new JToolBar();
		mtb.setFloatable(false);
		JPanel mpanel = new JPanel(new BorderLayout());
		mpanel.add(mtb, BorderLayout.PAGE_START);
		mpanel.add(m_methodsViewer);
		// Methods is index 0 and Source is index 1, matching the indexes the listeners test.
		m_tabPane.addTab("Methods", mpanel);
		m_tabPane.addTab("Source", srcScrollPane);

		// Hierarchy panel
		JPanel hpanel = new JPanel(new GridLayout(1, 2));
		hpanel.setBackground(Color.WHITE);
		JScrollPane ifcPane = new JScrollPane(m_ifcTree);
		JScrollPane implPane = new JScrollPane(m_implTree);
		ifcPane.setBackground(Color.WHITE);
		implPane.setBackground(Color.WHITE);
		ifcPane.getViewport().setBackground(Color.WHITE);
		implPane.getViewport().setBackground(Color.WHITE);
		ifcPane.setBorder(BorderFactory.createTitledBorder("Super classes / Implemented interfaces"));
		implPane.setBorder(BorderFactory.createTitledBorder("Sub classes / Implementing classes"));
		hpanel.add(ifcPane);
		hpanel.add(implPane);
		m_tabPane.addTab("Hierarchy", hpanel);

		// object graph tree
		m_graphTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_graphTree.setRootVisible(false);
		m_graphTree.setShowsRootHandles(true);
		m_graphTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_graphTree.setCellRenderer(new FieldTreeCellRenderer());

		// back references tree
		m_refTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_refTree.setRootVisible(false);
		m_refTree.setShowsRootHandles(true);
		m_refTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_refTree.setCellRenderer(new RefTreeCellRenderer());
		m_refTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_classesTree.getLastSelectedPathComponent();
				if (node == null) return;

				Object userObject = node.getUserObject();
				if (userObject instanceof ClassNode && m_viewingByPackage) {
				}
			}
		});

		// live instances tree
		m_instancesTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_instancesTree.setRootVisible(false);
		m_instancesTree.setShowsRootHandles(true);
		m_instancesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_instancesTree.setCellRenderer(new ObjectTreeCellRenderer());
		m_instancesTree.setDragEnabled(true);
		// A leaf under a class node is one live instance: the parent gives the class name and the
		// leaf's modifiers value identifies the instance when the object graph and root path are
		// requested.
		m_instancesTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_instancesTree.getLastSelectedPathComponent();
				if (node == null || !node.isLeaf()) return;

				Object userObject = node.getUserObject();
				if (userObject instanceof ClassNode) {
					ClassNode classNode = (ClassNode) node.getUserObject();
					String clazz = classNode.getParent().getFullPath();

					ClassNode graph = null;
					try {
						graph = m_client.getDiscoveryClient().getObjectGraph(m_mainConsole.getSelectedAgent(), clazz, classNode.getModifiers());
					} catch (JMSInvocationException e1) {
						e1.printStackTrace();
					}
					// A null graph means the object could not be found, shown as garbage collected
					// in both the details tree and the stack pane.
					if (graph != null) {
						DefaultTreeModel model = (DefaultTreeModel) m_graphTree.getModel();
						DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
						root.removeAllChildren();
						model.setRoot(objectToNode(graph));
						model.reload();

						// With a non-empty name the label reads "Allocated on <name> at <time>",
						// where getModifiersLong is treated as milliseconds and formatted with
						// s_df.
						if (graph.getName() == null || "".equals(graph.getName())) {
							m_objectLabel.setText(" ");
						} else {
							m_objectLabel.setText(" Allocated on " + graph.getName() + " at "
									+ s_df.format(new Date(graph.getModifiersLong())));
						}
						// The graph's value holds the allocation stack text; a null value shows
						// "Unavailable".
						m_stackPane.setText((graph.getValue() != null) ? graph.getValue() : "Unavailable");

						// The path from a root to this object fills Back References and is fully
						// expanded; a failed call leaves that tree as it was.
						ClassNode ref = null;
						try {
							ref = m_client.getDiscoveryClient().getRootPath(m_mainConsole.getSelectedAgent(), clazz, classNode.getModifiers());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
						}
						if (ref != null) {
							DefaultTreeModel model2 = (DefaultTreeModel) m_refTree.getModel();
							DefaultMutableTreeNode root2 = classToNode(ref);
							model2.setRoot(root2);
							expandNode(m_refTree, new TreePath(root2));
						}
					} else {
						DefaultTreeModel model = (DefaultTreeModel) m_graphTree.getModel();
						model.setRoot(new DefaultMutableTreeNode("Object has been Garbage Collected"));
						model.reload();
						m_stackPane.setText("Object has been Garbage Collected");
					}
				}
			}
		});

		JPanel instancesPane = new JPanel(new BorderLayout());
		instancesPane.add(new JScrollPane(m_instancesTree), BorderLayout.CENTER);
		instancesPane.add(m_instancesLabel, BorderLayout.SOUTH);

		// The details panel with allocation stack traces and so on
		JPanel detailsContainer = new JPanel(new BorderLayout());
		JTabbedPane detailsPanel = new JTabbedPane();
		detailsPanel.addTab("Object Details", new JScrollPane(m_graphTree));
		detailsPanel.addTab("Allocation Stack", new JScrollPane(m_stackPane));
		detailsPanel.addTab("Back References", new JScrollPane(m_refTree));
		detailsContainer.add(detailsPanel, BorderLayout.CENTER);
		detailsContainer.add(m_objectLabel, BorderLayout.SOUTH);

		JSplitPane instanceSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, instancesPane, detailsContainer);
		// The instances list gets 150 pixels above the details tabs.
		instanceSplitter.setDividerLocation(150);
		m_tabPane.addTab("Live Instances", instanceSplitter);

		JSplitPane classSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, classPane, m_tabPane);
		// The class tree gets 300 pixels on the left.
		classSplitter.setDividerLocation(300);

		// classes window layout
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(classSplitter, BorderLayout.CENTER);
		contentPane.add(m_classLabel, BorderLayout.SOUTH);

		// classes window toolbar
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		m_back.setEnabled(false);
		m_forward.setEnabled(false);
		// Steps back one entry; with A, B, C and C current it moves to B, enables forward and
		// keeps back enabled because A exists. m_navigating stops the selection listener from
		// adding B again.
		m_back.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Back is only enabled once a previous entry exists, so m_history is set whenever
				// this runs.
				if (m_history.getPrev() != null) {
					m_history = m_history.getPrev();
					m_forward.setEnabled(true);
					m_back.setEnabled(m_history.getPrev() != null);
					m_navigating = true;
					selectPackageNode(m_history.getClassName());
					m_navigating = false;
				}
			}
		});
		// Mirrors back: moves to the next entry, enables back and leaves forward enabled only if a
		// further entry exists.
		m_forward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_history.getNext() != null) {
					m_history = m_history.getNext();
					m_back.setEnabled(true);
					m_forward.setEnabled(m_history.getNext() != null);
					m_navigating = true;
					selectPackageNode(m_history.getClassName());
					m_navigating = false;
				}
			}
		});

		// Refresh clears the window and reloads the tree from the selected agent in the current
		// mode.
		m_refresh = new JButton("Refresh", REFRESH_ICON);
		m_refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateInternal(m_mainConsole.getSelectedAgent());
			}
		});
		// Toggles the mode, relabels the button with the mode a further click would select, and
		// reloads the tree.
		m_viewBy = new JButton("By Archive", JAR_ICON);
		m_viewBy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_viewingByPackage = !m_viewingByPackage;
				if (m_viewingByPackage) {
					m_viewBy.setText("By Archive");
					m_viewBy.setIcon(JAR_ICON);
				} else {
					m_viewBy.setText("By Package");
					m_viewBy.setIcon(PACKAGE_ICON);
				}
				updateInternal(m_mainConsole.getSelectedAgent());
			}
		});
		// Tracks instances of the class selected in the class tree on the selected agent; errors
		// are printed.
		m_track = new JButton("Track Instances", TRACK_ICON);
		m_track.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_classesTree.getSelectionPath().getLastPathComponent();
					if (node != null && node.getUserObject() instanceof ClassNode) {
						ClassNode cn = (ClassNode) node.getUserObject();
						String clazz = cn.getFullPath();
						IAgentInfo agentInfo = m_mainConsole.getSelectedAgent();
						m_client.track(agentInfo, clazz);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		// Resets the selected class on the selected agent with hotReset.
		m_untrack = new JButton("Reset Class", UNTRACK_ICON);
		m_untrack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_classesTree.getSelectionPath().getLastPathComponent();
					if (node != null && node.getUserObject() instanceof ClassNode) {
						ClassNode cn = (ClassNode) node.getUserObject();
						String clazz = cn.getFullPath();
						IAgentInfo agentInfo = m_mainConsole.getSelectedAgent();
						m_client.hotReset(agentInfo, clazz);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		final String RECORD_TEXT = "Start Recording Allocations";
		final String RECORD_TOOLTIP_TEXT = "Start recording allocation stacks";
		final String PAUSE_TEXT = "Pause Recording Allocations";
		final String PAUSE_TOOLTIP_TEXT = "Pause recording allocation stacks";

		m_capture = new JButton(RECORD_TEXT, CAPTURE_ICON);
		m_capture.setToolTipText(RECORD_TOOLTIP_TEXT);
		// Starts or pauses allocation recording on the selected agent; a failed call throws before
		// m_tracking flips, so the button and the flag stay as they were.
		m_capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (!m_tracking) {
						m_client.fastTrack(m_mainConsole.getSelectedAgent());
						m_capture.setText(PAUSE_TEXT);
						m_capture.setToolTipText(PAUSE_TOOLTIP_TEXT);
						m_capture.setIcon(NOCAPTURE_ICON);
					} else {
						m_client.fastReset(m_mainConsole.getSelectedAgent());
						m_capture.setText(RECORD_TEXT);
						m_capture.setToolTipText(RECORD_TOOLTIP_TEXT);
						m_capture.setIcon(CAPTURE_ICON);
					}
					m_tracking = !m_tracking;
				} catch (JMSInvocationException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Opens a frame listing the methods added for interception this session, one "intercept
		// class= method= signature= delay=" line each, after a header with a name from AgentInfo2
		// and the current date.
		m_viewDynamicRules = new JButton("View added rules", INTERCEPT_ICON);
		m_viewDynamicRules.setToolTipText("View what methods were added for interception during this session.");
		m_viewDynamicRules.addActionListener(new ActionListener() {
			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent e) {
				JInternalFrame rulesFrame = new JInternalFrame("Rules for this session", true, true, true, false);
				rulesFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
				rulesFrame.getContentPane().setLayout(new BorderLayout());
				JPanel rootPane = new JPanel(new BorderLayout());
				final SourceCodeEditor ed = new SourceCodeEditor();
				SyntaxDocument doc = new SyntaxDocument();
				doc.setSyntax(SyntaxFactory.getSyntax("java"));
				ed.setDocument(doc);
				ed.setEditable(false);
				JScrollPane scrollPane = new JScrollPane(ed);
				StringBuffer text = new StringBuffer(CR + CR);
				text.append("# Rules added by ").append(new AgentInfo2().getName()).append(" at ").append(new Date());
				text.append(CR).append(CR);
				Iterator i = m_methodsViewer.getInterceptionCache().iterator();
				while (i.hasNext()) {
					MethodInfo mi = (MethodInfo) i.next();
					text
							.append("intercept class=")
							.append(mi.getClassName())
							.append(" method=")
							.append(mi.getMethod())
							.append(" signature=")
							.append(mi.getSignature())
							.append(" delay=")
							.append(mi.isDelay())
							.append(CR);
				}
				ed.setText(text.toString());

				JToolBar tb = new JToolBar();
				tb.setFloatable(false);

				// The agent is captured when the frame opens, so Commit sends the editor text to
				// that agent even if the selection changes later.
				final IAgentInfo info = m_mainConsole.getSelectedAgent();
				JButton commit = new JButton("Commit Rules", DOWNLOAD_ICON);
				commit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e2) {
						try {
							m_client.getDiscoveryClient().commitRules(info, ed.getText());
						} catch (JMSInvocationException e1) {
							e1.printStackTrace();
						}
					}
				});
				tb.add(commit);

				rootPane.add(tb, BorderLayout.PAGE_START);
				rootPane.add(scrollPane, BorderLayout.CENTER);
				rulesFrame.setContentPane(rootPane);
				getDesktopPane().add(rulesFrame);
				rulesFrame.setSize(getSize());
				rulesFrame.setVisible(true);

			}
		});

		m_viewInVSE = new JButton("View in VSE", VSE_RECORD_ICON);
		m_viewInVSE.setToolTipText("View class in VSE Console");
		m_viewInVSE.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) m_classesTree.getSelectionPath().getLastPathComponent();
					if (node != null && node.getUserObject() instanceof ClassNode) {
						ClassNode cn = (ClassNode) node.getUserObject();
						String clazz = cn.getFullPath();
						m_mainConsole.selectConsole(m_mainConsole.getVSEConsole());
						m_mainConsole.getVSEConsole().showClassMatch(clazz);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		tb.add(m_back);
		tb.add(m_forward);
		tb.add(m_refresh);
		tb.add(m_viewBy);
		tb.add(m_capture);
		tb.add(m_viewDynamicRules);

		// Toolbar above and the split panes with the status line in the centre of the frame.
		add(tb, BorderLayout.PAGE_START);
		add(contentPane, BorderLayout.CENTER);

		setFrameIcon(NO_ICON);
		setSize(m_dimension);
		setVisible(true);
		setLocation(m_location);

		// Sets button enabled states for the current agent; it does not load the tree.
		update(m_mainConsole.getSelectedAgent());
	}

	/**
	 * Button the main console shows; clicking it raises this frame.
	 */
	public JButton getButton() {
		return m_viewClasses;
	}

	/**
	 * Empties every tree, pane and label; does nothing before setup. m_lastClassNode and
	 * navigation history are left as they are.
	 */
	public void clear() {
		if (!m_setup) return;

		DefaultTreeModel model1 = (DefaultTreeModel) m_classesTree.getModel();
		model1.setRoot(new DefaultMutableTreeNode());
		model1.reload();

		DefaultTreeModel model2 = (DefaultTreeModel) m_implTree.getModel();
		model2.setRoot(new DefaultMutableTreeNode());
		model2.reload();

		DefaultTreeModel model6 = (DefaultTreeModel) m_ifcTree.getModel();
		model6.setRoot(new DefaultMutableTreeNode());
		model6.reload();

		m_methodsViewer.clear();

		m_srcPane.setText(null);

		DefaultTreeModel model3 = (DefaultTreeModel) m_instancesTree.getModel();
		model3.setRoot(new DefaultMutableTreeNode());
		model3.reload();

		m_stackPane.setText(null);

		DefaultTreeModel model4 = (DefaultTreeModel) m_graphTree.getModel();
		model4.setRoot(new DefaultMutableTreeNode());
		model4.reload();

		DefaultTreeModel model5 = (DefaultTreeModel) m_refTree.getModel();
		model5.setRoot(new DefaultMutableTreeNode());
		model5.reload();

		m_classLabel.removeAll();
		m_classLabel.add(new JLabel(" "));
		m_classLabel.revalidate();
		m_classLabel.repaint();
		m_instancesLabel.setText(" ");
		m_objectLabel.setText(" ");
	}

	/**
	 * Only enables or disables toolbar buttons: they are on when the selected agent exists and is
	 * not a console.
	 */
	public void update(IAgentInfo selectedAgent) {
		if (!m_setup) return;
		boolean isAgent = (selectedAgent != null && !selectedAgent.isConsole());

		m_viewBy.setEnabled(isAgent);
		m_refresh.setEnabled(isAgent);
		m_viewDynamicRules.setEnabled(isAgent);
		m_capture.setEnabled(isAgent);
		m_track.setEnabled(isAgent);
		m_untrack.setEnabled(isAgent);
		m_viewInVSE.setEnabled(isAgent);
	}

	/**
	 * Clears everything, then rebuilds the class tree from the agent in the current mode; with a
	 * null agent the tree stays empty.
	 */
	public void updateInternal(IAgentInfo selectedAgent) {
		if (!m_setup) return;
		clear();
		if (selectedAgent != null) {
			DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
			if (m_viewingByPackage) {
				try {
					m_lastClassNode = m_client.getDiscoveryClient().getClassNodes(selectedAgent, "");
				} catch (JMSInvocationException e) {
					e.printStackTrace();
					// If the fetch fails, a tree cached from an earlier load is shown again; with
					// no cache the method returns leaving the tree empty.
					if (m_lastClassNode == null) return;
				}
				// The current filter text is applied right away, so a reload keeps what the user
				// filtered.
				model.setRoot(filteredClassToNode(m_lastClassNode, m_filter.getText()));
			} else {
				Set cp;
				try {
					cp = m_client.getDiscoveryClient().getClasspath(selectedAgent);
				} catch (JMSInvocationException e) {
					e.printStackTrace();
					return;
				}
				Iterator i = cp.iterator();
				while (i.hasNext()) {
					URL url = (URL) i.next();
					// Each classpath URL gets one empty placeholder child so it can be expanded
					// and loaded by the will-expand listener.
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(url, true);
					node.setAllowsChildren(true);
					node.add(new DefaultMutableTreeNode());
					root.add(node);
				}
			}
			// The archive branch added children straight to the root, so the whole model is
			// reloaded to show them.
			model.reload();
			if (m_viewingByPackage) {
				if (m_filter.getText().trim().length() > 0) expandNode(m_classesTree, new TreePath(model.getRoot()));
			}
		}
	}

	/**
	 * Selects a class by dotted name: the path is split on dots and each part is matched against
	 * the children of the previous node. For "java.util.List", root, then "java", then "util",
	 * then "List" are found in turn.
	 */
	public void selectPackageNode(String path) {
		setup();

		// Names starting with "$Proxy" are looked up as a child of a node named "$".
		if (path.startsWith("$Proxy")) path = "$." + path;

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_classesTree.getModel().getRoot();
		// if the tree is empty, load it
		if (root == null || root.getDepth() == 0) {
			updateInternal(m_mainConsole.getSelectedAgent());
			root = (DefaultMutableTreeNode) m_classesTree.getModel().getRoot();
		}

		String[] subPaths = path.split("\\.");
		Object[] subNodes = new Object[subPaths.length + 1];
		subNodes[0] = root;

		for (int i = 0; i < subPaths.length; i++) {
			if (subNodes[i] == null) {
				// A missing part is reported as filtered out when the name does not contain the
				// filter text, otherwise as not loaded in the target JVM.
				if (!path.contains(m_filter.getText())) {
					JOptionPane.showMessageDialog(this, path + " is filtered out by " + m_filter.getText());
				} else {
					JOptionPane.showMessageDialog(this, path + " is not currently loaded in the target JVM");
				}
				return;
			}
			subNodes[i + 1] = findNode((DefaultMutableTreeNode) subNodes[i], subPaths[i]);
		}
		try {
			// If the last part was not found, the array ends in null and TreePath rejects it; the
			// catch shows the same message as a missing middle part.
			TreePath treePath = new TreePath(subNodes);
			m_classesTree.setSelectionPath(treePath);
			m_classesTree.scrollPathToVisible(treePath);
		} catch (Exception e) {
			e.printStackTrace();
			if (!path.contains(m_filter.getText())) {
				JOptionPane.showMessageDialog(this, path + " is filtered out by " + m_filter.getText());
			} else {
				JOptionPane.showMessageDialog(this, path + " is not currently loaded in the target JVM");
			}
		}
	}

	/**
	 * Switches to archive mode if needed and selects the archive node for a file path; selecting
	 * it runs the main listener, which fetches and opens the archive.
	 */
	public void selectArchiveNode(String path) {
		setup();
		if (m_viewingByPackage) {
			m_viewingByPackage = false;
			m_viewBy.setText("By Package");
			m_viewBy.setIcon(PACKAGE_ICON);
			updateInternal(m_mainConsole.getSelectedAgent());
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_classesTree.getModel().getRoot();
		DefaultMutableTreeNode archive;
		// An archive not on the classpath gets a new node with a placeholder child and a "file:"
		// URL; the backslash-to-slash name stays the user object only if building the URL fails.
		if ((archive = findNode(root, path)) == null) {
			archive = new DefaultMutableTreeNode(path.replaceAll("\\\\", "/"), true);
			archive.setAllowsChildren(true);
			archive.add(new DefaultMutableTreeNode());
			try {
				archive.setUserObject(new URL("file:" + path));
			} catch (MalformedURLException e) {
			}
			root.add(archive);
			DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
			model.reload();
		}
		// The archive node is always a direct child of the root in archive mode.
		TreePath treePath = new TreePath(new Object[] { root, archive });
		m_classesTree.setSelectionPath(treePath);
		m_classesTree.scrollPathToVisible(treePath);
	}

	/**
	 * Shows the Methods tab and asks the viewer to select the given method.
	 */
	public void selectMethod(MethodInfo mi) {
		setup();
		m_tabPane.setSelectedIndex(0);
		m_methodsViewer.setSelectedMethodInfo(mi);
	}

	/**
	 * Searches direct children only and returns null on no match. Class nodes match on name; URL
	 * nodes match on their decoded file path, e.g. "/C:/lib/a%20b.jar" becomes "C:/lib/a b.jar".
	 * Children with other user objects never match.
	 */
	private DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, String name) {
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (child.getUserObject() instanceof ClassNode) {
				ClassNode cn = (ClassNode) child.getUserObject();
				if (cn.getName().equals(name))
					return child;
			} else if (child.getUserObject() instanceof URL) {
				URL url = (URL) child.getUserObject();
				String archive = url.getFile().replaceAll("%20", " ");
				if (archive.startsWith("/")) archive = archive.substring(1);
				if (archive.equals(name))
					return child;
			}
		}
		return null;
	}

	/**
	 * Copies a ClassNode tree into Swing tree nodes recursively, keeping the order the child set
	 * iterates in.
	 */
	private DefaultMutableTreeNode classToNode(ClassNode classNode) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
		Set children = classNode.getChildren();
		Iterator i = children.iterator();
		while (i.hasNext()) {
			ClassNode childClassNode = (ClassNode) i.next();
			DefaultMutableTreeNode childNode = classToNode(childClassNode);
			node.add(childNode);
		}
		return node;
	}

	/**
	 * Builds the filtered tree after first visiting children: a child is added unless its own call
	 * marked it excluded, and the flag is reset right after so the next filter run starts clean. A
	 * node is excluded when nothing under it survived and its full path does not contain the
	 * filter. With filter "Map", java.util.HashMap stays, java.util.List goes, and java.util stays
	 * because a child survived. An empty filter is contained in every path, so nothing is
	 * excluded.
	 */
	private DefaultMutableTreeNode filteredClassToNode(ClassNode classNode, String filter) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
		Set children = classNode.getChildren();
		Iterator i = children.iterator();
		while (i.hasNext()) {
			ClassNode childClassNode = (ClassNode) i.next();
			DefaultMutableTreeNode childNode = filteredClassToNode(childClassNode, filter);
			if (!childClassNode.isExcluded())
				node.add(childNode);
			childClassNode.setExcluded(false);
		}
		if (node.getChildCount() == 0 && !classNode.getFullPath().contains(filter)) {
			classNode.setExcluded(true);
		}
		return node;
	}

	/**
	 * Like classToNode but sorts each level by ClassNode's natural ordering first, so instances
	 * and fields show in a stable order.
	 */
	private DefaultMutableTreeNode objectToNode(ClassNode classNode) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(classNode, true);
		Set children = classNode.getChildren();
		ArrayList l = new ArrayList(children);
		Collections.sort(l);
		Iterator i = l.iterator();
		while (i.hasNext()) {
			ClassNode childClassNode = (ClassNode) i.next();
			DefaultMutableTreeNode childNode = objectToNode(childClassNode);
			node.add(childNode);
		}
		return node;
	}

	/**
	 * Expands the given path and then every descendant, depth first; the work grows with the
	 * number of nodes in the subtree.
	 */
	private void expandNode(JTree tree, TreePath path) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		tree.expandPath(path);
		for (int i = 0; i < node.getChildCount(); i++) {
			expandNode(tree, path.pathByAddingChild(node.getChildAt(i)));
		}
	}

	/**
	 * Counts the leaves under a node, with each leaf child counting 1; a node with no children
	 * gives 0.
	 */
	private int getLeavesCount(DefaultMutableTreeNode node) {
		int count = 0;
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			count += (child.isLeaf()) ? 1 : getLeavesCount(child);
		}
		return count;
	}

	/**
	 * Class tree cells: class leaves get an interface or class icon from the modifier bits, and
	 * archive nodes show their decoded file path with a file icon.
	 */
	private class ClassTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object classNode = node.getUserObject();
			if (leaf && classNode instanceof ClassNode) {
				ClassNode cn = (ClassNode) classNode;
				setIcon(Modifier.isInterface(cn.getModifiers()) ? SMALL_IFC_ICON : SMALL_CLASS_ICON);
			} else if (classNode instanceof URL) {
				String archive = ((URL) classNode).getFile().replaceAll("%20", " ");
				if (archive.startsWith("/")) archive = archive.substring(1);
				setText(archive);
				setIcon(FILE_ICON);
			}
			return this;
		}
	}

	/**
	 * Hierarchy cells look like links in package mode: blue text, white when selected, and a hand
	 * cursor, since clicking one navigates there. Leaves that are not classes lose their icon.
	 */
	private class ClassTreeCellRenderer2 extends DefaultTreeCellRenderer {
		public ClassTreeCellRenderer2() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object o = node.getUserObject();
			if (o instanceof ClassNode) {
				ClassNode classNode = (ClassNode) o;
				setBackground(Color.WHITE);
				if (m_viewingByPackage) {
					setForeground(sel ? Color.WHITE : Color.BLUE);
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				setIcon(Modifier.isInterface(classNode.getModifiers()) ? SMALL_IFC_ICON : SMALL_CLASS_ICON);
			} else if (leaf) {
				setIcon(null);
			}
			return this;
		}
	}

	/**
	 * Object graph cells: leaf fields show "name: value" with a visibility icon, package-private
	 * falling back to the protected icon; fields with children show "name: type".
	 */
	private class FieldTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object classNode = node.getUserObject();
			if (classNode instanceof ClassNode) {
				ClassNode cn = (ClassNode) classNode;
				if (leaf) {
					setText(cn.getName() + ": " + cn.getValue());
					if (Modifier.isPublic(cn.getModifiers())) {
						setIcon(PUBLIC_ICON);
					} else if (Modifier.isPrivate(cn.getModifiers())) {
						setIcon(PRIVATE_ICON);
					} else if (Modifier.isProtected(cn.getModifiers())) {
						setIcon(PROTECTED_ICON);
					} else {
						setIcon(PROTECTED_ICON);
					}
				} else {
					setText(cn.getName() + ": " + cn.getType());
				}
			}
			return this;
		}
	}

	/**
	 * Instance leaves get the instance icon; class nodes above them keep the default folder icons.
	 */
	private class ObjectTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object classNode = node.getUserObject();
			if (leaf && classNode instanceof ClassNode) {
				setIcon(SMALL_INSTANCE_ICON);
			}
			return this;
		}
	}

	/**
	 * Back reference cells are drawn like links, with the instance icon on every class node.
	 */
	private class RefTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object o = node.getUserObject();
			if (o instanceof ClassNode) {
				setBackground(Color.WHITE);
				if (m_viewingByPackage) {
					setForeground(sel ? Color.WHITE : Color.BLUE);
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				setIcon(SMALL_INSTANCE_ICON);
			}
			return this;
		}
	}

	/**
	 * One visited class in the back/forward list, linked both ways; it stores the full dotted path
	 * that selectPackageNode takes.
	 */
	private class NavHistory {
		private String m_className;
		private NavHistory m_next;
		private NavHistory m_prev;

		public String getClassName() {
			return m_className;
		}

		public void setClassName(String className) {
			m_className = className;
		}

		public NavHistory getNext() {
			return m_next;
		}

		public void setNext(NavHistory next) {
			m_next = next;
		}

		public NavHistory getPrev() {
			return m_prev;
		}

		public void setPrev(NavHistory prev) {
			m_prev = prev;
		}
	}
}
