package com.obvelor.lisa.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A column of {@link CollapsiblePanel}s of which at most one is expanded: expanding one folds the
 * others. The expanded item takes all the height left over by the title bars of the folded ones.
 * Items are added folded; the caller expands the one to show first.
 */
public class OneOpenStack extends JPanel {

	private static final long serialVersionUID = 1L;

	private final List<CollapsiblePanel> items = new ArrayList<CollapsiblePanel>();

	private final PropertyChangeListener expandListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (Boolean.TRUE.equals(evt.getNewValue())) {
				for (CollapsiblePanel p : items) {
					if (p != evt.getSource() && p.isExpanded())
						p.setExpanded(false);
				}
			}
			relayout();
		}
	};

	public OneOpenStack() {
		super(new GridBagLayout());
	}

	/**
	 * Adds a folded item at the bottom of the stack.
	 *
	 * @param title   title shown in the item's title bar
	 * @param content the folded content, or null (set later through setCenterComponent)
	 * @return the new item
	 */
	public CollapsiblePanel addItem(String title, Component content) {
		CollapsiblePanel p = new CollapsiblePanel(title, content);
		p.setExpanded(false);
		items.add(p);
		add(p, constraints(items.size() - 1, false));
		p.addPropertyChangeListener("expanded", expandListener);
		relayout();
		return p;
	}

	public int getItemCount() {
		return items.size();
	}

	public CollapsiblePanel getItemAt(int index) {
		return items.get(index);
	}

	private static GridBagConstraints constraints(int row, boolean expanded) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.weightx = 1.0;
		gbc.weighty = expanded ? 1.0 : 0.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		return gbc;
	}

	// The expanded item gets the spare height; with none expanded the last row takes it, so the
	// title bars stay at the top.
	private void relayout() {
		GridBagLayout layout = (GridBagLayout)getLayout();
		boolean anyOpen = false;
		for (CollapsiblePanel p : items)
			anyOpen |= p.isExpanded();
		for (int i = 0; i < items.size(); i++) {
			CollapsiblePanel p = items.get(i);
			GridBagConstraints gbc = constraints(i, p.isExpanded());
			if (!anyOpen && i == items.size() - 1) {
				gbc.weighty = 1.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
			}
			layout.setConstraints(p, gbc);
		}
		revalidate();
		repaint();
	}
}
