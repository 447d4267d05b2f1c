/*
 * Shows the Swing components of a running test program as a tree, with the selected component's
 * image and properties below it, and lets callers pick a component. Remote data comes through
 * SwingTestProgramManager. RefreshComponentTreeAction fetches the root windows off the event
 * thread and feeds them through addComponent. updateComponentProperties fetches the image and
 * properties in background workers and stores both on the ComponentInfo, so they can still be
 * shown after the program stops. updateContainer swaps placeholder labels in and out as the model
 * or selection changes. Listeners added through addComponentSelectionListener receive a cloned
 * ComponentId when Select is pressed, and a nested find dialog drives a wrap-around text or regex
 * search over the tree.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.swing.common.ComponentInfo;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.common.exceptions.ComponentNotFoundException;
import com.obvelor.lisa.swing.common.exceptions.ComponentNotShowingException;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.TestProgramAdapter;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoImagePanel;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoPropertiesPanel;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoTree;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoTreeModel;
import com.obvelor.lisa.swing.server.ui.componentinfo.ComponentInfoTreeNode;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.swing.server.utils.EditableTitlePanel;
import com.obvelor.lisa.swing.server.utils.SwingWorker;
import com.obvelor.lisa.swing.server.utils.WindowCloseAction;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.text.RegexUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ComponentBrowserDialog implements a swing component browser.
 * The constructor is private; getInstance returns a singleton instance.
 */
public class ComponentBrowserDialog extends AutoSizeJDialog implements TreeSelectionListener, TreeModelListener {
    /**
     * Logger named by an explicit string equal to this class's fully qualified name; the nested
     * RefreshComponentTreeAction also logs through it.
     */
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.server.ui.ComponentBrowserDialog");
    /**
     * Serves as both the initial size and the smallest size the user can shrink the dialog to;
     * FindComponentDialog has its own, smaller constant with the same name.
     */
    private static final java.awt.Dimension MINIMUM_SIZE = new java.awt.Dimension(800,600);
    /**
     * Pixel offset of the split pane divider from the top, so the top panel holding the tree
     * starts about 200 pixels tall.
     */
    private static final int INITIAL_DIVIDER_LOCATION = 200;
    /**
     * A weight of 0.5 splits any gained or lost height equally between the tree half and the
     * details half when the dialog is resized.
     */
    private static final double SPLIT_PANE_RESIZE_WEIGHT = 0.5;
    /**
     * Shared by both placeholder labels. Static fields initialize in textual order, so this must
     * stay above singleton, whose constructor reads it.
     */
    private static final javax.swing.ImageIcon lisaImageIcon = ResourceLoader.loadIcon("logo5-40x40.png");
    /**
     * Must also precede singleton, because the constructor registers a listener on this manager
     * through addClientListener and would hit a null here otherwise.
     */
    private static SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
    /**
     * Built eagerly during class initialization with LisaFrame.getMe() as owner, so the first
     * reference to this class builds the whole dialog.
     */
    private static ComponentBrowserDialog singleton = new ComponentBrowserDialog(LisaFrame.getMe(), false);
    private JPanel contentPane;
    private ComponentInfoImagePanel imagePanel;
    private ComponentInfoPropertiesPanel infoPropertiesPanel;
    private ComponentInfoTree componentInfoTree;
    private JLabel statusLabel;
    private JPanel propertiesTitlePanel;
    private JPanel bottomPanel;
    private ComponentInfoTreeModel componentInfoTreeModel;
    private JPanel topPanel;
    private JScrollPane treeScrollPane;
    private JLabel noComponentsLabel;
    private JLabel noComponentSelectedLabel;
    /**
     * Assigned only by the tree's mouse-click handler, never by keyboard or programmatic
     * selection; restoreLastSelectedComponent uses it to reselect a node after removals.
     */
    private ComponentId lastSelectedComponent;
    /**
     * Released in dispose through uninitialize.
     */
    private TestProgramQueuedEventsProgressBar testProgramQueuedEventsProgressBar;
    private FindComponentAction findComponentAction;
    private FindNextAction findNextAction;
    private JPanel bottomCenterPanel;
    private TestProgramAdapter clientAdapter;
    /**
     * Holds ComponentSelectionListener entries; SelectComponentAction reads their count to decide
     * whether Select may be enabled.
     */
    private EventListenerList eventListenerList = new EventListenerList();
    private Action refreshComponentTreeAction;
    private RefreshComponentPropertiesAction refreshComponentPropertiesAction;
    /**
     * Its title gains a trailing asterisk when the running program's hierarchy changes, and a
     * successful tree refresh puts the plain title back.
     */
    private EditableTitlePanel componentTreeTitlePanel;
    private SelectComponentAction selectComponentAction;


    /**
     * This method returns the singleton instance of the ComponentBrowserDialog.
     */
    public static ComponentBrowserDialog getInstance() {
        // Every caller shares the same dialog, along with its listeners, tree selection and search
        // state.
        return singleton;
    }


    /**
     * Builds the browser dialog for the given owner frame.
     */
    private ComponentBrowserDialog(Frame owner, boolean modal) {
        // Builds the menu, the split pane with tree and details, the placeholders and the status
        // bar, then sizes, listens and centers. The action objects reach into componentInfoTree,
        // so the tree must be created before them.
        super(owner, modal);

        setTitle("Swing Component Browser");
        // Closing only hides the window, which keeps the singleton reusable; dispose is where the
        // listeners are unregistered.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        //--menu--
        JMenuBar menuBar = new JMenuBar();
        JMenu searchMenu = new JMenu("Search");
        searchMenu.setMnemonic(KeyEvent.VK_S);
        ImageIcon findIcon = ResourceLoader.loadIcon(Strings.get("icon.magnifier"));
        // Kept in a field so updateContainer can disable it while the tree is empty, and so
        // FindNextAction can reuse its dialog's last text and options.
        findComponentAction = new FindComponentAction(this, findIcon);
        JMenuItem findComponentMenuItem = new JMenuItem(findComponentAction);
        findNextAction = new FindNextAction(findComponentAction);
        JMenuItem findNextMenuItem = new JMenuItem(findNextAction);
        searchMenu.add(findComponentMenuItem);
        searchMenu.add(findNextMenuItem);
        menuBar.add(searchMenu);
        setJMenuBar(menuBar);

        contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);

