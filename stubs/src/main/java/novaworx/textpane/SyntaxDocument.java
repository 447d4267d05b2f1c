/*
 * Stand-in for novaworx.textpane.SyntaxDocument (the Novaworx syntax-highlighting text pane, not served by
 * any registry). A styled document that colours its text by the rules of its Syntax after every change.
 */
package novaworx.textpane;

import java.awt.Color;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import novaworx.syntax.Syntax;

public class SyntaxDocument extends DefaultStyledDocument {
    private static final long serialVersionUID = 1L;

    private Syntax syntax;
    private boolean pending;

    public SyntaxDocument() {
    }

    public void setSyntax(Syntax syntax) {
        this.syntax = syntax;
        highlight();
    }

    public Syntax getSyntax() {
        return syntax;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        super.insertString(offs, str, a);
        scheduleHighlight();
    }

    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        scheduleHighlight();
    }

    private void scheduleHighlight() {
        if (SwingUtilities.isEventDispatchThread()) {
            if (!pending) {
                pending = true;
                SwingUtilities.invokeLater(() -> {
                    pending = false;
                    highlight();
                });
            }
        } else {
            highlight();
        }
    }

    private void highlight() {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException e) {
            return;
        }
        setCharacterAttributes(0, text.length(), style(0), true);
        if (syntax == null) {
            return;
        }
        List<Syntax.Token> tokens = syntax.scan(text);
        for (Syntax.Token t : tokens) {
            setCharacterAttributes(t.start, t.end - t.start, style(t.kind), true);
        }
    }

    private static SimpleAttributeSet style(int kind) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        switch (kind) {
        case Syntax.COMMENT:
            StyleConstants.setForeground(s, new Color(0x3F7F5F));
            StyleConstants.setItalic(s, true);
            break;
        case Syntax.KEYWORD:
            StyleConstants.setForeground(s, new Color(0x7F0055));
            StyleConstants.setBold(s, true);
            break;
        case Syntax.LITERAL:
            StyleConstants.setForeground(s, new Color(0x2A00FF));
            break;
        case Syntax.TAG:
            StyleConstants.setForeground(s, new Color(0x3F7F7F));
            break;
        case Syntax.ATTRIBUTE:
            StyleConstants.setForeground(s, new Color(0x7F007F));
            break;
        default:
            StyleConstants.setForeground(s, Color.BLACK);
        }
        return s;
    }
}
