package com.garvarix.asc.animatepanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A column of tabs, each a header with content below it that slides open or closed when the header
 * is clicked. Listeners of the "tabSelected" property get an IndexedPropertyChangeEvent with the
 * tab's index.
 */
public class JAnimatePanel extends JPanel
{
    public static final String TAB_SELECTED_PROPERTY = "tabSelected";

    private static final int STATE_IDLE = 1;
    private static final int STATE_ANIMATING = 2;

    private final List<JAnimateTab> tabs = new ArrayList<JAnimateTab>();
    private AnimateTabHeaderRenderer animateTabHeaderRenderer;
    private Font animateTabHeaderFont = new Font("Dialog", Font.BOLD, 12);
    private int tabHeight = 24;
    private int tabSpacing = 1;
    private int indentTop = 0;
    private boolean animated = true;

    Image buffer;
    int step = 10;
    int delay = 10;
    volatile boolean running;
    volatile int state = STATE_IDLE;

    public JAnimatePanel()
    {
        setLayout(null);
    }

    public void addTab(final JAnimateTab tab)
    {
        tab.setAnimatePanel(this);
        tabs.add(tab);
        super.add(tab.getHeader());
        if (tab.getContent() != null)
        {
            super.add(tab.getContent());
        }
        tab.getHeader().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setTabSelected(tabs.indexOf(tab), !tab.isSelected());
            }
        });
        updatePanelDimenstion();
    }

    public int getTabCount()
    {
        return tabs.size();
    }

    public JAnimateTab getTab(int index)
    {
        return tabs.get(index);
    }

    /** opens or closes a tab, sliding it when animation is on and the panel is shown */
    public void setTabSelected(int index, boolean selected)
    {
        JAnimateTab tab = getTab(index);
        if (tab.isSelected() == selected || state == STATE_ANIMATING)
        {
            return;
        }
        if (!animated || !isShowing() || getWidth() <= 0 || getHeight() <= 0)
        {
            tab.setSelected(selected);
            updatePanelDimenstion();
            notifyTab(index, !selected, selected);
            return;
        }
        Image startImage = snapshot();
        tab.setSelected(selected);
        doLayout();
        Image endImage = snapshot();
        state = STATE_ANIMATING;
        new Thread(new TabAnimator(this, startImage, endImage, index, !selected)).start();
    }

    private Image snapshot()
    {
        Image image = createBuffer();
        Graphics g = image.getGraphics();
        try
        {
            paint(g);
        }
        finally
        {
            g.dispose();
        }
        return image;
    }

    Image createBuffer()
    {
        return createImage(Math.max(1, getWidth()), Math.max(1, getHeight()));
    }

    void startTab(int index)
    {
    }

    void endTab(int index)
    {
        buffer = null;
    }

    void notifyTab(int index, boolean oldValue, boolean newValue)
    {
        PropertyChangeEvent event = new IndexedPropertyChangeEvent(this, TAB_SELECTED_PROPERTY, oldValue, newValue, index);
        for (PropertyChangeListener l : getPropertyChangeListeners(TAB_SELECTED_PROPERTY))
        {
            l.propertyChange(event);
        }
    }

    void updatePanelDimenstion()
    {
        revalidate();
        doLayout();
        repaint();
    }

    public void doLayout()
    {
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int y = insets.top + indentTop;
        for (JAnimateTab tab : tabs)
        {
            tab.getHeader().setBounds(insets.left, y, width, tabHeight);
            y += tabHeight;
            if (tab.getContent() != null)
            {
                int h = tab.isSelected() ? tab.getTabSize().height : 0;
                tab.getContent().setBounds(insets.left, y, width, h);
                tab.getContent().setVisible(tab.isSelected());
                y += h;
            }
            y += tabSpacing;
        }
    }

    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet())
        {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        int width = 0;
        int height = insets.top + insets.bottom + indentTop;
        for (JAnimateTab tab : tabs)
        {
            width = Math.max(width, tab.getHeader().getPreferredSize().width);
            height += tabHeight + tabSpacing;
            if (tab.isSelected())
            {
                width = Math.max(width, tab.getTabSize().width);
                height += tab.getTabSize().height;
            }
        }
        return new Dimension(width + insets.left + insets.right, height);
    }

    public void paint(Graphics g)
    {
        Image image = buffer;
        if (state == STATE_ANIMATING && image != null)
        {
            g.drawImage(image, 0, 0, this);
        }
        else
        {
            super.paint(g);
        }
    }

    public AnimateTabHeaderRenderer getAnimateTabHeaderRenderer()
    {
        return animateTabHeaderRenderer;
    }

    public void setAnimateTabHeaderRenderer(AnimateTabHeaderRenderer renderer)
    {
        this.animateTabHeaderRenderer = renderer;
        repaint();
    }

    public Font getAnimateTabHeaderFont()
    {
        return animateTabHeaderFont;
    }

    public void setAnimateTabHeaderFont(Font font)
    {
        this.animateTabHeaderFont = font;
        repaint();
    }

    public int getTabHeight()
    {
        return tabHeight;
    }

    public void setTabHeight(int tabHeight)
    {
        this.tabHeight = tabHeight;
        updatePanelDimenstion();
    }

    public int getTabSpacing()
    {
        return tabSpacing;
    }

    public void setTabSpacing(int tabSpacing)
    {
        this.tabSpacing = tabSpacing;
        updatePanelDimenstion();
    }

    public int getIndentTop()
    {
        return indentTop;
    }

    public void setIndentTop(int indentTop)
    {
        this.indentTop = indentTop;
        updatePanelDimenstion();
    }

    public boolean isAnimated()
    {
        return animated;
    }

    public void setAnimated(boolean animated)
    {
        this.animated = animated;
    }

    public void setAnimationStep(int step)
    {
        this.step = Math.max(1, step);
    }

    public void setAnimationDelay(int delay)
    {
        this.delay = Math.max(0, delay);
    }
}
