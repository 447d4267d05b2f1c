/*
 * Wraps a ParameterListEditor so a response's metadata can be edited in a single grid cell, and
 * forwards change checks, stopEditing, table listeners and the enabled state to it. save writes
 * the edited list back to whichever response was last set.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Response;

import java.awt.GridLayout;

import javax.swing.event.TableModelListener;

/**
 * Default editor for any meta data that may be associated with a response.
 */
public final class DefaultResponseMDEditor extends Editor {
    private ParameterListEditor editor;

    public DefaultResponseMDEditor() {
        super(new GridLayout(1, 1));

        add(editor = new ParameterListEditor());
    }

    public void setResponse(Response response) {
        // The list is loaded before the base class stores the response, and a null response clears
        // the editor with a null list.
        editor.setParameterList((response == null) ? null : response.getMetaData());
        super.setResponse(response);
    }

    void ensureParameter(String name, String value) {
        editor.ensureParameter(name, value);
    }

    public boolean hasChanged() {
        return editor.hasChanged();
    }

    public void stopEditing() {
        editor.stopEditing();
    }

    public void save() {
        // Needs a response to be set; the response's metadata is replaced by the list the inner
        // editor returns.
        response.setMetaData(editor.save());
    }

    public void addTableModelListener(TableModelListener listener) {
        editor.addTableModelListener(listener);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Swing does not pass a panel's enabled state on to its children, so the inner editor is
        // set as well.
        editor.setEnabled(enabled);
    }
}
