/*
 * Adds tabs whose header is a bold title plus an icon label that acts as a reload button.
 * Pressing, hovering and leaving swap among the three icons given to the constructor. A click
 * selects that tab's component and then calls the listener passed with the tab.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.devconsole.AgentConsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * JTabbedPane with tabs that can have actionable icons
 */
public class JActionableTabbedPane extends JTabbedPane
{
	/**
	 * Index of the next tab; it matches the tab just added only while every tab goes through
	 * addReloadableTab and none are removed.
	 */
	private int m_tabIndex = 0;
	private Icon m_unselected;
	private Icon m_hovered;
	private Icon m_clicked;

	public JActionableTabbedPane(Icon unselected, Icon hovered, Icon clicked)
	{
		m_unselected = unselected;
		m_hovered = hovered;
		m_clicked = clicked;
	}

	public void addReloadableTab(String title, Component component, ActionListener l)
	{
		super.addTab(title, component);

		setTabComponentAt(m_tabIndex, new ActionableTab(this, component, title, m_unselected, m_hovered, m_clicked, l));

		m_tabIndex++;
	}

	private class ActionableTab extends JPanel
	{

		public ActionableTab(final JTabbedPane tabs, final Component component, final String text, final Icon unselected, final Icon hovered, final Icon clicked, final ActionListener l)
		{
			setOpaque(false);
			setBorder(null);

			final JLabel l1 = new JLabel(text, SwingConstants.CENTER);
			final JLabel b1 = new JLabel(unselected);

			Font f = AgentConsole.getInstance().getFont();
			Font bf = new Font(f.getName(), Font.BOLD, 12);

			l1.setPreferredSize(new Dimension(90,16));
			l1.setFont(bf);

			b1.setOpaque(false);

			add(l1);
			add(b1);

			b1.addMouseListener(new MouseAdapter()
			{
				// Selects the tab first so the listener runs with its tab showing; the event
				// carries the icon label as source and no command.
				public void mouseClicked(MouseEvent e)
				{
					tabs.setSelectedComponent(component);

					l.actionPerformed(new ActionEvent(b1, 0, null));
				}

				public void mousePressed(MouseEvent e)
				{
					b1.setIcon(clicked);
				}

				// Release goes back to the hovered icon because the pointer is still over the
				// label.
				public void mouseReleased(MouseEvent e)
				{
					b1.setIcon(hovered);
				}

				public void mouseEntered(MouseEvent e)
				{
					b1.setIcon(hovered);
				}

				public void mouseExited(MouseEvent e)
				{
					b1.setIcon(unselected);
				}
			});
		}
	}
}
