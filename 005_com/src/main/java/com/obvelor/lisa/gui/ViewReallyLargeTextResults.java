package com.obvelor.lisa.gui;

import com.obvelor.lisa.http.html.HtmlResponseWrapper;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The viewer of a text result too large to be parsed for display (as HTML, XML or JSON): the plain
 * text, read-only.
 */
public class ViewReallyLargeTextResults extends ViewResultsPanel {

	private static final long serialVersionUID = 1L;

	private String result;
	private String shown;
	private final JTextArea text = new JTextArea();

	public ViewReallyLargeTextResults(ViewResultMasterPanel mp) {
		super(mp);
		setup();
	}

	@Override
	protected void setup() {
		setLayout(new BorderLayout());
		text.setEditable(false);
		text.setLineWrap(false);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	@Override
	public void setResult(Object o) {
		if (o instanceof HtmlResponseWrapper) {
			result = ((HtmlResponseWrapper) o).getBody();
		} else {
			result = o == null ? null : o.toString();
		}
	}

	@Override
	public void display() {
		// the text is put into the area only when it changed, since it is large
		if (result != shown) {
			text.setText(result == null ? "" : result);
			text.setCaretPosition(0);
			shown = result;
		}
		revalidate();
		repaint();
	}

	@Override
	public void destroy() {
		text.setText("");
		result = null;
		shown = null;
		super.destroy();
	}
}
