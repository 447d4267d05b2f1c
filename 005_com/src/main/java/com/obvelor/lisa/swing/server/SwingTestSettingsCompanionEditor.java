package com.obvelor.lisa.swing.server;

import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.server.utils.TimePanel;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Editor with a tree of settings categories on the left and the editor for the selected category
 * on the right. Edits are written back into the controller's SwingTestSettingsCompanion.
 */
public class SwingTestSettingsCompanionEditor extends CustomCompanionEditor
		implements TreeSelectionListener {

	/**
	 * Reference to the controller of the companion editor; it manages the
	 * companion's model.
	 * 
	 */
	private CompanionController companionController;

	private JTree settingsTree;

	private SettingsEditorContainerPanel settingsEditorContainerPanel;

	/**
	 * The editor for the current tree selection, or null before the first selection. validate and
	 * save go through it.
	 */
	private AbstractSettingsEditorPanel settingsEditorPanel;

	/**
	 * Flag that returns true if this UI component has been initialized.
	 * 
	 */
	private boolean initialized;

	/**
	 * Helper method used to create the model for the settings tree.
	 * 
	 */
	private DefaultTreeModel createSettingsTreeModel() {
		// The root is hidden by display, so only Playback shows. valueChanged matches nodes by
		// these label strings.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				"Global Settings");
		DefaultMutableTreeNode parent = new DefaultMutableTreeNode("Playback");
		root.add(parent);

		DefaultTreeModel treeModel = new DefaultTreeModel(root);

		return treeModel;
	}

	/**
	 * 
	 * @see com.obvelor.lisa.editor.CompanionEditor#getHelpString()
	 */
	public String getHelpString() {
		return "Swing Test Settings Companion";
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#setCompanionInfo(com.obvelor.lisa.editor.TestCaseInfo,
	 *      com.obvelor.lisa.editor.CompanionController)
	 */
	protected void setCompanionInfo(TestCaseInfo i, CompanionController cc) {
		// The controller must be set before getSwingTestSettingsCompanion can return anything.
		companionController = cc;

		SwingTestSettingsCompanion swingTestSettingsCompanion = getSwingTestSettingsCompanion();
		if (swingTestSettingsCompanion == null) {
			// Gives the controller a default companion when it has none, so later reads of the
			// settings find an object.
			cc.setCustomParams(new SwingTestSettingsCompanion());
		}
	}

	/**
	 * Convenience method that returns the swing test settings companion typed
	 * object from the controller.
	 * 
	 * @return The swing test settings companion or null if no controller has
	 *         been set.
	 */
	public SwingTestSettingsCompanion getSwingTestSettingsCompanion() {

		SwingTestSettingsCompanion companion = null;

		if (companionController != null) {

			companion = (SwingTestSettingsCompanion) companionController
					.getCustomParameters();
		}

		return companion;
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#display()
	 */
	public void display() {
		// Builds the components only on the first call; later calls leave the existing tree and
		// selection as they are.
		if (!initialized) {

			setLayout(new BorderLayout());

			JPanel settingsTreePanel = new JPanel(new BorderLayout());
			settingsTreePanel.add(ClientUtils.getTitlePanel("Settings Tree"),
					BorderLayout.NORTH);

			DefaultTreeModel settingsTreeModel = createSettingsTreeModel();
			settingsTree = new ITKOTree(settingsTreeModel);
			// Every node gets the companion icon, whether it is a leaf or expanded.
			settingsTree.setCellRenderer(new DefaultTreeCellRenderer() {

				private final ImageIcon COMPANION_IMAGE_ICON = ResourceLoader
						.loadIcon(Strings.get("icon.tctree.comapnion"));

				/**
				 * 
				 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
				 *      java.lang.Object, boolean, boolean, boolean, int,
				 *      boolean)
				 */
				public Component getTreeCellRendererComponent(JTree tree,
						Object value, boolean sel, boolean expanded,
						boolean leaf, int row, boolean hasFocus) {

					Component c = super.getTreeCellRendererComponent(tree,
							value, sel, expanded, leaf, row, hasFocus);

					setIcon(COMPANION_IMAGE_ICON);

					return c;
				}
			});
			// Single selection, because valueChanged shows one editor panel at a time.
			settingsTree.getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			// The listener is registered before the default selection below, so that selection
			// creates the first editor panel.
			settingsTree.addTreeSelectionListener(this);

			settingsTree.setRootVisible(false);
			settingsTree.setShowsRootHandles(true);

			JScrollPane treeScrollPane = new JScrollPane(settingsTree);

			settingsTreePanel.add(treeScrollPane, BorderLayout.CENTER);

			settingsEditorContainerPanel = new SettingsEditorContainerPanel();

			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					settingsTreePanel, settingsEditorContainerPanel);
			splitPane.setDividerLocation(150);

			add(splitPane, BorderLayout.CENTER);

			// Automatically select the first child node in the settings tree.
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) settingsTreeModel
					.getRoot();
			// Selecting the first child shows the Playback editor right away instead of an empty
			// right side.
			if (rootNode != null && rootNode.getChildCount() >= 1) {
				DefaultMutableTreeNode firstChildNode = (DefaultMutableTreeNode) rootNode
						.getChildAt(0);
				TreePath defaultSelectedTreePath = new TreePath(firstChildNode
						.getPath());
				settingsTree.setSelectionPath(defaultSelectedTreePath);
			}

			initialized = true;
		}
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomCompanionEditor#isEditorValid()
	 */
	public String isEditorValid() {

		// Null means valid. Before any panel exists there is nothing to validate, so the editor is
		// valid.
		String message = null;
		if (settingsEditorPanel != null) {
			message = settingsEditorPanel.isEditorValid();
		}

		return message;
	}

	public void save() {

		if (settingsEditorPanel != null) {
			// The panel first writes its fields into its settings object, then that object is set
			// on the companion.
			settingsEditorPanel.save();

			SwingTestSettingsCompanion companion = getSwingTestSettingsCompanion();
			companion.setSwingTestSettings(settingsEditorPanel
					.getSwingTestSettings());
		}
	}

	/**
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent event) {

		String lastSelectedUniqueNodeName = null;

		// Get the name of the previously selected node, if any.
		TreePath lastSelectionPath = event.getOldLeadSelectionPath();
		// The old path is null on the first selection.
		if (lastSelectionPath != null) {

			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) lastSelectionPath
					.getLastPathComponent();

			lastSelectedUniqueNodeName = (String) treeNode.getUserObject();
		}

		TreePath selectionPath = settingsTree.getSelectionPath();
		if (selectionPath != null) {
			boolean proceed = true;

			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectionPath
					.getLastPathComponent();

			String uniqueTreeNodeName = (String) treeNode.getUserObject();
			// Re-selecting the same node keeps the current panel and its unsaved field values.
			if (lastSelectedUniqueNodeName != null
					&& lastSelectedUniqueNodeName.equals(uniqueTreeNodeName)) {
				// If the unique name of the previously selected node equals the
				// newly selected node then we don't need to do anything.

				proceed = false;
			}

			if (proceed) {
				boolean continueSelectionChange = true;

				String editorValidMessage = null;

				if (settingsEditorPanel != null) {
					editorValidMessage = settingsEditorPanel.isEditorValid();
					// A non-null message means invalid input; the user decides whether to leave
					// the node and lose those edits.
					if (editorValidMessage != null) {

						continueSelectionChange = LisaGuiPanel
								.askYesNo(
										this,
										"Swing Test Settings Companion",
										editorValidMessage
												+ "  "
												+ Strings.get("editor.tctreepan.contanyway"));
					} else {
						// Valid edits are saved before the panel is replaced, so switching nodes
						// keeps them.
						settingsEditorPanel.save();
					}
				}

				if (continueSelectionChange) {
					SwingTestSettingsCompanion companion = getSwingTestSettingsCompanion();
					SwingTestSettings swingTestSettings = companion
							.getSwingTestSettings();

					// Only Playback has an editor. Other node names leave the current panel in
					// place.
					if ("Playback".equals(uniqueTreeNodeName)) {
						// The new panel edits the companion's current settings object, which
						// already holds the previous panel's save.
						settingsEditorPanel = new PlaybackSettingsEditorPanel(
								swingTestSettings);

						settingsEditorContainerPanel
								.setTitle("Playback Settings");
						settingsEditorContainerPanel
								.setEditorComponent(settingsEditorPanel);
					}
				} else {
					// Restore the previous selection without notifying this
					// listener again.
					settingsTree.removeTreeSelectionListener(this);
					try {
						settingsTree.setSelectionPath(lastSelectionPath);
					} finally {
						// Re-added in finally so the listener survives if restoring the selection
						// fails.
						settingsTree.addTreeSelectionListener(this);
					}
				}
			}
		}
	}

	/**
	 * A convenience class that acts as a holder of a JPanel container. This
	 * class helps maintain what is part of the superclass JPanel and what is
	 * part of this panel.
	 * 
	 * 
	 */
	private static class SettingsEditorContainerPanel extends JPanel {

		/**
		 * The panel containing the title component of the container.
		 * 
		 */
		private JPanel titlePanel;

		/**
		 * Constructor with a default policy for space insets around the content
		 * panel.
		 * 
		 */
		public SettingsEditorContainerPanel() {

			super();

			initialize();
		}

		/**
		 * Helper method used to initialize this object and its state.
		 * 
		 */
		private void initialize() {

			setLayout(new BorderLayout());

			// Created in initialize, which the constructor calls, so setEditorComponent always
			// finds it set.
			contentPanel = new JPanel(new BorderLayout());
			contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
					10));

			add(contentPanel, BorderLayout.CENTER);
		}

		/**
		 * The panel containing the content component of the container.
		 * 
		 */
		private JPanel contentPanel;

		/**
		 * Sets the title, which is always displayed.
		 * 
		 * @param title
		 *            The title.
		 */
		public void setTitle(String title) {

			// Removes the old title first so repeated calls do not stack title panels in NORTH.
			if (titlePanel != null) {
				remove(titlePanel);
			}

			titlePanel = ClientUtils.getTitlePanel(title);

			add(titlePanel, BorderLayout.NORTH);
		}

		/**
		 * Replaces the component displayed inside the content panel.
		 * 
		 * @param editorComponent
		 *            The editor component to display.
		 */
		public void setEditorComponent(Component editorComponent) {
			if (contentPanel != null) {
				contentPanel.removeAll();
				contentPanel.add(editorComponent, BorderLayout.CENTER);
				// Revalidate and repaint are needed because the content changes after the panel is
				// already showing.
				contentPanel.revalidate();
				contentPanel.repaint();
			}
		}
	}

	/**
	 * An abstract superclass for all of the settings editor panels to extend or
	 * implement.
	 * 
	 * 
	 */
	private static abstract class AbstractSettingsEditorPanel extends JPanel {

		/**
		 * The swing test settings object that is being edited by this panel.
		 * 
		 */
		private SwingTestSettings swingTestSettings;

		/**
		 * The only constructor.
		 * 
		 * @param swingTestSettings
		 *            The swing test settings object edited by this panel.
		 */
		public AbstractSettingsEditorPanel(SwingTestSettings swingTestSettings) {

			this.swingTestSettings = swingTestSettings;
		}

		/**
		 * @return Returns the swingTestSettings.
		 */
		public SwingTestSettings getSwingTestSettings() {
			return swingTestSettings;
		}

		/**
		 * Called when the editor needs to be validated.
		 * 
		 * @return The validation message.
		 */
		public abstract String isEditorValid();

		/**
		 * Called when the data state of the editor needs to be saved.
		 */
		public abstract void save();
	}

	/**
	 * Panel used to configure settings for event playback.
	 * 
	 * 
	 * @see SwingTestSettingsCompanionEditor.AbstractSettingsEditorPanel
	 */
	private static class PlaybackSettingsEditorPanel extends
			AbstractSettingsEditorPanel {

		private TimePanel delayBeforePanel;

		private TimePanel delayAfterPanel;

		private TimePanel waitForComponentTimeoutPanel;

		/**
		 * The only constructor
		 * 
		 * @param swingTestSettings
		 *            The test settings object
		 * 
		 * @exception NullPointerException
		 *                if the swing test settings value passed in is
		 *                <code>null</code>.
		 */
		public PlaybackSettingsEditorPanel(SwingTestSettings swingTestSettings) {

			super(swingTestSettings);

			initialize();
		}

		/**
		 * This method reads the state of the UI components and uses it to
		 * create a new instance of the playback settings object. The UI state
		 * should be verified before calling this method as its behavior is
		 * undefined if the state of the UI represents an invalid configuration.
		 * 
		 * @return A new instance of the playback settings object.
		 */
		public SwingTestSettings.PlaybackSettings getPlaybackSettings() {

			SwingTestSettings.PlaybackSettings playbackSettings = new SwingTestSettings.PlaybackSettings();
			playbackSettings.setDelayBeforeMillis(delayBeforePanel.getTime());
			playbackSettings.setDelayAfterMillis(delayAfterPanel.getTime());
			playbackSettings
					.setWaitForComponentTimeoutMillis(waitForComponentTimeoutPanel
							.getTime());

			return playbackSettings;
		}

		/**
		 * 
		 * @see com.obvelor.lisa.swing.server.SwingTestSettingsCompanionEditor.AbstractSettingsEditorPanel#isEditorValid()
		 */
		public String isEditorValid() {

			// Reports only the first invalid field, checked in before, after, timeout order.
			String message = null;
			if (!delayBeforePanel.isTimeValid()) {
				message = "Couldn't parse auto-delay before event playback value.";
			}
			else if (!delayAfterPanel.isTimeValid()) {
				message = "Couldn't parse auto-delay after event playback value.";
			}
			else if (!waitForComponentTimeoutPanel.isTimeValid()) {
				message = "Couldn't parse wait for component timeout value.";
			}
			return message;
		}

		/**
		 * 
		 * @see com.obvelor.lisa.swing.server.SwingTestSettingsCompanionEditor.AbstractSettingsEditorPanel#save()
		 */
		public void save() {

			// Get the test settings instance assigned to this panel.
			SwingTestSettings swingTestSettings = getSwingTestSettings();
			// Replaces the whole playback settings object instead of changing fields of the old
			// one.
			swingTestSettings.setPlaybackSettings(getPlaybackSettings());
		}

		/**
		 * Helper method used to initialize the component.
		 * 
		 */
		private void initialize() {

			SwingTestSettings.PlaybackSettings playbackSettings = getSwingTestSettings()
					.getPlaybackSettings();

			setLayout(new BorderLayout());

			JPanel centerPanel = new JPanel(new GridBagLayout());

			// Each row places a label, a panel with weightx 1.0, then a REMAINDER strut that ends
			// the row. An 11-pixel vertical strut separates rows.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridwidth = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;

			JLabel delayBeforeLabel = new JLabel(
					"Auto-delay time before event playback (millis):");
			delayBeforePanel = new TimePanel();
			delayBeforePanel.setTime(playbackSettings.getDelayBeforeMillis());
			// Labels keep their preferred size; only the time panel column takes extra width.
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.add(delayBeforeLabel, constraints);

			constraints.weightx = 1.0;
			centerPanel.add(delayBeforePanel, constraints);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			centerPanel.add(Box.createHorizontalStrut(0), constraints);

			// This weightx assignment repeats the value set just above and has no effect.
			constraints.weightx = 0.0;
			centerPanel.add(Box.createVerticalStrut(11), constraints);

			JLabel waitForComponentTimeoutLabel = new JLabel(
					"Wait for component timeout (millis):");
			waitForComponentTimeoutPanel = new TimePanel();
			waitForComponentTimeoutPanel.setTime(playbackSettings
					.getWaitForComponentTimeoutMillis());
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.add(waitForComponentTimeoutLabel, constraints);

			constraints.weightx = 1.0;
			centerPanel.add(waitForComponentTimeoutPanel, constraints);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			centerPanel.add(Box.createHorizontalStrut(0), constraints);

			constraints.weightx = 0.0;
			centerPanel.add(Box.createVerticalStrut(11), constraints);

			JLabel delayAfterLabel = new JLabel(
					"Auto-delay time after event playback (millis):");
			delayAfterPanel = new TimePanel();
			delayAfterPanel.setTime(playbackSettings.getDelayAfterMillis());
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridwidth = 1;
			centerPanel.add(delayAfterLabel, constraints);

			constraints.weightx = 1.0;
			centerPanel.add(delayAfterPanel, constraints);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			centerPanel.add(Box.createHorizontalStrut(0), constraints);

			// The final filler takes all spare vertical space, so the rows stay at the top of the
			// panel.
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.fill = GridBagConstraints.BOTH;
			centerPanel.add(Box.createVerticalStrut(0), constraints);

			add(centerPanel, BorderLayout.CENTER);
		}
	}
}
