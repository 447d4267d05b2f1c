package com.obvelor.lisa.editor.tree;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel of explanation shown in place of an editor or view: an optional title over a read-only
 * text (shown as HTML when it is HTML).
 */
public class DocoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public DocoPanel(String title, String text) {
		this(title, text, true);
	}

	/**
	 * @param title the title, or null for none
	 * @param text the text
	 * @param margin whether the panel keeps a margin around its content
	 */
	public DocoPanel(String title, String text, boolean margin) {
		super(new BorderLayout());
		if (margin) {
			setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		if (title != null) {
			JLabel t = new JLabel(title);
			t.setFont(t.getFont().deriveFont(Font.BOLD));
			t.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
			add(t, BorderLayout.NORTH);
		}
		String s = text == null ? "" : text;
		boolean html = s.regionMatches(true, 0, "<html", 0, 5);
		JEditorPane pane = new JEditorPane(html ? "text/html" : "text/plain", s);
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(null);
		JScrollPane scroller = new JScrollPane(pane);
		scroller.setBorder(null);
		scroller.setOpaque(false);
		scroller.getViewport().setOpaque(false);
		add(scroller, BorderLayout.CENTER);
	}
}
