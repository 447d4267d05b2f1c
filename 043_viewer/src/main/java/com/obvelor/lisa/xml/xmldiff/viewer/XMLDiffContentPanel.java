package com.obvelor.lisa.xml.xmldiff.viewer;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.netbeans.spi.editor.highlighting.HighlightsContainer;
import org.netbeans.spi.editor.highlighting.support.OffsetsBag;

/**
 * One side of the XML diff view: the text of one document, read only, with the lines of its
 * differences highlighted (added, deleted or changed). The highlights are kept in a container the
 * editor highlighting layer ({@link XMLDiffHighlightsLayerFactory}) shows, and are also painted
 * with the text component's own highlighter.
 */
class XMLDiffContentPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(XMLDiffContentPanel.class);

    static final Color COLOR_ADDED = new Color(180, 255, 180);
    static final Color COLOR_DELETED = new Color(255, 160, 180);
    static final Color COLOR_CHANGED = new Color(160, 200, 255);

    private final JEditorPane editorPane = new JEditorPane();
    private final OffsetsBag highlights;

    XMLDiffContentPanel(String title, String text, String mimeType) {
        super(new BorderLayout());
        editorPane.putClientProperty(XMLDiffHighlightsLayerFactory.HIGHLIGHTING_LAYER_ID, this);
        editorPane.setContentType("text/plain");
        editorPane.setText(text == null ? "" : text);
        editorPane.setEditable(false);
        editorPane.setCaretPosition(0);
        highlights = new OffsetsBag(editorPane.getDocument());
        if (title != null) {
            add(new JLabel(title), BorderLayout.NORTH);
        }
        add(new JScrollPane(editorPane), BorderLayout.CENTER);
    }

    /**
     * @return the highlights of the differences of this side
     */
    HighlightsContainer getHighlightsContainer() {
        return highlights;
    }

    JEditorPane getEditorPane() {
        return editorPane;
    }

    /**
     * Highlights the lines from start to end (one based, inclusive) in the color.
     */
    void highlightLines(int startLine, int endLine, Color color) {
        if (startLine <= 0) {
            return;
        }
        Element root = editorPane.getDocument().getDefaultRootElement();
        int first = Math.min(startLine, root.getElementCount()) - 1;
        int last = Math.min(Math.max(endLine, startLine), root.getElementCount()) - 1;
        int startOffset = root.getElement(first).getStartOffset();
        int endOffset = root.getElement(last).getEndOffset();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setBackground(attributes, color);
        highlights.addHighlight(startOffset, endOffset, (AttributeSet) attributes);
        try {
            editorPane.getHighlighter().addHighlight(startOffset, Math.min(endOffset, editorPane.getDocument().getLength()),
                    new DefaultHighlighter.DefaultHighlightPainter(color));
        } catch (BadLocationException e) {
            log.debug("Unable to highlight lines " + startLine + "-" + endLine, e);
        }
    }
}
