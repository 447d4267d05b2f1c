/*
 * Shows text in a link colour that turns magenta with a hand cursor while hovered and returns to
 * the stored colour on exit; a click calls every registered listener with an ActionEvent whose
 * command is the current url.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class JLinkLabel extends JLabel {
	private String m_url;
	private List<ActionListener> m_listeners = new ArrayList<ActionListener>();

	private Color m_color = Color.BLUE;

	public JLinkLabel(String text, String url) {
		super(text);
		m_url = url;
		addMouseListener();
		setForeground(m_color);
		setSize((int)getPreferredSize().getWidth(), (int)getPreferredSize().getHeight());
	}

	/**
	 * Later clicks send the new url as the command; the text is set again to its current value.
	 */
	public void setUrl(String url) {
		m_url = url;
		setText("" + getText() + "");
	}

	public void setText(String text) {
		super.setText(text);
	}

	public void addActionListener(ActionListener listener) {
		m_listeners.add(listener);
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Records the colour so mouseExited can restore it after a hover.
	 */
	public void setForeground(Color c) {
		m_color = c;
		super.setForeground(c);
	}

	public void addMouseListener()
	{
		addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent me)
			{
				for (ActionListener listener : m_listeners) {
					// Each listener gets its own event, in registration order.
					listener.actionPerformed(new ActionEvent(JLinkLabel.this, ActionEvent.ACTION_PERFORMED, m_url));
				}
			}

			public void mouseReleased(MouseEvent me)
			{
			}

			public void mousePressed(MouseEvent me)
			{
			}

			public void mouseEntered(MouseEvent me)
			{
				// Calls the superclass directly so m_color keeps the non-hover colour for
				// mouseExited.
				JLinkLabel.super.setForeground(new Color(255,0,255));
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent me)
			{
				JLinkLabel.super.setForeground(m_color);
				setCursor(Cursor.getDefaultCursor());
			}
		});
	}

	public static void main(String [] args) {
		JFrame f = new JFrame();
		JLinkLabel ll = new JLinkLabel("A long Test String", "Test");
		f.getContentPane().add(ll);
		f.pack();
		f.setSize(100, 100);
		f.setVisible(true);
	}
}
