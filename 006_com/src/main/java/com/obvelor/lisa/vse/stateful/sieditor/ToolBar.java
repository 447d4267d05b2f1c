/*
 * Provides a fixed tool bar for the service image editor's transactions panel. Each button is
 * built from a resource key, and its action re-issues the click with that key as the command so
 * that dispatchAction can route it to the owning TransactionsPanel, its conversation editor or its
 * stateless list. The highlight and zoom popup menus report back through actionPerformed. The
 * chosen highlight item is kept in selectedHighlight, which getEffectiveNavigationTolerance and
 * isShowNavHighlights read. Button enablement only changes through the constructor,
 * conversationNowShowing, statelessNowShowing and selectedNodeChanged, so the owner has to call
 * these as its view and selection change. An inner collapsible panel lends the visible editor to
 * the main panel's zoom and hands it back afterwards.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ButtonBar;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Handles both the key-dispatched button actions and the ActionListener events from its own popup
 * menu items.
 */
final class ToolBar extends JToolBar implements ActionListener {
    /**
     * updateMoveIcons swaps these arrow icons: up/down for vertical layouts (tree or stateless
     * list), left/right for the graph.
     */
    private static final Icon LEFT_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.move.left.icon", new Object[0]);
    private static final Icon UP_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.move.up.icon", new Object[0]);
    private static final Icon RIGHT_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.move.right.icon", new Object[0]);

    private static final Icon DOWN_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.move.down.icon", new Object[0]);
    private static final Icon CLOSE_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.close.highlight.icon", new Object[0]);
    private static final Icon WIDE_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.wide.highlight.icon", new Object[0]);
    private static final Icon LOOSE_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.loose.highlight.icon", new Object[0]);

    /**
     * The display toggle shows the icon of the view it would switch to, so TREE_ICON appears while
     * the graph is showing.
     */
    private static final Icon GRAPH_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.display.toggle.graph.icon", new Object[0]);
    private static final Icon TREE_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.display.toggle.tree.icon", new Object[0]);
    /**
     * Each key is the action's name and dispatch command, and also the middle of the resource keys
     * "vse.trafficeditor.<key>.icon" and ".tip". Renaming one changes both the dispatch match and
     * the resource lookup.
     */
    @NonNls
    private static final String TOGGLE_CONVERSATION_TRAY = "edit.conv.list";
    @NonNls
    private static final String NEW_TRANSACTION = "new.transaction";
    @NonNls
    private static final String DELETE_TRANSACTION = "delete.transaction";
    @NonNls
    private static final String MOVE_EARLIER = "move.earlier";
    @NonNls
    private static final String MOVE_LATER = "move.later";
    @NonNls
    private static final String REGEN_MAGIC = "regen.magic";
    @NonNls
    private static final String SHOW_HIGHLIGHT_MENU = "select.nav.highlight";
    @NonNls
    private static final String TOGGLE_ID_DISPLAY = "show.id";
    @NonNls
    private static final String ANALYZE_MATCH = "analyze.match";
    @NonNls
    private static final String SHOW_ZOOM_MENU = "show.zoom";
    @NonNls
    private static final String TOGGLE_GRAPH_TREE_DISPLAY = "display.toggle";
    @NonNls
    private static final String MAXIMIZE = "max";
    /**
     * The panel whose conversation editor, stateless list, group text and show-ids state every
     * button acts on.
     */
    private TransactionsPanel owner;
    private ServiceImage serviceImage;
    /**
     * Starts as noHighlight and only changes when a highlight menu item fires actionPerformed.
     */
    private JCheckBoxMenuItem selectedHighlight;
    private Action editConversationList;
    private Action newTransaction;
    private Action deleteTransaction;
    private Action moveEarlier;
    private Action moveLater;
    private Action regenerateMagic;
    private JButton selectNavigationHighlightButton;
    private Action selectNavigationHighlight;
    private JPopupMenu highlightMenu;
    private JCheckBoxMenuItem noHighlight;
    private JCheckBoxMenuItem selfHighlight;
    private JCheckBoxMenuItem closeHighlight;
    private JCheckBoxMenuItem wideHighlight;
    private JCheckBoxMenuItem looseHighlight;
    private JButton showIdsButton;
    private Action showIds;
    private JButton showZoomButton;
    private Action showZoom;
    private JPopupMenu zoomMenu;
    private JMenuItem resetZoom;
    private JMenuItem zoomIn;
    private JMenuItem zoomOut;
    private Action displayToggle;
    private ZoomHolder zoomHolder;