        //--main tree--
        componentInfoTreeModel = new ComponentInfoTreeModel();
        // Registered so that node removals and structure changes can restore the last selection,
        // and node changes can refresh the details of the selected node.
        componentInfoTreeModel.addTreeModelListener(this);
        componentInfoTree = new ComponentInfoTree(componentInfoTreeModel);
        componentInfoTree.addTreeSelectionListener(this);
        // Only mouse clicks record lastSelectedComponent. A click on a node whose ComponentInfo is
        // null, or a click while nothing is selected, clears it.
        componentInfoTree.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                TreePath treePath = componentInfoTree.getSelectionPath();
                if (treePath != null)
                {
                    ComponentInfoTreeNode treeNode = (ComponentInfoTreeNode)treePath.getLastPathComponent();
                    ComponentInfo componentInfo = treeNode.getComponentInfo();
                    lastSelectedComponent = (componentInfo != null) ? componentInfo.getComponentId() : null;
                }
                else
                {
                    lastSelectedComponent = null;
                }
            }
        });

        imagePanel = new ComponentInfoImagePanel();
        infoPropertiesPanel = new ComponentInfoPropertiesPanel();

        final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(SPLIT_PANE_RESIZE_WEIGHT);

        // Not added to any container yet; updateContainer places either this scroll pane or
        // noComponentsLabel in the top panel's center.
        treeScrollPane = new JScrollPane(componentInfoTree);

        //--top of split pane panel--
        JPanel buttonPanel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // Starts enabled only if a test program is already running; addClientListener keeps it in
        // step afterwards.
        refreshComponentTreeAction = new RefreshComponentTreeAction(componentInfoTree, this);
        JButton refreshComponentTreeButton = new JButton(refreshComponentTreeAction);

        // Select action
        selectComponentAction = new SelectComponentAction(this);
        // Stays disabled until update() finds at least one registered ComponentSelectionListener
        // and a selected node carrying component info.
        selectComponentAction.setEnabled(false);
        JButton selectButton = new JButton(selectComponentAction);
        selectButton.setMnemonic(KeyEvent.VK_E);
        // Enter in the dialog triggers Select, which does nothing while the action is disabled.
        getRootPane().setDefaultButton(selectButton);

        // Close action
        WindowCloseAction cancelAction = new WindowCloseAction(this);
        JButton cancelButton = new JButton(cancelAction);

        buttonPanel1.add(refreshComponentTreeButton);
        buttonPanel1.add(selectButton);
        buttonPanel1.add(cancelButton);

        // Escape runs the same WindowCloseAction as the Close button.
        Utils.registerEscapeKeyAction(this, "CloseComponentBrowserDialog", cancelAction);

        topPanel = new JPanel(new BorderLayout());
        componentTreeTitlePanel = new EditableTitlePanel("Component Tree");
        topPanel.add(componentTreeTitlePanel, BorderLayout.NORTH);
        topPanel.add(buttonPanel1, BorderLayout.SOUTH);

        //--no components label--
        noComponentsLabel = new JLabel("No components available.  Launch a test application to add components.", lisaImageIcon, SwingConstants.CENTER);
        noComponentsLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        noComponentsLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

        splitPane.setTopComponent(topPanel);

        //--bottom of split pane panel--
        bottomPanel = new JPanel(new BorderLayout());
        propertiesTitlePanel = ClientUtils.getTitlePanel("Selected Component Details");
        bottomPanel.add(propertiesTitlePanel, BorderLayout.NORTH);

        //--no component selected label--
        noComponentSelectedLabel = new JLabel("No selected component.  Select a component from the tree above.", lisaImageIcon, SwingConstants.CENTER);
        noComponentSelectedLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        noComponentSelectedLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        // Given the same minimum size as the image panel it stands in for.
        noComponentSelectedLabel.setMinimumSize(imagePanel.getMinimumSize());

        //--center--
        bottomCenterPanel = new JPanel(new BorderLayout());
        bottomCenterPanel.add(infoPropertiesPanel, BorderLayout.CENTER);
        bottomCenterPanel.add(imagePanel, BorderLayout.EAST);

        refreshComponentPropertiesAction = new RefreshComponentPropertiesAction(componentInfoTree, this);
        // Enabled later by tree selection changes, by the test program start and exit callbacks,
        // and at the end of updateComponentProperties.
        refreshComponentPropertiesAction.setEnabled(false);
        JButton refreshComponentPropertiesButton = new JButton(refreshComponentPropertiesAction);

        JPanel updateButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        updateButtonPanel.add(refreshComponentPropertiesButton);
        bottomCenterPanel.add(updateButtonPanel, BorderLayout.SOUTH);
        bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);

        //--status bar--
        JPanel statusPanel = new JPanel(new BorderLayout());
        testProgramQueuedEventsProgressBar = new TestProgramQueuedEventsProgressBar();
        statusPanel.add(testProgramQueuedEventsProgressBar, BorderLayout.EAST);
        Border outerBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, statusPanel.getBackground().darker());
        Border innerBorder = BorderFactory.createEmptyBorder(2, 2, 1, 1);
        statusPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder, innerBorder));
        // A single space gives the label a text height before any status message is set.
        statusLabel = new JLabel(" ");
        statusPanel.add(statusLabel, BorderLayout.WEST);

        bottomPanel.add(statusPanel, BorderLayout.SOUTH);

        splitPane.setBottomComponent(bottomPanel);
        contentPane.add(splitPane, BorderLayout.CENTER);

        imagePanel.update(null);

        // Runs once here to choose the placeholders for the initial model and selection. Later
        // calls come from the add, update, remove, selection and node-change handlers.
        updateContainer();

        // Size the window
        setSize(MINIMUM_SIZE);
        setMinimumSize(MINIMUM_SIZE);

        splitPane.setDividerLocation(INITIAL_DIVIDER_LOCATION);

        // Listen for test program events.
        addClientListener();

        // Center the dialog.
        Utils.centerWindow(owner, this);
    }

    /**
     * Installs one TestProgramAdapter and keeps it in clientAdapter, so dispose can remove that
     * same instance.
     */
    private void addClientListener() {

        clientAdapter = new TestProgramAdapter() {
            @Override
            public void testProgramComponentHierarchyChanged() {
                // The asterisk is added only while a program runs; a successful refresh in
                // RefreshComponentTreeAction restores the plain title.
                boolean isTestProgramRunning = swingTestProgramManager.isTestProgramRunning();
                if (isTestProgramRunning) {
                    componentTreeTitlePanel.setTitle("Component Tree *");
                }
            }
            @Override
            public void testProgramExited() {
                // Both handlers ask the manager for the current state instead of assuming false on
                // exit or true on start, so the two refresh actions match it whichever event
                // arrives.
                boolean isTestProgramRunning = swingTestProgramManager.isTestProgramRunning();
                refreshComponentTreeAction.setEnabled(isTestProgramRunning);
                refreshComponentPropertiesAction.setEnabled(isTestProgramRunning);
            }
            @Override
            public void testProgramStarted() {
                boolean isTestProgramRunning = swingTestProgramManager.isTestProgramRunning();
                refreshComponentTreeAction.setEnabled(isTestProgramRunning);
                refreshComponentPropertiesAction.setEnabled(isTestProgramRunning);
            }
        };

        // Add relevant listeners.
        swingTestProgramManager.addTestProgramListener(clientAdapter);
    }

    /**
     * Overrides the Window.dispose method.
     * This method cleans up any listeners.
     */
    public void dispose() {
        // Remove relevant listeners.
        swingTestProgramManager.removeTestProgramListener(clientAdapter);
        // Releases the progress bar's own resources before the window is disposed.
        testProgramQueuedEventsProgressBar.uninitialize();
        super.dispose();
    }


    /**
     * Adds the info to the model, reports it in the status bar, then lets updateContainer replace
     * the empty-tree placeholder. The model is read from the tree, so if the tree has no model
     * only updateContainer runs.
     */
    public void addComponent(ComponentInfo componentInfo) {
        ComponentInfoTreeModel infoTreeModel = (ComponentInfoTreeModel)componentInfoTree.getModel();
        if (infoTreeModel != null) {
            infoTreeModel.addComponent(componentInfo);
            statusLabel.setText("Added component: "+componentInfo.toString());
        }

        updateContainer();
    }


    /**
     * Same shape as addComponent, but delegates to the model's updateComponent.
     */
    public void updateComponent(ComponentInfo componentInfo) {
        ComponentInfoTreeModel infoTreeModel = (ComponentInfoTreeModel)componentInfoTree.getModel();
        if (infoTreeModel != null) {
            infoTreeModel.updateComponent(componentInfo);
            statusLabel.setText("Refreshed component: "+componentInfo.toString());
        }

        updateContainer();
    }


    /**
     * Same shape as addComponent. Once the root loses its last child, updateContainer switches
     * back to noComponentsLabel and disables both find actions.
     */
    public void removeComponent(ComponentInfo containerInfo) {
        ComponentInfoTreeModel infoTreeModel = (ComponentInfoTreeModel)componentInfoTree.getModel();
        if (infoTreeModel != null) {
            infoTreeModel.removeComponent(containerInfo);
            statusLabel.setText("Removed component: "+containerInfo.toString());
        }

        updateContainer();
    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
     */
    public void valueChanged(TreeSelectionEvent event) {
        // Uses the new lead path. When the selection is cleared this path is null and the details
        // are left as they were, but updateContainer hides them behind noComponentSelectedLabel.
        TreePath treePath = event.getNewLeadSelectionPath();
        if (treePath != null) {
            // If the node carries no ComponentInfo, updateComponentProperties does nothing.
            // Details for the root stay hidden because updateContainer treats a root selection as
            // no selection.
            ComponentInfoTreeNode treeNode = (ComponentInfoTreeNode)treePath.getLastPathComponent();
            ComponentInfo componentInfo = treeNode.getComponentInfo();
            updateComponentProperties(componentInfo);
        }

        updateContainer();
    }


    /**
     * Keeps two swaps in step with the model: the tree versus noComponentsLabel in the top panel,
     * and the details versus noComponentSelectedLabel in the bottom panel. It revalidates only
     * when a swap actually happened.
     */
    private void updateContainer() {
        ComponentInfoTreeNode rootNode = (ComponentInfoTreeNode)componentInfoTreeModel.getRoot();
        boolean componentHierarchyChanged = false;

        // Example: the root loses its last child while the tree is showing. noComponentsLabel has
        // no parent, so the tree is removed, the label is added, both find actions are disabled
        // and a revalidate follows. A second call finds the label already parented and does
        // nothing.
        if (rootNode.getChildCount() == 0) {
            if (noComponentsLabel.getParent() == null) {
                topPanel.remove(treeScrollPane);
                topPanel.add(noComponentsLabel, BorderLayout.CENTER);
                findNextAction.setEnabled(false);
                findComponentAction.setEnabled(false);
                componentHierarchyChanged = true;
            }
        }
        else if (treeScrollPane.getParent() == null) {
            topPanel.remove(noComponentsLabel);
            topPanel.add(treeScrollPane, BorderLayout.CENTER);
            findNextAction.setEnabled(true);
            findComponentAction.setEnabled(true);
            componentHierarchyChanged = true;
        }

        // Determine if the root node is in the current path
        // selection.
        boolean rootNodeSelected = false;
        TreePath selectionPath = componentInfoTree.getSelectionPath();
        if (selectionPath != null) {
            ComponentInfoTreeNode treeNode = (ComponentInfoTreeNode)selectionPath.getLastPathComponent();
            // Selecting the root counts as having no selection, so the bottom panel shows its
            // placeholder.
            if (treeNode.equals(componentInfoTreeModel.getRoot())) {
                rootNodeSelected = true;
            }
        }

        if ((selectionPath == null) || (rootNodeSelected)) {
            if (noComponentSelectedLabel.getParent() == null) {
                bottomPanel.remove(bottomCenterPanel);
                bottomPanel.add(noComponentSelectedLabel, BorderLayout.CENTER);

                componentHierarchyChanged = true;
            }
        }
        else {
            if (bottomCenterPanel.getParent() == null) {
                bottomPanel.remove(noComponentSelectedLabel);
                bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);

                componentHierarchyChanged = true;
            }
        }

        // If the component hierarchy has changed, revalidate the container.
        if (componentHierarchyChanged) {
            // Swing needs revalidate after children are added or removed in order to lay the panel
            // out again, and repaint clears the area the removed child covered.
            contentPane.revalidate();
            contentPane.repaint();
        }
    }


    /**
     * Does nothing for null. While a test program runs, it starts one worker for the image, one
     * for the properties, and a third that waits on both; otherwise it shows the values stored on
     * componentInfo. Either way it then rebuilds the details title from the component id and
     * writes that name to the status bar.
     */
    public void updateComponentProperties(final ComponentInfo componentInfo) {
        if (componentInfo != null) {
            // The running state is read once, so all three branches below agree even if the
            // program exits midway.
            boolean isTestProgramRunning = swingTestProgramManager.isTestProgramRunning();
            // Disabled during the fetch so the refresh button cannot start another one meanwhile.
            // The wait cursor covers the bottom panel only.
            refreshComponentPropertiesAction.setEnabled(false);
            bottomPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            SwingWorker updateImageWorker = null;
            SwingWorker updatePropertiesWorker = null;

            // If the test program is running, the component image and component properties are retrieved from it.
            // Otherwise the values already stored on the componentInfo are shown.
            if (isTestProgramRunning) {
                updateImageWorker = new SwingWorker() {
                    public Object construct() {
                        byte[] componentImage = null;
                        String imageMessage = null;
                        try {
                            // The remote call runs on the worker thread, leaving the event thread
                            // free. The two expected failures become a message for the image
                            // panel; any other exception leaves both the image and the message
                            // null.
                            componentImage = swingTestProgramManager.getTestProgramComponentImage(componentInfo.getComponentId());
                        }
                        catch (ComponentNotFoundException cnfe) {
                            logger.debug("Couldn't find component, componentId=" + cnfe.getComponentId().toDebugString(), cnfe);
                            imageMessage = "Component not found.";
                        }
                        catch (ComponentNotShowingException cnse) {
                            logger.debug("Component isn't showing, componentId=" + cnse.getComponentId().toDebugString(), cnse);
                            imageMessage = "Component isn't showing.";
                        }
                        catch (Exception e) {
                            logger.error("An unexpected exception occurred updating component image.", e);
                        }

                        // Set the component image on the componentInfo and imagePanel.
                        final byte[] finalComponentImage = componentImage;
                        final String finalImageMessage = imageMessage;
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // The message is set before the image; when the fetch failed, the
                                // image set right after it is null.
                                if (finalImageMessage != null) {
                                    imagePanel.setMessage(finalImageMessage);
                                }
                                // Storing the image on componentInfo is what lets the not-running
                                // branch show it later.
                                componentInfo.setComponentImage(finalComponentImage);
                                imagePanel.setComponentImage(finalComponentImage);
                            }
                        });

                        return null;
                    }
                };
                updateImageWorker.start();
            }
            else {
                // The value stored by an earlier fetch, which is null if no fetch ever ran for
                // this component.
                imagePanel.setComponentImage(componentInfo.getComponentImage());
            }

            if (isTestProgramRunning) {
                updatePropertiesWorker = new SwingWorker() {
                    public Object construct() {
                        RemoteObjectProperty[] componentProperties = null;
                        try {
                            // Same pattern as the image worker, but only
                            // ComponentNotFoundException gets a debug log; any other exception is
                            // logged as an error. Every failure leaves the properties null.
                            componentProperties = swingTestProgramManager.getTestProgramComponentProperties(componentInfo.getComponentId());
                        }
                        catch (ComponentNotFoundException cnfe) {
                            logger.debug("Couldn't find component, componentId=" + cnfe.getComponentId().toDebugString(), cnfe);
                        }
                        catch (Exception e) {
                            logger.error("An unexpected exception occurred updating component properties.", e);
                        }

                        // Set the component properties on the componentInfo and infoPropertiesPanel.
                        final RemoteObjectProperty[] finalComponentProperties = componentProperties;
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // Stored on componentInfo for display once no program runs, then
                                // shown in the panel.
                                componentInfo.setComponentProperties(finalComponentProperties);
                                infoPropertiesPanel.setComponentProperties(finalComponentProperties);
                            }
                        });

                        return null;
                    }
                };
                updatePropertiesWorker.start();
            }
            else {
                infoPropertiesPanel.setComponentProperties(componentInfo.getComponentProperties());
            }

            if (isTestProgramRunning) {
                // Final copies let the third worker reach the first two; both are non-null here
                // because the same running flag created them.
                final SwingWorker finalUpdateImageWorker = updateImageWorker;
                final SwingWorker finalUpdatePropertiesWorker = updatePropertiesWorker;
                SwingWorker updateActionWorker = new SwingWorker() {
                    public Object construct() {
                        try {
                            // Calls get() on the image worker and then on the properties worker.
                            // The finally restores the cursor and re-enables refresh whatever
                            // either call does.
                            finalUpdateImageWorker.get();
                            finalUpdatePropertiesWorker.get();
                        }
                        finally {
                            bottomPanel.setCursor(Cursor.getDefaultCursor());
                            refreshComponentPropertiesAction.setEnabled(true);
                        }
                        return null;
                    }
                };
                updateActionWorker.start();
            }
            else {
                bottomPanel.setCursor(Cursor.getDefaultCursor());
                // isTestProgramRunning is false here, so refresh stays disabled while no program
                // can supply fresh data.
                refreshComponentPropertiesAction.setEnabled(isTestProgramRunning);
            }

            // The title panel is rebuilt rather than retitled: removed, recreated and re-added at
            // NORTH. The field is updated so the next call removes the right panel.
            bottomPanel.remove(propertiesTitlePanel);
            // The ComponentId's toString serves as the display name, in both the title and the
            // status bar.
            String componentName = componentInfo.getComponentId().toString();
            propertiesTitlePanel = ClientUtils.getTitlePanel(componentName + " Details");
            bottomPanel.add(propertiesTitlePanel, BorderLayout.NORTH);
            bottomPanel.revalidate();
            bottomPanel.repaint();
            statusLabel.setText(componentName);
        }
    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event.TreeModelEvent)
     */
    public void treeNodesChanged(TreeModelEvent event) {
        // Reloads the details only when the selected node is among the event's changed children,
        // so changes elsewhere in the tree leave the current details alone.
        TreePath selectionPath = componentInfoTree.getSelectionPath();
        if (selectionPath != null) {
            ComponentInfoTreeNode selectedNode = (ComponentInfoTreeNode)selectionPath.getLastPathComponent();
            Object[] children = event.getChildren();
            for (int i = 0; i < children.length; i++) {
                // Example: the event reports nodes X and Y as changed and X is selected, so X's
                // info is fetched again once and the loop stops.
                if (children[i].equals(selectedNode)) {
                    updateComponentProperties(selectedNode.getComponentInfo());
                    break;
                }
            }
        }

        updateContainer();
    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event.TreeModelEvent)
     */
    public void treeNodesInserted(TreeModelEvent e) {
    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event.TreeModelEvent)
     */
    public void treeNodesRemoved(TreeModelEvent e) {
        // JTree drops the selection of removed nodes; this reselects the last clicked component or
        // its nearest ancestor still in the tree.
        restoreLastSelectedComponent();
    }


    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.event.TreeModelEvent)
     */
    public void treeStructureChanged(TreeModelEvent event) {
        // A structure change can likewise leave nothing selected, so the same restore runs.
        restoreLastSelectedComponent();
    }


    /**
     * This method attempts to restore the last selected component in the component tree
     * when nothing is selected.  If the last selected component is no longer in the tree,
     * its nearest ancestor that is still present is selected instead.
     */
    private void restoreLastSelectedComponent() {
        // Acts only when nothing is selected, so it never overrides a selection that already
        // exists.
        if ((componentInfoTree.getSelectionPath() == null) && (lastSelectedComponent != null)) {

            ComponentId componentId = lastSelectedComponent;
            // Walks up the id chain through getParentId until a node is found or the id becomes
            // null. Example: if C's node is gone but its parent B's node remains, B is expanded
            // and selected and B's parent is never looked up.
            while (componentId != null) {
                ComponentInfoTreeNode treeNode = componentInfoTreeModel.findTreeNode(componentId);
                if (treeNode != null) {
                    componentInfoTree.expandPath(new TreePath(treeNode.getPath()));
                    componentInfoTree.setSelectedComponent(treeNode);
                    break;
                }

                componentId = componentId.getParentId();
            }
        }
    }


    /**
     * Searches the tree in pre-order, starting just after the selected node or after the root when
     * nothing is selected, and wraps around once. A match becomes the selection; otherwise an
     * information message appears. A null findText does nothing.
     */
    public void findComponent(String findText, boolean caseSensitive, boolean isRegularExpression) {
        if (findText == null) {
            return;
        }

        String findTextTemp = findText;

        ComponentInfoTreeNode rootNode = (ComponentInfoTreeNode)componentInfoTree.getModel().getRoot();

        ComponentInfoTreeNode startNode = componentInfoTree.getSelectedComponent();
        if (startNode == null) {
            startNode = rootNode;
        }

        // Rebuilt on every call so it reflects the current tree. It is a raw List holding
        // ComponentInfoTreeNode items in populateList's pre-order.
        List searchList = new ArrayList();
        populateList(searchList, rootNode);
        // A start node that is missing from the list gives -1, and the search then ends silently
        // with no message.
        int startIndex = searchList.indexOf(startNode);
        if (startIndex > -1) {
            boolean foundComponent = false;
            // Example: the list is root, a, b, c and a is selected (index 1). Indices 2, 3 and 0
            // are tested and the loop stops on returning to 1, so the start node itself is never
            // tested. With only the root in the list, currentIndex wraps to 0, equals startIndex,
            // and "not found" appears at once.
            int currentIndex = startIndex + 1;
            if (currentIndex > (searchList.size() - 1)) {
                currentIndex = 0;
            }

            while (currentIndex != startIndex) {
                ComponentInfoTreeNode componentTreeNode = (ComponentInfoTreeNode)searchList.get(currentIndex);
                ComponentInfo componentInfo = componentTreeNode.getComponentInfo();
                // Nodes without ComponentInfo are passed over.
                if (componentInfo != null) {
                    String componentInfoString = componentInfo.toString();

                    // Matching uses the info's toString. When the search is case-insensitive, both
                    // that string and the search text are lowercased, and this includes a regex
                    // pattern.
                    if ((!caseSensitive) && (componentInfoString != null)) {
                        // Lowercase both sides for case-insensitive comparisons.
                        componentInfoString = componentInfoString.toLowerCase();
                        findTextTemp = findText.toLowerCase();
                    }

                    if (componentInfoString != null) {

                        if (!isRegularExpression) {
                            // Plain mode is a substring test anywhere in the info string.
                            if (componentInfoString.indexOf(findTextTemp) > -1) {
                                foundComponent = true;
                            }
                        }
                        else {
                            //--treat the find text as a regex
                            if (RegexUtil.isMatch(findTextTemp, componentInfoString)) {
                                foundComponent = true;
                            }
                        }

                        if (foundComponent) {
                            componentInfoTree.setSelectedComponent(componentTreeNode);
                            break;
                        }
                    }
                }

                // Advances with wrap-around, from the last index back to 0.
                if ((currentIndex + 1) > (searchList.size() - 1)) {
                    currentIndex = 0;
                }
                else {
                    currentIndex++;
                }
            }

            if (!foundComponent) {
                // The message quotes the text as typed, not the lowercased copy.
                String message = "\"" + findText + "\" not found.";
                String title = "Find Component";
                JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Every add or remove refreshes the Select action, whose enabled state depends on whether any
     * listener is registered.
     */
    public void addComponentSelectionListener(ComponentSelectionListener listener) {
        eventListenerList.add(ComponentSelectionListener.class, listener);
        selectComponentAction.update();
    }


    public void removeComponentSelectionListener(ComponentSelectionListener listener) {
        eventListenerList.remove(ComponentSelectionListener.class, listener);
        selectComponentAction.update();
    }


    /**
     * Selects the node for componentId if the model has one; a null id, or an id with no node,
     * leaves the selection unchanged.
     */
    public void setSelectedComponent(ComponentId componentId) {
        // Attempt to set the tree selection to the component identified by the componentId.
        if (componentId == null) {
            return;
        }

        // Try to find the tree node that corresponds to the specified componentId.
        ComponentInfoTreeNode treeNode = componentInfoTreeModel.findTreeNode(componentId);
        if (treeNode != null) {
            componentInfoTree.setSelectedComponent(treeNode);
        }
    }


    /**
     * Listeners are notified in reverse order of registration. With two listeners the array holds
     * four entries and i visits 2 then 0, so the later listener is called first.
     */
    private void fireComponentSelected(ComponentId selectedComponentId) {
        Object[] listeners = eventListenerList.getListenerList();
        // Each listener occupies two elements - the first is the listener class
        // and the second is the listener instance.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == ComponentSelectionListener.class) {
                ((ComponentSelectionListener)listeners[i+1]).componentSelected(selectedComponentId);
            }
        }
    }


    /**
     * Builds a depth-first pre-order list in which each node comes before its children, and
     * children keep index order. For a root with children a (which holds b) and c, the list is
     * root, a, b, c.
     */
    private void populateList(List list, ComponentInfoTreeNode treeNode) {
        list.add(treeNode);
        for (int i=0; i<treeNode.getChildCount(); i++) {
            ComponentInfoTreeNode childNode = (ComponentInfoTreeNode)treeNode.getChildAt(i);
            populateList(list, childNode);
        }
    }


    /**
     * Enabled and disabled through update(), which runs on every tree selection change and on
     * every listener add or remove.
     */
    private static class SelectComponentAction extends AbstractAction implements TreeSelectionListener {
        private ComponentBrowserDialog componentBrowserDialog;


        /**
         * Reaches the dialog's tree through getComponentTree, so it must be created after
         * componentInfoTree is assigned.
         */
        public SelectComponentAction(ComponentBrowserDialog componentBrowserDialog) {
            super("Select");
            this.componentBrowserDialog = componentBrowserDialog;
            ComponentInfoTree componentInfoTree = getComponentTree();
            componentInfoTree.addTreeSelectionListener(this);
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        }


        /**
         * Passes the selection to the registered listeners first, then hides the browser.
         */
        public void actionPerformed(ActionEvent event) {
            ComponentInfoTree componentInfoTree = getComponentTree();
            ComponentInfoTreeNode selectedNode = componentInfoTree.getSelectedComponent();
            // The Select button is enabled only while a component is selected, through update(),
            // which keeps it disabled for a selected node whose componentInfo is null.
            ComponentInfo selectedComponentInfo = selectedNode.getComponentInfo();
            ComponentId selectedComponentId = selectedComponentInfo.getComponentId();
            // Clone the selected component id so that the listener doesn't change the underlying component id (if altered).
            if (selectedComponentId != null) {
                try {
                    // A clone failure is swallowed, and listeners then receive the original id
                    // instead of a copy.
                    selectedComponentId = (ComponentId)selectedComponentId.clone();
                }
                catch (CloneNotSupportedException ignore) {
                }
            }

            componentBrowserDialog.fireComponentSelected(selectedComponentId);
            componentBrowserDialog.setVisible(false);
        }


        /**
         * Select is enabled only when at least one ComponentSelectionListener is registered and a
         * tree node with component info is selected.
         */
        public void update() {
            if (existsComponentSelectionListeners()) {
                ComponentInfoTreeNode selectedNode = getComponentTree().getSelectedComponent();
                setEnabled((selectedNode != null) && (selectedNode.getComponentInfo() != null));
            }
            else {
                setEnabled(false);
            }
        }


        private boolean existsComponentSelectionListeners() {
            // Reads the outer dialog's private listener list directly, which a nested class is
            // allowed to do.
            return (componentBrowserDialog.eventListenerList.getListenerCount(ComponentSelectionListener.class) > 0);
        }


        private ComponentInfoTree getComponentTree() {
            return componentBrowserDialog.componentInfoTree;
        }


        public void valueChanged(TreeSelectionEvent event) {
            update();
        }
    }


    /**
     * Creates the find dialog on first use and keeps it, so its text and checkboxes persist
     * between searches and FindNextAction can read them.
     */
    private static class FindComponentAction extends AbstractAction {
        private ComponentBrowserDialog componentBrowserDialog;
        private FindComponentDialog findComponentDialog;


        /**
         * Ctrl+F opens the find dialog; updateContainer disables this action while the tree is
         * empty.
         */
        public FindComponentAction(ComponentBrowserDialog componentBrowserDialog, Icon icon) {
            super("Find...", icon);
            this.componentBrowserDialog = componentBrowserDialog;

            // Set the mnemonic.
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));

            // Set the accelerator key.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent event) {
            if (findComponentDialog == null) {
                // Modal, with the browser as owner. The listener is attached only here, when the
                // dialog is created, so each Find press runs one search.
                findComponentDialog = new FindComponentDialog(componentBrowserDialog, true);
                findComponentDialog.addEventListener(new FindComponentDialog.FindComponentDialogListener() {
                    public void findComponent(String componentText, boolean caseSensitive, boolean useRegularExpressions) {
                        componentBrowserDialog.findComponent(componentText, caseSensitive, useRegularExpressions);
                    }
                });
            }

            // The dialog is modal, so this call returns once the dialog is hidden again.
            findComponentDialog.setVisible(true);
        }


        public ComponentBrowserDialog getComponentBrowserDialog() {
            return componentBrowserDialog;
        }


        public FindComponentDialog getFindComponentDialog() {
            return findComponentDialog;
        }
    }


    /**
     * F3 repeats the last search with the find dialog's current text and options, without showing
     * the dialog.
     */
    private static class FindNextAction extends AbstractAction {
        private FindComponentAction findComponentAction;


        public FindNextAction(FindComponentAction findComponentAction) {
            super("Find Next");
            this.findComponentAction = findComponentAction;

            // Set the mnemonic.
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_N));

            // Set the accelerator key.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        }


        /**
         * Does nothing until a first Find... has created the find dialog, since before that there
         * is nothing to repeat.
         */
        public void actionPerformed(ActionEvent event) {
            if (findComponentAction != null) {
                ComponentBrowserDialog componentBrowserDialog = findComponentAction.getComponentBrowserDialog();
                if (componentBrowserDialog != null) {
                    FindComponentDialog findComponentDialog = findComponentAction.getFindComponentDialog();
                    if (findComponentDialog != null) {
                        // findComponent returns at once if this text is null.
                        String findText = findComponentDialog.getFindText();
                        boolean caseSensitive = findComponentDialog.isCaseSensitive();
                        boolean useRegularExpressions = findComponentDialog.isUseRegularExpressions();

                        componentBrowserDialog.findComponent(findText, caseSensitive, useRegularExpressions);
                    }
                }
            }
        }
    }


    /**
     * Fetches the selected node's details again; F5 triggers it.
     */
    private static class RefreshComponentPropertiesAction extends AbstractAction implements TreeSelectionListener {
        private ComponentInfoTree componentInfoTree;
        private ComponentBrowserDialog componentBrowserDialog;


        public RefreshComponentPropertiesAction(ComponentInfoTree componentInfoTree, ComponentBrowserDialog componentBrowserDialog) {
            super("Refresh Properties");
            this.componentInfoTree = componentInfoTree;
            this.componentInfoTree.addTreeSelectionListener(this);
            this.componentBrowserDialog = componentBrowserDialog;

            // Set the mnemonic.
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));

            // Set the accelerator key.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        }


        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            // This wait cursor lasts only for this call, which returns once the workers have
            // started. updateComponentProperties keeps its own wait cursor on the bottom panel
            // until they finish.
            try {
                componentBrowserDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                ComponentInfoTreeNode treeNode = componentInfoTree.getSelectedComponent();
                // With no selection nothing happens; a node without ComponentInfo also does
                // nothing, since updateComponentProperties ignores null.
                if (treeNode != null) {
                    ComponentInfo componentInfo = treeNode.getComponentInfo();
                    componentBrowserDialog.updateComponentProperties(componentInfo);
                }
            }
            finally {
                componentBrowserDialog.setCursor(Cursor.getDefaultCursor());
            }
        }


        /* (non-Javadoc)
         * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
         */
        public void valueChanged(TreeSelectionEvent event) {
            // Enables whenever anything is selected, regardless of whether a program runs;
            // updateComponentProperties and the start and exit handlers may change it again
            // afterwards.
            TreePath selectionPath = componentInfoTree.getSelectionPath();
            if (selectionPath != null) {
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }
    }


    /**
     * Replaces the whole tree with the running program's current root windows.
     */
    private static class RefreshComponentTreeAction extends AbstractAction {
        private ComponentInfoTree componentInfoTree;
        private ComponentBrowserDialog componentBrowserDialog;
        private SwingTestProgramManager swingTestProgramManager;


        public RefreshComponentTreeAction(ComponentInfoTree componentInfoTree, ComponentBrowserDialog componentBrowserDialog) {
            super("Refresh Tree");
            this.componentInfoTree = componentInfoTree;
            this.componentBrowserDialog = componentBrowserDialog;
            // Looks up the manager itself rather than reading the outer static field.
            this.swingTestProgramManager = SwingTestProgramManager.getInstance();

            setEnabled(swingTestProgramManager.isTestProgramRunning());
        }


        public void actionPerformed(ActionEvent event) {
            // The action stays disabled, with the wait cursor showing, until finished() runs, so
            // two refreshes cannot overlap.
            setEnabled(false);
            // Put the cursor in the wait state.
            componentBrowserDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            ComponentInfoTreeModel infoTreeModel = (ComponentInfoTreeModel)componentInfoTree.getModel();
            // The model is emptied on the event thread before the fetch starts, so the tree shows
            // no components while the request is pending.
            infoTreeModel.removeAllComponents();

            SwingWorker swingWorker = new SwingWorker() {
                public Object construct() {
                    try {
                        ComponentInfo[] rootWindows = swingTestProgramManager.getTestProgramRootWindows();
                        // A null result becomes an empty array, which lets finished() tell a
                        // successful fetch with no windows (empty) from a failed one (null).
                        return rootWindows != null ? rootWindows : new ComponentInfo[0];
                    }
                    catch (RemoteException re) {
                        logger.error("An unexpected exception occurred refreshing component tree.", re);
                        return null;
                    }
                }

                public void finished() {
                    try {
                        // Null when the fetch failed; finished() also runs when construct() threw.
                        ComponentInfo[] rootWindows = (ComponentInfo[])getValue();
                        // On success, including zero windows, the title loses its stale marker. On
                        // failure the tree stays empty and the title keeps whatever it had.
                        if (rootWindows != null) {
                            // Each window goes through addComponent, which also updates the status
                            // label and the placeholders.
                            for (int i = 0; i < rootWindows.length; i++) {
                                // Add each root window to the component tree.
                                componentBrowserDialog.addComponent(rootWindows[i]);
                            }

                            // Reset the title to show the component tree is up-to-date with the test program.
                            componentBrowserDialog.componentTreeTitlePanel.setTitle("Component Tree");
                        }
                    }
                    finally {
                        // Put the cursor back in the default state.
                        componentBrowserDialog.setCursor(Cursor.getDefaultCursor());

                        // Re-enable the action.
                        RefreshComponentTreeAction.this.setEnabled(true);
                    }
                }
            };

            swingWorker.start();
        }
    }


    /**
     * Find Component dialog.
     */
    private static class FindComponentDialog extends AutoSizeJDialog implements ActionListener {
        // Find dialog key.
        private static final String FIND_DIALOG_KEY = FindComponentDialog.class.getName();
        // Find text preferences key.
        private static final String FIND_TEXT_PREFERENCES_KEY = FIND_DIALOG_KEY+".findText";
        // Minimum size.
        private static final java.awt.Dimension MINIMUM_SIZE = new java.awt.Dimension(400,200);

        /**
         * Holds FindComponentDialogListener entries, separate from the browser's own listener
         * list.
         */
        private EventListenerList listenerList = new EventListenerList();

        /**
         * Receives FIND_TEXT_PREFERENCES_KEY, which is this class's name plus ".findText", along
         * with the LisaPrefs object.
         */
        private PrefillCombo findTextCombo;
        private JCheckBox caseSensitiveCheckBox;
        private JCheckBox regularExpressionsCheckBox;


        /**
         * Default constructor.
         */
        public FindComponentDialog() {
            // Takes no owner; the browser uses the owner constructor below.
            super();
            initialize();
        }


        /**
         * Constructor.
         * @param owner the owner
         * @param modal whether the dialog is modal
         */
        public FindComponentDialog(JDialog owner, boolean modal) {
            super(owner, modal);
            initialize();
        }

        /**
         * Lays everything out with one shared GridBagConstraints that is changed between adds, so
         * each add inherits the settings before it and reordering the adds changes the layout.
         */
        private void initialize() {
            setTitle("Find Component");

            // Initialize the content pane.
            JPanel contentPane = new JPanel(new GridBagLayout());
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            setContentPane(contentPane);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;

            // Find text label.
            JLabel textToFindLabel = new JLabel("Component text to find:");
            // The label and the horizontal strut take the first two cells of the top row, each one
            // cell wide by default.
            contentPane.add(textToFindLabel, constraints);
            contentPane.add(Box.createHorizontalStrut(5), constraints);

            // Find text combo.
            findTextCombo = new PrefillCombo(FIND_TEXT_PREFERENCES_KEY,
                                             System.getProperties(),
                                             null,
                                             LisaPrefs.getLisaPrefsObj(),
                                             true, // isEditable
                                             null); // ActionListener
            textToFindLabel.setLabelFor(findTextCombo.getComponent());
            // REMAINDER ends the row after the combo and is never reset, so every later add, here
            // and in optionsPanel, gets a full row of its own.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            contentPane.add(findTextCombo.getComponent(), constraints);
            contentPane.add(Box.createVerticalStrut(7), constraints);

            // Options panel.
            JPanel optionsPanel = new JPanel(new GridBagLayout());
            optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

            // NONE keeps the checkboxes at their preferred size, each on its own row because
            // gridwidth is still REMAINDER.
            constraints.fill = GridBagConstraints.NONE;

            // Case sensitive checkbox.
            caseSensitiveCheckBox = new JCheckBox("Case sensitive");
            constraints.anchor = GridBagConstraints.NORTHWEST;
            optionsPanel.add(caseSensitiveCheckBox, constraints);

            // Use regular expressions checkbox.
            regularExpressionsCheckBox = new JCheckBox("Use regular expressions");
            optionsPanel.add(regularExpressionsCheckBox, constraints);

            // Add a vertical strut that fills the remaining space to push the checkboxes to the top.
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.fill = GridBagConstraints.BOTH;
            optionsPanel.add(Box.createVerticalStrut(7), constraints);
            constraints.anchor = GridBagConstraints.CENTER;
            contentPane.add(optionsPanel, constraints);

            // Find and cancel buttons.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton findButton = new JButton("Find");

            // Set the icon.
            findButton.setIcon(ResourceLoader.loadIcon(Strings.get("icon.magnifier")));
            findButton.setMnemonic(KeyEvent.VK_F);
            // Enter presses Find.
            getRootPane().setDefaultButton(findButton);
            // Both buttons go to this dialog's actionPerformed, which tells them apart by their
            // text; Swing uses a button's text as its action command when none is set.
            findButton.addActionListener(this);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(this);
            buttonPanel.add(findButton);
            buttonPanel.add(cancelButton);

            // Reset so the button row stretches horizontally but gets no share of the extra space.
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            contentPane.add(buttonPanel, constraints);

            // Initialize the size.
            setMinimumSize(MINIMUM_SIZE);
            setSize(MINIMUM_SIZE);

            // Center dialog.
            Utils.centerWindow(getOwner(), this);

            // Register to the close the dialog if the escape key is pressed.
            Utils.registerEscapeKeyAction(this, "CloseComponentBrowserFindDialog", new WindowCloseAction(this));

            // Request focus when the window is shown.
            addComponentListener(new ComponentAdapter() {
                // Focus moves to the combo each time the dialog is shown, not only the first time.
                public void componentShown(ComponentEvent e) {
                    findTextCombo.getComponent().requestFocus();
                }
            });
        }


        /**
         * This method returns the find text string.
         * @return the find text string
         */
        public String getFindText() {
            // Read by FindNextAction as well as by fireFindComponentEvent.
            return findTextCombo.getText();
        }


        /**
         * This method sets the find text string.
         * @param findText The find text string
         */
        public void setFindText(String findText) {
            findTextCombo.setText(findText);
        }


        /**
         * This method returns whether the find is case-sensitive.
         * @return True if the find is case-sensitive; otherwise False
         */
        public boolean isCaseSensitive() {
            return caseSensitiveCheckBox.isSelected();
        }


        /**
         * This method sets case sensitivity for the find.
         * @param caseSensitive True if the find is case-sensitive; otherwise False
         */
        public void setCaseSensitive(boolean caseSensitive) {
            caseSensitiveCheckBox.setSelected(caseSensitive);
        }


        /**
         * Determines if regular expressions should be used.
         * @return True if regular expressions should be used; otherwise False
         */
        public boolean isUseRegularExpressions() {
            return regularExpressionsCheckBox.isSelected();
        }


        /**
         * Sets whether regular expressions should be used in the find.
         * @param useRegularExpressions True if regular expressions should be used;
         * otherwise False
         */
        public void setUseRegularExpressions(boolean useRegularExpressions) {
            regularExpressionsCheckBox.setSelected(useRegularExpressions);
        }


        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            String command = event.getActionCommand();
            // These strings are the button labels, so renaming a button requires changing the
            // matching string here.
            if ("Find".equals(command)) {
                // The dialog is hidden before the listeners run. That ends the modal wait in
                // FindComponentAction and lets a "not found" message appear over the browser
                // alone.
                closeDialog();
                fireFindComponentEvent();
            }
            else if ("Cancel".equals(command)) {
                closeDialog();
            }
        }


        /**
         * This method closes the dialog.
         */
        private void closeDialog() {
            // Only hides, so FindComponentAction can reuse this dialog along with its text and
            // options.
            setVisible(false);
        }


        /**
         * Adds a FindComponentDialogListener.
         * @param listener the FindComponentDialogListener instance
         * @see ComponentBrowserDialog.FindComponentDialog.FindComponentDialogListener
         */
        public void addEventListener(FindComponentDialogListener listener) {
            listenerList.add(FindComponentDialogListener.class, listener);
        }


        /**
         * Removes a FindComponentDialogListener.
         * @param listener the FindComponentDialogListener instance
         * @see ComponentBrowserDialog.FindComponentDialog.FindComponentDialogListener
         */
        public void removeEventListener(FindComponentDialogListener listener) {
            listenerList.remove(FindComponentDialogListener.class, listener);
        }


        /**
         * This method fires a "find component" event.
         * @see ComponentBrowserDialog.FindComponentDialog.FindComponentDialogListener
         */
        private void fireFindComponentEvent() {
            // Like fireComponentSelected, walks the pairs from the end, so the last added listener
            // is called first. Each listener gets the current text and options.
            Object[] listeners = listenerList.getListenerList();
            // Each listener occupies two elements - the first is the listener class
            // and the second is the listener instance.
            for (int i=listeners.length-2; i>=0; i-=2) {
                if (listeners[i] == FindComponentDialogListener.class) {
                    ((FindComponentDialogListener)listeners[i+1]).findComponent(getFindText(), isCaseSensitive(), isUseRegularExpressions());
                }
            }
        }


        /**
         * FindComponentDialogListener is a listener interface for receiving events for the "Find Component" dialog.
         * @see ComponentBrowserDialog.FindComponentDialog
         */
        public static interface FindComponentDialogListener extends EventListener {
            /**
             * This method is called by ComponentBrowserDialog.FindComponentDialog
             * when the "Find" component button is pressed.
             *
             * @param componentText the component text to find
             * @param caseSensitive Indicates whether the find operation should be case-sensitive
             * @param useRegularExpressions Indicates whether regular expressions should be used in the search
             * @see ComponentBrowserDialog.FindComponentDialog
             */
            public void findComponent(String componentText, boolean caseSensitive, boolean useRegularExpressions);
        }
    }
}
