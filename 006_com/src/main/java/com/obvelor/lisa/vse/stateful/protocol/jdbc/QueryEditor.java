/*
 * Edits the canned response to a JDBC query, which is either a result set or an update count. Two
 * radio buttons choose the mode, and crossVerify shows only the fields for that mode whenever
 * either button fires. The result set mode uses a metadata editor and a row editor that share one
 * column model. Validation and getDataObject read the current button, so fields of the hidden mode
 * are ignored.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.Header;
import com.obvelor.lisa.vse.jdbc.driver.RSMetaData;
import com.obvelor.lisa.vse.jdbc.driver.ResultSet;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

final class QueryEditor extends DatumEditor implements ActionListener {
	private JRadioButton rsType;
	private JRadioButton countType;
	private JLabel countLabel;
	private JTextField count;

	private Header rsmdHeader;
	private RSMDEditor rsmdEditor;
	private Header rsHeader;
	private RSEditor rsEditor;

	QueryEditor(Object data) {
		ButtonGroup group = new ButtonGroup();
		// Null or a ResultSet starts in result set mode; any other object is treated as a count.
		boolean startWithRS = data == null || data instanceof ResultSet;
		rsType = new JRadioButton(ModuleLegacy.resources.get("vse.jdbc.query.editor.rsType"), startWithRS);
		countType = new JRadioButton(ModuleLegacy.resources.get("vse.jdbc.query.editor.countType"), !startWithRS);
		countLabel = new JLabel(ModuleLegacy.resources.get("vse.jdbc.query.editor.count"));
		// In count mode the field starts with the data's string form, e.g. an Integer 7 shows "7".
		count = new JTextField(startWithRS ? null : data.toString(), 8);

		// The result set editors are built in both modes so that switching modes later has
		// components to show.
		buildResultSetComponents(startWithRS ? (ResultSet) data : null);

		group.add(rsType);
		group.add(countType);

		// The first row takes the tallest of its four components' heights, and the other three
		// copy that height.
		add(rsType, "name = 'rsType'; h = max(h, countType.h, countLabel.h, count.h)");
		add(countType, "name = 'countType'; x = rsType.rx + 4; h = rsType.h");

		add(countLabel, "name = 'countLabel'; x = countType.rx + 12; h = rsType.h");
		add(count, "name = 'count'; x = countLabel.rx + 4; h = rsType.h");

		add(rsmdHeader, "name = 'rsmdHeader'; y = rsType.by + 4; place: rx = parent.rx");
		add(rsmdEditor, "name = 'rsmd'; y = rsmdHeader.by + 4");

		add(rsHeader, "name = 'rsHeader'; y = rsmd.by + 4; place: rx = parent.rx");
		add(rsEditor, "name = 'rs'; y = rsHeader.by + 4");

		crossVerify();

		rsType.addActionListener(this);
		countType.addActionListener(this);
	}

	/**
	 * A null result set is replaced by a new empty one, so both editors always have a source.
	 */
	private void buildResultSetComponents(ResultSet rs) {
		if (rs == null) {
			rs = new ResultSet();
		}

		RSMetaData rsmd = null;
		// If reading the metadata fails, rsmd stays null and the metadata editor receives null.
		try {
			rsmd = (RSMetaData) rs.getMetaData();
		} catch (SQLException ex) {
		}

		rsmdHeader = new Header(ModuleLegacy.resources.get("vse.jdbc.query.editor.rsmdTitle"));
		rsmdEditor = new RSMDEditor(rsmd);
		rsHeader = new Header(ModuleLegacy.resources.get("vse.jdbc.query.editor.rsTitle"));
		// The row editor takes the metadata editor's column model, so both editors work from the
		// same columns.
		rsEditor = new RSEditor(rs, rsmdEditor.getColumnModel());
	}

	/**
	 * Shows either the count fields or the result set editors, depending on the selected type.
	 */
	private void crossVerify() {
		boolean useRS = rsType.isSelected();
		countLabel.setVisible(!useRS);
		count.setVisible(!useRS);
		rsmdHeader.setVisible(useRS);
		rsmdEditor.setVisible(useRS);
		rsHeader.setVisible(useRS);
		rsEditor.setVisible(useRS);
		revalidate();
		repaint();
	}

	/**
	 * ActionListener method
	 *
	 *
	 */
	public void actionPerformed(ActionEvent e) {
		crossVerify();
	}

	/**
	 * Result set mode checks metadata first and then rows and returns the first message; count
	 * mode only requires non-empty text.
	 */
	String isEditorValid() {
		boolean useRS = rsType.isSelected();
		String msg = null;
		if (useRS) {
			msg = rsmdEditor.isEditorValid();
			if (msg == null) {
				msg = rsEditor.isEditorValid();
			}
		} else {
			if (StrUtil.isEmpty(count.getText())) {
				msg = ModuleLegacy.resources.get("vse.jdbc.query.editor.missingCount");
			}
		}
		return msg;
	}

	/**
	 * Returns a result set in result set mode, otherwise the count as an Integer, a String or
	 * null.
	 */
	Object getDataObject() {
		boolean useRS = rsType.isSelected();
		if (useRS) {
			// This call's return value is discarded; only the row editor's object is returned.
			rsmdEditor.getDataObject();
			return rsEditor.getDataObject();
		} else {
			// Trimmed text that ends up empty becomes null, e.g. "   " returns null.
			String str = count.getText().trim();
			if (StrUtil.isEmpty(str)) {
				str = null;
			}
			Object o = str;
			if (str != null) {
				try {
					// Numeric text becomes an Integer, e.g. " 42 " gives 42; text that fails to
					// parse, such as "abc", is returned as the String.
					o = new Integer(str);
				} catch (NumberFormatException nfe) {
				}
			}
			return o;
		}
	}

}