    /**
     * The order of the addButton calls sets the left-to-right button layout. The actions for
     * ANALYZE_MATCH and MAXIMIZE are not stored because nothing enables or disables them later.
     */
    ToolBar(TransactionsPanel owner, ServiceImage serviceImage) {
        this.owner = owner;
        this.serviceImage = serviceImage;
        setFloatable(false);
        editConversationList = addButton(TOGGLE_CONVERSATION_TRAY).getAction();
        addSeparator();
        newTransaction = addButton(NEW_TRANSACTION).getAction();
        deleteTransaction = addButton(DELETE_TRANSACTION).getAction();
        addSeparator();
        moveEarlier = addButton(MOVE_EARLIER).getAction();
        moveLater = addButton(MOVE_LATER).getAction();
        addSeparator();
        regenerateMagic = addButton(REGEN_MAGIC).getAction();
        addSeparator();
        selectNavigationHighlightButton = addButton(SHOW_HIGHLIGHT_MENU);
        selectNavigationHighlight = selectNavigationHighlightButton.getAction();
        addSeparator();
        showIdsButton = addButton(TOGGLE_ID_DISPLAY);
        showIds = showIdsButton.getAction();
        addButton(ANALYZE_MATCH);
        addSeparator();
        showZoomButton = addButton(SHOW_ZOOM_MENU);
        showZoom = showZoomButton.getAction();
        addSeparator();
        displayToggle = addButton(TOGGLE_GRAPH_TREE_DISPLAY).getAction();
        addSeparator();
        addButton(MAXIMIZE);
        // The menus and zoom holder are built after the buttons, so that the button fields the
        // menus are positioned against already exist.
        zoomHolder = new ZoomHolder();
        createHighlightMenu();
        createZoomMenu();
        // New and delete stay disabled until a view or selection callback decides whether they
        // apply.
        newTransaction.setEnabled(false);
        deleteTransaction.setEnabled(false);
        // The ids button's selected state mirrors the owner rather than holding its own toggle
        // state.
        showIdsButton.setSelected(owner.isShowIds());
    }

    /**
     * Derives both resource keys from the command key; for example, "move.earlier" gives
     * "vse.trafficeditor.move.earlier.icon" and "vse.trafficeditor.move.earlier.tip". The action
     * name is the key itself, and dispatchAction matches on the command put into the re-issued
     * event.
     */
    private JButton addButton(String key) {
        final String iconKey = "vse.trafficeditor." + key + ".icon";
        final String tipKey = "vse.trafficeditor." + key + ".tip";
        final String tip = ModuleLegacy.resources.get(tipKey, new String[0]);
        Action action = new AbstractAction(key, ModuleLegacy.resources.getIcon(iconKey, new Object[0])) {
            public void actionPerformed(ActionEvent evt) {
                // re-issue the event from the tool bar with the button key as its command
                evt = new ActionEvent(ToolBar.this, evt.getID(), key, evt.getWhen(), evt.getModifiers());
                dispatchAction(evt);
            }
        };
        // JToolBar.add(Action) creates a button bound to the action, so enabling the action or
        // changing its SmallIcon value later updates the button.
        JButton button = this.add(action);
        button.setToolTipText(tip);
        return button;
    }

