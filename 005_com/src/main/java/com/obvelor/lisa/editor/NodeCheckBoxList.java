package com.obvelor.lisa.editor;

import com.obvelor.util.swing.Borders;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A check box for each step of a test case; the support decides which steps are listed and which
 * are checked, and is told when a box changes.
 */
public class NodeCheckBoxList extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * What the list asks of its owner.
	 */
	public interface NodeCheckBoxListSupport {

		boolean getIsNodeVisible(TestNodeInfo n);

		boolean getIsNodeChecked(TestNodeInfo n);

		void setNodeChecked(TestNodeInfo n, boolean checked);
	}

	private final NodeCheckBoxListSupport support;
	private final boolean allChecked;
	private boolean forInspector;

	/**
	 * @param title the title around the list, null for none
	 * @param allChecked show every step checked, whatever the support says
	 * @param support the owner
	 */
	public NodeCheckBoxList(String title, boolean allChecked, NodeCheckBoxListSupport support) {
		super(new GridLayout(0, 1));
		this.allChecked = allChecked;
		this.support = support;
		if (title != null)
			setBorder(Borders.createGroupBox(title));
		setOpaque(false);
	}

	/**
	 * Shows the boxes small, as the inspector's fields are.
	 */
	public void setForInspector() {
		forInspector = true;
	}

	public void setTestCase(TestCaseInfo tc) {
		removeAll();
		if (tc != null) {
			for (final TestNodeInfo n : tc.getNodes()) {
				if (!support.getIsNodeVisible(n))
					continue;
				final JCheckBox cb = new JCheckBox(n.getName(), allChecked || support.getIsNodeChecked(n));
				cb.setOpaque(false);
				if (forInspector)
					cb.setFont(cb.getFont().deriveFont(Font.PLAIN, cb.getFont().getSize2D() - 1));
				cb.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						support.setNodeChecked(n, cb.isSelected());
					}
				});
				add(cb);
			}
		}
		revalidate();
		repaint();
	}
}
