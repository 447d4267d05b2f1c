package com.obvelor.util.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * Will take a parameter list, and make a JComboBox UI Component out of it.
 *
 * The combo box shows the parameter values; selections map back to the
 * parameter keys.
 */
public class ParameterListComboBox {

	private ParameterList pl;
	private JComboBox combo;

	/**
 	 * Boot up to support this list.
 	 */
	public ParameterListComboBox(ParameterList pl) {
		this.pl = pl;
		setup();
	}

	/**
 	 * The combo box that should be added to the UI.
 	 */
	public JComboBox getComponent() {
		return this.combo;
	}

	private void setup() {
		this.combo = new JComboBox();
		setParameterList(pl);
	}

	/**
 	 * Values show up in the iteration order of the list.
 	 */
	public void setParameterList(ParameterList pl) {
		this.combo.removeAllItems();
		Enumeration e = pl.terms();
		while ( e.hasMoreElements()) {
			Parameter p = (Parameter) e.nextElement();
			// Duplicate values show as separate entries but map back to the first parameter that
			// has that value.
			this.combo.addItem( p.getValue());
		}
	}

	/**
 	 * Selects the value of the parameter with this key, or the key itself
 	 * if no parameter has it.
 	 */
	public void setSelectedItem( String sel) {
		if (sel == null) {
			// Null selects the empty string, which only matches if some parameter has an empty
			// value or the box is editable.
			this.combo.setSelectedItem("");
		}
		else {
			Parameter p = pl.getParameter(sel);
			// Unknown keys are selected as literal text; a non-editable box ignores a value not in
			// its list.
			this.combo.setSelectedItem( p != null ? p.getValue() : sel);
		}
	}

	/**
 	 * Key of the selected parameter, or the selected text if no parameter matches.
 	 */
	public String getSelectedItem() {
		Parameter p = getSelectedParameter();
		if (p == null) {
			// With no matching parameter, the raw selected text is returned in place of a key.
			return (String) this.combo.getSelectedItem();
		}
		return p.getKey();
	}

	/**
 	 * The parameter whose value is selected, or null.
 	 */
	public Parameter getSelectedParameter() {
		// The cast assumes only String items are in the box.
		String s = (String) this.combo.getSelectedItem();
		if (s == null) {
			return null;
		}
		Enumeration e = pl.terms();
		while (e.hasMoreElements()) {
			Parameter p = (Parameter) e.nextElement();
			// A parameter with a null value throws here.
			if (p.getValue().equals(s)) {
				return p;
			}
		}
		return null;
	}

	/**
 	 * Main is just for dev testing.
 	 */
	public static void main(String[] args) {
		try {
			ParameterList pl = new ParameterList();
			pl.addParameter( new Parameter( "com.it.co", "It Co"));
			pl.addParameter( new Parameter( "com.obvelor.2", "It Co 2"));
			ParameterListComboBox combo = new ParameterListComboBox(pl);
			JDialog dlg = new JDialog();
			dlg.getContentPane().add( combo.getComponent(), BorderLayout.CENTER);
			combo.setSelectedItem( "com.obvelor.2");
			dlg.setModal(true);
			dlg.pack();
			dlg.show();

			System.out.println("Selected item is " + combo.getSelectedParameter().toString());

			System.exit(0);
		}
		catch ( Exception ex) {
			ex.printStackTrace();
		}
	}
}

//EOF
