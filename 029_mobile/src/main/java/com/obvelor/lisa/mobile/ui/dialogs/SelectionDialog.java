package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.Messages;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Common contract for dialogs that let the user pick one value of type T and close with OK or
 * Cancel.
 */
public interface SelectionDialog<T> {

    /** cancel command button */
    @NonNls
    public static final String CMD_CANCEL = "Cancel"; //$NON-NLS-1$

    /** OK command button */
    @NonNls
    public static final String CMD_OK = "OK"; //$NON-NLS-1$

    /** cancel command button label */
    public static final String BTN_CANCEL = Messages.getString("MobileDialog.Cancel"); //$NON-NLS-1$

    /** OK button label */
    public static final String BTN_OK = Messages.getString("MobileDialog.OK"); //$NON-NLS-1$

    public static final String BTN_REFRESH = Messages.getString("SelectionDialog.Refresh"); //$NON-NLS-1$

    /** escape key */
    public static final KeyStroke STROKE_ESC = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    /**
     * How the dialog was closed, as returned by getResult().
     */
    public static enum Result {
        /** Result code for cancel button. */
        CANCEL,
        /** Result code for OK button. */
        OK;
    }

    public void setDescription(String message);

    public void setLabel(String message);

    public void create();

    public void doCancel();

    public void doOk();

    /**
     * Equality test the dialog uses to compare two values.
     */
    public boolean equal(Object values1, Object value2);

    public SelectionDialog.Result getResult();

    public T getSelection();

    public boolean isEmpty(T value);

    /**
     * Returns a boolean reporting whether the given selection was applied.
     */
    public boolean setSelection(Object selection);
}
