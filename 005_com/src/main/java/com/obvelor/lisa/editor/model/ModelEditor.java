package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The model view of a test case editor: the list of steps, and a tray that shows the editor of
 * the selected step (or of another element given to showEditor).
 */
public class ModelEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final TestCaseInfo tci;
	private final DefaultListModel<TestNodeInfo> steps = new DefaultListModel<TestNodeInfo>();
	private final JList<TestNodeInfo> stepList = new JList<TestNodeInfo>(steps);
	private final JPanel tray = new JPanel(new BorderLayout());
	private final JLabel trayTitle = new JLabel();
	private final JSplitPane split;

	private Controller shown;
	private CustomEditor shownEditor;
	private boolean refreshing;
	private boolean useLargeIcons;

	public ModelEditor(TestCaseInfo tci) {
		super(new BorderLayout());
		this.tci = tci;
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
		tray.add(trayTitle, BorderLayout.NORTH);
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(stepList), tray);
		split.setResizeWeight(0.3);
		add(split, BorderLayout.CENTER);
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

	/** The panel holding the element editor. */
	public JPanel getTray() {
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

	public boolean isUseLargeIcons() {
		return useLargeIcons;
	}

	public void setUseLargeIcons(boolean useLargeIcons) {
		this.useLargeIcons = useLargeIcons;
		stepList.repaint();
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
		tray.removeAll();
		tray.add(trayTitle, BorderLayout.NORTH);
		trayTitle.setText(title);
		shown = c;
		shownEditor = c == null ? null : c.showEditor();
		if (shownEditor != null)
			tray.add(shownEditor, BorderLayout.CENTER);
		tray.revalidate();
		tray.repaint();
	}

	/** Save the shown editor (when its entries are valid) and empty the tray. */
	public void closeTray() {
		saveShown();
		shown = null;
		shownEditor = null;
		tray.removeAll();
		tray.add(trayTitle, BorderLayout.NORTH);
		trayTitle.setText("");
		tray.revalidate();
		tray.repaint();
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
