package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.TransactionNavigator;
import com.obvelor.lisa.vse.stateful.graph.Graph;
import com.obvelor.lisa.vse.stateful.graph.HighlightModel;
import com.obvelor.lisa.vse.stateful.graph.ModelBuilder;
import com.obvelor.lisa.vse.stateful.graph.NodeStyle;
import com.obvelor.lisa.vse.stateful.graph.Theme;
import com.obvelor.lisa.vse.stateful.graph.TransactionNodeDragPane;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.NodeTheme;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Editor for a conversation. This includes a tree view of all the transactions in the conversation. It also includes
 * menu options and drag and drop handlers for some useful functions like search and replace
 */
@SuppressWarnings("serial")
final class ConversationEditor extends JPanel implements ModelBuilder.Callback, TreeSelectionListener, ActionListener, TransactionNodeDragPane.DropTarget
 {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Software Ltd. All rights reserved";

	private static final String DISPLAY_TYPE_PREF_KEY = "vse.stateful.conversation.editor.useGraph";

	// Normal mode node highlight
	private static final Color DEFAULT_HIGHLIGHT_COLOR = new Color(255, 250, 190);

	// Navigation mode highlights, for use in both displays
	static final Color CLOSE_HIGHLIGHT_COLOR = new Color(255, 190, 190);
	static final Color WIDE_HIGHLIGHT_COLOR = new Color(190, 190, 255);
	static final Color LOOSE_HIGHLIGHT_COLOR = new Color(190, 255, 190);

	// Menu item commands
	@NonNls
	private static final String SEARCH_AND_REPLACE = "find.replace";
	@NonNls
	private static final String TEST_FROM_HERE = "test.from.here";
	@NonNls
	private static final String FULL_SIZE = "full.size";
	@NonNls
	private static final String COMPACT = "compact";
	@NonNls
	private static final String CONDENSED = "condensed";
	@NonNls
	private static final String TOGGLE_EXPANDED_STATE = "collapse.expand";
	@NonNls
	private static final String TOGGLE_ENABLED_STATE = "enable.disable";
	@NonNls
	private static final String DELETE_SUB_TREE = "delete.sub.tree";
	@NonNls
	private static final String COPY_TO_STATELESS = "copy.to.stateless";
	@NonNls
	private static final String MOVE_TO_STATELESS = "move.to.stateless";
	@NonNls
	private static final String TO_NEW_CONVERSATION = "to.new.conv";

	// Built models, keyed by conversation
	private Map<Conversation, WeakReference<TransactionTreeNode>> modelCache;

	private ServiceImage serviceImage;

	private TransactionListPanel transactionListPanel;

	private Conversation conversation;
	private DefaultTreeModel treeModel;
	private JScrollPane scrollPane;
	private Message message;
	private Graph graph;
	private JTree tree;
	private HighlightModel highlights;
	private TreeCellRenderer treeCellRenderer;
	private CETransferHandler transferHandler;
	private MouseHandler mouseHandler;
	private CEDragRecognizer dragRecognizer;
	private boolean buildingModel;
	/**
	 * Volatile because it is written by showMatchAnalysis and read back in modelReady, the builder
	 * callback.
	 */
	private volatile MatchAnalysis cachedAnalysis;

	// Node context menu
	private JPopupMenu popup;
	private JMenuItem findAndReplace;
	private JMenuItem testFromHere;
	private JCheckBoxMenuItem fullSize;
	private JCheckBoxMenuItem compact;
	private JCheckBoxMenuItem condensed;
	private JMenuItem collapseExpand;
	private JMenuItem enableDisable;
	private JMenuItem cut;
	private JMenuItem copy;
	private JMenuItem paste;
	private JMenuItem deleteSubTree;
	private JMenuItem copyToStateless;
	private JMenuItem moveToStateless;
	private JMenuItem toNewConversation;

	// Dialogs opened from the context menu
	private SearchAndReplaceDialog searchAndReplaceDialog;
	private TestRequestDialog testRequestDialog;

	// Tracks whether anything has been modified
	private boolean anythingEverChanged;

	private TransactionsPanel transactionsPanel;

	ConversationEditor(TransactionsPanel transactionsPanel, TransactionListPanel transactionListPanel, ServiceImage serviceImage) {
		super(new GridLayout(1, 1));

		this.transactionsPanel = transactionsPanel;
		this.transactionListPanel = transactionListPanel;
		this.serviceImage = serviceImage;

		// Shared by the three style items, so only one of them can be checked at a time.
		ButtonGroup group = new ButtonGroup();
		conversation = null;
		modelCache = new HashMap<Conversation, WeakReference<TransactionTreeNode>>();
		treeModel = new DefaultTreeModel(null);
		scrollPane = new JScrollPane();
		message = new Message();

		highlights = new HighlightModel();
		treeCellRenderer = new TreeCellRenderer(highlights);
		transferHandler = new CETransferHandler(this);
		mouseHandler = new MouseHandler(this);
		dragRecognizer = new CEDragRecognizer();

		popup = new JPopupMenu();
		findAndReplace = createMenuItem(SEARCH_AND_REPLACE, null);
		testFromHere = createMenuItem(TEST_FROM_HERE, null);
		fullSize = (JCheckBoxMenuItem) createMenuItem(FULL_SIZE, group);
		compact = (JCheckBoxMenuItem) createMenuItem(COMPACT, group);
		condensed = (JCheckBoxMenuItem) createMenuItem(CONDENSED, group);
		collapseExpand = createMenuItem(TOGGLE_EXPANDED_STATE, null);
		enableDisable = createMenuItem(TOGGLE_ENABLED_STATE, null);
		cut = new JMenuItem(CETransferHandler.getCutAction());
		copy = new JMenuItem(CETransferHandler.getCopyAction());
		paste = new JMenuItem(CETransferHandler.getPasteAction());
		deleteSubTree = createMenuItem(DELETE_SUB_TREE, null);
		copyToStateless = createMenuItem(COPY_TO_STATELESS, null);
		moveToStateless = createMenuItem(MOVE_TO_STATELESS, null);
		toNewConversation = createMenuItem(TO_NEW_CONVERSATION, null);
		anythingEverChanged = false;
		buildingModel = false;
		cachedAnalysis = null;

		cut.setText(ModuleLegacy.resources.get("vse.trafficeditor.conversation.cut"));
		cut.setTransferHandler(transferHandler);

		copy.setText(ModuleLegacy.resources.get("vse.trafficeditor.conversation.copy"));
		copy.setTransferHandler(transferHandler);

		paste.setText(ModuleLegacy.resources.get("vse.trafficeditor.conversation.paste"));
		paste.setTransferHandler(transferHandler);

		add(scrollPane);
		// The graph is the default when no preference has been saved.
		setDisplayType(LisaPrefs.getBool(DISPLAY_TYPE_PREF_KEY, true));
	}

	private JMenuItem createMenuItem(String cmd, ButtonGroup group) {
		String key = "vse.trafficeditor.conversation." + cmd + "";
		String text = ModuleLegacy.resources.get(key);
		JMenuItem item = group == null ? new JMenuItem(text) : new JCheckBoxMenuItem(text);

		if (group != null) {
			group.add(item);
		}

		item.setActionCommand(cmd);
		item.addActionListener(this);
		return item;
	}

	/**
	 * Re-applies the current conversation and restores the selected node
	 */
	void refresh() {
		TransactionTreeNode selected = getSelectedNode();

		// refresh re-applies the current conversation and then restores the previous selection, if
		// any.
		Conversation current = conversation;

		conversation = null;
		setConversation(current);
		setSelectedNode(selected);
	}

	/**
	 * Sets the current conversation
	 *
	 * @param conversation the conversation to edit
	 */
	void setConversation(Conversation conversation) {
		// Passing the same conversation reference is a no-op, so nothing is rebuilt or cleared.
		if (conversation == this.conversation) return;

		// Selection and cached models are dropped before the conversation changes, so no node from
		// the old model stays selected.
		clearSelection();
		modelCache.clear();
		this.conversation = conversation;

		boolean haveConversation = conversation != null;

		if (haveConversation) {
			WeakReference<TransactionTreeNode> ref = modelCache.get(conversation);
			TransactionTreeNode node = ref == null ? null : ref.get();

			if (node == null) {
				// The message panel replaces the display while the model builds. Both modelReady
				// and exceptionOccurred clear buildingModel again.
				scrollPane.setViewportView(message);
				buildingModel = true;
				new ModelBuilder(transactionsPanel, this, conversation).start();
			} else {
				treeModel.setRoot(ref.get());
			}
		} else {
			treeModel.setRoot(null);
		}

		// Expansion is queued on the event thread, so it runs after the root has been set. While a
		// build is pending, there are no rows to expand yet.
		expandAllNodesInTree();
		// Index -1 and count 0 are the "no node" values, matching what valueChanged passes when
		// nothing is selected.
		transactionListPanel.setTransactionNode(null, -1, 0);
	}

	/**
	 * Indicates if the conversation being edited has no starting transaction
	 *
	 * @return true if there is a conversation and it is empty
	 */
	boolean isEmpty() {
		return conversation != null && conversation.getStarter() == null;
	}

	/**
	 * Indicates if the conversation has been modified in any way
	 *
	 * @return true if changes have been made
	 */
	boolean hasChanged() {
		return anythingEverChanged;
	}

	/**
	 * Marks the conversation as changed
	 */
	void noteChangesMade() {
		anythingEverChanged = true;
	}

	/**
	 * This clears out the change flag, so the user is not asked to save
	 */
	void clearChangedState() {
		anythingEverChanged = false;
	}

	/**
	 * Refreshes the display of the selected node if it matches the supplied transaction proxy
	 *
	 * @param proxy the transaction proxy that changed
	 */
	void fireTransactionDisplayDataChanged(TransactionProxy proxy) {
		TransactionTreeNode node = getSelectedNode();

		// The refresh only happens when the changed proxy is the selected node; other nodes are
		// left as they are.
		if (node != null && node.equals(proxy)) {
			node.refresh();
			setSelectedNode(node);
			layoutNodes(true);
		}
	}

	/**
	 * Callback method used as a way to feed status updates back to the user
	 *
	 * @param msg the message to display
	 */
	public void setStatus(String msg) {
		message.setMessage(msg);
	}

	/**
	 * Called back by the ModelBuilder in response to a model build request
	 *
	 * @param conversation the current conversation
	 * @param root         the root of the model
	 */
	public void modelReady(Conversation conversation, TransactionTreeNode root) {
		// Weakly held, so a cached model does not by itself keep a tree of nodes alive.
		modelCache.put(conversation, new WeakReference<TransactionTreeNode>(root));

		if (conversation != this.conversation) return;

		treeModel.setRoot(root);
		scrollPane.setViewportView(getPrimaryDisplay());
		expandAllNodesInTree();
		setSelectedNode(root);

		buildingModel = false;

		// buildingModel is cleared before the replay; otherwise showMatchAnalysis would just park
		// the analysis again. The field is emptied first so the replay does not find it still set.
		if (cachedAnalysis != null) {
			MatchAnalysis analysis = cachedAnalysis;

			cachedAnalysis = null;
			showMatchAnalysis(analysis);
		}
	}

	/**
	 * Called back by the ModelBuilder if an error occurred. At the moment, we just display an error.
	 *
	 * @param th the thrown exception
	 */
	public void exceptionOccurred(Throwable th) {
		buildingModel = false;
		LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.conversation.load.error"), th);
	}

	/**
	 * Returns the graphical display for the conversation, or null if none is present
	 *
	 * @return the graph
	 */
	Graph getGraph() {
		return graph;
	}

	/**
	 * Gets the primary display component
	 *
	 * @return the primary display panel or null if none is present
	 */
	private Component getPrimaryDisplay() {
		if (graph != null) {
			return graph;
		}

		if (tree != null) {
			return tree;
		}

		return null;
	}

	/**
	 * Allows the user to pick between the tree display and the graph. This is saved as a preference
	 *
	 * @param useGraph true to use the graph, false for the tree
	 */
	void setDisplayType(boolean useGraph) {
		TransactionTreeNode selected = getSelectedNode();

		clearSelection();
		// The drag recogniser is moved from the old display component to the new one around the
		// switch.
		dragRecognizer.unregister(getPrimaryDisplay());
		// The popup is rebuilt on every switch because the node style and expand items are only
		// shown for the graph. They sit between the test item and the enable item.
		popup.removeAll();
		popup.add(findAndReplace);
		popup.add(testFromHere);
		popup.addSeparator();

		if (useGraph) {
			switchToGraphView();
		} else {
			switchToTreeView();
		}

		dragRecognizer.register(getPrimaryDisplay());

		popup.add(enableDisable);
		popup.addSeparator();
		popup.add(cut);
		popup.add(copy);
		popup.add(paste);
		popup.addSeparator();
		popup.add(deleteSubTree);
		popup.addSeparator();
		popup.add(copyToStateless);
		popup.add(moveToStateless);
		popup.add(toNewConversation);
		popup.pack();

		scrollPane.setViewportView(getPrimaryDisplay());
		setSelectedNode(selected);
		// The choice is stored so the next editor opens with the same display.
		LisaPrefs.setPersistentPref(DISPLAY_TYPE_PREF_KEY, useGraph ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Tears down the tree display and replaces it with a graphical one
	 */
	private void switchToGraphView() {
		if (tree != null) {
			// The old tree's model and listeners are detached so it no longer reacts to the shared
			// tree model.
			tree.setModel(null);
			tree.removeTreeSelectionListener(this);
			tree.removeMouseListener(mouseHandler);
			tree.removeKeyListener(mouseHandler);
			tree.setTransferHandler(null);
			tree = null;
		}

		graph = new Graph(treeModel);
		graph.setHighlightModel(highlights);
		graph.addTreeSelectionListener(this);
		graph.addMouseListener(mouseHandler);
		graph.setTransferHandler(transferHandler);
		popup.add(fullSize);
		popup.add(compact);
		popup.add(condensed);
		popup.addSeparator();
		popup.add(collapseExpand);
	}

	/**
	 * Tears down the graphical display and replaces it with a tree display
	 */
	private void switchToTreeView() {
		if (graph != null) {
			graph.setModel(null);
			graph.setTransferHandler(null);
			graph.removeTreeSelectionListener(this);
			graph.removeMouseListener(mouseHandler);
			graph = null;
		}

		tree = new JTree(treeModel);
		tree.setShowsRootHandles(true);
		tree.setScrollsOnExpand(true);
		tree.setCellRenderer(treeCellRenderer);
		// The tree is limited to single selection, matching getSelectedNode, which returns one
		// node.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(mouseHandler);
		tree.addKeyListener(mouseHandler);
		tree.setTransferHandler(transferHandler);
		expandAllNodesInTree();
	}

	/**
	 * Expands the entire tree so all the nodes are visible
	 */
	private void expandAllNodesInTree() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (tree != null) {
					for (int loop = 0; loop < tree.getRowCount(); loop++) {
						tree.expandRow(loop);
					}
				}
			}
		});
	}

	/**
	 * Asks the editor to select the next node, starting after the currently selected node (or at the root if nothing is
	 * selected), which contains the string provided
	 *
	 * @param searchFor the string to look for
	 * @return true if a match was found, false if not.
	 */
	boolean selectTransactionContaining(String searchFor) {
		TransactionTreeNode node = getSelectedNode();

		if (node == null) {
			node = getRootNode();
		} else {
			node = node.getFollowingNode();
		}

		while (node != null) {
			if (node.containsText(searchFor)) {
				setSelectedNode(node);
				return true;
			}

			node = node.getFollowingNode();
		}

		return false;
	}

	/**
	 * Returns the root node in the conversation
	 *
	 * @return the root node
	 */
	TransactionTreeNode getRootNode() {
		return (TransactionTreeNode) treeModel.getRoot();
	}

	/**
	 * Gets the currently selected transaction node
	 *
	 * @return the selected node, or null if none
	 */
	TransactionTreeNode getSelectedNode() {
		if (graph != null) {
			return graph.getSelectedNode();
		} 

		if (tree != null) {
			TreePath path = tree.getSelectionPath();

			if (path != null) {
				return (TransactionTreeNode) path.getLastPathComponent();
			}
		}

		return null;
	}

	/**
	 * Sets the currently selected node
	 *
	 * @param node the node to select or null to clear the selection
	 */
	private void setSelectedNode(TransactionTreeNode node) {
		if (node == null) {
			clearSelection();
		} else if (graph != null) {
			graph.setSelectedNode(node);
		} else if (tree != null) {
			tree.setSelectionPath(node.getTreePath());
		}

		updateActionAvailability(node);
	}

	/**
	 * Updates the enabled state of the menu items based on the editability of the current selection
	 *
	 * @param node the selected node
	 */
	private void updateActionAvailability(TransactionTreeNode node) {
		boolean somethingSelected = node != null;
		boolean haveParent = somethingSelected && node.getParent() != null;
		// With an empty model, paste is allowed with no selection, because the pasted node becomes
		// the root.
		boolean canInsert = treeModel.getRoot() == null || somethingSelected;
		// A root can only be deleted when it has at most one child, because that single child is
		// promoted to become the new root. deleteSelectedNode and deleteSelectedSubTree return
		// early for a root with two or more children.
		boolean canDelete = somethingSelected && (haveParent || node.getChildCount() < 2);
		boolean canMoveEarlier = somethingSelected && haveParent && node.getParent().getIndex(node) > 0;
		boolean canMoveLater = somethingSelected && haveParent && node.getParent().getIndex(node) < (node.getParent().getChildCount() - 1);

		cut.setEnabled(canDelete);
		paste.setEnabled(canInsert && transferHandler.clipboardIsInteresting(this));
		moveToStateless.setEnabled(canDelete);
		// Only non-root nodes can be split off into a new conversation;
		// moveSubtreeToNewConversation removes the node from its parent.
		toNewConversation.setEnabled(haveParent);
	}

	/**
	 * Clears the selection
	 */
	void clearSelection() {
		if (graph != null) {
			graph.clearSelection();
		} else if (tree != null) {
			tree.clearSelection();
		}
	}

	/**
	 * This is called when the user changes the selected item in the tree or graph. This method displays the correct
	 * transaction in the transaction list panel
	 *
	 * @param event the notification of the selection change
	 */
	public void valueChanged(TreeSelectionEvent event) {
		TreePath path = event.getPath();
		TransactionTreeNode node = path == null ? null : (TransactionTreeNode) path.getLastPathComponent();
		// A deselection event reports its path with isAddedPath false, so it is treated as
		// "nothing selected".
		TransactionTreeNode selected = event.isAddedPath() ? node : null;
		TransactionTreeNode parent = selected == null ? null : (TransactionTreeNode) selected.getParent();
		int count = parent == null ? 0 : parent.getChildCount();
		// Index and count are positions among the siblings. A root has no parent and reports -1
		// and 0.
		int index = parent == null ? -1 : parent.getIndex(selected);

		transactionListPanel.setTransactionNode(selected, index, count);
		updateHighlights(selected);
	}

	/**
	 * Shows the match analysis. If the model is still being built, the analysis is kept until the model is ready;
	 * otherwise the display is updated on the UI thread
	 *
	 * @param analysis the match analysis
	 */
	void showMatchAnalysis(final MatchAnalysis analysis) {
		// While the ModelBuilder is still running, the tree has no nodes to look up, so the
		// analysis is parked. modelReady replays it once the root is installed. Only the latest
		// analysis is kept.
		if (buildingModel) {
			cachedAnalysis = analysis;
			return;
		}

		final long starter = analysis.getStartingTransactionId();
		final long responder = analysis.getRespondingTransactionId();

		highlights.clear();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				TransactionTreeNode node = findNodeFor(starter);
				TransactionTreeNode selected;

				// On a miss, the starting node is still selected, if found, so the user sees where
				// matching began.
				if (analysis.isNoMatch()) {
					if (node != null) {
						showMatchAnalysis(analysis, node, starter);
					}

					LisaGuiPanel.infoMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.match.analysis.miss"));
				} else {
					selected = findNodeFor(responder);

					// If the responding transaction is not in this tree, an error is shown and the
					// starting node stands in for it.
					if (selected == null) {
						LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.match.analysis.missing.txn"));
						selected = node;
					}

					if (selected != null) {
						if (node == null) {
							node = selected;
						}

						showMatchAnalysis(analysis, selected, responder);

						// When completely different path, must highlight both paths
						if (node.equals(selected) || node.pathContainsNode(selected) || selected.pathContainsNode(node)) {
							highlights.addHighlightedPath(node, selected, DEFAULT_HIGHLIGHT_COLOR);
						} else {
							Object[] one = node.getTreePath().getPath();
							Object[] two = selected.getTreePath().getPath();
							int min = StrictMath.min(one.length, two.length);
							int index = 0;

							// Walk both root-to-node paths while they agree, to find the deepest
							// shared ancestor. For example, with paths [A, B, C] and [A, D] the
							// loop stops at index 1, so the common node is A. Both paths begin at
							// the same root, so index is at least 1 here and index - 1 is valid.
							while (index < min && one[index].equals(two[index])) {
								index++;
							}

							TransactionTreeNode common = (TransactionTreeNode) one[index - 1];

							highlights.addHighlightedPath(common, node, DEFAULT_HIGHLIGHT_COLOR);
							highlights.addHighlightedPath(common, selected, DEFAULT_HIGHLIGHT_COLOR);
						}
					}
				}

				getPrimaryDisplay().repaint();
			}
		});
	}

	/**
	 * Selects the node and passes the match analysis off to the transaction list
	 *
	 * @param analysis the match analysis
	 * @param node the tree node which matches
	 * @param txnId the transaction ID
	 */
	private void showMatchAnalysis(final MatchAnalysis analysis, final TransactionTreeNode node, final long txnId) {
		setSelectedNode(node);
		// The transaction list update is queued so it runs after the selection change has been
		// handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				transactionListPanel.showMatchAnalysis(analysis, txnId);
			}
		});
	}

	/**
	 * Updates the highlights using the system highlight paint when the user uses ctrl + click
	 *
	 * @param selected the selected node
	 */
	private void updateHighlights(TransactionTreeNode selected) {
		// Ctrl-click highlights the path from the root to the selected node. Ctrl+Shift toggles
		// that path while keeping others. Any plain selection clears all highlights.
		if (selected != null && mouseHandler.wasCtrlPressed()) {
			TransactionTreeNode root = selected;

			while (root.getParent() != null) {
				root = (TransactionTreeNode) root.getParent();
			}

			if (mouseHandler.wasShiftPressed()) {
				if (highlights.isPathHighlighted(root, selected)) {
					highlights.removeHighlightedPath(root, selected);
				} else {
					highlights.addHighlightedPath(root, selected, DEFAULT_HIGHLIGHT_COLOR);
				}
			} else {
				highlights.setHighlightedPath(root, selected, DEFAULT_HIGHLIGHT_COLOR);
			}
		} else {
			highlights.clear();
		}

		applyNavigationHighlights(selected);
		getPrimaryDisplay().repaint();
	}

	/**
	 * Called when the user enables navigation highlights or adjusts the tolerance to use
	 */
	void updateNavigationHighlights() {
		ToolBar toolBar = TransactionsPanel.getToolBar(this);
		TransactionTreeNode selected = getSelectedNode();
		NavigationTolerance tolerance = selected == null ? null : toolBar.getEffectiveNavigationTolerance(selected);

		updateNavigationHighlights(tolerance);
	}

	/**
	 * Replaces the current highlights with the navigation highlights for the given tolerance
	 *
	 * @param tolerance the tolerance to use to apply the highlight
	 */
	void updateNavigationHighlights(NavigationTolerance tolerance) {
		TransactionTreeNode selected = getSelectedNode();
		// Navigation highlights replace all earlier ones, including ctrl-click paths.
		highlights.clear();
		applyNavigationHighlights(selected, tolerance);
		getPrimaryDisplay().repaint();
	}

	/**
	 * Used when a transaction is selected to apply navigation highlights
	 *
	 * @param selected the selected transaction node
	 */
	private void applyNavigationHighlights(TransactionTreeNode selected) {
		ToolBar toolBar = TransactionsPanel.getToolBar(this);

		applyNavigationHighlights(selected, selected == null ? null : toolBar.getEffectiveNavigationTolerance(selected));
	}

	/**
	 * Actually applies the highlights
	 *
	 * @param selected  the selected transaction node
	 * @param tolerance the tolerance which indicates which highlights to apply
	 */
	private void applyNavigationHighlights(TransactionTreeNode selected, NavigationTolerance tolerance) {
		ToolBar toolBar = TransactionsPanel.getToolBar(this);

		if (tolerance != null && toolBar.isShowNavHighlights()) {
			// Tolerances are cumulative. WIDE adds the parent's other children and their children
			// to the CLOSE set. LOOSE adds the grandparent's children, the top-most ancestor's
			// children and the root. Every level uses the colour of the chosen tolerance.
			if (tolerance == NavigationTolerance.CLOSE) {
				applyCloseHighlights(selected, CLOSE_HIGHLIGHT_COLOR);
			} else if (tolerance == NavigationTolerance.WIDE) {
				applyCloseHighlights(selected, WIDE_HIGHLIGHT_COLOR);
				applyWideHighlights(selected, WIDE_HIGHLIGHT_COLOR);
			} else if (tolerance == NavigationTolerance.LOOSE) {
				applyCloseHighlights(selected, LOOSE_HIGHLIGHT_COLOR);
				applyWideHighlights(selected, LOOSE_HIGHLIGHT_COLOR);
				applyLooseHighlights(selected, LOOSE_HIGHLIGHT_COLOR);
			}
		}
	}

	/**
	 * Applies the close highlights, which are just the highlights on the children
	 *
	 * @param selected the currently selected transaction tree node
	 * @param color    the color to use
	 */
	private void applyCloseHighlights(TransactionTreeNode selected, Color color) {
		for (int loop = 0; loop < selected.getChildCount(); loop++) {
			TransactionTreeNode child = (TransactionTreeNode) selected.getChildAt(loop);

			// Disabled nodes are never highlighted, in any of the navigation modes.
			if (child.isEnabled()) {
				highlights.addHighlightedNode(child, color);
			}
		}
	}

	/**
	 * Applies wide highlights, which include all the child nodes of the parent, as well as the children
	 *
	 * @param selected the currently selected transaction tree node
	 * @param color    the color to use
	 */
	private void applyWideHighlights(TransactionTreeNode selected, Color color) {
		TransactionTreeNode parent = (TransactionTreeNode) selected.getParent();

		if (parent != null) {
			for (int loop = 0; loop < parent.getChildCount(); loop++) {
				TransactionTreeNode child = (TransactionTreeNode) parent.getChildAt(loop);

				if (child.isEnabled()) {
					highlights.addHighlightedNode(child, color);

					// The selected node's own children were already highlighted by
					// applyCloseHighlights.
					if (child != selected) {
						applyCloseHighlights(child, color);
					}
				}
			}
		}
	}

	/**
	 * Applies the loose highlights, which include the children of the grandparent, the children of the top-most
	 * ancestor above the grandparent and the root node itself
	 *
	 * @param selected the currently selected transaction tree node
	 * @param color    the color to use
	 */
	private void applyLooseHighlights(TransactionTreeNode selected, Color color) {
		TransactionTreeNode parent = (TransactionTreeNode) selected.getParent();
		TransactionTreeNode grandParent = parent == null ? null : (TransactionTreeNode) parent.getParent();
		TransactionTreeNode root = (TransactionTreeNode) treeModel.getRoot();

		// Without a grandparent, only the root is added. When the grandparent is itself the root,
		// parent becomes null at the next step, so no extra ancestor's children are added.
		if (grandParent == null) {
			parent = null;
		} else {
			applyCloseHighlights(grandParent, color);
			parent = (TransactionTreeNode) grandParent.getParent();

			if (parent != null) {
				// Climbs to the top-most ancestor above the grandparent, which is the root.
				while (parent.getParent() != null) {
					parent = (TransactionTreeNode) parent.getParent();
				}
			}
		}

		if (parent != null) {
			applyCloseHighlights(parent, color);
		}

		// The root is highlighted last, and only when it is enabled.
		if (root.isEnabled()) {
			highlights.addHighlightedNode(root, color);
		}
	}

	/**
	 * Called by the mouse handler when the left button is double clicked
	 *
	 * @return true if handled
	 */
	boolean handleLeftDoubleClick() {
		if (graph != null) {
			TransactionTreeNode node = graph.getSelectedNode();

			if (node != null) {
				toggleExpansionState();
				return true;
			}
		}

		return false;
	}

	/**
	 * Called by the mouse handler when the right button is clicked
	 *
	 * @param point the click location with respect to the active display component
	 * @return true if handled
	 */
	boolean handleRightClick(Point point) {
		TransactionTreeNode node = getNodeUnder(point);

		if (node != null) {
			setSelectedNode(node);

			// The popup's style radio item is synchronised with the node before showing. Unknown
			// styles leave the group unchanged.
			switch (node.getStyle()) {
				case FULL_SIZE:
					fullSize.setSelected(true);
					break;
				case COMPACT:
					compact.setSelected(true);
					break;
				case CONDENSED:
					condensed.setSelected(true);
					break;
				default:
					break;
			}

			// Menu labels reflect the node's current state, so each item reads as the action it
			// will perform.
			String ceKey = node.isExpanded() ? "vse.trafficeditor.conversation.collapse" : "vse.trafficeditor.conversation.expand";
			String edKey = node.isEnabled() ? "vse.trafficeditor.conversation.disable" : "vse.trafficeditor.conversation.enable";

			collapseExpand.setText(ModuleLegacy.resources.get(ceKey));
			enableDisable.setText(ModuleLegacy.resources.get(edKey));
			popup.show(getPrimaryDisplay(), point.x, point.y);
			return true;
		}

		return false;
	}

	/**
	 * Returns the transaction tree node under the specified point, which is relative to either the tree or graph
	 *
	 * @param point the location to look at
	 * @return the transaction tree node under the point, if any, or null
	 */
	TransactionTreeNode getNodeUnder(Point point) {
		if (graph != null) {
			return graph.getNodeUnder(point);
		} 

		if (tree != null) {
			TreePath path = tree.getPathForLocation(point.x, point.y);

			if (path != null) {
				return (TransactionTreeNode) path.getLastPathComponent();
			}
		}

		return null;
	}

	/**
	 * Handles all the menu item actions
	 *
	 * @param event the action event
	 */
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();

		if (SEARCH_AND_REPLACE.equals(command)) {
			showSearchAndReplaceDialog();
		} else if (TEST_FROM_HERE.equals(command)) {
			showTestRequestDialog();
		} else if (FULL_SIZE.equals(command)) {
			changeNodeStyle(NodeStyle.FULL_SIZE);
		} else if (COMPACT.equals(command)) {
			changeNodeStyle(NodeStyle.COMPACT);
		} else if (CONDENSED.equals(command)) {
			changeNodeStyle(NodeStyle.CONDENSED);
		} else if (TOGGLE_EXPANDED_STATE.equals(command)) {
			toggleExpansionState();
		} else if (TOGGLE_ENABLED_STATE.equals(command)) {
			toggleEnabledState();
		} else if (DELETE_SUB_TREE.equals(command)) {
			deleteSelectedSubTree();
		} else if (COPY_TO_STATELESS.equals(command)) {
			copySelectedToStateless();
		} else if (MOVE_TO_STATELESS.equals(command)) {
			moveSelectedToStateless();
		} else if (TO_NEW_CONVERSATION.equals(command)) {
			moveSubtreeToNewConversation();
		}
	}

	/**
	 * Called by the TransactionNodeDragPane when a transaction tree node is dropped on another
	 *
	 * @param dragged   the dragged transaction node
	 * @param droppedOn the node dropped on
	 */
	public void dropTransactionNode(TransactionTreeNode dragged, TransactionTreeNode droppedOn) {
		treeModel.removeNodeFromParent(dragged);
		// The dragged node is detached first, then appended after the existing children of the
		// target as counted by getFullCount.
		treeModel.insertNodeInto(dragged, droppedOn, droppedOn.getFullCount());
		layoutNodes(false);
		anythingEverChanged = true;
	}

	/**
	 * Adds a transaction to the editor. If the user selects a node in the editor, the transaction is added as a child of
	 * the selected node, otherwise it is made the root node.
	 */
	void addTransaction() {
		TransactionNode node = new TransactionNode();
		node.addResponse(new Response());
		// The edited transaction is a node copy of a blank transaction that carries one empty
		// response.
		node = node.createNodeCopy();
		addTransaction(node);
	}

	/**
	 * Adds a transaction to the editor. If the user selects a node in the editor, the transaction is added as a child of
	 * the selected node, otherwise it is made the root node.
	 *
	 * @param transaction the transaction to add
	 */
	void addTransaction(Transaction transaction) {
		TransactionNode transactionNode = null;

		if (transaction instanceof TransactionNode) {
			transactionNode = (TransactionNode) transaction;
		} else {
			// A plain Transaction is wrapped in a TransactionNode and told its parent, so both
			// directions of the link are set.
			transactionNode = new TransactionNode(transaction);
			transaction.setParentTransaction(transactionNode);
		}

		TransactionTreeNode parent = getSelectedNode();
		TransactionTreeNode node = new TransactionTreeNode(transactionsPanel, parent, transactionNode);
		boolean force = false;

		// With no selection, the new transaction becomes the root and the conversation's starter.
		// Without a conversation there is nowhere to record the starter, so nothing is added.
		if (parent == null) {
			if (conversation == null) return;

			treeModel.setRoot(node);
			conversation.setStarter(transactionNode);
			// Replacing the root forces a full graph layout, which an insert into an existing node
			// does not need.
			force = true;
		} else {
			// A new node is appended as the last child of the selected node.
			treeModel.insertNodeInto(node, parent, parent.getFullCount());
		}

		layoutNodes(force);
		setSelectedNode(node);
		anythingEverChanged = true;
	}

	/**
	 * Deletes the selected tree node
	 */
	void deleteSelectedNode() {
		deleteSelectedNode(true);
	}

	/**
	 * Deletes the selected tree node, optionally asking for confirmation
	 *
	 * @param ask true to ask the user before deleting
	 */
	private void deleteSelectedNode(boolean ask) {
		TransactionTreeNode node = getSelectedNode();

		if (node != null && (!ask || LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.transaction.confirm.delete")))) {
			TransactionTreeNode parent = (TransactionTreeNode) node.getParent();

			if (parent == null) {
				// A root with several children cannot be removed, because only one node can be
				// promoted to starter.
				if (conversation == null || node.getChildCount() > 1) return;

				TransactionTreeNode child = node.getChildCount() == 0 ? null : (TransactionTreeNode) node.getChildAt(0);

				if (child == null) {
					conversation.setStarter(null);
				} else {
					// The child is detached first so it can become the root of the model without a
					// parent.
					treeModel.removeNodeFromParent(child);
					conversation.setStarter(child.getTransactionNode());
				}

				treeModel.setRoot(child);
			} else {
				// The children of a deleted non-root node are not lost. Each one is moved to the
				// end of the grandparent's children, keeping their order. The loop always takes
				// index 0 because each move shrinks the list.
				while (node.getFullCount() > 0) {
					TransactionTreeNode child = (TransactionTreeNode) node.getChildAt(0);

					treeModel.removeNodeFromParent(child);
					treeModel.insertNodeInto(child, parent, parent.getFullCount());
				}

				treeModel.removeNodeFromParent(node);
			}

			clearSelection();
			layoutNodes(true);
			anythingEverChanged = true;
		}
	}

	/**
	 * Moves the selected transaction +1 or -1 to indicate move later on the list or move earlier on the list
	 *
	 * @param delta the adjustment to make to the index
	 */
	void moveSelectedNode(int delta) {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			TransactionTreeNode parent = (TransactionTreeNode) node.getParent();
			int count = parent.getChildCount();
			int index1 = parent.getIndex(node);
			int index2 = index1 + delta;

			// The swap only happens when both positions are inside the parent's child list. For
			// example, moving the first child with delta -1 gives index2 = -1, so the call does
			// nothing.
			if (index1 < 0 || index1 >= count || index2 < 0 || index2 >= count) return;

			TreeNode other = parent.getChildAt(index2);

			// The selection is cleared before the swap and restored afterwards, so the node stays
			// selected at its new position.
			clearSelection();
			parent.swap(index1, index2);
			treeModel.nodeChanged(node);
			treeModel.nodeChanged(other);
			layoutNodes(false);
			setSelectedNode(node);
			anythingEverChanged = true;
		}
	}

	/**
	 * Shows the search and replace dialog, or brings it to the front if it is already open
	 */
	private void showSearchAndReplaceDialog() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			// Only one search dialog exists at a time. It calls searchAndReplaceDialogClosed to
			// reset the field.
			if (searchAndReplaceDialog == null) {
				searchAndReplaceDialog = new SearchAndReplaceDialog(this, serviceImage);
			} else {
				searchAndReplaceDialog.toFront();
			}
		}
	}

	/**
	 * Called by the search and replace dialog when it closes
	 */
	void searchAndReplaceDialogClosed() {
		searchAndReplaceDialog = null;
	}

	/**
	 * Shows the test request dialog, which allows the user to test which transaction a request matches starting from
	 * the current node
	 */
	private void showTestRequestDialog() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			// Only one test dialog exists at a time. It calls testRequestDialogClosed to reset the
			// field.
			if (testRequestDialog == null) {
				testRequestDialog = new TestRequestDialog(this);
			} else {
				testRequestDialog.toFront();
			}
		}
	}

	/**
	 * Asks the editor to match the request to matching transactions. If one is found, this method updates the display so
	 * the matching transaction is selected and the path leading to it highlighted
	 *
	 * @param request         the request to test
	 * @param testStateValues the state values used when matching
	 */
	void testARequest(Request request, ParameterList testStateValues) {
		TransactionTreeNode selected = getSelectedNode();

		if (selected != null) {
			// A fresh test context is used, with the given state values, so matching starts from
			// the selected node's transaction.
			TestExec testContext = ProjectUtils.createTestExec();
			testContext.setStateValues(testStateValues, false);

			TransactionNode next = TransactionNavigator.getNextTransactionNode(testContext, selected.getTransactionNode(), request);

			if (next == null) {
				// The message is parented to the dialog when one is open, so it appears over it.
				LisaGuiPanel.infoMsg(testRequestDialog == null ? this : testRequestDialog, ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.conversation.no.request.match"));
			} else {
				// next comes from the same model, so it is expected to be found in this tree.
				TransactionTreeNode node = findNodeFor(next);

				setSelectedNode(node);
				highlightTransactionSwitch(selected, node);
			}
		}
	}

	/**
	 * Searches the tree for a node with the specified transaction ID
	 *
	 * @param id the ID to look for
	 * @return the matching node or null if not found
	 */
	private TransactionTreeNode findNodeFor(long id) {
		return searchNodeTree(getRootNode(), id);
	}

	/**
	 * Recurses down the tree, looking for a node with the specific transaction ID
	 *
	 * @param node the node to examine
	 * @param id   the ID to look for
	 * @return the matching node or null
	 */
	private TransactionTreeNode searchNodeTree(TransactionTreeNode node, long id) {
		if (node.containsId(id)) return node;

		for (int loop = 0; loop < node.getChildCount(); loop++) {
			TransactionTreeNode child = (TransactionTreeNode) node.getChildAt(loop);
			TransactionTreeNode result = searchNodeTree(child, id);

			if (result != null) return result;
		}

		return null;
	}

	/**
	 * Searches the tree for the node whose transaction equals the supplied transaction
	 *
	 * @param transaction the transaction to look for
	 * @return the matching node or null if none found
	 */
	private TransactionTreeNode findNodeFor(TransactionNode transaction) {
		return searchNodeTree(getRootNode(), transaction);
	}

	/**
	 * Recurses down the tree, looking for a node whose transaction equals the supplied transaction
	 *
	 * @param node        the node to look at
	 * @param transaction the transaction to match
	 * @return the matching node or null
	 */
	private TransactionTreeNode searchNodeTree(TransactionTreeNode node, TransactionNode transaction) {
		// Matching uses equals on the transaction, not the node itself.
		if (node.getTransaction().equals(transaction)) return node;

		for (int loop = 0; loop < node.getChildCount(); loop++) {
			TransactionTreeNode child = (TransactionTreeNode) node.getChildAt(loop);
			TransactionTreeNode result = searchNodeTree(child, transaction);

			if (result != null) return result;
		}

		return null;
	}

	/**
	 * Highlights a switch path from one node to another. If the nodes are the same, then the node is highlighted
	 *
	 * @param one the first node
	 * @param two the second node
	 */
	private void highlightTransactionSwitch(TransactionTreeNode one, TransactionTreeNode two) {
		// Same node: highlight just it. Ancestor and descendant: one path between them. Otherwise:
		// two paths from their common ancestor.
		if (one.equals(two)) {
			highlights.setHighlightedNode(one, DEFAULT_HIGHLIGHT_COLOR);
		} else if (two.pathContainsNode(one)) {
			highlights.setHighlightedPath(one, two, DEFAULT_HIGHLIGHT_COLOR);
		} else if (one.pathContainsNode(two)) {
			highlights.setHighlightedPath(two, one, DEFAULT_HIGHLIGHT_COLOR);
		} else {
			Object[] pathOne = one.getTreePath().getPath();
			Object[] pathTwo = two.getTreePath().getPath();
			int max = StrictMath.min(pathOne.length, pathTwo.length);
			int index = 0;

			// Same common-prefix walk as in showMatchAnalysis. For example, with paths [A, B, C]
			// and [A, D, E] index stops at 1 and is stepped back to 0, so both highlighted paths
			// start at A. The shared root keeps index non-negative after the decrement.
			while (index < max && pathOne[index].equals(pathTwo[index])) {
				index++;
			}

			// Step back from the first differing position to the last shared one, which is the
			// common ancestor.
			index--;
			highlights.setHighlightedPath((TransactionTreeNode) pathOne[index], one, DEFAULT_HIGHLIGHT_COLOR);
			highlights.addHighlightedPath((TransactionTreeNode) pathTwo[index], two, DEFAULT_HIGHLIGHT_COLOR);
		}

		getPrimaryDisplay().repaint();
	}

	/**
	 * Called back by the test request dialog when it closes
	 */
	void testRequestDialogClosed() {
		testRequestDialog = null;
	}

	/**
	 * Updates the currently selected node's style
	 *
	 * @param newStyle the new style; this method will not do anything if it matches the already selected style
	 */
	private void changeNodeStyle(NodeStyle newStyle) {
		TransactionTreeNode node = getSelectedNode();

		// Setting the style the node already has does nothing, and does not count as a change.
		if (node != null && node.getStyle() != newStyle) {
			node.setStyle(newStyle);
			treeModel.nodeChanged(node);
		}
	}

	/**
	 * Toggles the expansion state of the currently selected node
	 */
	private void toggleExpansionState() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			// Expansion is a display setting, so it does not mark the conversation as changed.
			node.setExpanded(!node.isExpanded());
			treeModel.nodeChanged(node);
		}
	}

	/**
	 * Toggles the enabled state of the currently selected node
	 */
	private void toggleEnabledState() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			node.setEnabled(!node.isEnabled());
			treeModel.nodeChanged(node);
			layoutNodes(false);
			anythingEverChanged = true;
		}
	}

	/**
	 * Deletes the selected sub-tree from the conversation
	 */
	private void deleteSelectedSubTree() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			String message = ModuleLegacy.resources.get("vse.trafficeditor.conversation.confirm.sub.tree.delete");

			if (LisaGuiPanel.askYesNo(this, ServiceImageEditor.TITLE, message)) {
				TransactionTreeNode parent = (TransactionTreeNode) node.getParent();

				if (parent == null) {
					// The same rule as single-node delete applies: a root with more than one child
					// is left alone. Deleting the root subtree empties both the model and the
					// conversation starter.
					if (conversation == null || node.getChildCount() > 1) return;

					conversation.setStarter(null);
					treeModel.setRoot(null);
				} else {
					treeModel.removeNodeFromParent(node);
				}

				clearSelection();
				layoutNodes(true);
				anythingEverChanged = true;
			}
		}
	}

	/**
	 * Creates a copy of the currently selected node and adds it to the stateless transactions
	 */
	private void copySelectedToStateless() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			TransactionNode copy = node.getTransactionNode().createNodeCopy();

			transactionsPanel.getStatelessList().addTransaction(copy);
		}
	}

	/**
	 * Moves the selected transaction node to the stateless transaction area
	 */
	private void moveSelectedToStateless() {
		copySelectedToStateless();
		// The copy is made before the delete, and the delete skips the confirmation because the
		// user already chose the move.
		deleteSelectedNode(false);
	}

	/**
	 * Moves the selected subtree into a new conversation
	 */
	private void moveSubtreeToNewConversation() {
		TransactionTreeNode node = getSelectedNode();

		if (node != null) {
			Conversation conversation = serviceImage.addConversation();

			// The subtree is detached from this conversation before it becomes the starter of the
			// new one. The new conversation copies this conversation's type and token pattern.
			treeModel.removeNodeFromParent(node);
			conversation.setType(this.conversation.getType());
			conversation.setTokenPattern(this.conversation.getTokenPattern());
			conversation.setStarter(node.getTransactionNode());
			transactionsPanel.addNewConversation(conversation);
			clearSelection();
			layoutNodes(false);
			anythingEverChanged = true;
		}
	}

	/**
	 * Lays out the nodes. With the tree display the graph layout is recomputed from the root; with the graph display
	 * the nodes are only laid out again if the check argument is true
	 *
	 * @param check true to lay out the graph display
	 */
	void layoutNodes(boolean check) {
		// With the tree display, the stored graph layout is still recomputed from the root,
		// whatever check says. With the graph display, nothing is laid out unless check is true.
		if (tree != null) {
			TransactionTreeNode root = treeModel == null ? null : (TransactionTreeNode) treeModel.getRoot();

			if (root != null) {
				ModelBuilder.layoutGraph(root);
			}
		} else if (graph != null) {
			if (check) {
				graph.layoutNodes();
			}
		}
	}

	/**
	 * Disposes of any open test request and search and replace dialogs
	 */
	void destroy() {
		if (testRequestDialog != null) {
			testRequestDialog.dispose();
		}

		if (searchAndReplaceDialog != null) {
			searchAndReplaceDialog.dispose();
		}
	}

	/**
	 * This cell renderer draws the tree nodes using the node theme and highlights
	 */
	private static final class TreeCellRenderer extends DefaultTreeCellRenderer {
		private HighlightModel highlights;
		private Color selectionBackground;

		/**
		 * Creates a cell renderer in the proper styles
		 *
		 * @param highlights the highlights to use for the renderer
		 */
		TreeCellRenderer(HighlightModel highlights) {
			this.highlights = highlights;
			selectionBackground = UIManager.getColor("List.selectionBackground");

			// Converted to a plain Color so the look and feel does not treat the selection colour
			// as one of its own defaults and replace it.
			if (selectionBackground instanceof ColorUIResource) {
				selectionBackground = new Color(selectionBackground.getRGB());
			}

			// Icons are removed so only the node text is drawn.
			setOpenIcon(null);
			setClosedIcon(null);
			setLeafIcon(null);
			setOpaque(true);
		}

		/**
		 * Returns the component used to render the cell
		 *
		 * @param tree     the tree that the cell is in
		 * @param value    the current value
		 * @param selected if the node is selected
		 * @param expanded if the node is expanded
		 * @param leaf     if the node is a leaf node or not
		 * @param row      the row number
		 * @param focused  if the node has focus
		 * @return a label
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focused) {
			Component result = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focused);

			// Selected cells always use the captured selection colour and ignore highlights.
			if (selected) {
				result.setBackground(selectionBackground);
			} else {
				TransactionTreeNode node = (TransactionTreeNode) value;
				NodeTheme theme = Theme.getTheme(node, false);
				Paint paint = highlights.getHighlightPaint(node);

				result.setForeground(theme.getForeground());

				// Only solid colour highlights are shown in the tree. Any other Paint falls back
				// to the tree background.
				if (paint instanceof Color) {
					result.setBackground((Color) paint);
				} else {
					result.setBackground(tree.getBackground());
				}
			}

			return result;
		}
	}

	/**
	 * This class handles mouse clicks and modifier keys for the tree and graph
	 */
	private static final class MouseHandler extends MouseAdapter implements KeyListener {
		private ConversationEditor editor;
		private boolean ctrlPressed;
		private boolean shiftPressed;

		/**
		 * Creates the handler for the supplied editor
		 *
		 * @param editor the editor the handler works for
		 */
		MouseHandler(ConversationEditor editor) {
			this.editor = editor;
		}

		/**
		 * Captures the state of the ctrl and shift key
		 *
		 * @param event the mouse event
		 */
		public void mouseReleased(MouseEvent event) {
			// Modifier state is read from the mouse only for the graph. The tree tracks it through
			// key events instead, in keyPressed and keyReleased.
			if (event.getComponent() instanceof Graph) {
				ctrlPressed = (event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
				shiftPressed = (event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK;
			}
		}

		/**
		 * Handles left button double clicks and popup trigger clicks
		 *
		 * @param event the mouse event
		 */
		public void mouseClicked(MouseEvent event) {
			if (SwingMisc.isDoubleClick(event) && SwingUtilities.isLeftMouseButton(event)) {
				// The event is consumed only when the editor handled it. In the tree display,
				// double clicks are left to the tree.
				if (editor.handleLeftDoubleClick()) {
					event.consume();
				}
			} else if (SwingMisc.isSingleClick(event) && SwingMisc.isPopupTrigger(event)) {
				if (editor.handleRightClick(event.getPoint())) {
					event.consume();
				}
			}
		}

		/**
		 * Captures the state of the ctrl and shift key
		 *
		 * @param event the key event
		 */
		public void keyPressed(KeyEvent event) {
			if (event.getComponent() instanceof JTree) {
				if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
					ctrlPressed = true;
				} else if (event.getKeyCode() == KeyEvent.VK_SHIFT) {
					shiftPressed = true;
				}
			}
		}

		/**
		 * Captures the state of the ctrl and shift key
		 *
		 * @param event the key event
		 */
		public void keyReleased(KeyEvent event) {
			if (event.getComponent() instanceof JTree) {
				if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
					ctrlPressed = false;
				} else if (event.getKeyCode() == KeyEvent.VK_SHIFT) {
					shiftPressed = false;
				}
			}
		}

		/**
		 * Ignored
		 *
		 * @param event the ignored key event
		 */
		public void keyTyped(KeyEvent event) {
			// Ignored
		}

		/**
		 * Indicates if ctrl was pressed
		 *
		 * @return true or false
		 */
		boolean wasCtrlPressed() {
			return ctrlPressed;
		}

		/**
		 * Indicates if shift was pressed
		 *
		 * @return true or false
		 */
		boolean wasShiftPressed() {
			return shiftPressed;
		}
	}
}
