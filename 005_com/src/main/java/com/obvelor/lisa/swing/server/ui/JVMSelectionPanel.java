/*
 * Shows a combo box of JVM configurations kept in persistent preferences, and a "Configure..."
 * button that opens a modal editor for that list. The list is stored under numbered keys (suffix
 * _0, _1, ...) and is read back up to the first missing number. On load, entries with the same
 * executable path are merged and the platform default is added if missing. Choosing an item in the
 * combo saves it as the last selected configuration. When the editor's Save succeeds, the whole
 * list is written back and the combo model reloads from preferences.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.exceptions.JVMConfigurationException;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.swing.server.utils.JVMConfiguration;
import com.obvelor.lisa.swing.server.utils.SwingTestListEditor;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JVMSelectionPanel extends JPanel {
	/** Logger */
	private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.server.ui.JVMSelectionPanel");
	/**
	 * Preference keys are built from the class name. Each list entry is stored under
	 * JVM_CONFIGURATION_PREFERENCES_KEY plus "_" and its index.
	 */
	private static final String JVM_SELECTION_PANEL_KEY = JVMSelectionPanel.class.getName();
	private static final String JVM_CONFIGURATION_PREFERENCES_KEY = JVM_SELECTION_PANEL_KEY + ".jvmConfiguration";
	private static final String LAST_SELECTED_JVM_CONFIGURATION = JVM_SELECTION_PANEL_KEY + ".lastSelectedJVMConfiguration";
	
	/**
	 * Its model is always a JVMSelectionComboBoxModel; other methods cast getModel() to that type.
	 */
	private JComboBox comboBox;
	/**
	 * Kept in a field so setSelectedJVMConfiguration can detach it while it changes the selection
	 * in code, and reattach it afterwards.
	 */
	private ActionListener saveLastSelectedConfigurationListener;
	
	/**
	 * Lays out one row: label, strut, combo, strut, button. Building the combo model loads the
	 * configuration list from preferences right away.
	 */
	public JVMSelectionPanel(Window owner, TestExec testExec) {
		super();
		this.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		
		JLabel label = new JLabel("Use JVM:");
		this.add(label, constraints);

		this.add(Box.createHorizontalStrut(5), constraints);
		
		comboBox = new JComboBox(new JVMSelectionComboBoxModel());
		saveLastSelectedConfigurationListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLastSelectedJVMConfiguration();
			}
		};
		comboBox.addActionListener(saveLastSelectedConfigurationListener);
		
		// Only the combo gets weight, so it takes all extra width. The weights are reset to 0 so
		// the struts and button keep their preferred size.
		constraints.weightx = 1;
		constraints.weighty = 1;
		this.add(comboBox, constraints);

		constraints.weightx = 0;
		constraints.weighty = 0;
		this.add(Box.createHorizontalStrut(5), constraints);
		
		ConfigureJVMAction configureJVMAction = new ConfigureJVMAction(owner, this, testExec);
		JButton configureButton = new JButton(configureJVMAction);
		
		constraints.weightx = 0;
		constraints.weighty = 0;
		// REMAINDER makes the button the last cell of the row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		
		this.add(configureButton, constraints);
	}

	/**
	 * Skips null, which getSelectedItem returns when the model is empty.
	 */
	private void saveLastSelectedJVMConfiguration() {
		JVMConfiguration lastSelected = getSelectedJVMConfiguration();
		if (lastSelected != null)
			LisaPrefs.setPersistentPref(LAST_SELECTED_JVM_CONFIGURATION, lastSelected);
	}
	
	public JVMConfiguration getSelectedJVMConfiguration() {
		return (JVMConfiguration) comboBox.getSelectedItem();
	}
	
	/**
	 * A null argument falls back to the last selected preference, then to the platform default. If
	 * the platform default fails, the error is logged and the selection is left unchanged. A
	 * configuration whose executable path is not yet listed is appended, the whole list is saved,
	 * and the model is rebuilt.
	 */
	public void setSelectedJVMConfiguration(JVMConfiguration configuration) {
		if (configuration == null) {
			try {
				configuration = getDefaultJVMConfiguration();
			} catch (JVMConfigurationException e) {
				logger.error("Couldn't get default JVM configuration.", e);
				return;
			}
		}
		
		JVMSelectionComboBoxModel model = (JVMSelectionComboBoxModel) comboBox.getModel();
		
		List jvmConfigurationList = model.getJVMConfigurationList();
		if (!JVMSelectionPanel.configurationListContainsJvmExecPath(jvmConfigurationList, configuration)) {
			jvmConfigurationList.add(configuration);
			saveJVMConfigurationList(jvmConfigurationList);
			model.reinitialize();
		}
		
		// The listener is detached so this selection made in code does not overwrite the last
		// selected preference.
		comboBox.removeActionListener(saveLastSelectedConfigurationListener);
		model.setSelectedItem(configuration);
		comboBox.addActionListener(saveLastSelectedConfigurationListener);
	}
	
	/**
	 * Reads keys _0, _1, ... and stops at the first missing one, so an entry after a gap is never
	 * read. An entry whose path is already listed is dropped. For example, _0=A(/usr/bin/java),
	 * _1=B(/usr/bin/java), _2 missing gives [A]; the default is then added only if its path
	 * differs.
	 */
	private static List loadJVMConfigurationList() {
		List jvmConfigurationList = new ArrayList();
		
		JVMConfiguration configuration;
		int i = 0;
		
		do {
			configuration = (JVMConfiguration) LisaPrefs.getPersistentPref(JVM_CONFIGURATION_PREFERENCES_KEY + "_" + i);
			if (configuration != null && !configurationListContainsJvmExecPath(jvmConfigurationList, configuration))
				jvmConfigurationList.add(configuration);
			// The index advances even for a dropped duplicate, so the scan goes on past it until
			// the first missing key.
			i++;
		} while (configuration != null);
		
		try {
			JVMConfiguration defaultConfiguration = JVMConfiguration.getDefaultJVMConfiguration();
			if (!configurationListContainsJvmExecPath(jvmConfigurationList, defaultConfiguration))
				jvmConfigurationList.add(defaultConfiguration);
		} catch (JVMConfigurationException e) {
			logger.error("Couldn't get default JVM configuration.", e);
		}
		
		return jvmConfigurationList;
	}
	
	/**
	 * The last selected preference wins over the platform default. Only the platform-default call
	 * can throw.
	 */
	private static JVMConfiguration getDefaultJVMConfiguration() throws JVMConfigurationException {
		JVMConfiguration jvmConfiguration = (JVMConfiguration) LisaPrefs.getPersistentPref(LAST_SELECTED_JVM_CONFIGURATION);
		if (jvmConfiguration != null)
			return jvmConfiguration;
		return JVMConfiguration.getDefaultJVMConfiguration();
	}

	/**
	 * Matching is by executable path alone; names play no part.
	 */
	private static boolean configurationListContainsJvmExecPath(List jvmConfigurationList, JVMConfiguration defaultConfiguration) {
		return findJvmExecPathConfigurationFromList(jvmConfigurationList, defaultConfiguration) != null;
	}

	/**
	 * Linear scan that returns the first entry whose path matches, or null when none does.
	 */
	private static JVMConfiguration findJvmExecPathConfigurationFromList(List jvmConfigurationList, JVMConfiguration defaultConfiguration) {
		for (int j = 0; j < jvmConfigurationList.size(); j++) {
			JVMConfiguration jvmConfiguration = (JVMConfiguration) jvmConfigurationList.get(j);
			if (Utils.equals(jvmConfiguration.getJVMExePath(), defaultConfiguration.getJVMExePath()))
				return jvmConfiguration;
		}
		return null;
	}
	
	/**
	 * Removes every consecutive numbered key before writing the new list from index 0. Without the
	 * removal, a shorter list would leave stale entries behind. For example, with 3 old entries
	 * and 2 new ones, _2 is removed and not rewritten, so the loader stops at _2.
	 */
	private static void saveJVMConfigurationList(List jvmConfigurationList) {
		JVMConfiguration configuration;
		int i = 0;
		// yank out all the old ones
		do {
			configuration = (JVMConfiguration) LisaPrefs.getPersistentPref(JVM_CONFIGURATION_PREFERENCES_KEY + "_" + i);
			if (configuration != null) {
				LisaPrefs.removePersistentPref(JVM_CONFIGURATION_PREFERENCES_KEY + "_" + i);
			}
			i++;
		} while (configuration != null);
		
		// save out the new ones
		for (i = 0; i < jvmConfigurationList.size(); i++) {
			configuration = (JVMConfiguration) jvmConfigurationList.get(i);
			LisaPrefs.setPersistentPref(JVM_CONFIGURATION_PREFERENCES_KEY + "_" + i, configuration);
		}
	}
	
	/**
	 * Holds the loaded list as well as the combo elements, so the enclosing panel can append to
	 * the list through getJVMConfigurationList.
	 */
	private static class JVMSelectionComboBoxModel extends DefaultComboBoxModel {
		private List jvmConfigurationList;
		
		public JVMSelectionComboBoxModel() {
			super();
			initialize();
		}
		
		/**
		 * Keeps the selection across a reload by matching executable paths against the freshly
		 * loaded list. If nothing matches, it selects the first entry.
		 */
		public void reinitialize() {
			JVMConfiguration selectedConfiguration = (JVMConfiguration) getSelectedItem();
			// Clearing first stops initialize from adding a second copy of every element.
			removeAllElements();
			initialize();
			
			JVMConfiguration jvmExecPathConfigurationFromList = findJvmExecPathConfigurationFromList(jvmConfigurationList, selectedConfiguration);
			if (jvmExecPathConfigurationFromList != null) {
				setSelectedItem(jvmExecPathConfigurationFromList);
			} else {
				setSelectedItem(jvmConfigurationList.get(0));
			}
		}
		
		/**
		 * Replaces the list field with a newly loaded list. A list obtained from an earlier
		 * getJVMConfigurationList call no longer backs the model after this.
		 */
		private void initialize() {
			jvmConfigurationList = JVMSelectionPanel.loadJVMConfigurationList();
			Iterator iter = jvmConfigurationList.iterator();
			while (iter.hasNext()) {
				addElement(iter.next());
			}
		}
		
		/**
		 * Exposed so that JVMSelectionPanel is free to modify the items in the list.
		 */
		public List getJVMConfigurationList() {
			return jvmConfigurationList;
		}
	}
	
	/**
	 * Builds the dialog and editor panel on first use and reuses them on later clicks.
	 */
	private static class ConfigureJVMAction extends AbstractAction {
		private static final Dimension MINIMUM_SIZE = new Dimension(600, 250);

		private Window owner;
		private AutoSizeJDialog configureJVMDialog;
		private ConfigureJVMPanel configureJVMPanel;
		private JVMSelectionPanel selectionPanel;
		private TestExec testExec;
		
		public ConfigureJVMAction(Window owner, JVMSelectionPanel selectionPanel, TestExec testExec) {
			super("Configure...");
			this.owner = owner;
			this.selectionPanel = selectionPanel;
			this.testExec = testExec;
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
			// The dialog constructor is chosen by owner type so the dialog is owned by the parent
			// window. Any other Window type gets an ownerless dialog that is then made modal. All
			// three dialogs are modal, so setVisible(true) below blocks until the dialog is
			// hidden.
			if (configureJVMDialog == null) {
				if (owner instanceof Frame)
					configureJVMDialog = new ConfigureJVMDialog((Frame) owner, true);
				else if (owner instanceof Dialog)
					configureJVMDialog = new ConfigureJVMDialog((Dialog) owner, true);
				else {
					configureJVMDialog = new ConfigureJVMDialog();
					configureJVMDialog.setModal(true);
				}
				
				configureJVMDialog.setTitle("Configure JVMs");
				configureJVMDialog.setMinimumSize(MINIMUM_SIZE);
				configureJVMDialog.setSize(MINIMUM_SIZE);
				Utils.centerWindow(owner, configureJVMDialog);
			}
			
			// The first open creates the panel, which loads the list itself. Later opens reload
			// from preferences, so unsaved edits from a cancelled session are dropped.
			if (configureJVMPanel == null) {
				configureJVMPanel = new ConfigureJVMPanel(testExec);
				configureJVMDialog.getContentPane().add(configureJVMPanel);
			} else {
				configureJVMPanel.reloadList();
			}

			// Reset before showing; only the Save handler sets the flag to true.
			configureJVMPanel.setSaved(false);
			configureJVMPanel.setSelectedJVMConfiguration(selectionPanel.getSelectedJVMConfiguration());
			configureJVMDialog.setVisible(true);

			// Runs after the modal dialog closes. The reload picks up the saved list, and the
			// editor's current entry becomes the combo selection. The last selected preference is
			// written explicitly because setSelectedJVMConfiguration suppresses the listener that
			// would normally save it.
			if (configureJVMPanel.isSaved()) {
				JVMSelectionComboBoxModel model = (JVMSelectionComboBoxModel) selectionPanel.comboBox.getModel();
				model.reinitialize();
				selectionPanel.setSelectedJVMConfiguration(configureJVMPanel.getSelectedJVMConfiguration());
				selectionPanel.saveLastSelectedJVMConfiguration();
			}
			// The dialog object is kept after dispose and is shown again on the next click.
			configureJVMDialog.dispose();
		}
		
		/**
		 * Every constructor binds Escape to hide the dialog. Hiding this way leaves isSaved false,
		 * so nothing is applied.
		 */
		private static class ConfigureJVMDialog extends AutoSizeJDialog {
			public ConfigureJVMDialog(Frame owner, boolean modal) throws HeadlessException {
				super(owner, modal);
				Utils.registerEscapeKeyAction(this, "CloseConfigureJVMDialog", new CloseDialogAction());
			}

			public ConfigureJVMDialog(Dialog owner, boolean modal) throws HeadlessException {
				super(owner, modal);
				Utils.registerEscapeKeyAction(this, "CloseConfigureJVMDialog", new CloseDialogAction());
			}

			public ConfigureJVMDialog() throws HeadlessException {
				Utils.registerEscapeKeyAction(this, "CloseConfigureJVMDialog", new CloseDialogAction());
			}
			
			// private inner class to serve as a bridge..
			private class CloseDialogAction extends AbstractAction {
				/**
				 * Calls the enclosing dialog's setVisible. Hiding it ends the modal wait in
				 * ConfigureJVMAction.actionPerformed.
				 */
				public void actionPerformed(ActionEvent event) {
					setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Edits the list: entries on the left and name/path fields on the right. The list editor calls
	 * back through the ListEditorHandler methods. The DocumentListener mirrors typing in the name
	 * field into the current entry.
	 */
	private static class ConfigureJVMPanel extends JPanel implements ListEditorHandler, DocumentListener {
		private static final String CONFIGURE_JVM_PANEL_KEY = ConfigureJVMPanel.class.getName();
		/**
		 * Preference keys under which the two PrefillCombo fields are created.
		 */
		private static final String JVM_NAME_PREFERENCES_KEY = CONFIGURE_JVM_PANEL_KEY + ".jvmName";
		private static final String JVM_PATH_PREFERENCES_KEY = CONFIGURE_JVM_PANEL_KEY + ".jvmPath";

		private PrefillCombo nameTextField;
		private PrefillCombo pathTextField;
		private JButton fileChooserButton;

		/**
		 * Passed to jvmListEditor by reloadList; this is the list that Save writes to preferences.
		 */
		private List jvmConfigurationList = new ArrayList();
		private ListEditor jvmListEditor;
		
		private TestExec testExec;
		
		/**
		 * Read by ConfigureJVMAction after the modal dialog closes.
		 */
		private boolean isSaved = false;
		
		public ConfigureJVMPanel(TestExec testExec) {
			this.testExec = testExec;
			initialize();
		}
		
		public boolean isSaved() {
			return isSaved;
		}
		
		public void setSaved(boolean saved) {
			isSaved = saved;
		}
		
		/**
		 * removeAll makes a repeated call rebuild the layout instead of stacking duplicate
		 * components. The call ends with reloadList so the editor starts filled.
		 */
		private void initialize() {
			this.removeAll();
			
			this.setLayout(new BorderLayout());
			
			this.setBorder(Borders.createGroupBox("", 0, 0, 0, 0));
			
			JPanel editorPanel = new JPanel(new BorderLayout());
			
			JPanel titlePanel = ClientUtils.getTitlePanel("JVM Configuration");
			
			JPanel editorContentPanel = new JPanel(new GridBagLayout());
			editorContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridwidth = GridBagConstraints.REMAINDER;

			jvmListEditor = new SwingTestListEditor(this, "Java Virtual Machines", editorContentPanel);
			
			JLabel nameLabel = new JLabel("JVM name:");
			editorContentPanel.add(nameLabel, constraints);
			nameTextField = new PrefillCombo(JVM_NAME_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
			// Only the name field has this listener. Path text reaches the entry when the name is
			// edited (updateListEntry reads it too) or through saveFromEditor.
			nameTextField.addDocumentListener(this);
			editorContentPanel.add(nameTextField.getComponent(), constraints);
			
			editorContentPanel.add(Box.createVerticalStrut(7), constraints);

			JLabel pathLabel = new JLabel("Path to JVM Executable:");
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			editorContentPanel.add(pathLabel, constraints);
			pathTextField = new PrefillCombo(JVM_PATH_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
			// Width 1 with weight lets the path field stretch while the chooser button sits to its
			// right on the same row.
			constraints.gridwidth = 1;
			constraints.weightx = 1;
			constraints.weighty = 1;
			editorContentPanel.add(pathTextField.getComponent(), constraints);
			fileChooserButton = new JButton(new ConfigureJVMExecutablePathAction(this));
			fileChooserButton.setMargin(new Insets(0,2,0,2));
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			constraints.weighty = 0;
			editorContentPanel.add(fileChooserButton, constraints);
			constraints.weightx = 1;
			constraints.weighty = 1;
			// The final strut fills both directions with weight, so it takes the leftover space
			// below the fields.
			constraints.fill = GridBagConstraints.BOTH;
			
			editorContentPanel.add(Box.createVerticalStrut(7), constraints);
			
			editorPanel.add(titlePanel, BorderLayout.NORTH);
			editorPanel.add(editorContentPanel, BorderLayout.CENTER);
			
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			
			JButton saveButton = new JButton(new AbstractAction("Save") {
				public void actionPerformed(ActionEvent actionEvent) {
					// Writes preferences, sets the flag and hides the dialog only when the list
					// editor's save returns true; otherwise the dialog stays open.
					if (jvmListEditor.save()) {
						saveJVMConfigurationList(jvmConfigurationList);
						isSaved = true;
						closeDialog();
					}
				}
			});
			saveButton.setMnemonic(KeyEvent.VK_S);
			buttonPanel.add(saveButton);
			
			JButton cancelButton = new JButton(new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent actionEvent) {
					// Hides the dialog without writing anything. The edited in-memory list is
					// replaced by reloadList on the next open.
					closeDialog();
				}
			});
			buttonPanel.add(cancelButton);
			
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jvmListEditor, editorPanel);
			this.add(splitPane, BorderLayout.CENTER);
			splitPane.setOneTouchExpandable(true);
			// The list side gets a quarter of any extra width; the divider starts 150 pixels from
			// the left.
			splitPane.setResizeWeight(.25);
			splitPane.setDividerLocation(150);
			
			this.add(buttonPanel, BorderLayout.SOUTH);
			
			reloadList();
		}

		public void insertUpdate(DocumentEvent e) {
			updateListEntry(e);
		}

		public void removeUpdate(DocumentEvent e) {
			updateListEntry(e);
		}

		public void changedUpdate(DocumentEvent e) {
			updateListEntry(e);
		}
		
		/**
		 * Copies the whole document text (offset 0 to its length) into the current entry's name,
		 * and the path field into its path. It then redisplays the list so the entry's label
		 * updates as the user types.
		 */
		private void updateListEntry(DocumentEvent event) {
			try {
				JVMConfiguration configuration = (JVMConfiguration) jvmListEditor.getCurrElement();
				configuration.setName(event.getDocument().getText(0, event.getDocument().getLength()));
				configuration.setJVMExePath(pathTextField.getText());
				jvmListEditor.display();
			} catch (BadLocationException ignore) {
			}
		}

		/**
		 * Hides the window that holds this panel, which returns control to the code after the
		 * modal setVisible call.
		 */
		private void closeDialog() {
			Window window = SwingUtilities.getWindowAncestor(this);
			window.setVisible(false);
		}
		
		public JVMConfiguration getSelectedJVMConfiguration() {
			return (JVMConfiguration) jvmListEditor.getCurrElement();
		}
		
		public void setSelectedJVMConfiguration(JVMConfiguration jvmConfiguration) {
			jvmListEditor.setCurrentElement(jvmConfiguration);
		}
		
		public void setJVMExecutablePath(String jvmExecutablePath) {
			pathTextField.setText(jvmExecutablePath);
		}
		
		public void reloadList() {
			jvmConfigurationList = JVMSelectionPanel.loadJVMConfigurationList();
			jvmListEditor.setList(jvmConfigurationList);
		}
		
		/**
		 * When the list editor has no current entry, the last element of the list is made current
		 * first. The listener is reattached in finally so an exception cannot leave it detached.
		 * Default configurations are shown read-only: both fields and the chooser button are
		 * disabled.
		 */
		public void displayInEditor(Object object) {
			if (jvmListEditor.getCurrElement() == null) {
				jvmListEditor.setCurrentElement(jvmConfigurationList.get(jvmConfigurationList.size() - 1));
			}
			
			JVMConfiguration configuration = (JVMConfiguration) object;
			
			try {
				nameTextField.removeDocumentListener(this);	// remove to avoid infinite loop
				nameTextField.setText(configuration.getName());
			} catch (IllegalArgumentException e) {
				// this is a hack for an apparent bug in 1.4.2 - this should be fixed in 1.5
				logger.debug("caught exception while setting name text- apparent jvm bug in 1.4.2, fixed in 1.5", e);
			} finally {
				nameTextField.addDocumentListener(this);
			}

			try {
				pathTextField.setText(configuration.getJVMExePath());
			} catch (IllegalArgumentException e) {
				// this is a hack for an apparent bug in 1.4.2 - this should be fixed in 1.5
				logger.debug("caught exception while setting path text - apparent jvm bug in 1.4.2, fixed in 1.5", e);
			}
			
			boolean isNotDefault = !configuration.isDefault();
			
			nameTextField.setEnabled(isNotDefault);
			pathTextField.setEnabled(isNotDefault);
			fileChooserButton.setEnabled(isNotDefault);
		}

		/**
		 * Returns null when valid, otherwise a message. It checks in order: non-empty name,
		 * non-empty path, no other entry (compared by identity) with the same raw path, then an
		 * existing regular file after testExec.parseInState expands the path. For example, a path
		 * equal to that of an entry named Default gives "This entry duplicates the Default
		 * entry.". The duplicate check compares the text before expansion.
		 */
		public String isEditorValid() {
			if (nameTextField.getText() == null || "".equals(nameTextField.getText()))
				return "A JVM name must be specified.";
			
			String pathText = pathTextField.getText();
			if (pathText == null || "".equals(pathText))
				return "A JVM executable path must be specified.";
			
			for (int i = 0; i < jvmConfigurationList.size(); i++) {
				JVMConfiguration config = (JVMConfiguration) jvmConfigurationList.get(i);
				if (config != jvmListEditor.getCurrElement() && Utils.equals(config.getJVMExePath(), pathText))
					return "This entry duplicates the " + config.getName() + " entry.";
			}
				
			// A missing TestExec is an error thrown, not a validation message.
			if (testExec == null)
				throw new RuntimeException("Current test state is not available.");
			
			pathText = testExec.parseInState(pathText);
			
			File executableFile = new File(pathText);
			if (!executableFile.exists() || !executableFile.isFile())
				return "A valid path to a JVM executable file must be specified: " + pathText + " isn't valid.";
			
			return null;
		}
		
		/**
		 * The list shows each entry by its toString.
		 */
		public String makeLE(Object object) {
			JVMConfiguration configuration = (JVMConfiguration) object;
			return configuration.toString();
		}

		/**
		 * New entries are named "Untitled" and have no path set, so isEditorValid rejects them
		 * until a path is given.
		 */
		public Object newOne() {
			JVMConfiguration configuration = new JVMConfiguration();
			configuration.setName("Untitled");
			return configuration;
		}
		
		public void saveFromEditor(Object object) {	
			JVMConfiguration configuration = (JVMConfiguration) object;
			configuration.setName(nameTextField.getText());
			configuration.setJVMExePath(pathTextField.getText());
		}
	}
		
	/**
	 * Backs the "..." button. The chooser is created once and reused, so it keeps its state
	 * between openings.
	 */
	private static class ConfigureJVMExecutablePathAction extends AbstractAction {
		private JFileChooser fileChooser;
		private ConfigureJVMPanel configureJVMPanel;
		
		public ConfigureJVMExecutablePathAction(ConfigureJVMPanel configureJVMPanel) {
			super("...");
			this.configureJVMPanel = configureJVMPanel;
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
			if (fileChooser == null) {
				fileChooser = new JFileChooser();
				fileChooser.setDialogTitle("Select the JVM executable path...");
				fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				fileChooser.setFileFilter(new FileFilter() {
					// Directories are always accepted so the user can browse. On OSX only files
					// named exactly "java" are listed, and on Windows any name ending in ".exe" in
					// any case. On other systems only directories appear.
					public boolean accept(File f) {
						// really just dealing with osx vs windows file lists only, for now.
						return (f != null && f.isDirectory()) ||
						    (f != null && (Utilities.isOSX() && f.getName().equals("java") ||
						    (Utilities.isWindows() && f.getName().toLowerCase().endsWith(".exe"))));
					}
	                 
					public String getDescription() {
						return "Executable Files";
					}
				});
			}
			
			JVMConfiguration configuration = configureJVMPanel.getSelectedJVMConfiguration();
			// Starts the chooser at the current entry's path when one is set.
			if (configuration != null && configuration.getJVMExePath() != null)
				fileChooser.setSelectedFile(new File(configuration.getJVMExePath()));
				
			int returnValue = fileChooser.showDialog(configureJVMPanel, "Select JVM Executable");
			// Only an approved choice changes the path field. That field has no document listener,
			// so the entry gets the new path on save or on the next name edit.
			if (returnValue == JFileChooser.APPROVE_OPTION)
				configureJVMPanel.setJVMExecutablePath(fileChooser.getSelectedFile().getPath());
		}
		
		/**
		 * Returns null before the chooser has been opened once; afterwards it returns the
		 * chooser's selected file.
		 */
		public File getJVMExecutablePath() {
			if (fileChooser == null)
				return null;
			
			return fileChooser.getSelectedFile();
		}
	}
}
