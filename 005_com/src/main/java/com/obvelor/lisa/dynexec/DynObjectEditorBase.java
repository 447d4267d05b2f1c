package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.editor.TestNodeInfo;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The editor of a DynObject: the class name and, for a simple value, its text (a {{property}}
 * may be used). Subclasses edit objects with calls.
 */
public class DynObjectEditorBase extends JPanel {
	private static final long serialVersionUID = 1L;

	private TestNodeInfo testNodeInfo;
	private DynObject object;
	private boolean readOnly;

	public DynObjectEditorBase() {
		this(false);
	}

	public DynObjectEditorBase(boolean readOnly) {
		super(new BorderLayout());
		this.readOnly = readOnly;
	}

	public TestNodeInfo getTestNodeInfo() {
		return testNodeInfo;
	}

	public DynObject getObject() {
		return object;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setObject(TestNodeInfo ni, DynObject d) {
		testNodeInfo = ni;
		object = d;
		display();
	}

	protected void display() {
		removeAll();
		if (object == null)
			return;
		add(new JLabel(object.getClassName()), BorderLayout.NORTH);
		if (object instanceof SimpleObj) {
			final SimpleObj so = (SimpleObj) object;
			final JTextField tf = new JTextField(so.getPropForValue() != null ? "{{" + so.getPropForValue() + "}}" : so.toString());
			tf.setEditable(!readOnly);
			tf.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					setSimpleText(so, tf.getText());
				}
			});
			add(tf, BorderLayout.CENTER);
		} else if (object instanceof ArrayObj) {
			JPanel p = new JPanel(new java.awt.GridLayout(0, 1));
			for (DynObject d : ((ArrayObj) object).getArrayValues()) {
				DynObjectEditorBase e = d.getSwingEditor(readOnly);
				e.setObject(testNodeInfo, d);
				p.add(e);
			}
			add(p, BorderLayout.CENTER);
		}
		revalidate();
	}

	/**
	 * "{{key}}" makes the object take its value from property key; any other text is the value.
	 */
	static void setSimpleText(DynObject d, String s) {
		if (s.startsWith("{{") && s.endsWith("}}") && s.indexOf("{{", 2) < 0) {
			d.setPropForValue(s.substring(2, s.length() - 2));
			d.setValue(null);
		} else {
			d.setPropForValue(null);
			d.setValue(s);
		}
	}

	/**
	 * Whether what was entered can be used; the editors of objects with calls check their parts.
	 */
	public boolean isEditorValid() {
		return object != null;
	}
}
