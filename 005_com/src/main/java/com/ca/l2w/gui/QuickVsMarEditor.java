/*
 * Opens a model archive file in a builder session and shows its transport protocols, their
 * transactions and their data protocols as a tree, with an editor for the selected node on the
 * right. Each tree selection calls setEditor, which first runs the current editor's close action,
 * and that action writes the edited JSON back through its wrapper. Save runs the close action of
 * the editor on screen and keeps the dialog open if that save failed; otherwise it takes the
 * archive bytes from the builder and writes them over the original file. The overridden dispose
 * releases the builder session, and the constructor releases it itself when setup throws.
 */
package com.ca.l2w.gui;

import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.sv.remote.VSProtocolJSON;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.VSRequest;
import com.obvelor.lisa.vse.VSResponse;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;

public class QuickVsMarEditor extends JDialog {
	/**
	 * Used both as the user object of the last node under each Data Protocols group and as the
	 * value the selection listener compares against, so the tree label and the trigger are always
	 * the same string.
	 */
	public static final String ADD_DPH = "Add DPH";
	private final LocalBundleServiceWrapper service;
	private final LocalBundleServiceWrapper.LocalBuilderSessionWrapper builder;
	private final Project project;
	private final File marFile;
	/**
	 * Set by setup and set again whenever an AddDphDialog is built, because that inner class
	 * assigns these same fields.
	 */
	private JButton cancelButton;
	private JButton okayButton;
	private DefaultTreeModel vseTreeModel;
	/**
	 * The right-hand scroll pane, assigned in setup; setEditor and closeEditor add and remove the
	 * current editor here.
	 */
	private Container editorContainer;
	private JComponent editor;
	/**
	 * Runs when the current editor is closed; for TPH and DPH editors it saves the text, and for
	 * transaction views it is null.
	 */
	private Action closeAction;
	/**
	 * Set by a close action when its save throws; the Save button clears it, runs closeEditor, and
	 * then checks it.
	 */
	private boolean editorSaveFailed;

	/**
	 * Any LisaException from the constructor is shown as an error message, and no dialog is
	 * displayed then.
	 */
	public static void show(final Project project, final File marFile) {
		try {
			final QuickVsMarEditor dialog = new QuickVsMarEditor(project, marFile);
			SwingMisc.showDialogBox(dialog);
		} catch (LisaException e) {
			LisaGuiPanel.errorMsg(null, "Error", e.getMessage(), e);
		}
	}

	/**
	 * Serves as both renderer and editor, but isCellEditable returns false, so the tree never
	 * starts editing and the remaining editor methods do nothing.
	 */
	private class TreeEditor extends DefaultTreeCellRenderer implements TreeCellEditor {
		public Component getTreeCellEditorComponent(final JTree tree, final Object value,
				final boolean isSelected, final boolean expanded, final boolean leaf, final int row) {
			return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
		}

		public Component getTreeCellRendererComponent(final JTree tree, final Object value,
				final boolean selected, final boolean expanded, final boolean leaf, final int row,
				final boolean hasFocus) {
			Object object = ((DefaultMutableTreeNode)value).getUserObject();
			if (object instanceof LocalBundleServiceWrapper.TphWrapper) {
				object = ((LocalBundleServiceWrapper.TphWrapper)object).getTypeName();
			} else if (object instanceof LocalBundleServiceWrapper.DphWrapper) {
				object = ((LocalBundleServiceWrapper.DphWrapper)object).getTypeName();
			} else if (object instanceof LocalBundleServiceWrapper.TxWrapper) {
				object = ((LocalBundleServiceWrapper.TxWrapper)object).getName();
			} else {
				// Other nodes are passed through unchanged, so the default renderer shows the text
				// of their user object, such as the group labels and the Add DPH entry.
				object = value;
			}
			return super.getTreeCellRendererComponent(tree, object, selected, expanded, leaf, row, hasFocus);
		}

		public boolean isCellEditable(final EventObject anEvent) {
			return false;
		}

		public boolean shouldSelectCell(final EventObject anEvent) {
			return true;
		}

		public Object getCellEditorValue() {
			return null;
		}

		public boolean stopCellEditing() {
			return false;
		}

		public void cancelCellEditing() {
		}

		public void addCellEditorListener(CellEditorListener l) {
		}

		public void removeCellEditorListener(CellEditorListener l) {
		}
	}

	/**
	 * The old editor is closed first, so its pending text is saved before it is replaced; a null
	 * editor leaves the pane empty.
	 */
	private void setEditor(final JComponent newEditor, final Action newAction) {
		closeEditor();
		if (newEditor != null) {
			editorContainer.add(newEditor);
		}
		editor = newEditor;
		closeAction = newAction;
	}

