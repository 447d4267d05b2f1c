package com.obvelor.lisa.kiosk.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 Bounds the size of a text document.
*/
final class BoundedDocumentFilter
extends DocumentFilter {

    private int max;

    BoundedDocumentFilter(int max) {
        this.max = max;
    }

    /**
     * Inserts first, then trims everything past max, so pasted text longer than the limit is cut
     * at the end rather than rejected; replace does the same.
     */
    public void insertString(FilterBypass bypass, int position,
            String string, AttributeSet attrs)
    throws BadLocationException {
        super.insertString(bypass, position, string, attrs);
        if (bypass.getDocument().getLength() > this.max)
            bypass.remove(this.max, bypass.getDocument().getLength() - this.max);
    }

    public void replace(FilterBypass bypass, int offset, int length,
            String text, AttributeSet attrs)
    throws BadLocationException {
        super.replace(bypass, offset, length, text, attrs);
        if (bypass.getDocument().getLength() > this.max)
            bypass.remove(this.max, bypass.getDocument().getLength() - this.max);
    }
}
