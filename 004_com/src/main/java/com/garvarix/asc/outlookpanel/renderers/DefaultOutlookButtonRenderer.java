package com.garvarix.asc.outlookpanel.renderers;

import com.garvarix.asc.outlookpanel.JOutlookTab;
import com.garvarix.asc.outlookpanel.OutlookButtonRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/** Paints an outlook button as its icon above its text, framed while the mouse is over it. */
public class DefaultOutlookButtonRenderer extends JLabel implements OutlookButtonRenderer
{
    public DefaultOutlookButtonRenderer()
    {
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.BOTTOM);
    }

    public Component getOutlookButtonRendererComponent(JOutlookTab tab, AbstractButton button, boolean hovered, boolean pressed)
    {
        setText(button.getText());
        setIcon(button.isEnabled() ? button.getIcon() : button.getDisabledIcon());
        setEnabled(button.isEnabled());
        setToolTipText(button.getToolTipText());
        if (tab.getOutlookPanel() != null)
        {
            setFont(tab.getOutlookPanel().getOutlookTabButtonFont());
        }
        Color line = UIManager.getColor("controlShadow");
        if (pressed && hovered)
        {
            setBorder(BorderFactory.createLoweredBevelBorder());
        }
        else if (hovered && button.isEnabled())
        {
            setBorder(BorderFactory.createLineBorder(line == null ? Color.gray : line));
        }
        else
        {
            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }
        return this;
    }
}
