package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.test.Project;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Picks the coordinator server of a project: the given list of server names, with the named
 * one selected when it is given.
 */
public class CSComboBox extends JPanel {

	private static final long serialVersionUID = 1L;

	public CSComboBox(Project project, String selected, JComboBox<String> servers) {
		super(new BorderLayout());
		if (selected != null)
			servers.setSelectedItem(selected);
		add(servers, BorderLayout.CENTER);
	}
}
