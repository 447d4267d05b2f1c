package com.obvelor.util.swing.panels;

import com.obvelor.util.StrUtil;

/**
 * Thrown from the ProcessingDialog when it is cancelled.
 * @see ProcessingDialog
 */
public class ProcessingDialogCancelledException extends Exception {
    /** Creates a new instance of ProcessingDialogCancelledException */
    public ProcessingDialogCancelledException() {
        // The message comes from the localized string "pdce.def.error"; there is no cause.
        super(StrUtil.get("pdce.def.error"), null);
    }

    public ProcessingDialogCancelledException(String msg) {
        super(msg, null);
    }
}
