/*
 * A text field whose document turns every insertion or deletion into the first list value that
 * starts with the typed prefix, selecting the completed tail so the next keystroke overwrites it.
 * Strict mode discards keystrokes that would leave no match and shows the first value at start;
 * non-strict mode lets unmatched text through unchanged. When built for JAutoComboBox, every match
 * is also passed to the combo through selectItemSilently.
 */
package com.garvarix.asc.autocomplete;

import java.util.List;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import unnamed.StringLookup;

/**
 * Class for auto-complete/type ahead text field which finds matching string in provided values array.
 *
 */

public class JAutoTextField extends JTextField {

    private boolean strict = true;
    private List values;
    private boolean caseSensitive = false;
    private JAutoComboBox comboBox = null;

    /**
     * Package-private; only JAutoComboBox wires a combo in, and the public constructor leaves
     * comboBox null.
     */
    JAutoTextField(List values, JAutoComboBox comboBox) {
        super();
        if (values == null) {
            throw new IllegalArgumentException(StringLookup.lookup(""));
        }
        this.values = values;
        this.comboBox = comboBox;
        init();
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public JAutoTextField(List values) {
        super();
        if (values == null) {
            throw new IllegalArgumentException(StringLookup.lookup(""));
        }
        this.values = values;
        init();
    }

    public List getValues() {
        return values;
    }

    public void setValues(List values) {
        if (values == null) {
            throw new IllegalArgumentException(StringLookup.lookup(""));
        }
        this.values = values;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Typed and pasted text goes through the document's replace so it is matched; dot and mark are
     * ordered so start never exceeds end whichever way the selection was made, and exceptions from
     * the edit are swallowed.
     */
    public void replaceSelection(String content) {
        AutoPlainDocument doc = (AutoPlainDocument) getDocument();
        if (doc != null) {
            try {
                int start = Math.min(getCaret().getDot(), getCaret().getMark());
                int end = Math.max(getCaret().getDot(), getCaret().getMark());
                doc.replace(start, end - start, content, null);
            }
            catch (Exception exc) {
            }
        }
    }

    private void init() {
        setDocument(new AutoPlainDocument());
        // With an empty list, or with non-strict mode, the field starts blank.
        if (strict && values.size() > 0) {
            setText(values.get(0).toString());
        }
    }

    /**
     * List order decides: the first value whose text starts with the pattern wins, e.g. values
     * Apple and apricot with pattern ap and case ignored give Apple. An empty pattern matches the
     * first value.
     */
    private String findMatch(String pattern) {
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i).toString();
            if (value != null) {
                if (!caseSensitive) {
                    if (value.toLowerCase().startsWith(pattern.toLowerCase())) {
                        return value;
                    }
                }
                else {
                    if (value.startsWith(pattern)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    class AutoPlainDocument extends PlainDocument {

        /**
         * super.remove skips the matching in the overridden remove; the insertion then does all
         * matching.
         */
        public void replace(int offset, int length, String string, AttributeSet attributeSet) throws BadLocationException {
            super.remove(offset, length);
            insertString(offset, string, attributeSet);
        }

        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            if (str == null || StringLookup.lookup("").equals(str)) {
                return;
            }
            // Only text before the offset takes part in matching, because the whole document is
            // replaced by the match below.
            String currentText = getText(0, offset);
            String beforeOffset = currentText;
            currentText += str;
            // The index of the last inserted character; the selection begins right after it.
            // Example: with text a, typing p at offset 1 against apple gives ap, match apple,
            // matchStart 1, selection 2 to 5 over ple.
            int matchStart = offset + str.length() - 1;
            String match = findMatch(currentText);
            if (strict && match == null) {
                match = findMatch(beforeOffset);
                // In strict mode an unmatched keystroke is dropped: the prefix before it is
                // rematched and the selection starts at the offset, e.g. typing z after a selects
                // 1 to 5 of apple.
                matchStart--;
            }
            else if (!strict && match == null) {
                super.insertString(offset, str, attr);
                return;
            }
            if (comboBox != null && match != null) {
                comboBox.selectItemSilently(match);
            }
            super.remove(0, getLength());
            super.insertString(0, match, attr);
            setSelectionStart(matchStart + 1);
            setSelectionEnd(getLength());
        }

        public void remove(int offs, int len) throws BadLocationException {
            // One character is stepped back from the selection start, not below 0, and the text
            // before that point is rematched; in strict mode a backspace on apple with ple
            // selected leaves apple with pple selected.
            int cursorPosition = getSelectionStart();
            if (cursorPosition > 0) {
                cursorPosition--;
            }
            String currentText = getText(0, cursorPosition);
            boolean cursorSaved = false;
            String match = findMatch(currentText);
            if (!strict) {
                if (match == null) {
                    super.remove(offs, len);
                    // When the deletion does not reach the end of the text, Swing's own caret
                    // placement is kept and the rematch is not applied.
                    if (offs + len < getLength()) {
                        cursorSaved = true;
                    }
                }
                else {
                    if (offs + len < getLength()) {
                        super.remove(offs, len);
                        cursorSaved = true;
                    }
                    else {
                        super.remove(0, getLength());
                        super.insertString(0, match, null);
                    }
                }
            }
            else {
                // Strict mode rewrites the whole text even for a deletion in the middle; with no
                // match, inserting null adds nothing and the field is left empty.
                super.remove(0, getLength());
                super.insertString(0, match, null);
            }
            if (comboBox != null && match != null) {
                comboBox.selectItemSilently(match);
            }
            if (cursorSaved) {
                return;
            }
            try {
                setSelectionStart(cursorPosition);
                setSelectionEnd(getLength());
            }
            catch (Exception exc) {
            }
        }
    }
}
