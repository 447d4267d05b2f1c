package com.obvelor.util.swing.components;

import com.obvelor.util.swing.controls.LisaProLabel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A tabbed pane whose tabs of full-edition features carry the Pro mark beside their title.
 */
public class LisaProTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public LisaProTabbedPane(int tabPlacement) {
		super(tabPlacement);
	}

	public LisaProTabbedPane(int tabPlacement, int tabLayoutPolicy) {
		super(tabPlacement, tabLayoutPolicy);
	}

	/**
	 * Adds a tab of a full-edition feature.
	 *
	 * @return the title of the tab
	 */
	public ProTab addProTab(String title, Component component) {
		addTab(title, component);
		ProTab tab = new ProTab(title);
		setTabComponentAt(indexOfComponent(component), tab);
		return tab;
	}

	/**
	 * The title of a tab of a full-edition feature: its text (and icon), then the Pro mark.
	 */
	public static class ProTab extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JLabel label;

		ProTab(String title) {
			super(new BorderLayout(4, 0));
			setOpaque(false);
			label = new JLabel(title);
			add(label, BorderLayout.CENTER);
			add(new JLabel(LisaProLabel.PRO_LABEL_ICON), BorderLayout.EAST);
		}

		/**
		 * @return the label showing the title, to set its icon
		 */
		public JLabel getLabel() {
			return label;
		}
	}
}
