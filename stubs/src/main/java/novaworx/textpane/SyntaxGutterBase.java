/*
 * Stand-in for novaworx.textpane.SyntaxGutterBase (the Novaworx syntax-highlighting text pane, not served
 * by any registry). The corner piece under a SyntaxGutter in a scroll pane, painted in the gutter's colour.
 */
package novaworx.textpane;

import java.awt.Graphics;

import javax.swing.JComponent;

public class SyntaxGutterBase extends JComponent {
    private static final long serialVersionUID = 1L;

    private final SyntaxGutter gutter;

    public SyntaxGutterBase(SyntaxGutter gutter) {
        this.gutter = gutter;
    }

    protected void paintComponent(Graphics g) {
        g.setColor(gutter.getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
