/*
 * Runs one stored Function, with a null argument, whenever a Swing document changes. Insertions,
 * removals and attribute changes all go through apply, so the callback never sees the event.
 */
package com.obvelor.lisa.mobile.ui.function;

import com.obvelor.lisa.mobile.utils.function.Function;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FunctionDocumentListener implements DocumentListener {

    private Function<Void, Void> function;

    public FunctionDocumentListener(Function<Void, Void> function) {
        this.function = function;
    }

    public void apply() {
        // getFunction supplies the callback, so a subclass that overrides it changes what runs. A
        // null function throws NullPointerException on the first event.
        getFunction().apply(null);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        apply();
    }

    public Function<Void, Void> getFunction() {
        return function;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        apply();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        apply();
    }

}
