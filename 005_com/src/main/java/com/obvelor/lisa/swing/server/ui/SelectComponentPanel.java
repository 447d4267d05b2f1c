/*
 * Shows the component id that a test action targets in a read-only text field, next to three
 * buttons. New and Edit open the shared ComponentEditorDialog, blank or seeded with the current
 * id, and Select opens the shared ComponentBrowserDialog. Results from the editor dialog come back
 * through a ComponentAdapter: when the dialog is hidden, it copies the dialog's id into
 * setComponentId and then unregisters itself. A browser selection is handed to the
 * ComponentSwingTestActionEditor's setComponentId instead. setComponentId fires a "ComponentId"
 * property change and refreshes the text field and the Edit button only when the id really
 * changes.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.common.id.ComponentId;

import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 *
 * SelectComponentPanel
 * Description: This class represents a panel which displays
 * the target component to which a test action is applicable.
 */

public class SelectComponentPanel extends JPanel {

	private ComponentId componentId;
	private JTextField targetComponentValueTextField;
	private JButton targetComponentButton;
	private EditComponentIdAction editComponentIdAction;

	public SelectComponentPanel(ComponentSwingTestActionEditor editor) {

		super();
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createTitledBorder("Component"));

		GridBagConstraints constraints = new GridBagConstraints();
		// Five columns is only the preferred width; the HORIZONTAL fill and weightx 1 below
		// stretch the field across spare space. It is read-only because the id changes only
		// through the dialogs.
		targetComponentValueTextField = new JTextField(5);
        targetComponentValueTextField.setEditable(false);

		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 1;
		// The cells run as a 5-pixel gap, the text field, a 5-pixel gap, New, 3 pixels, Edit, 3
		// pixels and Select. A 5-pixel strut with REMAINDER ends the row, and a 5-pixel vertical
		// strut row follows.
		this.add(Box.createHorizontalStrut(5), constraints);

		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
		this.add(targetComponentValueTextField,constraints);

		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		this.add(Box.createHorizontalStrut(5), constraints);

		JButton newComponentIdButton = new JButton(new NewComponentIdAction());
		this.add(newComponentIdButton, constraints);
        this.add(Box.createHorizontalStrut(3), constraints);

		// The action is kept in a field so updateTargetComponent can enable it only while an id is
		// set.
		editComponentIdAction = new EditComponentIdAction();
		JButton editComponentIdButton = new JButton(editComponentIdAction);
		this.add(editComponentIdButton, constraints);
        this.add(Box.createHorizontalStrut(3), constraints);

        // Select works on the editor passed in, not on this panel.
        SelectComponentAction selectComponentAction = new SelectComponentAction(editor);
        targetComponentButton = new JButton(selectComponentAction);


		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
        this.add(targetComponentButton, constraints);
        constraints.gridwidth =GridBagConstraints.REMAINDER;
        this.add(Box.createHorizontalStrut(5), constraints);

