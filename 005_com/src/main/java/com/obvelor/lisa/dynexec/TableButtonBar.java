package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The bar of buttons under a table: add, delete, move up, move down, and optionally a find field
 * that selects the next row holding the text typed. More buttons can be added.
 */
public class TableButtonBar extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JButton addButton;
	private final JButton delButton;
	private final JButton upButton;
	private final JButton downButton;
	private JTextField findField;
	private JTable findTarget;

	public TableButtonBar(Action add, Action del, Action up, Action down, boolean withFind) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		addButton = makeButton(add, "brandedtable.addTT");
		delButton = makeButton(del, "brandedtable.delTT");
		upButton = makeButton(up, "brandedtable.upTT");
		downButton = makeButton(down, "brandedtable.downTT");
		add(addButton);
		add(delButton);
		add(upButton);
		add(downButton);
		if (withFind) {
			findField = new JTextField(12);
			findField.setToolTipText(ModuleLegacy.resources.get("brandedtable.findTT"));
			findField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					findNext();
				}
			});
			add(findField);
		}
	}

	private static JButton makeButton(Action a, String ttKey) {
		JButton b = new JButton(a);
		b.setToolTipText(ModuleLegacy.resources.get(ttKey));
		b.setVisible(a != null);
		return b;
	}

	/** Adds a button (or any component) after the others. */
	public void addButton(JComponent c) {
		add(c);
		revalidate();
	}

	public void setAddTT(String tooltip) {
		addButton.setToolTipText(tooltip);
	}

	public void setAddAction(Action a) {
		setAction(addButton, a);
	}

	public void setDelAction(Action a) {
		setAction(delButton, a);
	}

	public void setUpAction(Action a) {
		setAction(upButton, a);
	}

	public void setDownAction(Action a) {
		setAction(downButton, a);
	}

	private static void setAction(JButton b, Action a) {
		String tt = b.getToolTipText();
		b.setAction(a);
		b.setToolTipText(tt);
		b.setEnabled(a != null && a.isEnabled());
	}

	/** Shows or hides the move up and move down buttons. */
	public void setOrderingVisible(boolean visible) {
		upButton.setVisible(visible);
		downButton.setVisible(visible);
	}

	/** Hides the move up and move down buttons. */
	public void disableOrdering() {
		setOrderingVisible(false);
	}

	/** Removes the find field. */
	public void removeFind() {
		if (findField != null) {
			remove(findField);
			findField = null;
			revalidate();
		}
	}

	/** The table the find field searches. */
	public void setFindTarget(JTable table) {
		this.findTarget = table;
	}

	/**
	 * Selects the first row after the selected one (wrapping around) that has a cell containing
	 * the text of the find field, ignoring case.
	 */
	protected void findNext() {
		if (findField == null || findTarget == null) {
			return;
		}
		String text = findField.getText().toLowerCase();
		int rows = findTarget.getRowCount();
		if (text.length() == 0 || rows == 0) {
			return;
		}
		int start = findTarget.getSelectedRow();
		for (int i = 1; i <= rows; i++) {
			int r = (start + i) % rows;
			for (int c = 0; c < findTarget.getColumnCount(); c++) {
				Object v = findTarget.getValueAt(r, c);
				if (v != null && v.toString().toLowerCase().contains(text)) {
					findTarget.setRowSelectionInterval(r, r);
					findTarget.scrollRectToVisible(findTarget.getCellRect(r, c, true));
					return;
				}
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (java.awt.Component c : getComponents()) {
			c.setEnabled(enabled);
		}
	}
}
