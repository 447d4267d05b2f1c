/*
 * Provides a blue, underlined label that behaves like a web link. A click sends one ActionEvent to
 * each registered ActionListener, carrying the stored URL as the command string. Hovering switches
 * the text colour and shows a hand cursor, and leaving restores blue and the default cursor.
 */
package com.obvelor.lisa.remote.client.swing;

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

/**
 * Simple label that appears in a web-browser style
 * 
 *
 */
public class JLinkLabel extends JLabel {

	/**
	 * Read at click time rather than captured, so setUrl affects every later click.
	 */
	private String m_url;

	private List m_listeners = new ArrayList();

	public JLinkLabel(String text, String url) {
		super(text);
		m_url = url;
		// Registers the mouse handler once per label.
		addMouseListener();
		setForeground(Color.BLUE);
		// Sizes the label to its preferred size at construction.
		setSize((int) getPreferredSize().getWidth(), (int) getPreferredSize().getHeight());
		setOpaque(true);
	}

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

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// Draws the underline on the bottom pixel row from x=2 to the preferred width minus 2, so
		// a wider label's line stops at the text extent. For example, a preferred width of 100
		// gives a line from 2 to 98.
		g.drawLine(2, getHeight() - 1, (int) getPreferredSize().getWidth() - 2, getHeight() - 1);
	}

	public void addMouseListener() {
		// Each call adds another handler, so calling this method again would make every action
		// listener fire twice per click.
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent me) {
				for (int i = 0; i < m_listeners.size(); i++) {
					ActionListener listener = (ActionListener) m_listeners.get(i);
					// Each listener gets a new action-performed event with the URL as its command
					// string; listeners run in the order they were added.
					listener.actionPerformed(new ActionEvent(JLinkLabel.this, ActionEvent.ACTION_PERFORMED, m_url));
				}
			}

			public void mouseReleased(MouseEvent me) {
			}

			public void mousePressed(MouseEvent me) {
			}

			public void mouseEntered(MouseEvent me) {
				setForeground(new Color(0xff, 0, 0xff));
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent me) {
				setForeground(Color.BLUE);
				setCursor(Cursor.getDefaultCursor());
			}
		});
	}

	/**
	 * Shows a label with no listeners, so clicks only demonstrate the hover styling.
	 */
	public static void main(String[] args) {

		JFrame f = new JFrame();
		JLinkLabel ll = new JLinkLabel("A long Test String", "Test");
		f.getContentPane().add(ll);
		f.pack();
		f.setSize(100, 100);
		f.setVisible(true);

	}
}
