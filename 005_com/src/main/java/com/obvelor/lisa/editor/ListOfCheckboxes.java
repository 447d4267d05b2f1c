package com.obvelor.lisa.editor;

import com.obvelor.util.swing.Borders;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A titled, scrolling list of check boxes, one an entry.
 */
public class ListOfCheckboxes extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final JPanel boxes = new JPanel(new GridLayout(0, 1));
	private final List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();

	public ListOfCheckboxes(String title) {
		setViewportView(boxes);
		setBorder(Borders.createGroupBox(title));
	}

	/**
	 * @param entries the entries, in order
	 * @param checked the entries shown checked
	 * @param tips the tool tips of the entries, by position (may be null or shorter)
	 */
	public void setList(List<String> entries, List<String> checked, List<String> tips) {
		boxes.removeAll();
		checkBoxes.clear();
		for (int i = 0; i < entries.size(); i++) {
			JCheckBox cb = new JCheckBox(entries.get(i), checked != null && checked.contains(entries.get(i)));
			if (tips != null && i < tips.size())
				cb.setToolTipText(tips.get(i));
			checkBoxes.add(cb);
			boxes.add(cb);
		}
		boxes.revalidate();
		boxes.repaint();
	}

	/**
	 * @return the entries checked, in order
	 */
	public List<String> getCheckedList() {
		List<String> l = new ArrayList<String>();
		for (JCheckBox cb : checkBoxes) {
			if (cb.isSelected())
				l.add(cb.getText());
		}
		return l;
	}
}
