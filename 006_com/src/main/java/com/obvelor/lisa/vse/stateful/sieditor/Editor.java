package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.Response;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Base class of the Transaction Editor editors.
 */

public abstract class Editor extends JPanel {
    protected TransactionEditor transactionEditor;

    protected Response response;

    protected Editor() {
    }

    protected Editor(LayoutManager lm) {
        super(lm);
    }

    void setTransactionEditor(TransactionEditor transactionEditor) {
        this.transactionEditor = transactionEditor;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public void relatedOperationChanged() {
        // do nothing by default
    }

    // if good returns null, otherwise returns text of error message
    public String isEditorValid() {
        return null;
    }

    /** whether the edited content has changed */
    public abstract boolean hasChanged();

    public void stopEditing() {
        // do nothing by default
    }

    /** writes the edited content back to the response */
    public abstract void save();

    /** here we null things out so we can be gc'd better */
    void destroy() {
        // Dropping the response makes later calls relying on it, such as save, fail until
        // setResponse is called again.
        response = null;
        removeAll();
    }
}
