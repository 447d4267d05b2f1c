package com.obvelor.lisa.remote.devconsole.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane look whose divider is a plain bar of one color, without a border.
 */
public class CustomSplitPaneUI extends BasicSplitPaneUI {

    private final Color m_color;

    public CustomSplitPaneUI(Color color) {
        m_color = color;
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g) {
                g.setColor(m_color);
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paint(g);
            }
        };
        divider.setBorder(null);
        return divider;
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        splitPane.setBorder(null);
    }
}
