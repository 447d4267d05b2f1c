package com.obvelor.lisa.gui.quickstart;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reports every change of a document's text through one method.
 */
abstract class AbstractTextChangeListener implements DocumentListener {

    protected abstract void onTextChanged(DocumentEvent e);

    public void insertUpdate(DocumentEvent e) {
        onTextChanged(e);
    }

    public void removeUpdate(DocumentEvent e) {
        onTextChanged(e);
    }

    public void changedUpdate(DocumentEvent e) {
        onTextChanged(e);
    }
}
