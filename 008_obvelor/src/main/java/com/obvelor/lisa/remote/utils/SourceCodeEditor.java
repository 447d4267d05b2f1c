package com.obvelor.lisa.remote.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.text.BadLocationException;

/**
 * A text pane for source code and other plain text: fixed-width font, lines are not wrapped (the
 * scroll pane scrolls sideways instead). Colouring comes from the document set on it (a
 * novaworx.textpane.SyntaxDocument).
 */
public class SourceCodeEditor extends JTextPane {

    private static final long serialVersionUID = 1L;

    public SourceCodeEditor() {
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }

    /**
     * Lines are only as wide as the viewport when they fit in it.
     */
    public boolean getScrollableTracksViewportWidth() {
        Component parent = getParent();
        return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
    }

    /**
     * Puts the caret at the offset and scrolls its line to the top of the view.
     */
    public void jumpToOffset(int offset) {
        offset = Math.max(0, Math.min(offset, getDocument().getLength()));
        setCaretPosition(offset);
        try {
            Rectangle r = modelToView(offset);
            if (r != null && getParent() instanceof JViewport) {
                JViewport vp = (JViewport) getParent();
                r.height = vp.getExtentSize().height;
                scrollRectToVisible(r);
            }
        } catch (BadLocationException e) {
            // offset is within the document
        }
    }
}
