package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.TestEvent;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the steps run in an interactive test run: not run yet in dark blue, run with an error
 * event in red, run without one in green.
 */
public class ITRListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private final WalkThruPanel parent;

	public ITRListCellRenderer(WalkThruPanel parent) {
		this.parent = parent;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof WalkThruNodeExecInfo) {
			WalkThruNodeExecInfo ei = (WalkThruNodeExecInfo) value;
			if (!ei.executedYet) {
				setForeground(ClientUtils.DARK_BLUE);
				setToolTipText(ModuleLegacy.resources.get("editor.walkthru.ready2exec"));
			} else if (hasErrors(ei)) {
				setForeground(ClientUtils.RED);
				setToolTipText(ModuleLegacy.resources.get("itr.hasErrors"));
			} else {
				setForeground(ClientUtils.GREEN);
				setToolTipText(ModuleLegacy.resources.get("editor.walkthru.finishedexec"));
			}
		}
		return this;
	}

	private static boolean hasErrors(WalkThruNodeExecInfo ei) {
		for (TestEvent te : ei.events) {
			int eid = te.getEventId();
			// the error event ids, as the step combo of the run shows them
			if (eid == 13 || eid == 50 || eid == 20 || eid == 25)
				return true;
		}
		return false;
	}
}
