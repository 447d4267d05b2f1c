package com.obvelor.lisa.vse.stateful.protocol.cics;

import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that turns whatever is typed or pasted into upper case, as CICS names are; also
 * the editor of an editable combo box.
 */
public class UpperCaseTextField extends JTextField implements ComboBoxEditor {

    private static final long serialVersionUID = 1L;

    public UpperCaseTextField() {
        super(new PlainDocument() {
            private static final long serialVersionUID = 1L;

            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                super.insertString(offs, str == null ? null : str.toUpperCase(), a);
            }
        }, null, 0);
    }

    public Component getEditorComponent() {
        return this;
    }

    public void setItem(Object item) {
        setText(item == null ? "" : item.toString());
    }

    public Object getItem() {
        return getText();
    }
}
