/*
 * Implements incremental text search in a JQuickTextArea, where a match is a character offset
 * shown by a highlight rather than by selection. The constructor installs a DefaultHighlighter on
 * the area and a painter in the area's selection colour, and handleKey clears and adds highlights
 * through them. findMatch compares prefix.length() characters at each offset in turn, optionally
 * trying the selection start first, and returns the offset as an Integer. handleKey picks the
 * start offset and direction from the key, highlights one hit or, on Ctrl+A, every hit, and moves
 * the caret there.
 */
package com.garvarix.asc.quick;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

class TextQuickSearch extends QuickSearch {
    private JQuickTextArea getTextArea() {
        return (JQuickTextArea) component;
    }

    private DefaultHighlighter highlighter = new DefaultHighlighter();
    private DefaultHighlighter.DefaultHighlightPainter painter;

    public TextQuickSearch(JQuickTextArea component) {
        super(component);

        component.setHighlighter(highlighter);
        painter = new DefaultHighlighter.DefaultHighlightPainter(
                component.getSelectionColor());
    }

    /**
     * Replaces the inherited comparison with an upper-cased startsWith. A null string throws here,
     * and findMatch only passes text read from the document.
     */
    boolean startsWithIgnoreCase(String string, String prefix) {
        return string.toUpperCase().startsWith(prefix.toUpperCase());
    }

    Object findMatch(String prefix, int startIndex, boolean forward) {
        if (isPrefereSelection()) { // examine preffered selection first
            try {
                int index;
                if ((index = getTextArea().getSelectionStart()) != -1) {
                    if (index < startIndex && forward) {
                        throw new Exception();
                    }
                    if (index > startIndex && !forward) {
                        throw new Exception();
                    }
                }
                // Reads exactly prefix.length() characters at the selection start. An invalid
                // range throws and, like the deliberate throws, drops through to the scan.
                String string =
                        getTextArea().getDocument().getText(index, prefix.length());
                if (startsWithIgnoreCase(string, prefix)) {
                    return new Integer(index);
                }
            }
            catch (Exception e) {
                //ignore -> proceed iteration
            }
        }

        int length = getTextArea().getDocument().getLength();
        // Each step reads prefix.length() characters at offset i, and Document.getText throws
        // BadLocationException when that range leaves the document, which ends the scan. With 10
        // characters and a 2-character prefix, a forward scan stops at offset 9 and a backward
        // scan stops at -1.
        for (int i = startIndex; ; i += (forward ? 1 : -1)) {
            try {
                if (startsWithIgnoreCase(
                        getTextArea().getDocument().getText(i, prefix.length()), prefix)) {
                    return new Integer(i);
                }
            }
            catch (BadLocationException e) {
                break;
            }
            if (i < 0 || i >= length) {
                break;
            }
        }
        return null;
    }

    void handleKey(KeyEvent e) {
        if (getTextArea().getDocument().getLength() <= 0) {
            return;
        }
        if (!getTextArea().hasFocus()) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        // An empty prefix clears all highlights and moves the caret one back, never below 0: caret
        // 5 becomes 4, and caret 1 becomes 0.
        String searchString;
        if ((searchString = input.getText()) == null || searchString.length() == 0) {
            highlighter.removeAllHighlights();
            int position;
            if ((position = getTextArea().getCaretPosition() - 1) > 0) {
                getTextArea().setCaretPosition(position);
            }
            else {
                getTextArea().setCaretPosition(0);
            }
            return;
        }

        int startIndex = 0;
        boolean goUp = e.getKeyCode() == KeyEvent.VK_UP;
        boolean goDown = e.getKeyCode() == KeyEvent.VK_DOWN;
        boolean selectAll = e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A;

        if (selectAll) { // highlight all occurrences of given prefix
            boolean previousPrefereSelection = isPrefereSelection();
            setPrefereSelection(false); // we have to ignore preferred selection

            Integer lastMatch;
            if ((lastMatch = (Integer) findMatch(searchString, startIndex, true)) != null) {
                // Existing highlights are removed only once there is a first hit.
                highlighter.removeAllHighlights();
                while (true) {
                    try {
                        highlighter.addHighlight(
                                lastMatch.intValue(),
                                lastMatch.intValue() + searchString.length(),
                                painter);
                        // The caret follows each hit, so it ends on the last one.
                        getTextArea().setCaretPosition(lastMatch.intValue());
                    }
                    catch (Exception e1) {
                        //ignore -> proceed iteration
                    }
                    // Resuming one character past a hit also finds overlapping occurrences: in
                    // aaa, the prefix aa is highlighted at 0 and at 1.
                    startIndex = lastMatch.intValue() + 1;
                    if (startIndex < getTextArea().getDocument().getLength()) {
                        lastMatch = (Integer) findMatch(searchString, startIndex, true);
                    }
                    else {
                        lastMatch = null;
                    }
                    if (lastMatch == null) {
                        break;
                    }
                }
            }
            setPrefereSelection(previousPrefereSelection);
            return;
        }

        if (e.isControlDown()) {
            return; // nothing is done
        }

        if (goUp || goDown) { // obtain starting index in text
            // Up and Down start one character from the selection start, clamped into 0..length-1,
            // and Up then searches backward.
            startIndex = getTextArea().getSelectionStart();
            if (goUp) {
                startIndex--;
            }
            if (goDown) {
                startIndex++;
            }

            if (startIndex >= getTextArea().getDocument().getLength()) {
                startIndex = getTextArea().getDocument().getLength() - 1;
            }
            if (startIndex < 0) {
                startIndex = 0;
            }
        }

        // find and highlight the match
        Integer match;
        // A hit replaces all highlights with one covering the prefix length and moves the caret to
        // its start. If Up or Down finds nothing further, the existing highlight stays.
        if ((match = (Integer) findMatch(searchString, startIndex, !goUp)) != null) {
            try {
                highlighter.removeAllHighlights();
                highlighter.addHighlight(
                        match.intValue(),
                        match.intValue() + searchString.length(),
                        painter);
                getTextArea().setCaretPosition(match.intValue());
            }
            catch (Exception e2) {
                //ignore
            }
        }
        else { // no match found...
            if (!goUp && !goDown) { // ...and not navigating, therefore prefix is wrong
                highlighter.removeAllHighlights();
            }
        }
    }
}