    /**
     * Puts the five check items in one ButtonGroup so that exactly one stays checked. The close,
     * wide and loose items take the editor's matching highlight colours as their backgrounds.
     */
    private void createHighlightMenu() {
        ButtonGroup group = new ButtonGroup();
        this.highlightMenu = new JPopupMenu();
        this.highlightMenu.add(this.noHighlight = new JCheckBoxMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.no.highlight", new String[0]), true));
        this.highlightMenu.add(this.selfHighlight = new JCheckBoxMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.self.highlight", new String[0]), false));
        this.highlightMenu.add(this.closeHighlight = new JCheckBoxMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.close.highlight", new String[0]), false));
        this.highlightMenu.add(this.wideHighlight = new JCheckBoxMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.wide.highlight", new String[0]), false));
        this.highlightMenu.add(this.looseHighlight = new JCheckBoxMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.loose.highlight", new String[0]), false));
        this.highlightMenu.pack();
        // Has to match the item created checked above, or isShowNavHighlights would disagree with
        // the menu before the first selection.
        this.selectedHighlight = this.noHighlight;
        group.add(this.noHighlight);
        group.add(this.selfHighlight);
        group.add(this.closeHighlight);
        group.add(this.wideHighlight);
        group.add(this.looseHighlight);
        this.closeHighlight.setBackground(ConversationEditor.CLOSE_HIGHLIGHT_COLOR);
        this.wideHighlight.setBackground(ConversationEditor.WIDE_HIGHLIGHT_COLOR);
        this.looseHighlight.setBackground(ConversationEditor.LOOSE_HIGHLIGHT_COLOR);
        // Every item reports to this class's actionPerformed, which recognises them by identity.
        this.noHighlight.addActionListener(this);
        this.selfHighlight.addActionListener(this);
        this.closeHighlight.addActionListener(this);
        this.wideHighlight.addActionListener(this);
        this.looseHighlight.addActionListener(this);
    }

    /**
     * The three plain items all go to actionPerformed, which changes the graph scale.
     */
    private void createZoomMenu() {
        this.zoomMenu = new JPopupMenu();
        this.zoomMenu.add(this.resetZoom = new JMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.reset.zoom", new String[0])));
        this.zoomMenu.add(this.zoomIn = new JMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.zoom.in", new String[0])));
        this.zoomMenu.add(this.zoomOut = new JMenuItem(ModuleLegacy.resources.get("vse.trafficeditor.zoom.out", new String[0])));
        this.zoomMenu.pack();
        this.resetZoom.addActionListener(this);
        this.zoomIn.addActionListener(this);
        this.zoomOut.addActionListener(this);
    }

    /**
     * Called when the conversation editor becomes visible, with graph true for graph view and
     * false for tree view. New depends on the editor's currently selected node; delete and the
     * moves stay off until selectedNodeChanged supplies an index. Zoom is only offered in graph
     * view.
     */
    void conversationNowShowing(boolean graph) {
        this.updateMoveIcons(!graph);
        TransactionTreeNode selectedTreeNode = this.owner.getConversationEditor().getSelectedNode();
        this.newTransaction.setEnabled(this.canAddConversational(selectedTreeNode));
        this.deleteTransaction.setEnabled(false);
        this.moveEarlier.setEnabled(false);
        this.moveLater.setEnabled(false);
        this.selectNavigationHighlight.setEnabled(true);
        this.showZoom.setEnabled(graph);
        this.displayToggle.setEnabled(true);
        this.displayToggle.putValue("SmallIcon", graph ? TREE_ICON : GRAPH_ICON);
    }

    /**
     * In the stateless list, new is always enabled, while highlighting, zoom and the graph/tree
     * toggle are disabled.
     */
    void statelessNowShowing() {
        this.updateMoveIcons(true);
        this.newTransaction.setEnabled(true);
        this.deleteTransaction.setEnabled(false);
        this.moveEarlier.setEnabled(false);
        this.moveLater.setEnabled(false);
        this.selectNavigationHighlight.setEnabled(false);
        this.showZoom.setEnabled(false);
        this.displayToggle.setEnabled(false);
    }

    private void updateMoveIcons(boolean vertical) {
        this.moveEarlier.putValue("SmallIcon", vertical ? UP_ICON : LEFT_ICON);
        this.moveLater.putValue("SmallIcon", vertical ? DOWN_ICON : RIGHT_ICON);
    }

    /**
     * True for every choice except "no highlight", including the self highlight.
     */
    boolean isShowNavHighlights() {
        return !this.noHighlight.equals(this.selectedHighlight);
    }

    /**
     * A close, wide or loose choice overrides every node. For "no highlight" or "self", the node's
     * own tolerance is used, which reads proxy.getTransactionNode(), so proxy must be non-null on
     * that path.
     */
    NavigationTolerance getEffectiveNavigationTolerance(TransactionTreeNode proxy) {
        if (this.closeHighlight.equals(this.selectedHighlight)) {
            return NavigationTolerance.CLOSE;
        } else if (this.wideHighlight.equals(this.selectedHighlight)) {
            return NavigationTolerance.WIDE;
        } else if (this.looseHighlight.equals(this.selectedHighlight)) {
            return NavigationTolerance.LOOSE;
        } else {
            return proxy.getTransactionNode().getNavigationTolerance();
        }
    }

    public void actionPerformed(ActionEvent evt) {
        ConversationEditor editor = this.owner.getConversationEditor();
        Object source = evt.getSource();
        // Compares by identity against the five highlight items, so only events from this menu's
        // items take this branch.
        if (source == this.noHighlight || source == this.selfHighlight || source == this.closeHighlight || source == this.wideHighlight || source == this.looseHighlight) {
            this.selectedHighlight = (JCheckBoxMenuItem) source;
            editor.updateNavigationHighlights();
        } else if (source == this.resetZoom) {
            // Reset sets the scale to 1.0. Zoom in multiplies by 1.1 and zoom out divides by it,
            // so 1.0 becomes 1.1 and then 1.21, and one step in followed by one step out returns
            // to the same scale up to floating-point rounding.
            editor.getGraph().setScale(1.0D);
        } else if (source == this.zoomIn) {
            editor.getGraph().setScale(editor.getGraph().getScale() * 1.1D);
        } else if (source == this.zoomOut) {
            editor.getGraph().setScale(editor.getGraph().getScale() / 1.1D);
        }

    }

    /**
     * Matches the command against each key constant in turn. A command matching no constant does
     * nothing.
     */
    private void dispatchAction(ActionEvent evt) {
        String key = evt.getActionCommand();
        if (TOGGLE_CONVERSATION_TRAY.equals(key)) {
            this.owner.toggleConversationsTray();
        } else if (NEW_TRANSACTION.equals(key)) {
            this.addNewTransaction();
        } else if (DELETE_TRANSACTION.equals(key)) {
            this.deleteSelectedTransaction();
        } else if (MOVE_EARLIER.equals(key)) {
            // Direction -1 moves the item one place earlier and 1 moves it one place later; the
            // same value reaches either the editor or the list.
            this.moveSelectedItem(-1);
        } else if (MOVE_LATER.equals(key)) {
            this.moveSelectedItem(1);
        } else if (REGEN_MAGIC.equals(key)) {
            this.regenerateMagicStuff();
        } else if (SHOW_HIGHLIGHT_MENU.equals(key)) {
            this.showHighlightMenu();
        } else if (TOGGLE_ID_DISPLAY.equals(key)) {
            this.owner.toggleShowIds();
            // Re-reads the owner's state after toggling, so the button cannot drift from it.
            this.showIdsButton.setSelected(this.owner.isShowIds());
        } else if (ANALYZE_MATCH.equals(key)) {
            this.analyzeMatchDescriptionFromClipboard();
        } else if (SHOW_ZOOM_MENU.equals(key)) {
            this.showZoomMenu();
        } else if (TOGGLE_GRAPH_TREE_DISPLAY.equals(key)) {
            this.toggleConversationEditorDisplay();
        } else if (MAXIMIZE.equals(key)) {
            this.zoomHolder.toggleZoom();
        }

    }

    /**
     * Picks the target by the conversation editor's visibility: the editor when visible, otherwise
     * the stateless list. Delete and move below use the same rule.
     */
    private void addNewTransaction() {
        ConversationEditor editor = this.owner.getConversationEditor();
        if (editor.isVisible()) {
            editor.addTransaction();
        } else {
            this.owner.getStatelessList().addObject();
        }

    }

    private void deleteSelectedTransaction() {
        ConversationEditor editor = this.owner.getConversationEditor();
        if (editor.isVisible()) {
            editor.deleteSelectedNode();
        } else {
            this.owner.getStatelessList().deleteSelectedObject();
        }

    }

    private void moveSelectedItem(int direction) {
        ConversationEditor editor = this.owner.getConversationEditor();
        if (editor.isVisible()) {
            editor.moveSelectedNode(direction);
        } else {
            this.owner.getStatelessList().moveSelectedObject(direction);
        }

    }

    /**
     * When the editor has unsaved changes, the user must agree and the save must succeed;
     * answering no or a failed save stops here. Regeneration runs in a processing dialog. Any
     * Throwable from it shows an error and skips the refresh.
     */
    private void regenerateMagicStuff() {
        ServiceImageEditor editor = ServiceImageEditor.getEditor(this);
        boolean proceed = true;
        if (editor.hasChanged()) {
            proceed = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.regen.magic.warning", new String[0]));
            if (proceed) {
                proceed = editor.saveChanges(false);
            }
        }

        if (proceed) {
            try {
                LisaGuiPanel.doProcessingDialog(ServiceImageEditor.TITLE, LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.trafficeditor.regen.magic.working", new String[0]), new MagicRegenerator(this.serviceImage), false);
                editor.refresh();
            } catch (Throwable th) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.regen.magic.error", new String[0]), th);
            }
        }

    }

    /**
     * Opens the popup just below its button in tool bar coordinates; for example, a button at y 2
     * with height 24 puts the menu at y 26.
     */
    private void showHighlightMenu() {
        int x = this.selectNavigationHighlightButton.getX();
        int y = this.selectNavigationHighlightButton.getY() + this.selectNavigationHighlightButton.getHeight();
        this.highlightMenu.show(this, x, y);
    }

    /**
     * Reads the clipboard as text, trims it, normalises its newlines and builds a MatchAnalysis
     * from it. An error message reported by the analysis is shown as is. A null clipboard value
     * shows nothing at all.
     */
    private void analyzeMatchDescriptionFromClipboard() {
        String error = null;

        try {
            String all = (String) this.getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            if (all != null) {
                final MatchAnalysis analysis = new MatchAnalysis(ServiceImageEditor.getEditor(this), StrUtil.normalizeNewLines(all.trim()));
                error = analysis.getErrorMessage();
                if (error == null) {
                    ServiceImageEditor editor = ServiceImageEditor.getEditor(this);
                    String curImageFileName = editor.getFileName();
                    Project curProject = LisaFrame.getLisaMainPanel().getCurrentProject();
                    // Without an open project, the current image's path, with its separators
                    // turned into '/', must end with the analysis' service image file name.
                    if (curProject == null) {
                        if (!curImageFileName.replace(File.separatorChar, '/').endsWith(analysis.getSIFileName())) {
                            error = ModuleLegacy.resources.get("vse.trafficeditor.not.editing.match.analysis", new String[0]);
                        }
                    } else {
                        // With a project, the analysis' file name is resolved against the project
                        // path and compared with the open file. If they differ and the file
                        // exists, the user may switch the editor to it; if it does not exist, the
                        // not-editing error is used.
                        String siFileName = ModelArchiveUtils.asFileName(curProject.getAbsoluteProjectPath(), analysis.getSIFileName());
                        if (!siFileName.equals(curImageFileName)) {
                            if (new File(siFileName).isFile()) {
                                if (!LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.for.other.match.analysis", new String[0]))) {
                                    // Declining the switch returns before the error dialog, so no
                                    // message appears.
                                    return;
                                }

                                editor = UIUtils.setServiceImageEditorPanel(siFileName);
                            } else {
                                error = ModuleLegacy.resources.get("vse.trafficeditor.not.editing.match.analysis", new String[0]);
                            }
                        }
                    }

                    if (error == null) {
                        final ServiceImageEditor editorFinal = editor;

                        // Shows the analysis in the editor, which may be the newly opened one,
                        // after the current event has finished.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                editorFinal.showMatchAnalysis(analysis);
                            }
                        });
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure, including clipboard data that cannot be read as a string, replaces any
            // earlier message with the generic no-analysis error.
            error = ModuleLegacy.resources.get("vse.trafficeditor.no.match.analysis", new String[0]);
        }

        if (error != null) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, error);
        }

    }

    private void showZoomMenu() {
        int x = this.showZoomButton.getX();
        int y = this.showZoomButton.getY() + this.showZoomButton.getHeight();
        this.zoomMenu.show(this, x, y);
    }

    /**
     * A null graph means the tree is showing, so the toggle switches to the graph and the reverse.
     * The tool bar is updated before the editor changes display type.
     */
    private void toggleConversationEditorDisplay() {
        ConversationEditor editor = this.owner.getConversationEditor();
        boolean nowUseGraph = editor.getGraph() == null;
        this.conversationNowShowing(nowUseGraph);
        editor.setDisplayType(nowUseGraph);
    }

    /**
     * index is the selected item's position among count siblings. For example, index 0 of 3
     * enables only later, index 2 of 3 enables only earlier, and index -1 or a single item
     * disables both.
     */
    void selectedNodeChanged(TransactionProxy proxy, int index, int count) {
        this.newTransaction.setEnabled(this.canAddConversational(proxy) || this.canAddStateless(proxy));
        this.deleteTransaction.setEnabled(this.canDeleteConversational(proxy) || this.canDeleteStateless(proxy));
        this.moveEarlier.setEnabled(index > 0);
        this.moveLater.setEnabled(index >= 0 && index < count - 1);
    }

    /**
     * Only applies while the conversation editor is visible, and then needs either a selection or
     * an empty editor.
     */
    private boolean canAddConversational(TransactionProxy proxy) {
        ConversationEditor editor = this.owner.getConversationEditor();
        boolean conversational = editor.isVisible();
        boolean somethingSelected = proxy != null;
        boolean canAdd = false;
        if (conversational) {
            canAdd = somethingSelected || editor.isEmpty();
        }

        return canAdd;
    }

    /**
     * Casts the proxy to a tree node, and allows deleting a selected node that has a parent or has
     * fewer than two children. A root with one child can be deleted; a root with three cannot.
     */
    private boolean canDeleteConversational(TransactionProxy proxy) {
        ConversationEditor editor = this.owner.getConversationEditor();
        boolean conversational = editor.isVisible();
        boolean somethingSelected = proxy != null;
        boolean canDelete = false;
        if (conversational) {
            TransactionTreeNode treeNode = (TransactionTreeNode) proxy;
            boolean haveParent = somethingSelected && treeNode.getParent() != null;
            canDelete = somethingSelected && (haveParent || treeNode != null && treeNode.getChildCount() < 2 || !conversational);
        }

        return canDelete;
    }

    /**
     * Only the list being on screen matters; the proxy argument is ignored.
     */
    private boolean canAddStateless(TransactionProxy proxy) {
        StatelessListPanel statelessList = this.owner.getStatelessList();
        boolean resultVal = statelessList.isShowing();
        return resultVal;
    }

    /**
     * Needs the list on screen and an item selected.
     */
    private boolean canDeleteStateless(TransactionProxy proxy) {
        boolean somethingSelected = proxy != null;
        StatelessListPanel statelessList = this.owner.getStatelessList();
        boolean statelessShowing = statelessList.isShowing();
        boolean canDelete = statelessShowing && somethingSelected;
        return canDelete;
    }

    /**
     * Serves as the main panel's Zoomable: it borrows the visible editor while zoomed and gives it
     * back afterwards. toggling marks expansion changes made by its own methods, so that
     * propertyChange does not react to them.
     */
    private final class ZoomHolder extends CollapsiblePanel implements Zoomable, ActionListener {
        private boolean toggling;

        ZoomHolder() {
            super(" ");
            // Its button bar uses this panel as listener, so a click on it reaches actionPerformed
            // and toggles the zoom again.
            ButtonBar buttonBar = new ButtonBar(64, 4, ModuleLegacy.resources.get("vse.sieditor.unzoom.tip", new String[0]), this);
            buttonBar.setBorder(TransactionEditor.BBAR_BORDER);
            buttonBar.setZoomingOut(false);
            this.setTopRightComponent(buttonBar);
            this.toggling = false;
        }

        /**
         * Registers this panel as the current zoomable before asking the main panel to zoom. The
         * maximize button, the button bar and propertyChange all use this same call.
         */
        void toggleZoom() {
            LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
            lmp.setCurrentZoomable(this);
            lmp.zoomPanel();
        }

        /**
         * Takes the conversation editor if visible, otherwise the stateless list, and places it in
         * the center. It then titles the panel with the owner's selected group text and expands
         * it, all while toggling is set.
         */
        public void aboutToZoom() {
            Component editor = ToolBar.this.owner.getConversationEditor();
            if (!editor.isVisible()) {
                editor = ToolBar.this.owner.getStatelessList();
            }

            this.toggling = true;
            this.setCenterComponent(editor);
            this.getTitleBar().setTitle(ToolBar.this.owner.getSelectedGroupText());
            this.setExpanded(true);
            this.toggling = false;
        }

        /**
         * The center component is read and handed back to the owner before it is cleared, and
         * clearing it first would lose it. The panel then collapses while toggling is set.
         */
        public void finishedZoom() {
            this.toggling = true;
            ToolBar.this.owner.restoreAfterZoom(this.getCenterComponent());
            this.setCenterComponent(null);
            this.setExpanded(false);
            this.toggling = false;
        }

        /**
         * After the superclass handles the event, a collapse not made by aboutToZoom or
         * finishedZoom toggles the zoom again.
         */
        public void propertyChange(PropertyChangeEvent event) {
            super.propertyChange(event);
            if (!this.isExpanded() && !this.toggling) {
                this.toggleZoom();
            }

        }

        public void actionPerformed(ActionEvent evt) {
            this.toggleZoom();
        }
    }
}
