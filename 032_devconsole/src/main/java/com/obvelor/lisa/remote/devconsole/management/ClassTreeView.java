/*
 * A Swing panel that shows the classes loaded in a remote agent's VM as a tree, fetched through
 * the AgentClient discovery client, in one of two layouts: a package hierarchy built from a single
 * ClassNode, or a list of classpath URLs whose contents are fetched on first expansion. Selecting
 * a class leaf enables the toolbar actions (find usages, show in the VSE console, download) and
 * records the selection in a doubly linked NavHistory chain that the back and forward buttons
 * walk. The m_navigating flag is set around programmatic selection so replaying history does not
 * add new entries. Usages and download calls run on new threads and hand results back to the event
 * thread with invokeLater, while reload and archive expansion call the remote side on the calling
 * thread.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.MethodInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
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

public class ClassTreeView extends JPanel {

	private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
	private static final Icon CLASS_ICON = AgentConsole.getIcon("class.png");
	private static final Icon IFC_ICON = AgentConsole.getIcon("interface.png");
	private static final Icon ABSTRACT_CLASS_ICON = AgentConsole.getIcon("abstractClass.png");
	private static final Icon ENUM_ICON = AgentConsole.getIcon("enum.png");
	private static final Icon FILE_ICON = AgentConsole.getIcon("file.png");
	private static final Icon EXPAND_ICON = AgentConsole.getIcon("expand.png");
	private static final Icon COLLAPSE_ICON = AgentConsole.getIcon("collapse.png");
	private static final Icon VSE_ICON = AgentConsole.getIcon("vse_tiny.png");
	private static final Icon USAGES_ICON = AgentConsole.getIcon("callee.png");
	private static final Icon DOWNLOAD_ICON = AgentConsole.getIcon("download.png");
	private static final Icon REFRESH_ICON = AgentConsole.getIcon("reload.png");
	private static final Icon PACKAGE_ICON = AgentConsole.getIcon("archive.png");
	private static final Icon BACK_ICON = AgentConsole.getIcon("left.png");
	private static final Icon FORWARD_ICON = AgentConsole.getIcon("right.png");
	private static final Icon FILTER_ICON = AgentConsole.getIcon("filter.png");
	
	private AgentClient		m_client;
	private IAgentInfo		m_info;
	private AgentConsole	m_mainConsole;
	/**
	 * Current position in the navigation chain; null until the first ClassNode selection. The back
	 * and forward handlers move it along the prev and next links.
	 */
	private NavHistory		m_history;
	private JToolBar		m_toolBar;
	private JToolBar		m_filterToolBar;
	private JTextField		m_filter;
	private JTree			m_classesTree;
	private JButton			m_refresh;
	private JButton			m_viewBy;
	private JButton			m_back;
	private JButton			m_forward;
	private JButton			m_usages;
	private JButton			m_viewInVSE;
	private JButton			m_download;
	/**
	 * True only while the back or forward handler runs selectPackageNode, so the selection
	 * listener skips recording that move as a new history entry.
	 */
	private boolean			m_navigating;
	/**
	 * True for the package layout and false for the archive layout; starts true, is flipped by
	 * m_viewBy and is forced false by selectArchiveNode.
	 */
	private boolean			m_viewingByPackage;
	/**
	 * Package tree from the last successful package-mode reload, kept so the filter and
	 * selectPackageNode can rebuild the view locally without another remote call; null until such
	 * a reload succeeds.
	 */
	private ClassNode		m_lastClassNode;
	
	public ClassTreeView(AgentConsole mainConsole, IAgentInfo info) {
		m_client = AgentClient.getInstance();
		m_info = null;
		m_mainConsole = null;
		m_history = null;
		m_toolBar = new JToolBar();
		m_filterToolBar = new JToolBar();
		m_filter = new JTextField();
		m_classesTree = new JTree();
		m_refresh = new JButton(REFRESH_ICON);
		m_viewBy = new JButton(PACKAGE_ICON);
		m_back = new JButton(BACK_ICON);
		m_forward = new JButton(FORWARD_ICON);
		m_usages = new JButton(USAGES_ICON);
		m_viewInVSE = new JButton(VSE_ICON);
		m_download = new JButton(DOWNLOAD_ICON);
		m_navigating = false;
		m_viewingByPackage = true;
		m_mainConsole = mainConsole;
		m_info = info;
		
		// Builds the controls and wiring but fetches no data; the tree holds only an empty root
		// until reload or one of the select methods is called.
		setupToolBar();
		setupClassTree();
		
		setLayout(new java.awt.BorderLayout());
		JScrollPane jsp = new JScrollPane(m_classesTree);
		jsp.setBorder(null);
		JPanel tbPanel = new JPanel(new java.awt.BorderLayout());
		tbPanel.setOpaque(false);
		// The main toolbar sits above the filter toolbar, which stays hidden until the filter
		// button or showFilter shows it.
		tbPanel.add(m_toolBar, "North");
		tbPanel.add(m_filterToolBar, "South");
		add(tbPanel, "North");
		add(jsp, "Center");
	}
	
	/**
	 * Back, forward, usages, VSE and download start disabled here; the tree selection listener and
	 * the history handlers are what enable them later.
	 */
	private void setupToolBar() {
		m_toolBar.setFloatable(false);
		m_toolBar.setBorder(null);
		m_filterToolBar.setFloatable(false);
		m_filterToolBar.setBorder(null);
		
		m_refresh.setToolTipText("Refresh view of classes currently loaded in the VM");
		m_refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reload();
			}
		});
		
		m_viewBy = new JButton(PACKAGE_ICON);
		m_viewBy.setToolTipText("Organize classes by containing archives");
		m_viewBy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// After the flip, the tooltip and icon describe the other layout, the one a
				// further click would switch to, and then the whole tree is fetched again.
				m_viewingByPackage = !m_viewingByPackage;
				if(m_viewingByPackage) {
					m_viewBy.setToolTipText("Organize classes by containing archives");
					m_viewBy.setIcon(PACKAGE_ICON);
				}
				else {
					m_viewBy.setToolTipText("Organize classes by containing packages");
					m_viewBy.setIcon(CLASS_ICON);
				}
				reload();
			}
		});
		
		m_back.setEnabled(false);
		m_forward.setEnabled(false);
		m_back.setToolTipText("Go back in history");
		m_forward.setToolTipText("Go forward in history");
		m_back.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Moving to prev always leaves an entry ahead, so forward is enabled; back stays
				// enabled only if an older entry exists.
				if(m_history.getPrev() != null) {
					m_history = m_history.getPrev();
					m_forward.setEnabled(true);
					m_back.setEnabled(m_history.getPrev() != null);
					m_navigating = true;
					selectPackageNode(m_history.getClassName());
					m_navigating = false;
				}
			}
		});

		m_forward.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Mirror of the back handler: moving to next leaves an entry behind, so back is
				// enabled and forward depends on whether a newer entry exists.
				if(m_history.getNext() != null) {
					m_history = m_history.getNext();
					m_back.setEnabled(true);
					m_forward.setEnabled(m_history.getNext() != null);
					m_navigating = true;
					selectPackageNode(m_history.getClassName());
					m_navigating = false;
				}
			}
		});
		
		m_filter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Filtering works only in the package layout and after a successful reload. Each
				// key release rebuilds the whole root from the cached m_lastClassNode and expands
				// everything when the text is non-blank, so matches are visible; clearing the text
				// restores the unfiltered tree without expanding it.
				if(m_viewingByPackage && m_lastClassNode != null) {
					DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
					model.setRoot(TreeUtils.filteredClassToNode(m_lastClassNode, m_filter.getText()));
					model.reload();
					if(m_filter.getText().trim().length() > 0) TreeUtils.expandNode(m_classesTree, new TreePath(model.getRoot()), true);
				}
			}
		});
		
		JButton filter = new JButton(FILTER_ICON);
		filter.setToolTipText("Type package substring to filter classes tree");
		filter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggles the filter bar and moves focus into its text field so typing can start
				// at once.
				m_filterToolBar.setVisible(!m_filterToolBar.isVisible());
				m_filter.requestFocusInWindow();
			}
		});
		
		JButton expandAll = new JButton(ClassTreeView.EXPAND_ICON);
		expandAll.setToolTipText("Expand All");
		expandAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
				// Nothing happens when the model has no root; otherwise expansion starts from the
				// hidden root.
				if(model.getRoot() != null) TreeUtils.expandNode(m_classesTree, new TreePath(model.getRoot()), true);
			}
		});
		
		JButton collapseAll = new JButton(ClassTreeView.COLLAPSE_ICON);
		collapseAll.setToolTipText("Collapse All");
		collapseAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
				// Setting the same root again makes DefaultTreeModel fire a structure change,
				// which collapses every expanded path while keeping the nodes, including archive
				// contents already loaded.
				if(model.getRoot() != null) model.setRoot((TreeNode) model.getRoot());
			}
		});
		
		m_usages.setEnabled(false);
		m_usages.setToolTipText("Find usages of this class in all classes currently loaded in the VM");
		m_usages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// getLastSelectedClass returns null unless a ClassNode leaf is selected.
				// findUsages is a remote call, so it runs on a new thread and only the frame
				// creation is passed back to the event thread; a failure is reported from the
				// worker thread.
				final String clazz = getLastSelectedClass();
				if(clazz != null) {
					new Thread() {
						public void run() {
							try {
								final Set<MethodInfo> usages = m_client.getDiscoveryClient().findUsages(m_info, clazz, null, null);
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										showUsagesFrame(clazz, usages);
									}
								});
							}
							catch(JMSInvocationException ex) {
								m_mainConsole.onConsoleException(ex);
							}
						}
					}.start();
				}
			}
		});
		
		m_viewInVSE.setEnabled(false);
		m_viewInVSE.setToolTipText("Show this class in the VSE playground console");
		m_viewInVSE.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// Switches to the VSE console first, then asks it to show the class; any
					// exception is passed to the console handler instead of propagating.
					String clazz = getLastSelectedClass();
					if(clazz != null) {
						m_mainConsole.selectConsole(m_mainConsole.getVSEConsole());
						m_mainConsole.getVSEConsole().showClassMatch(clazz);
					}
				}
				catch(Exception ex) {
					m_mainConsole.onConsoleException(ex);
				}
			}
		});

		m_download.setEnabled(false);
		m_download.setToolTipText("Download class");
		m_download.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String clazz = getLastSelectedClass();
				if(clazz != null) {
					// A fresh popup is built on each click and shown just inside the download
					// button's top-left corner.
					JPopupMenu dmenu = new JPopupMenu();
					buildDownloadMenu(dmenu, clazz);
					dmenu.show(m_download, 8, 8);
				}
			}
		});
		
		m_toolBar.add(expandAll);
		m_toolBar.add(collapseAll);
		m_toolBar.add(m_back);
		m_toolBar.add(m_forward);
		m_toolBar.add(m_viewBy);
		m_toolBar.add(m_usages);
		m_toolBar.add(m_viewInVSE);
		m_toolBar.add(m_download);
		m_toolBar.add(filter);
		m_toolBar.add(m_refresh);
		
		// Gives the filter field a fixed preferred size of 200 by 25 pixels inside the filter
		// toolbar.
		m_filter.setPreferredSize(new java.awt.Dimension(200, 25));
		m_filterToolBar.add(new JLabel("Filter: "));
		m_filterToolBar.add(m_filter);
		m_filterToolBar.setVisible(false);
	}
		
	private void setupClassTree() {
		// The empty root is hidden and root handles are shown, so top-level packages or archives
		// look like roots; single selection means getLastSelectedPathComponent refers to the one
		// selected node.
		m_classesTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		m_classesTree.setRootVisible(false);
		m_classesTree.setShowsRootHandles(true);
		m_classesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		m_classesTree.setCellRenderer(new ClassTreeCellRenderer());
		m_classesTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent evt) {
				// Buttons are reset on every selection change and re-enabled only for a ClassNode
				// leaf; a package-level ClassNode with children is still recorded in history but
				// leaves them disabled.
				m_usages.setEnabled(false);
				m_viewInVSE.setEnabled(false);
				m_download.setEnabled(false);
				DefaultMutableTreeNode node = getLastSelectedPathComponent();
				if(node == null) return;
				Object userObject = node.getUserObject();
				if(userObject instanceof ClassNode) {
					if(node.isLeaf()) {
						m_usages.setEnabled(true);
						m_viewInVSE.setEnabled(true);
						m_download.setEnabled(true);
					}
					if(!m_navigating) {
						ClassNode classNode = (ClassNode) node.getUserObject();
						// The new entry is linked after the current one, and pointing prev.next at
						// it cuts off any forward entries, which is why forward is disabled.
						// Example: with A and B in history and the user gone back to A, selecting
						// C gives A then C, and B is no longer reachable.
						NavHistory prev = m_history;
						NavHistory current = new NavHistory();
						current.setClassName(classNode.getFullPath());
						current.setPrev(prev);
						if(prev != null) {
							prev.setNext(current);
							m_back.setEnabled(true);
						}
						m_forward.setEnabled(false);
						m_history = current;
					}
				}
			}
		});
		m_classesTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				if(MouseUtils.isRightClick(evt)) {
					// getClosestRowForLocation returns -1 only when the tree has no rows. The
					// clicked row is selected first, so getLastSelectedClass and the menu actions
					// refer to it.
					int row = m_classesTree.getClosestRowForLocation(evt.getX(), evt.getY());
					TreePath tp = row > -1 ? m_classesTree.getPathForRow(row) : null;
					if(tp != null) {
						m_classesTree.setSelectionRow(row);
						String clazz = getLastSelectedClass();
						if(clazz != null) {
							JPopupMenu ctxMenu = new JPopupMenu();
							JMenuItem viewInVSE = new JMenuItem("View Class in VSE Console", ClassTreeView.VSE_ICON);
							JMenuItem usages = new JMenuItem("Find Class Usages", ClassTreeView.USAGES_ICON);
							viewInVSE.setToolTipText("Show this class in the VSE playground console");
							viewInVSE.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									try {
										// This item reads the selection again when chosen rather
										// than using clazz, and it requires a ClassNode but not a
										// leaf.
										DefaultMutableTreeNode node = getLastSelectedPathComponent();
										if(node != null && node.getUserObject() instanceof ClassNode) {
											ClassNode cn = (ClassNode) node.getUserObject();
											String clazz = cn.getFullPath();
											m_mainConsole.selectConsole(m_mainConsole.getVSEConsole());
											m_mainConsole.getVSEConsole().showClassMatch(clazz);
										}
									}
									catch(Exception ex) {
										m_mainConsole.onConsoleException(ex);
									}
								}
							});
							usages.setToolTipText("Find usages of this class in all classes currently loaded in the VM");
							usages.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									new Thread() {
										public void run() {
											try {
												// Uses the clazz captured when the menu was built;
												// as with the toolbar button, the remote call runs
												// off the event thread.
												final Set<MethodInfo> usages = m_client.getDiscoveryClient().findUsages(m_info, clazz, null, null);
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														showUsagesFrame(clazz, usages);
													}
												});
											}
											catch(JMSInvocationException ex) {
												m_mainConsole.onConsoleException(ex);
											}
										}
									}.start();
								}
							});
							ctxMenu.add(viewInVSE);
							ctxMenu.add(usages);
							// The download items follow the two actions, the same set the toolbar
							// download button shows.
							buildDownloadMenu(ctxMenu, clazz);
							ctxMenu.show(m_classesTree, evt.getX(), evt.getY());
						}
					}
				}
			}
		});
		m_classesTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillCollapse(TreeExpansionEvent evt) {}
			public void treeWillExpand(TreeExpansionEvent evt) {
				// Runs on the event thread before the node opens, so the remote getArchiveNodes
				// call blocks the UI until it returns.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
				// Archive nodes hold a single placeholder child until first expanded
				if((node.getUserObject() instanceof URL) && (node.getChildCount() == 1)) {
					// The placeholder is removed before the fetch; if the fetch fails the node
					// stays childless, so the single-child check no longer matches on later
					// expansions.
					node.removeAllChildren();
					ClassNode cn = null;
					try {
						cn = AgentClient.getInstance().getDiscoveryClient().getArchiveNodes(m_info, (URL) node.getUserObject());
					}
					catch(JMSInvocationException ex) {
						m_mainConsole.onConsoleException(ex);
						return;
					}
					// Each top-level child of the returned ClassNode becomes a subtree, and
					// reload(node) refreshes only this archive's part of the view.
					for(Object o : cn.getChildren()) node.add(TreeUtils.classToNode((ClassNode) o));
					DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
					model.reload(node);
				}
			}
		});		
	}
	
	public boolean isViewingByPackage() {
		return m_viewingByPackage;
	}
	
	public DefaultMutableTreeNode getLastSelectedPathComponent() {
		// Returns null when nothing is selected; the cast relies on the tree holding only
		// DefaultMutableTreeNode nodes.
		return (DefaultMutableTreeNode) m_classesTree.getLastSelectedPathComponent();
	}
	
	public void addTreeSelectionListener(TreeSelectionListener listener) {
		// Listeners added here run alongside the one installed in setupClassTree, which updates
		// the buttons and history.
		m_classesTree.addTreeSelectionListener(listener);
	}
	
	/**
	 * Gives the full path only for a selected leaf holding a ClassNode; package nodes, archive
	 * nodes and an empty selection give null, which each action caller checks.
	 */
	public String getLastSelectedClass() {
		DefaultMutableTreeNode node = getLastSelectedPathComponent();
		if((node != null) && node.isLeaf() && (node.getUserObject() instanceof ClassNode)) {
			ClassNode cn = (ClassNode) node.getUserObject();
			return cn.getFullPath();
		}
		return null;
	}
	
	public void clear() {
		// Only the view is emptied; m_lastClassNode and the navigation history keep their values.
		DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
		model.setRoot(new DefaultMutableTreeNode());
		model.reload();
	}
	
	/**
	 * Both branches make a blocking remote call on the calling thread. On failure the error is
	 * reported and the tree stays empty from clear, while in package mode m_lastClassNode keeps
	 * its previous value because the assignment never happens.
	 */
	public void reload() {
		clear();
		DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		if(isViewingByPackage()) {
			try {
				m_lastClassNode = m_client.getDiscoveryClient().getClassNodes(m_info, "");
			}
			catch(JMSInvocationException ex) {
				m_mainConsole.onConsoleException(ex);
				return;
			}
			// The package tree replaces the root entirely, so the root read above is used only by
			// the archive branch.
			model.setRoot(TreeUtils.filteredClassToNode(m_lastClassNode, m_filter.getText()));
		}
		else {
			Set<URL> cp = null;
			try {
				cp = m_client.getDiscoveryClient().getClasspath(m_info);
			}
			catch(JMSInvocationException ex) {
				m_mainConsole.onConsoleException(ex);
				return;
			}
			// Each classpath URL becomes a child holding one empty placeholder so the tree shows
			// an expand handle; treeWillExpand swaps the placeholder for the archive's real
			// contents.
			for(URL url : cp) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(url, true);
				node.setAllowsChildren(true);
				node.add(new DefaultMutableTreeNode());
				root.add(node);
			}
		}
		model.reload();
		if(isViewingByPackage() && (m_filter.getText().trim().length() > 0)) TreeUtils.expandNode(m_classesTree, new TreePath(model.getRoot()), true);
	}
	
	/**
	 * Finds and selects a class or package by dotted name, matching one name segment per tree
	 * level below the root.
	 */
	public void selectPackageNode(String path) {
		// Names starting with $Proxy are looked up under a "$" top-level node: "$Proxy12" becomes
		// "$.$Proxy12" and is searched as the segments "$" and then "$Proxy12".
		if(path.startsWith("$Proxy")) path = "$." + path;
		// When an active filter would hide the name, the filter is replaced by the name's package
		// prefix and the tree is rebuilt and expanded. Example: filter "java" and path
		// "org.foo.Bar" set the filter to "org.foo"; a name without a dot becomes the filter
		// itself.
		if((m_filter.getText().trim().length() > 0) && !path.startsWith(m_filter.getText())) {
			String pkg = path;
			if(pkg.contains(".")) pkg = pkg.substring(0, pkg.lastIndexOf("."));
			m_filter.setText(pkg);
			DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
			model.setRoot(TreeUtils.filteredClassToNode(m_lastClassNode, m_filter.getText()));
			model.reload();
			TreeUtils.expandNode(m_classesTree, new TreePath(model.getRoot()), true);
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_classesTree.getModel().getRoot();
		// A missing or empty tree triggers a reload first, which can make a remote call.
		if((root == null) || (root.getDepth() == 0)) {
			reload();
			root = (DefaultMutableTreeNode) m_classesTree.getModel().getRoot();
		}
		// subNodes[0] is the root and subNodes[i + 1] is the child of subNodes[i] matching
		// subPaths[i], so "a.b.C" yields root, a, b, C. The loop only notices a missing segment on
		// the next pass; a missing last segment leaves a null element, which TreePath rejects with
		// an exception handled below.
		String[] subPaths = path.split("\\.");
		Object[] subNodes = new Object[subPaths.length + 1];
		subNodes[0] = root;
		for(int i = 0; i < subPaths.length; i++) {
			if(subNodes[i] != null) {
				subNodes[i + 1] = TreeUtils.findNode((DefaultMutableTreeNode) subNodes[i], subPaths[i]);				
				continue;
			}
			// The message depends on whether the name contains the filter text, a looser test than
			// the startsWith check used above.
			if(!path.contains(m_filter.getText())) {
				JOptionPane.showMessageDialog(this, path + " is filtered out by " + m_filter.getText());
			}
			else {
				JOptionPane.showMessageDialog(this, path + " is not currently loaded in the target JVM");
			}
			return;
		}
		try {
			TreePath treePath = new TreePath(subNodes);
			m_classesTree.setSelectionPath(treePath);
			m_classesTree.scrollPathToVisible(treePath);
		}
		catch(Exception ex) {
			m_mainConsole.onConsoleException(ex);
			if(!path.contains(m_filter.getText())) {
				JOptionPane.showMessageDialog(this, path + " is filtered out by " + m_filter.getText());
			}
			else {
				JOptionPane.showMessageDialog(this, path + " is not currently loaded in the target JVM");
			}
		}
	}
	
	public void selectArchiveNode(String path) {
		// Switches to the archive layout if needed, which reloads the tree and makes a remote
		// call.
		if(m_viewingByPackage) {
			m_viewingByPackage = false;
			m_viewBy.setToolTipText("Organize classes by containing packages");
			m_viewBy.setIcon(CLASS_ICON);
			reload();
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_classesTree.getModel().getRoot();
		// A path not found among the top-level nodes gets a new node with a placeholder child, so
		// it can still be expanded and loaded on demand.
		DefaultMutableTreeNode archive = TreeUtils.findNode(root, path);
		if(archive == null) {
			// Backslashes become forward slashes only in the string user object; the URL is built
			// from the original path with a leading slash added, so "lib/a.jar" becomes
			// "file:/lib/a.jar". If the URL cannot be built, the node keeps the string, which the
			// renderer and lazy loading do not treat as an archive.
			archive = new DefaultMutableTreeNode(path.replaceAll("\\\\", "/"), true);
			archive.setAllowsChildren(true);
			archive.add(new DefaultMutableTreeNode());
			try {
				if(!path.startsWith("/")) path = "/" + path;
				archive.setUserObject(new URL("file:" + path));
			} catch (MalformedURLException e) { }
			root.add(archive);
			DefaultTreeModel model = (DefaultTreeModel) m_classesTree.getModel();
			model.reload();
		}
		// The path is just root and archive because archives are direct children of the hidden
		// root; selecting does not expand the node.
		TreePath treePath = new TreePath(new Object[] {root, archive});
		m_classesTree.setSelectionPath(treePath);
		m_classesTree.scrollPathToVisible(treePath);
	}
	
	public void showFilter() {
		// Unlike the filter button, which toggles, this always shows the bar.
		m_filterToolBar.setVisible(true);
		m_filter.requestFocusInWindow();
	}
	
	private void showUsagesFrame(String clazz, Set<MethodInfo> usages) {
		// Reached through invokeLater from the usages threads, so Swing work stays on the event
		// thread. The frame is resizable, closable and maximizable but not iconifiable, is
		// disposed on close, and is placed on this agent's management desktop at 800 by 600.
		JInternalFrame usagesFrame = new JInternalFrame("Usages of " + clazz, true, true, true, false);
		usagesFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		usagesFrame.setFrameIcon(ClassTreeView.NO_ICON);
		usagesFrame.getContentPane().setLayout(new java.awt.BorderLayout());
		JPanel rootPane = new JPanel(new java.awt.BorderLayout());
		MethodsViewer usagesViewer = new MethodsViewer(m_mainConsole, m_info, true);
		// All usages are added before a single refresh, so the viewer redraws once.
		for(MethodInfo mi : usages) usagesViewer.addMethodInfo(mi);
		usagesViewer.refresh();
		rootPane.add(usagesViewer, "Center");
		usagesFrame.setContentPane(rootPane);
		m_mainConsole.getManagementConsole(m_info).getDesktop().add(usagesFrame);
		usagesFrame.setSize(800, 600);
		usagesFrame.setVisible(true);
	}
	
	/**
	 * Each of the four items starts its own thread and copies m_info when clicked. Direct and
	 * minimal call makeClassesJar and report one file, while archive and full call getClassesJars
	 * and report a set; within each pair the calls differ only in the last argument. The items are
	 * added in a different order than they are created.
	 */
	private void buildDownloadMenu(JPopupMenu ctxMenu, final String clazz) {
		JMenuItem direct = new JMenuItem("Download With Direct Dependencies", DOWNLOAD_ICON);
		JMenuItem minimal = new JMenuItem("Download With Minimal Dependencies", DOWNLOAD_ICON);
		JMenuItem archive = new JMenuItem("Download With Archive", DOWNLOAD_ICON);
		JMenuItem full = new JMenuItem("Download With Full Dependencies", DOWNLOAD_ICON);
		direct.setToolTipText("Downloads this class and its immediate dependencies");
		direct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				final IAgentInfo info = m_info;
				new Thread() {
					public void run() {
						try {
							// makeClassesJar returns a single File, whose absolute path is shown
							// once the dialog runs on the event thread.
							final File deps = m_client.getDiscoveryClient().makeClassesJar(info, new String[] { clazz }, 1);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(ClassTreeView.this, "Download complete at " + deps.getAbsolutePath());
								}
							});
						}
						catch(JMSInvocationException ex) {
							m_mainConsole.onConsoleException(ex);
						}
						catch(IOException ex) {
							m_mainConsole.onConsoleException(ex);
						}						
					}
				}.start();
			}
		});
		minimal.setToolTipText("Downloads this class and all its dependencies. Warning: this can take a long time!");
		minimal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				final IAgentInfo info = m_info;
				new Thread() {
					public void run() {
						try {
							final File deps = m_client.getDiscoveryClient().makeClassesJar(info, new String[] { clazz }, Integer.MAX_VALUE);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(ClassTreeView.this, "Download complete at " + deps.getAbsolutePath());
								}
							});
						}
						catch(JMSInvocationException ex) {
							m_mainConsole.onConsoleException(ex);
						}
						catch(IOException ex) {
							m_mainConsole.onConsoleException(ex);
						}						
					}
				}.start();
			}
		});
		archive.setToolTipText("Downloads the archive containing this class");
		archive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				final IAgentInfo info = m_info;
				new Thread() {
					public void run() {
						try {
							// getClassesJars returns a raw Set whose elements are cast to File
							// when the message is built.
							final Set deps = m_client.getDiscoveryClient().getClassesJars(info, new String[] { clazz }, 0);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									StringBuilder sb = new StringBuilder();
									Iterator i = deps.iterator();
									while(i.hasNext()) {
										File f = (File) i.next();
										// A separator is appended only when another element
										// follows, so two files show as "a.jar, b.jar" with no
										// trailing comma.
										sb.append(f.getAbsolutePath()).append(i.hasNext() ? ", " : "");
									}
									JOptionPane.showMessageDialog(ClassTreeView.this, "Download complete at " + sb);
								}
							});
						}
						catch(JMSInvocationException ex) {
							m_mainConsole.onConsoleException(ex);
						}
						catch(IOException ex) {
							m_mainConsole.onConsoleException(ex);
						}						
					}
				}.start();
			}
		});
		full.setToolTipText("Downloads all the archives containing this class and all its dependencies. Warning: this can take a long time!");
		full.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				final IAgentInfo info = m_info;
				new Thread() {
					public void run() {
						try {
							final Set deps = m_client.getDiscoveryClient().getClassesJars(info, new String[] { clazz }, Integer.MAX_VALUE);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									StringBuilder sb = new StringBuilder();
									Iterator i = deps.iterator();
									while(i.hasNext()) {
										File f = (File) i.next();
										sb.append(f.getAbsolutePath()).append(i.hasNext() ? ", " : "");
									}
									JOptionPane.showMessageDialog(ClassTreeView.this, "Download complete at " + sb);
								}
							});
						}
						catch(JMSInvocationException ex) {
							m_mainConsole.onConsoleException(ex);
						}
						catch(IOException ex) {
							m_mainConsole.onConsoleException(ex);
						}						
					}
				}.start();
			}
		});
		ctxMenu.add(direct);
		ctxMenu.add(archive);
		ctxMenu.add(minimal);
		ctxMenu.add(full);
	}
	
	/**
	 * The superclass call sets the default text and icons first; this renderer then replaces them
	 * for ClassNode leaves and URL nodes.
	 */
	private class ClassTreeCellRenderer extends DefaultTreeCellRenderer {
		public ClassTreeCellRenderer() {
			
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object classNode = node.getUserObject();
			if(leaf && classNode instanceof ClassNode) {
				ClassNode cn = (ClassNode) classNode;
				// 0x4000 is the class-file ACC_ENUM flag
				if((cn.getModifiers() & 0x4000) != 0) setIcon(ENUM_ICON);
				else if(Modifier.isInterface(cn.getModifiers())) setIcon(IFC_ICON);
				else if(Modifier.isAbstract(cn.getModifiers())) setIcon(ABSTRACT_CLASS_ICON);
				else setIcon(CLASS_ICON);
			}
			if(classNode instanceof URL) {
				// URL nodes show their file part with only %20 turned into spaces and one leading
				// slash removed, so "file:/C:/my%20libs/a.jar" shows as "C:/my libs/a.jar".
				String archive = ((URL) classNode).getFile().replaceAll("%20", " ");
				if(archive.startsWith("/")) archive = archive.substring(1);
				setText(archive);
				setIcon(FILE_ICON);
			}
			return this;
		}
	}
	
	/**
	 * One entry in the back/forward chain, holding a class path and links to its neighbours;
	 * entries are created only by the tree selection listener.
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
