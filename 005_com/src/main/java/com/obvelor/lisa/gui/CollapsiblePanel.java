package com.obvelor.lisa.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A panel with a title bar and a content that can be folded away by clicking the title. The
 * title bar has a slot on its right for extra components (buttons, labels).
 */
public class CollapsiblePanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/** The title bar: a fold button showing the title, and a slot on the right. */
	public class TitleBar extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JToggleButton toggle;

		TitleBar(String title) {
			super(new BorderLayout());
			toggle = new JToggleButton(title, true);
			toggle.setHorizontalAlignment(JToggleButton.LEFT);
			toggle.setBorderPainted(false);
			toggle.setContentAreaFilled(false);
			toggle.setFocusable(false);
			toggle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setExpanded(toggle.isSelected());
				}
			});
			add(toggle, BorderLayout.CENTER);
		}

		public String getTitle() {
			return toggle.getText();
		}

		public void setTitle(String title) {
			toggle.setText(title);
		}

		void setRight(Component c) {
			BorderLayout bl = (BorderLayout)getLayout();
			Component old = bl.getLayoutComponent(BorderLayout.EAST);
			if (old != null)
				remove(old);
			if (c != null)
				add(c, BorderLayout.EAST);
			revalidate();
			repaint();
		}
	}

	private final TitleBar titleBar;
	private Component center;
	private boolean expanded = true;

	public CollapsiblePanel(String title) {
		this(title, null);
	}

	public CollapsiblePanel(String title, Component content) {
		super(new BorderLayout());
		titleBar = new TitleBar(title);
		add(titleBar, BorderLayout.NORTH);
		setCenterComponent(content);
		addPropertyChangeListener("expanded", this);
	}

	/** Called after the content was shown or folded away; subclasses add their reaction. */
	public void propertyChange(PropertyChangeEvent event) {
	}

	public TitleBar getTitleBar() {
		return titleBar;
	}

	/** The folded content, or null. */
	public Component getCenterComponent() {
		return center;
	}

	/** Replace the folded content (null for none). */
	public void setCenterComponent(Component c) {
		if (center != null)
			remove(center);
		center = c;
		if (c != null) {
			add(c, BorderLayout.CENTER);
			c.setVisible(expanded);
		}
		revalidate();
		repaint();
	}

	/** Put a component on the right of the title bar (null removes it). */
	public void setTopRightComponent(Component c) {
		titleBar.setRight(c);
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** Show (true) or fold away (false) the content. */
	public void setExpanded(boolean expanded) {
		boolean old = this.expanded;
		this.expanded = expanded;
		titleBar.toggle.setSelected(expanded);
		if (center != null)
			center.setVisible(expanded);
		titleBar.toggle.setIcon(UIManager.getIcon(expanded ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
		revalidate();
		repaint();
		firePropertyChange("expanded", old, expanded);
	}
}
