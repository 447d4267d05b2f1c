package com.obvelor.util.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Edits a parameter list: one row per parameter, with an editor chosen by the parameter's type
 * (a choice list, a check box for booleans, a password field for encrypted values, an editor
 * class named as the type, else a text field).
 */
public class ParameterPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private ParameterList params;
	private ParameterPanelCallback callback;
	private final List<ParameterCustomEditor> editors = new ArrayList<ParameterCustomEditor>();

	public ParameterPanel() {
		super(new GridBagLayout());
	}

	public ParameterPanel(ParameterPanelCallback callback) {
		this();
		this.callback = callback;
	}

	public void setCallback(ParameterPanelCallback callback) {
		this.callback = callback;
	}

	public ParameterList getParameterList() {
		return params;
	}

	/** Show a parameter list (null shows nothing). */
	public void setParameterList(ParameterList pl) {
		this.params = pl;
		removeAll();
		editors.clear();
		int row = 0;
		if (pl != null) {
			for (Parameter p : pl) {
				ParameterCustomEditor ed = makeEditor(p);
				ed.setParameter(p);
				ed.display();
				editors.add(ed);
				addCell(ed.getLeftComponent(null), 0, row, 0.0);
				addCell(ed.getCenterComponent(null), 1, row, 1.0);
				addCell(ed.getRightComponent(null), 2, row, 0.0);
				row++;
			}
		}
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = row;
		filler.weighty = 1.0;
		add(new JPanel(), filler);
		revalidate();
		repaint();
	}

	private void addCell(Component c, int col, int row, double weightx) {
		if (c == null)
			return;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = col;
		gbc.gridy = row;
		gbc.weightx = weightx;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		gbc.insets = new Insets(2, 3, 2, 3);
		add(c, gbc);
	}

	private ParameterCustomEditor makeEditor(Parameter p) {
		if (callback != null) {
			ParameterCustomEditor ed = callback.getParameterCustomEditor(p);
			if (ed != null)
				return ed;
		}
		Object type = p.getType();
		if (type instanceof String[])
			return new ParameterComboBox();
		if (type == Boolean.class || type == Boolean.TYPE)
			return new ParameterCheckBox();
		if (type instanceof Class && ParameterCustomEditor.class.isAssignableFrom((Class<?>)type)) {
			try {
				return (ParameterCustomEditor)((Class<?>)type).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				// fall through to the plain editors
			}
		}
		if (p.isEncrypted())
			return new ParameterPassword();
		return new ParameterTextField();
	}

	/** Show the parameters' values again. */
	public void display() {
		for (ParameterCustomEditor ed : editors)
			ed.display();
	}

	/** null if all entries are valid, else the first message (also given to the callback). */
	public String isEditorValid() {
		for (ParameterCustomEditor ed : editors) {
			String msg = ed.validate();
			if (msg != null) {
				if (callback != null)
					callback.showErrorMsg(msg);
				return msg;
			}
		}
		return null;
	}

	/** Store the entries into the parameters. */
	public void save() {
		for (ParameterCustomEditor ed : editors)
			ed.save();
	}
}
