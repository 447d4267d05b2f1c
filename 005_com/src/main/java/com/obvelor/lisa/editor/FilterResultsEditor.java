package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows what a filter, tried while editing, took from the response.
 */
public class FilterResultsEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextArea results = new JTextArea();

	public FilterResultsEditor() {
		super(new BorderLayout());
		results.setEditable(false);
		add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("editor.filter.resultsT")), BorderLayout.NORTH);
		add(new JScrollPane(results), BorderLayout.CENTER);
	}

	public void displayFilterResults(String text) {
		results.setText(StrUtil.safeString(text));
		results.setCaretPosition(0);
	}
}
