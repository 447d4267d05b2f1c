package com.garvarix.asc.animatepanel;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A tab of a {@link JAnimatePanel}: a header button and the content it opens and closes. */
public class JAnimateTab
{
    private final JAnimateTabHeader header;
    private final JComponent content;
    private JAnimatePanel animatePanel;
    private boolean selected;

    public JAnimateTab(String title, Icon icon, JComponent content)
    {
        this.header = new JAnimateTabHeader(title, icon);
        this.content = content;
        header.setAnimateTab(this);
    }

    public JAnimateTab(String title, JComponent content)
    {
        this(title, null, content);
    }

    public JAnimateTabHeader getHeader()
    {
        return header;
    }

    public JComponent getContent()
    {
        return content;
    }

    public JAnimatePanel getAnimatePanel()
    {
        return animatePanel;
    }

    void setAnimatePanel(JAnimatePanel animatePanel)
    {
        this.animatePanel = animatePanel;
    }

    public boolean isSelected()
    {
        return selected;
    }

    void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /** the size the content takes when the tab is open */
    public Dimension getTabSize()
    {
        return content == null ? new Dimension(0, 0) : content.getPreferredSize();
    }
}
