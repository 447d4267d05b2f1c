/*
 * Combines several TransferHandlers into one. Imports go to the handlers in array order and stop
 * at the first that accepts, clipboard export goes only to the first handler, and no drag source
 * actions are offered. A null or empty array is rejected when a transfer is attempted, not at
 * construction.
 */
package com.obvelor.lisa.mobile.ui.utils;

import com.obvelor.lisa.mobile.utils.AssertUtils;

import java.awt.datatransfer.Clipboard;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The class <code>CompositeTransferHandler</code> is designed to unify the {@link TransferHandler}s passed to the
 * {@link #CompositeTransferHandler(TransferHandler[])} constructor.
 * 
 */
public class CompositeTransferHandler extends TransferHandler {

    private static final long serialVersionUID = -28583306178725779L;

    /**
     * Order matters: when more than one handler could import the same data, the earlier one wins.
     */
    private TransferHandler[] handlers;

    public CompositeTransferHandler(TransferHandler[] handlers) {
        this.handlers = handlers;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        AssertUtils.assertArgument(handlers != null && handlers.length > 0, "The handlers property cannot be null or empty");
        for (TransferHandler handler : handlers) {
            AssertUtils.assertArgument(handler != null, "The handler cannot be null");
            if (handler.canImport(support)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clipboard, int action) throws IllegalStateException {
        AssertUtils.assertArgument(handlers != null && handlers.length > 0, "The handlers property cannot be null or empty");
        // Only handlers[0] is asked to export; the others take part in imports alone.
        handlers[0].exportToClipboard(comp, clipboard, action);
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Returning NONE reports no source actions for transfers started from the component.
        return NONE;
    }

    @Override
    public boolean importData(TransferSupport support) {
        AssertUtils.assertArgument(handlers != null && handlers.length > 0, "The handlers property cannot be null or empty");
        for (TransferHandler handler : handlers) {
            AssertUtils.assertArgument(handler != null, "The handler cannot be null");
            if (handler.importData(support)) {
                return true;
            }
        }
        return false;
    }
}
