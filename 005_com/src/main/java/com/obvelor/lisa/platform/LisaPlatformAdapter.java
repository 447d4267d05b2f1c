/*
 * Singleton that finds editors among the main panel's components. getCurrentEditorComponent
 * returns the active app panel only when it matches the requested type; the other lookups scan the
 * control panel's child components for TestCaseEditor instances to close them or to gather the
 * names of their test nodes.
 */
package com.obvelor.lisa.platform;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaMainPanel;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class LisaPlatformAdapter implements IPlatformAdapter {

	private static final Logger log = Logger.getLogger("com.obvelor.lisa.platform.LisaPlatformAdapter");

	private static LisaPlatformAdapter instance = new LisaPlatformAdapter();

	private LisaPlatformAdapter() {

	}

	public static LisaPlatformAdapter getInstance() {
		return instance;
	}

	/**
	 * Gets the currently active test case editor, if any
	 */
	public TestCaseEditor getCurrentTestCaseEditor(LisaMainPanel mainPanel) {
		return getCurrentEditorComponent(mainPanel, TestCaseEditor.class);
	}
	
	@Override
	public <T> T getCurrentEditor(LisaMainPanel mainPanel, Class<T> clazz) {
		return getCurrentEditorComponent(mainPanel, clazz);
	}
	
	@Override
	public <T> T getCurrentEditorComponent(LisaMainPanel mainPanel, Class<T> clazz) {
		Component c = mainPanel.getCurrentActiveAppPanel();
		if (c == null) {
			return null;
		}

		// isAssignableFrom also matches subclasses; a panel of another type yields null, as does
		// no active panel.
		return clazz.isAssignableFrom(c.getClass()) ? (T) c : null;
	}

	@Override
	public void closeTestCaseEditor(String tcFile, LisaMainPanel mainPanel) {
		IControlPanel controlPanel = mainPanel.getControlPanel();
		for (Component c : controlPanel.getComponents()) {
			if (c instanceof TestCaseEditor) {
				TestCaseEditor testCaseEditor = (TestCaseEditor) c;
				// Every editor whose file name equals tcFile is closed, not just the first.
				if (testCaseEditor.getTCFileName().equals(tcFile)) {
					testCaseEditor.closePanel(true);
				}
			}
		}
	}

	@Override
	public void displayReportViewer(LisaMainPanel master) {
		master.makeReportViewer();
	}
	
	@Override
	public Set<String> getAllTestNodesBeingEdited(LisaMainPanel master) {
		// The set removes duplicate node names shared by several open editors.
		Set<String> nodeNamesSet = new HashSet<String>();
		IControlPanel controlPanel = master.getControlPanel();
		for (Component c : controlPanel.getComponents()) {
			if (c instanceof TestCaseEditor) {
				TestCaseEditor tce = (TestCaseEditor) c;
				for (Object o : tce.getTestCaseInfo().getNodes4TCTreeRenderrer()) {
					// Entries that are not TestNodeInfo are skipped.
					if (o instanceof TestNodeInfo) {
						TestNodeInfo ni = (TestNodeInfo) o;
						nodeNamesSet.add(ni.getName());
					}
				}
			}
		}
		return nodeNamesSet;
	}
}
