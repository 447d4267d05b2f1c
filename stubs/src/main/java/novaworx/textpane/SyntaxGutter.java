/*
 * Stand-in for novaworx.textpane.SyntaxGutter (the Novaworx syntax-highlighting text pane, not served by
 * any registry). A line-number column for a text component, meant as the row header of its scroll pane.
 */
package novaworx.textpane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

public class SyntaxGutter extends JComponent {
    private static final long serialVersionUID = 1L;
    private static final int MARGIN = 4;

    private final JTextComponent text;
    private final DocumentListener listener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        public void changedUpdate(DocumentEvent e) {
            changed();
        }
    };

    public SyntaxGutter(JTextComponent text) {
        this.text = text;
        setBackground(new Color(0xEEEEEE));
        setForeground(Color.GRAY);
        setFont(text.getFont());
        text.getDocument().addDocumentListener(listener);
        text.addPropertyChangeListener("document", e -> {
            if (e.getOldValue() instanceof Document) {
                ((Document) e.getOldValue()).removeDocumentListener(listener);
            }
            if (e.getNewValue() instanceof Document) {
                ((Document) e.getNewValue()).addDocumentListener(listener);
            }
            changed();
        });
        text.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        revalidate();
        repaint();
    }

    private int lineCount() {
        return text.getDocument().getDefaultRootElement().getElementCount();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int digits = Math.max(2, String.valueOf(lineCount()).length());
        int width = MARGIN * 2 + fm.charWidth('0') * digits;
        return new Dimension(width, text.getPreferredSize().height);
    }

    protected void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        Element root = text.getDocument().getDefaultRootElement();
        int width = getWidth();
        for (int i = 0; i < root.getElementCount(); i++) {
            Rectangle r;
            try {
                r = text.modelToView(root.getElement(i).getStartOffset());
            } catch (BadLocationException e) {
                break;
            }
            if (r == null) {
                break;
            }
            if (r.y + r.height < clip.y) {
                continue;
            }
            if (r.y > clip.y + clip.height) {
                break;
            }
            String s = String.valueOf(i + 1);
            g.drawString(s, width - MARGIN - fm.stringWidth(s), r.y + fm.getAscent());
        }
    }
}
