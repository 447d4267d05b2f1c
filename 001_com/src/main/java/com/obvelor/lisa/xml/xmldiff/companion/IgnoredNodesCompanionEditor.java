package com.obvelor.lisa.xml.xmldiff.companion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.SimpleCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.ui.IgnoredNodesEditorPanel;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

/**
 * Editor for the ignored nodes companion
 */
public class IgnoredNodesCompanionEditor extends SimpleCompanionEditor implements PropertyChangeListener {

    @NonNls
	public static final String CLASS = "com.obvelor.lisa.xml.xmldiff.companion.IgnoredNodesCompanionEditor";
    
    private static final String instructionsText = ModuleXML.resources.get("autogen.xml.xmldiff.companion.IgnoredNodesCompanionEditor.str.0");

	private CompanionController companionController;
	private IgnoredNodesEditorPanel ignoredNodesEditorPanel;

	private boolean initialized;

	/**
	 * Runs only once; later calls keep the existing panel and its listener.
	 */
	private void initComponents() {

		if (initialized) {
			return;
		}

		setLayout(new BorderLayout());

		ignoredNodesEditorPanel = new IgnoredNodesEditorPanel(instructionsText);
		// Every change in the panel saves straight away through propertyChange.
		ignoredNodesEditorPanel.addPropertyChangeListener(this);

		add(ignoredNodesEditorPanel, BorderLayout.CENTER);

		initialized = true;
	}

	/** displays the editor content */
	public void display() {
		initComponents();

		// Needs setCompanionInfo to have run first, or companionController is null.
		ParameterList parameterList = (ParameterList) companionController.getCustomParameters();
		
		String[] ignoredXPaths = IgnoredNodesCompanion.getIgnoredXPaths(parameterList);

		ignoredNodesEditorPanel.setIgnoredNodeXPaths(Arrays.asList(ignoredXPaths));
	}

	/** Returns null if the data is valid, else a string containing the message
	 *  as to why it isn't */
	public String isEditorValid() {
		// Any list of XPaths is accepted, including an empty one.
		return null;
	}

	/** called before the test case info object is saved to disk
	 *  typically this means when the user has clicked ok in the
	 *  dialog */
	public void save() {

		// Does nothing before display() has built the panel, for example if a property change
		// comes early.
		if (null != ignoredNodesEditorPanel) {
			ParameterList parameterList = (ParameterList) companionController.getCustomParameters();
			

			List<String> ignoredXPaths = ignoredNodesEditorPanel.getIgnoredNodeXPaths();

			// An empty list is stored as an empty string, the same as having no ignored paths.
			IgnoredNodesCompanion.setIgnoredXPaths(ignoredXPaths.toArray(new String[ignoredXPaths.size()]), parameterList);


		}
	}	

	/**
	 * Called when a property changes.  Save changes.
	 * @param pce PropertyChangeEvent with the parameter information.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		// Saving on every change keeps the parameters in sync without waiting for OK.
		save();
	}

	/** of course we need to know who our parent is
	 *  as well as the node we are editing */
	public void setCompanionInfo(TestCaseInfo tci, CompanionController cc) {
		super.setCompanionInfo(tci,cc);
		// Kept for display and save, which read the custom parameters through it.
		this.companionController = cc;
	}


    /**
     * Return the short readable name of this editor
     * @return the name
     */
    public String toString() {
	return ModuleXML.resources.get("autogen.xml.xmldiff.companion.IgnoredNodesCompanionEditor.str.1");
    }

}
