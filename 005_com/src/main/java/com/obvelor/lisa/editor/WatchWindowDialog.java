package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The watch window of the interactive run: properties the user chose (their names in the key
 * column) with their current values, updated after each step. One window is shared.
 */
public class WatchWindowDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static WatchWindowDialog CURRENT_VPWDLG;

	private final ParametersJTablePanel table = new ParametersJTablePanel(false);

	public WatchWindowDialog(Frame owner) {
		super(owner, ModuleLegacy.resources.get("itr.watch.title"), false);
		table.setPopupCommandsEnabled(true);
		table.getTableModel().setEditable(true, true, false);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(table, BorderLayout.CENTER);
		setSize(new Dimension(400, 300));
	}

	public static synchronized WatchWindowDialog getCURRENT_VPWDLG() {
		return CURRENT_VPWDLG;
	}

	public static synchronized void setCURRENT_VPWDLG(WatchWindowDialog dlg) {
		CURRENT_VPWDLG = dlg;
	}

	/** Watch the properties of this model (null: keep the window's own list). */
	public void setPm(ParametersTableModel pm) {
		if (pm != null) {
			table.setParameters(pm.getParameters());
		}
	}

	/** the interactive run whose properties are watched */
	public void setParent(WalkThruPanel parent) {
		if (parent != null && parent.getWalkThruInfo().getTs() != null) {
			updateValues(parent.getWalkThruInfo().getTs());
		}
	}

	/** Closes this window for good (it is no longer the shared one). */
	public void disposeDialog() {
		synchronized (WatchWindowDialog.class) {
			if (CURRENT_VPWDLG == this) {
				CURRENT_VPWDLG = null;
			}
		}
		setVisible(false);
		dispose();
	}

	/** Shows the shared watch window. */
	public static void showPropertyDlg() {
		WatchWindowDialog dlg = getCURRENT_VPWDLG();
		if (dlg != null) {
			dlg.setLocationRelativeTo(dlg.getOwner());
			dlg.setVisible(true);
			dlg.toFront();
		}
	}

	/** A new run started: the watched values are cleared. */
	public static void reset() {
		final WatchWindowDialog dlg = getCURRENT_VPWDLG();
		if (dlg != null) {
			SwingUtilities.invokeLater(() -> {
				ParameterList pl = dlg.table.getTableModel().getParameters();
				for (int i = 0; i < pl.size(); i++) {
					pl.get(i).setValue("");
				}
				dlg.table.getTableModel().refresh();
			});
		}
	}

	/** Shows the current values of the watched properties in the executor's state. */
	public static void updateState(TestExec ts) {
		WatchWindowDialog dlg = getCURRENT_VPWDLG();
		if (dlg != null && ts != null) {
			dlg.updateValues(ts);
		}
	}

	private void updateValues(final TestExec ts) {
		SwingUtilities.invokeLater(() -> {
			ParameterList pl = table.getTableModel().getParameters();
			for (int i = 0; i < pl.size(); i++) {
				Parameter p = pl.get(i);
				Object v = ts.getStateValue(p.getKey());
				p.setValue(v == null ? "" : v.toString());
			}
			table.getTableModel().refresh();
		});
	}
}
