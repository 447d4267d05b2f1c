package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.AssertDiffEngine;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Builds a text expression from a response: the pieces of text, chosen by selecting them in the
 * response, that must be found in it in order (what lies between them is skipped). The
 * expression is kept encoded as {@link AssertDiffEngine} reads it.
 */
public class TextExpressionEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextArea text = new JTextArea();
	private final DefaultListModel pieces = new DefaultListModel();
	private final JList pieceList = new JList(pieces);

	/**
	 * @param tci the test case edited
	 * @param name the title
	 * @param forAssertion whether the expression is an assertion's (else a filter's)
	 */
	public TextExpressionEditor(TestCaseInfo tci, String name, boolean forAssertion) {
		super(new BorderLayout());
		text.setEditable(false);
		JButton add = new JButton(ModuleLegacy.resources.get("common.add.b"));
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String sel = text.getSelectedText();
				if (sel != null && sel.length() > 0)
					pieces.addElement(sel);
			}
		});
		JButton del = new JButton(ModuleLegacy.resources.get("common.del.b"));
		del.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i = pieceList.getSelectedIndex();
				if (i >= 0)
					pieces.remove(i);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		buttons.add(add);
		buttons.add(del);
		JPanel expr = new JPanel(new BorderLayout());
		expr.add(buttons, BorderLayout.NORTH);
		expr.add(new JScrollPane(pieceList), BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(text), expr);
		split.setResizeWeight(0.7);
		add(ClientUtils.makeTitleLabel(name), BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
	}

	/**
	 * Shows the text and the expression built so far.
	 */
	public void display(String t, String expression) {
		text.setText(t == null ? "" : t);
		text.setCaretPosition(0);
		pieces.clear();
		for (String p : AssertDiffEngine.getParamsArray(expression))
			pieces.addElement(p);
	}

	/**
	 * Selects a part of the text, as chosen in another view of it.
	 */
	public void setSelection(int start, int end) {
		int len = text.getDocument().getLength();
		text.requestFocusInWindow();
		text.select(Math.max(0, Math.min(start, len)), Math.max(0, Math.min(end, len)));
	}

	/**
	 * @return the expression, encoded
	 */
	public String getExpression() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < pieces.size(); i++)
			l.add((String) pieces.get(i));
		return AssertDiffEngine.getParamsStr(l.toArray(new String[l.size()]));
	}

	/**
	 * @return null: any list of pieces, none included, is an expression
	 */
	public String isEditorValid() {
		return null;
	}
}
