package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The model view of a test case editor: the list of steps, and a tray that shows the editor of
 * the selected step (or of another element given to showEditor).
 */
public class ModelEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final TestCaseInfo tci;
	private final DefaultListModel<TestNodeInfo> steps = new DefaultListModel<TestNodeInfo>();
	private final JList<TestNodeInfo> stepList = new JList<TestNodeInfo>(steps);
	private final TrayPanel tray;
	private final JLabel trayTitle = new JLabel();

	private Controller shown;
	private CustomEditor shownEditor;
	private boolean refreshing;
	/** whether the steps are shown with large icons, in every model editor */
	private static boolean useLargeIcons;
	private static final java.util.Set<ModelEditor> editors = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<ModelEditor, Boolean>());

	public ModelEditor(TestCaseInfo tci) {
		super(new BorderLayout());
		this.tci = tci;
		synchronized (editors) {
			editors.add(this);
		}
		stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		stepList.setCellRenderer(new StripedListRenderer() {
			private static final long serialVersionUID = 1L;

			public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
				java.awt.Component c = super.getListCellRendererComponent(list, value, index, selected, focused);
				if (value instanceof TestNodeInfo) {
					TestNodeInfo n = (TestNodeInfo)value;
					setIcon(useLargeIcons ? n.getLargeIcon() : n.getSmallIcon());
				}
				return c;
			}
		});
		stepList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() || refreshing)
					return;
				TestNodeInfo n = stepList.getSelectedValue();
				if (n != null)
					showEditor(n.getDisplayName(), n);
			}
		});
		trayTitle.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		// the steps are the body; the editor of the selected element opens in a docked tray beside them
		tray = new TrayPanel(trayTitle, new JScrollPane(stepList), false);
		tray.setTrayDocked(true);
		tray.setTrayPinned(true);
		add(tray, BorderLayout.CENTER);
		refresh();
	}

	public TestCaseInfo getTestCaseInfo() {
		return tci;
	}

	/** Reload the step list from the test case, keeping the selection. */
	public void refresh() {
		TestNodeInfo sel = stepList.getSelectedValue();
		refreshing = true;
		try {
			steps.clear();
			if (tci != null) {
				List<TestNodeInfo> l = tci.getVisibleNodes();
				for (TestNodeInfo n : l)
					steps.addElement(n);
			}
			if (sel != null && steps.contains(sel))
				stepList.setSelectedValue(sel, true);
		} finally {
			refreshing = false;
		}
		if (shownEditor != null)
			shownEditor.display();
		revalidate();
		repaint();
	}

	/** The component showing the steps. */
	public JComponent getGraph() {
		return stepList;
	}

	/** The tray holding the element editor. */
	public TrayPanel getTray() {
		return tray;
	}

	/** Rebuild the step view from the test case. */
	public void rebuildGraph() {
		refresh();
	}

	/** The test case's data changed. */
	public void dataModelChanged() {
		refresh();
	}

	/** Steps were added or removed. */
	public void stepCountChanged() {
		refresh();
	}

	/**
	 * Called when the Selenium import/export dialog has closed (built, saved or cancelled): a build
	 * may have added steps, so the step view is reloaded from the test case.
	 */
	public void postSeleniumDialog() {
		stepCountChanged();
	}

	public static boolean isUseLargeIcons() {
		return useLargeIcons;
	}

	/** Shows the steps of every model editor with large or small icons. */
	public static void setUseLargeIcons(boolean large) {
		useLargeIcons = large;
		synchronized (editors) {
			for (ModelEditor me : editors) {
				me.stepList.repaint();
			}
		}
	}

	/** Select an element: a step in the list, and show its editor. */
	public void selectController(Controller c) {
		if (c instanceof TestNodeInfo && steps.contains(c)) {
			refreshing = true;
			try {
				stepList.setSelectedValue(c, true);
			} finally {
				refreshing = false;
			}
		}
		showEditor(c == null ? "" : c.getDisplayName(), c);
	}

	/** Close the interactive test run shown in the tray. */
	public void closeITR(CustomEditor itr) {
		if (itr != null && itr == shownEditor)
			closeTray();
	}

	/** The selected step, or null. */
	public TestNodeInfo getSelectedStep() {
		return stepList.getSelectedValue();
	}

	/**
	 * Show the editor of an element in the tray, saving the one shown before.
	 * @param title title over the editor
	 * @param c the element
	 */
	public void showEditor(String title, Controller c) {
		saveShown();
		trayTitle.setText(title);
		shown = c;
		shownEditor = c == null ? null : c.showEditor();
		if (shownEditor != null) {
			tray.setTitleComponent(trayTitle);
			tray.openTray(shownEditor, TrayOrientation.RIGHT);
		} else {
			tray.closeTray();
			tray.clearTrayContent();
		}
		tray.revalidate();
		tray.repaint();
	}

	/** Show the properties of the test case in the tray. */
	public void openProperties() {
		saveShown();
		shown = null;
		shownEditor = null;
		ParameterList props = tci.getAllStateVariables();
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Property", "Value" }, 0);
		for (int i = 0; i < props.size(); i++) {
			model.addRow(new Object[] { props.get(i).getKey(), props.get(i).getValue() });
		}
		JTable table = new JTable(model);
		table.setEnabled(false);
		trayTitle.setText("Properties");
		tray.setTitleComponent(trayTitle);
		tray.openTray(new JScrollPane(table), TrayOrientation.RIGHT);
		tray.revalidate();
		tray.repaint();
	}

	/**
	 * Save the shown editor and empty the tray.
	 * @return false, leaving the tray open, when the shown editor's entries are not valid
	 */
	public boolean closeTray() {
		if (shown != null && shownEditor != null && shown.isEditorValid() != null)
			return false;
		saveShown();
		shown = null;
		shownEditor = null;
		tray.closeTray();
		tray.clearTrayContent();
		trayTitle.setText("");
		tray.revalidate();
		tray.repaint();
		return true;
	}

	/** The element whose editor is shown, or null. */
	public Controller getShownController() {
		return shown;
	}

	private void saveShown() {
		if (shown != null && shownEditor != null && shown.isEditorValid() == null)
			shown.save();
	}
}