	/**
	 * The action receives the editor as event source. Neither field is cleared here, so after this
	 * call editor and closeAction still point at the old editor; the Save handler depends on this
	 * to add the editor back after a failed save.
	 */
	private void closeEditor() {
		if (closeAction != null) {
			closeAction.actionPerformed(new ActionEvent(editor, 0, null));
		}
		if (editor != null) {
			editorContainer.remove(editor);
		}
	}

	public QuickVsMarEditor(final Project project, final File marFile) throws LisaException {
		this.project = project;
		this.marFile = marFile;
		this.service = ModuleUtils.getModuleHelper(VSEHelper.class).getLocalBundleServiceWrapper(project);
		this.builder = service.createBuilder(marFile);
		// The flag lets the finally block dispose the builder only when setup throws, without
		// catching the exception, which still reaches the caller.
		boolean setupDone = false;
		try {
			setup();
			setupDone = true;
		} finally {
			if (!setupDone) {
				builder.dispose();
			}
		}
	}

	private void setTphEditor(final DefaultMutableTreeNode node, final LocalBundleServiceWrapper.TphWrapper wrapper) {
		final VSProtocolJSON tph = wrapper.getVsProtocolJson();
		final String json = tph.getJSON().toString();
		final JSONEditor editor = new JSONEditor();
		editor.setText(json);
		setEditor(editor, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final String json = editor.getText();
				try {
					// The text is written only when the editor closes, that is when another node
					// is selected or Save is pressed; typing alone changes nothing.
					wrapper.saveTph(json);
				} catch (LisaException e1) {
					editorSaveFailed = true;
					LisaGuiPanel.errorMsg(null, "Error", e1.getMessage(), e1);
				}
			}
		});
	}

	private void setDphEditor(final DefaultMutableTreeNode node, final LocalBundleServiceWrapper.DphWrapper wrapper) {
		final VSProtocolJSON dph = wrapper.getVsProtocolJSON();
		final String json = dph.getJSON().toString();
		final JSONEditor editor = new JSONEditor();
		editor.setText(json);
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(editor, BorderLayout.CENTER);
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton deleteButton = new JButton("Delete DPH");
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
				final LocalBundleServiceWrapper.TphWrapper tphWrapper = wrapper.getTphWrapper();
				// After the delete, the parent Data Protocols node is rebuilt from the TPH's
				// current DPH list, and this rebuild adds a fresh Add DPH entry.
				wrapper.deleteDph();
				final DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
				parent.removeAllChildren();
				addDphsToModel(tphWrapper, parent);
				vseTreeModel.nodeStructureChanged(parent);
				// Clearing the action first stops setEditor's closeEditor call from saving the
				// JSON of the DPH that was just deleted.
				closeAction = null;
				setEditor(null, null);
				} catch (LisaException e1) {
					LisaGuiPanel.errorMsg(null, "Error", e1.getMessage(), e1);
				}
			}
		});
		buttonPanel.add(deleteButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		setEditor(panel, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final String json = editor.getText();
				try {
					wrapper.saveDph(json);
				} catch (LisaException e1) {
					editorSaveFailed = true;
					LisaGuiPanel.errorMsg(null, "Error", e1.getMessage(), e1);
				}
			}
		});
	}

	/**
	 * dphId is read after showDialogBox returns. It is null after Cancel, when the window is
	 * closed, or when nothing was selected, and then the builder and the tree stay unchanged.
	 */
	private void addDph(final LocalBundleServiceWrapper.TphWrapper tphWrapper, final DefaultMutableTreeNode dphsNode) {
		try {
			final AddDphDialog dialog = new AddDphDialog();
			SwingMisc.showDialogBox(dialog);
			final String dphId = dialog.dphId;
			if (dphId != null) {
				builder.addDph(0, dphId);
				// The group is cleared and refilled, not appended to, so the list matches the
				// TPH's DPHs and Add DPH stays last.
				dphsNode.removeAllChildren();
				addDphsToModel(tphWrapper, dphsNode);
				vseTreeModel.nodeStructureChanged(dphsNode);
			}
		} catch (LisaException e) {
			LisaGuiPanel.errorMsg(null, "Error", e.getMessage(), e);
		}
	}

	/**
	 * Lets the user pick one data protocol from the service's map; Add stores the chosen id and
	 * closes, and Cancel closes with dphId still null.
	 */
	private class AddDphDialog extends JDialog {
		private String dphId;

		public AddDphDialog() {
			final Container contentPane = getContentPane();
			final MutableGridPanel grid = new MutableGridPanel(0, 0);
			final List<LocalBundleServiceWrapper.SimpleProtocolInfo> dataProtocolList = new ArrayList<LocalBundleServiceWrapper.SimpleProtocolInfo>(service.getDataProtocolMap().values());
			// The choices follow the iteration order of the map's values.
			final JComboBox dphCombo = new JComboBox<LocalBundleServiceWrapper.SimpleProtocolInfo>(dataProtocolList.toArray(new LocalBundleServiceWrapper.SimpleProtocolInfo[dataProtocolList.size()]));
			dphCombo.setRenderer(new BasicComboBoxRenderer() {
				public Component getListCellRendererComponent(JList list, Object item, int index, boolean isSelected, boolean cellHasFocus) {
					final LocalBundleServiceWrapper.SimpleProtocolInfo value = (LocalBundleServiceWrapper.SimpleProtocolInfo)item;
					// The list shows the protocol's name, and its description becomes the tooltip.
					final JLabel label = (JLabel)super.getListCellRendererComponent(list, value.getName(), index, isSelected, cellHasFocus);
					AssetEditorUtils.setToolTip(label, value.getDescription());
					return label;
				}
			});
			ComboUtils.setupCombo(dphCombo);
			dphCombo.setEditable(false);
			grid.add("DPH: ", dphCombo);
			grid.addSeparator();
			okayButton = new JButton("Add");
			okayButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final LocalBundleServiceWrapper.SimpleProtocolInfo dphInfo = (LocalBundleServiceWrapper.SimpleProtocolInfo)dphCombo.getSelectedItem();
					// An empty protocol map leaves no selection, and nothing is added then.
					dphId = dphInfo == null ? null : dphInfo.getId();
					dispose();
				}
			});
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			final JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(okayButton);
			buttonPanel.add(cancelButton);
			grid.addFullWidthComponent(buttonPanel);
			contentPane.add(grid.getPanel());
		}
	}

	/**
	 * Read-only view of a recorded transaction: one Request tab with body, attributes and
	 * metadata, then one Response tab per response in list order. It passes no close action, so
	 * leaving this view saves nothing.
	 */
	private void setTxEditor(final DefaultMutableTreeNode node, final LocalBundleServiceWrapper.TxWrapper wrapper) {
		final VSTransaction tx = wrapper.getTx();
		final JTabbedPane tabs = new JTabbedPane();
		final LisaTextArea requestArea = new LisaTextArea(40, 30);
		final VSRequest request = tx.getRequest();
		requestArea.setText(request.getBodyAsString());
		requestArea.setEditable(false);
		final JTabbedPane requestTabs = new JTabbedPane();
		requestTabs.add("Body", requestArea);
		requestTabs.add("Attributes", makePropEditor(request.getAttributes()));
		requestTabs.add("Meta Data", makePropEditor(request.getMetaData()));
		tabs.add("Request", requestTabs);
		for (VSResponse response : tx.getResponses()) {
			final LisaTextArea responseArea = new LisaTextArea(40, 30);
			responseArea.setText(response.getBodyAsString());
			responseArea.setEditable(false);
			final JTabbedPane responseTabs = new JTabbedPane();
			responseTabs.add("Body", responseArea);
			responseTabs.add("Meta Data", makePropEditor(response.getMetaData()));
			tabs.add("Response", responseTabs);
		}
		setEditor(tabs, null);
	}

	/**
	 * A null map gives an empty table instead of failing.
	 */
	private static ParametersJTablePanel makePropEditor(final Map<String, Object> arguments) {
		final ParameterList pl = new ParameterList();
		if (arguments != null) {
			pl.addAll(arguments);
		}
		return new ParametersJTablePanel(pl, true, false);
	}

	/**
	 * Builds root, then one group per TPH named by its type name, whose children are in this
	 * order: the TPH node at index 0, Transactions, and Data Protocols. The Add DPH handler in
	 * setup finds the TPH by that index 0.
	 */
	private DefaultTreeModel getVseTreeModel() throws LisaException {
		final List<LocalBundleServiceWrapper.TphWrapper> tphList = builder.geTphs();
		final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Transport Protocols", true);
		for (LocalBundleServiceWrapper.TphWrapper tphWrapper : tphList) {
			final DefaultMutableTreeNode tphTreeNode = new DefaultMutableTreeNode(tphWrapper.getTypeName(), true);
			rootNode.add(tphTreeNode);
			// Wrapper nodes are created with allowsChildren false and groups with true; because
			// the model asks allowsChildren, wrappers show as leaves and groups as folders even
			// when empty.
			final DefaultMutableTreeNode tphNode = new DefaultMutableTreeNode(tphWrapper, false);
			tphTreeNode.add(tphNode);
			final DefaultMutableTreeNode txsNode = new DefaultMutableTreeNode("Transactions", true);
			tphTreeNode.add(txsNode);
			final List<LocalBundleServiceWrapper.TxWrapper> txList = tphWrapper.getTransactions();
			for (LocalBundleServiceWrapper.TxWrapper txWrapper: txList) {
				final DefaultMutableTreeNode txNode = new DefaultMutableTreeNode(txWrapper, false);
				txsNode.add(txNode);
			}
			final DefaultMutableTreeNode dphsNode = new DefaultMutableTreeNode("Data Protocols", true);
			tphTreeNode.add(dphsNode);
			addDphsToModel(tphWrapper, dphsNode);
		}
		return new DefaultTreeModel(rootNode, true);
	}

	/**
	 * One node is added per DPH and Add DPH is appended last; the node's existing children are
	 * kept, so rebuilding callers clear it first.
	 */
	private void addDphsToModel(final LocalBundleServiceWrapper.TphWrapper tphWrapper, final DefaultMutableTreeNode dphsNode) throws LisaException {
		final List<LocalBundleServiceWrapper.DphWrapper> dphList = tphWrapper.getDphs();
		for (LocalBundleServiceWrapper.DphWrapper dphWrapper: dphList) {
			final DefaultMutableTreeNode dphNode = new DefaultMutableTreeNode(dphWrapper, false);
			dphsNode.add(dphNode);
		}
		dphsNode.add(new DefaultMutableTreeNode(ADD_DPH, false));
	}

	private void setup() throws LisaException {
		this.vseTreeModel = getVseTreeModel();
		final ITKOTree tree = new ITKOTree(vseTreeModel);
		TreeEditor treeEditor = new TreeEditor();
		tree.setCellRenderer(treeEditor);
		tree.setCellEditor(treeEditor);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// selection is cleared when the selected node is removed from the tree
				if (e.getNewLeadSelectionPath() == null) {
					return;
				}
				// The chosen branch depends on the user object type, and for wrappers the matching
				// editor replaces the current one.
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
				final Object object = node.getUserObject();
				if (object instanceof LocalBundleServiceWrapper.TphWrapper) {
					setTphEditor(node, (LocalBundleServiceWrapper.TphWrapper)object);
				} else if (object instanceof LocalBundleServiceWrapper.DphWrapper) {
					setDphEditor(node, (LocalBundleServiceWrapper.DphWrapper)object);
				} else if (object instanceof LocalBundleServiceWrapper.TxWrapper) {
					setTxEditor(node, (LocalBundleServiceWrapper.TxWrapper)object);
				} else if (ADD_DPH.equals(object)) {
					final DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
					// Add DPH sits under Data Protocols, whose parent is the TPH group, and child
					// 0 of that group holds the TPH wrapper. Selecting Add DPH keeps the current
					// editor. After Cancel the selection stays on it, and since the listener fires
					// only on a change, another node must be selected before Add DPH can be used
					// again.
					final LocalBundleServiceWrapper.TphWrapper tphWrapper = (LocalBundleServiceWrapper.TphWrapper)((DefaultMutableTreeNode)((DefaultMutableTreeNode)parent.getParent()).getChildAt(0)).getUserObject();
					addDph(tphWrapper, parent);
				}
			}
		});
		final ScrollPane treeScroll = new ScrollPane();
		treeScroll.add(tree);
		final ScrollPane editorContainerScroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		editorContainer = editorContainerScroll;
		treeScroll.setPreferredSize(new Dimension(300, 500));
		editorContainerScroll.setPreferredSize(new Dimension(500, 500));
		final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, editorContainerScroll);
		okayButton = new JButton("Save");
		okayButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The flag is reset before closeEditor runs the close action. If that save
					// failed, the editor is added back and the pane revalidated so the user can
					// correct the text, and the dialog stays open.
					editorSaveFailed = false;
					closeEditor();
					if (editorSaveFailed) {
						editorContainer.add(editor);
						editorContainer.validate();
						return;
					}
					// The archive is written only after the open editor's save succeeded, and
					// dispose then releases the builder.
					buildVs();
					dispose();
				} catch (LisaException e1) {
					LisaGuiPanel.errorMsg(null, "Error", e1.getMessage(), e1);
				}
			}
		});
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okayButton);
		buttonPanel.add(cancelButton);
		final JComponent content = (JComponent)getContentPane();
		content.setLayout(new BorderLayout());
		content.add(splitPane, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		// Enter and Escape act as the Save and Cancel buttons.
		ITKODialog.assignEnterEscButtons(content, okayButton, cancelButton);
	}

	/**
	 * The builder's current archive bytes are wrapped in a ModelArchive and written over the file
	 * that was opened, replacing its contents.
	 */
	private void buildVs() throws LisaException {
		byte[] mar = builder.getMar(false);
		new ModelArchive(mar).writeModelArchive(marFile);
	}

	/**
	 * Both Save and Cancel reach this method, so the builder session is released however the
	 * dialog closes through them.
	 */
	@Override
	public void dispose() {
		builder.dispose();
		super.dispose();
	}
}
