package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.util.XMLObjectSerialization;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The viewer of an object result: a dynamic object in its editor (read only), any other object
 * as XML.
 */
public class ViewObjResult extends ViewResultsPanel {
	private static final long serialVersionUID = 1L;

	private Object result;
	private final JTextArea text = new JTextArea();

	public ViewObjResult(ViewResultMasterPanel mp) {
		super(mp);
		setup();
	}

	@Override
	protected void setup() {
		setLayout(new BorderLayout());
		text.setEditable(false);
	}

	@Override
	public void setResult(Object o) {
		result = o;
	}

	@Override
	public void display() {
		removeAll();
		if (result == null) {
			showNothingDoing(this);
		} else if (result instanceof DynObject) {
			DynObjectEditorBase e = ((DynObject) result).getSwingEditor(true);
			e.setObject(getViewResultMasterPanel().getNode(), (DynObject) result);
			add(e, BorderLayout.CENTER);
		} else {
			text.setText(XMLObjectSerialization.safeObjectToXML(result));
			text.setCaretPosition(0);
			add(new JScrollPane(text), BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}
