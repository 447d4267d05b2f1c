/*
 * Text field whose document drops any inserted text that does not parse as an int, so typing and
 * pasting are filtered one insertion at a time while removals go through unchecked.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Numeric ONLY filter for text field
 */
public class NumericTextField extends JTextField {

    public NumericTextField(String initStr) {
        super(initStr);
    }

    @Override
    protected Document createDefaultModel() {
        // JTextField calls this from its constructor before inserting initStr, so a non-numeric
        // initial string leaves the field empty.
        return new NumericTextDocument();
    }

    /**
     * Document that only accepts text parsing as an integer. Rejects everything else.
     */
    private class NumericTextDocument extends PlainDocument {

        @Override
        public void insertString(int offs, String str, AttributeSet attributes)
                throws BadLocationException
        {
            if (str == null || str.isEmpty())
                return;
            else {
                try {
                    // Only the inserted chunk is checked, not the text that results: "-5" or "+5"
                    // is accepted, while "-" alone, "12a" and a chunk beyond int range such as
                    // "3000000000" are rejected.
                    Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    return;
                }
                super.insertString(offs, new String(str), attributes);
            }
        }
    }
}