		this.add(Box.createVerticalStrut(5), constraints);
	}

	public ComponentId getComponentId() {
		return componentId;
	 }

	 /**
	  * Three cases count as a change: null to an id, an id to null, or an id that does not equal
	  * the old one. Null to null and an equal id do nothing, so no event fires and the text field
	  * is not rewritten.
	  */
	 public void setComponentId(ComponentId componentId) {
		 ComponentId oldValue = this.componentId;
		 boolean propertyChanged = false;
		 if (componentId != null && oldValue == null) {
			 this.componentId = componentId;
			 propertyChanged = true;
		 } else if (componentId == null && oldValue != null) {
			 this.componentId = null;
			 propertyChanged = true;
		 } else if (componentId != null && !componentId.equals(oldValue)) {
			 this.componentId = componentId;
			 propertyChanged = true;
		 }

		 if (propertyChanged) {
			 // The event fires before the display update, so listeners already get the new id from
			 // getComponentId while the text field still shows the old text.
			 this.firePropertyChange("ComponentId", oldValue, componentId);
			 updateTargetComponent();
		 }
	 }

	 private void updateTargetComponent() {

		 // This text is used when the id is null; otherwise the id's toString fills both the text
		 // and the tooltip, so a clipped value can still be read.
		 String targetComponentValue = "None selected.";
		 if (this.getComponentId() != null) {
			 targetComponentValue = this.getComponentId().toString();
		 }
		 targetComponentValueTextField.setText(targetComponentValue);
		 targetComponentValueTextField.setToolTipText(targetComponentValue);
		 editComponentIdAction.setEnabled(getComponentId() != null);
	 }

	 /**
	  * The state is passed on to the text field and the Select button; the New and Edit actions
	  * keep their own state.
	  */
	 public void setEnabled(boolean enabled) {

		 super.setEnabled(enabled);
		 targetComponentValueTextField.setEnabled(enabled);
		 targetComponentButton.setEnabled(enabled);
	 }

	 /**
	  * This action causes the user interface for creating a new target component
	  * to be displayed.
	  */
	 private class NewComponentIdAction extends AbstractAction {

	 	 /**
	 	  * Each action creates one adapter and reuses it across clicks; the adapter removes itself
	 	  * each time the dialog is hidden.
	 	  */
	 	 private ComponentAdapter componentAdapter;

		 public NewComponentIdAction() {
		 	super("New...");
			componentAdapter = new SelectComponentPanelComponentAdapter();
		 }

		 public void actionPerformed(ActionEvent event) {
			 // Initialize the component editor dialog to a blank component Id
			 // object.
			 ComponentEditorDialog componentEditorDialog = ComponentEditorDialog.getInstance();
			 // The dialog is a shared instance, so it is reset to a blank id before each display.
			 componentEditorDialog.setComponentId(new ComponentId());
			 componentEditorDialog.addComponentListener(componentAdapter);

			 // Display the dialog.
			 componentEditorDialog.setVisible(true);
		 }
	 }

	 private class SelectComponentPanelComponentAdapter extends ComponentAdapter {
		 
		 /**
		  * A null id from the dialog leaves this panel's id unchanged. The adapter then removes
		  * itself, so later uses of the shared dialog do not write into this panel.
		  */
		 public void componentHidden(ComponentEvent event) {
			 ComponentEditorDialog componentEditorDialog = ComponentEditorDialog.getInstance();
			 if (componentEditorDialog.getComponentId() != null) {
	             SelectComponentPanel.this.setComponentId(componentEditorDialog.getComponentId());
			 }
			 componentEditorDialog.removeComponentListener(this);
		 }
	 }

	 /**
	  * This action causes the component editor dialog to be disaplyed and initialized
	  * with the current target component identifier.
	  */
	 private class EditComponentIdAction extends AbstractAction {
	 	
		 private ComponentAdapter componentAdapter;

	 	public EditComponentIdAction() {
		 	super("Edit...");
			componentAdapter = new SelectComponentPanelComponentAdapter();
			// This runs while the outer panel is still being built, so componentId is null here
			// and Edit starts disabled until setComponentId supplies an id.
			setEnabled(SelectComponentPanel.this.getComponentId() != null);
		}

		public void actionPerformed(ActionEvent event) {

			 // Initalize the component editor dialog to the current target component identifier.
            ComponentEditorDialog componentEditorDialog = ComponentEditorDialog.getInstance();
			// The dialog is seeded with the panel's current id, and the result returns through the
			// same hide-triggered adapter that New uses.
			componentEditorDialog.setComponentId(SelectComponentPanel.this.componentId);
			 componentEditorDialog.addComponentListener(componentAdapter);

			 // Display the dialog.
			 componentEditorDialog.setVisible(true);
		 }
	 }

	 /**
	  *
	  * SelectComponentAction
	  * Description: This action shows the component browser with
	  * the target component selected.
	  */

	 private static class SelectComponentAction extends AbstractAction implements ComponentSelectionListener {

		/**
		 * The class is static, so it holds no reference to the panel and works only through this
		 * editor.
		 */
		private ComponentSwingTestActionEditor editor;

		public SelectComponentAction(ComponentSwingTestActionEditor editor) {
			// The action gets the label "Select...", no icon, mnemonic S and a Ctrl+S accelerator.
			this(editor, "Select...", null, KeyEvent.VK_S, KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK) );
		}

		public SelectComponentAction(ComponentSwingTestActionEditor editor, String name, Icon icon, int mnemonic, KeyStroke accelerator) {

			super(name,icon);
			this.editor = editor;
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
			putValue(ACCELERATOR_KEY,accelerator);
		}

		public void actionPerformed(ActionEvent event) {

			ComponentBrowserDialog dialog = ComponentBrowserDialog.getInstance();
			// The action registers itself on every click, and componentSelected removes it again
			// once a choice arrives.
			dialog.addComponentSelectionListener(this);

			// If the target component is currently specified, initialize the
			// browser to show this component selected.
			ComponentId componentId = editor.getComponentId();
			if (componentId != null) {
				dialog.setSelectedComponent(componentId);
			}

			// A browser that is already visible is only focused, not re-centered, so it keeps its
			// current position.
			if (dialog.isVisible()) {
				dialog.requestFocus();
			} else {
				// Otherwise the dialog is centered over the window that contains the editor before
				// it is shown.
				java.awt.Window ancestorWindow = SwingUtilities.getWindowAncestor(editor);
				Utils.centerWindow(ancestorWindow, dialog);
                dialog.setVisible(true);
			}
		}

		/**
		 * The action unregisters before applying the id, so the browser stops reporting to it
		 * until Select is clicked again.
		 */
		public void componentSelected(ComponentId selectedComponentId) {

			ComponentBrowserDialog dialog = ComponentBrowserDialog.getInstance();
			dialog.removeComponentSelectionListener(this);
			this.editor.setComponentId(selectedComponentId);
		}
	}
}
